/*
 * Clears a TextView by setting its text to null.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity;

import android.widget.TextView;

public final class ViewExtensionsKt {
   public static final void clear(TextView textView) {
      textView.setText((CharSequence)null);
   }
}
