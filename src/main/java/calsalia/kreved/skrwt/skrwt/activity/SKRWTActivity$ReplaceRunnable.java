/*
 * Renders the edit on the GL thread with the requested format. It passes the resulting URI,
 * including a null one, to SKRWTActivity$ReplaceUiRunnable on the UI thread.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;

import android.net.Uri;

final class SKRWTActivity$ReplaceRunnable
  implements Runnable
{
  final SKRWTActivity$ReplaceAction action;
  
  SKRWTActivity$ReplaceRunnable(SKRWTActivity$ReplaceAction action)
  {
    this.action = action;
  }
  
  @Override
  public final void run()
  {
    Uri uri = ImageRenderer.requestBank$default(SKRWTActivity.access$getRenderer(action.activity), false, false, false, action.source,
        7, null);
    action.activity.runOnUiThread(new SKRWTActivity$ReplaceUiRunnable(this, uri));
  }
}
