/*
 * Opens the bug report link, taken from a string resource, in any app that can view it; when no
 * app can, nothing happens.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackLauncher {
    public static final FeedbackLauncher INSTANCE = new FeedbackLauncher();

    private FeedbackLauncher() {
    }

    public final void openBugReport(Context context) {
        String string = context.getString(R.string.bugs_link);
        SocialIntents.startIntentIfPossible(context, new Intent(Intent.ACTION_VIEW, Uri.parse(string)));
    }
}
