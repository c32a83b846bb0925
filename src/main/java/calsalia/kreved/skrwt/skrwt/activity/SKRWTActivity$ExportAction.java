/*
 * Holds an export target URI and image format. When invoked as a Kotlin Function0 it posts
 * SKRWTActivity$ExportRunnable to the activity's UI thread, which shows the progress dialog and
 * starts the export on the GL thread.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class SKRWTActivity$ExportAction
  implements Function0<Unit>
{
  final SKRWTActivity activity;
  final Uri uri;
  final ImageFormat callback;
  
  SKRWTActivity$ExportAction(SKRWTActivity activity, Uri uri, ImageFormat callback)
  {
    this.activity = activity;
    this.uri = uri;
    this.callback = callback;
  }
  
  public final void execute()
  {
    activity.runOnUiThread(new SKRWTActivity$ExportRunnable(this));
  }
  
  @Override
  public Unit invoke()
  {
    execute();
    return Unit.INSTANCE;
  }
}
