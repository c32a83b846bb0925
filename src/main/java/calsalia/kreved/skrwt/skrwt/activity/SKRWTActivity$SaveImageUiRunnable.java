package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.AppUtils;

import android.content.Intent;
import android.net.Uri;

/**
 * true opens the saved image directly; false offers it through a SEND chooser.
 */
final class SKRWTActivity$SaveImageUiRunnable
  implements Runnable
{
  final SKRWTActivity$SaveImageRunnable runnable;
  final Uri uri;
  
  SKRWTActivity$SaveImageUiRunnable(SKRWTActivity$SaveImageRunnable runnable, Uri uri)
  {
    this.runnable = runnable;
    this.uri = uri;
  }
  
  @Override
  public final void run()
  {
    SKRWTActivity$SaveImageAction action = runnable.action;
    if (action.export) {
      AppUtils.openImage(action.activity, uri);
    } else {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("image/*");
      intent.putExtra("android.intent.extra.STREAM", uri);
      runnable.action.activity.startActivity(Intent.createChooser(intent, "Open in"));
    }
  }
}
