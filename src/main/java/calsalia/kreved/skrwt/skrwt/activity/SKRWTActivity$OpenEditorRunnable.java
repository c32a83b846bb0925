/*
 * Runs on the GL thread. It renders the current edit to a URI, picks the EXIF data to pass on,
 * waits briefly for the transition screen's slide-in, then hands the result to
 * SKRWTActivity$OpenEditorUiRunnable on the UI thread.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

final class SKRWTActivity$OpenEditorRunnable
  implements Runnable
{
  final SKRWTActivity$OpenEditorAction action;
  
  SKRWTActivity$OpenEditorRunnable(SKRWTActivity$OpenEditorAction action)
  {
    this.action = action;
  }
  
  @Override
  public final void run()
  {
    Uri uri = ImageRenderer.requestBank$default(SKRWTActivity.access$getRenderer(action.activity), false, false, false, null, 12,
        null);
    Intent intent = action.activity.getIntent();
    ExifReader extras = ExifReader.INSTANCE;
    // EXIF attributes that came with the launching intent take precedence. They are resolved from
    // the renderer's image only when that extra is absent.
    ExifAttributes exif = intent.hasExtra(extras.getExtraKey())
        ? (ExifAttributes) action.activity.getIntent().getParcelableExtra(extras.getExtraKey())
        : SKRWTActivity.access$getRenderer(action.activity).resolveExifData();
    try {
      // Waits at most 400 ms and ignores the result, so the launch goes ahead even if the
      // animation has not ended.
      action.latch.await(400L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // continue without waiting for the slide-in animation
    }
    action.activity.runOnUiThread(new SKRWTActivity$OpenEditorUiRunnable(this, uri, exif));
  }
}
