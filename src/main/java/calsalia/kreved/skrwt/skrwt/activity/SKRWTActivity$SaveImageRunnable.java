/*
 * Renders the current edit on the GL thread. It posts SKRWTActivity$SaveImageUiRunnable to the UI
 * thread only when the render yields a URI; a null URI ends the flow without any message.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;

import android.net.Uri;

final class SKRWTActivity$SaveImageRunnable
  implements Runnable
{
  final SKRWTActivity$SaveImageAction action;
  
  SKRWTActivity$SaveImageRunnable(SKRWTActivity$SaveImageAction action)
  {
    this.action = action;
  }
  
  @Override
  public final void run()
  {
    Uri uri = ImageRenderer.requestBank$default(SKRWTActivity.access$getRenderer(action.activity), false, false, true, null, 11,
        null);
    if (uri != null) {
      action.activity.runOnUiThread(new SKRWTActivity$SaveImageUiRunnable(this, uri));
    }
  }
}
