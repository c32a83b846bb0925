/*
 * Launches the chosen editor activity on the UI thread with the rendered image and its EXIF data.
 * A null URI from the render means nothing is launched.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;

import android.content.Intent;
import android.net.Uri;

final class SKRWTActivity$OpenEditorUiRunnable
  implements Runnable
{
  final SKRWTActivity$OpenEditorRunnable runnable;
  final Uri uri;
  final ExifAttributes exif;
  
  SKRWTActivity$OpenEditorUiRunnable(SKRWTActivity$OpenEditorRunnable runnable, Uri uri, ExifAttributes exif)
  {
    this.runnable = runnable;
    this.uri = uri;
    this.exif = exif;
  }
  
  @Override
  public final void run()
  {
    if (uri != null) {
      // The render was written out, so the current edit no longer counts as unsaved.
      SKRWTActivity.access$setMUnsaved(runnable.action.activity, false);
      SKRWTActivity$OpenEditorAction action = runnable.action;
      Intent intent = new Intent(action.activity, action.activityClass);
      intent.setData(uri);
      intent.putExtra(ExifReader.INSTANCE.getExtraKey(), exif);
      intent.putExtra(IntentExtras.INSTANCE.getExtraHasBack(), true);
      // Forwards the renderer's output URI under the same replace_uri extra that
      // loadImageFromIntent reads in the next editor.
      intent.putExtra("replace_uri", SKRWTActivity.access$getRenderer(action.activity).getOutputUri());
      action.activity.startActivity(intent);
      // Passing 0 for both arguments suppresses the window transition animation.
      action.activity.overridePendingTransition(0, 0);
    }
  }
}
