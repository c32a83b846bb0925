/*
 * Hands the rendered image URI to another app on the UI thread, either through a view intent or
 * through a share chooser.
 */
package calsalia.kreved.skrwt.skrwt.activity;


import android.content.Intent;
import android.net.Uri;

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
    if (action.openInViewer) {
      // The read grant lets the receiving viewer open the content URI without holding permission
      // of its own.
      Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      action.activity.startActivity(view);
    } else {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/*");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      runnable.action.activity.startActivity(Intent.createChooser(intent, "Open in"));
    }
  }
}
