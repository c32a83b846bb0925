package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.gl.state.ImageState;
import calsalia.kreved.skrwt.skrwt.gl.state.ImageStateExtras;
import calsalia.kreved.skrwt.skrwt.util.IntentKeys;

import android.content.Intent;
import android.net.Uri;

/**
 * Starts the other editor on the UI thread. It does nothing when the save produced no URI.
 */
final class SKRWTActivity$OpenEditorUiRunnable
  implements Runnable
{
  final SKRWTActivity$OpenEditorRunnable runnable;
  final Uri uri;
  final ImageState exif;
  
  SKRWTActivity$OpenEditorUiRunnable(SKRWTActivity$OpenEditorRunnable runnable, Uri uri, ImageState exif)
  {
    this.runnable = runnable;
    this.uri = uri;
    this.exif = exif;
  }
  
  @Override
  public final void run()
  {
    if (uri != null) {
      // Cleared because the edits now live in the saved image.
      SKRWTActivity.access$setMUnsaved(runnable.action.activity, false);
      SKRWTActivity$OpenEditorAction action = runnable.action;
      Intent intent = new Intent(action.activity, action.activityClass);
      intent.setData(uri);
      intent.putExtra(ImageStateExtras.INSTANCE.getExtraKey(), exif);
      // Marks the new editor as opened from the app and passes on this image's replace URI.
      intent.putExtra(IntentKeys.Companion.getFromAppKey(), true);
      intent.putExtra("replace_uri", SKRWTActivity.access$getRenderer(action.activity).getReplaceUri());
      action.activity.startActivity(intent);
      // 0, 0 turns off the system transition; the slide-in screen already covers it.
      action.activity.overridePendingTransition(0, 0);
    }
  }
}
