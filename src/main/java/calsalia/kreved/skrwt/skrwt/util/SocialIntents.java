/*
 * Opens social apps, store pages and tutorial pages through Android intents. All launches go
 * through startIntentIfPossible, which first asks the package manager for a matching activity.
 * Because of that check, a missing app leads to a fallback or to nothing at all, never to a thrown
 * ActivityNotFoundException. Share and profile actions first try one named app package and then
 * fall back to a broader intent.
 */
package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SocialIntents {

    public static final void openInInstagram(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(instagramPackage);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type is fixed to JPEG whatever the uri points to.
        intent.setType("image/jpeg");
        if (!startIntentIfPossible(context, intent)) {
            // Instagram is not installed: open its store page instead
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            // startActivity needs a new task when the context is not an Activity.
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse("market://details?id=" + instagramPackage));
            startIntentIfPossible(context, storeIntent);
        }
    }

    public static final void openYoutubeChannel(Context context) {
        String string = context.getString(R.string.link_youtube);
        openLink(context, string, youtubePackage);
    }

    public static final void openSnapchatProfile(Context context) {
        String string = context.getString(R.string.link_snapchat);
        openLink(context, string, snapchatPackage);
    }

    public static final boolean startIntentIfPossible(Context context, Intent intent) {
        // Flags 0 is passed, so every resolved activity counts; zero matches means nothing is
        // started and false is returned.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    // Opens the link in the given app, or in any app that can handle it if that one is missing.
    private static final void openLink(Context context, String url, String packageName) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        if (!startIntentIfPossible(context, intent)) {
            // Clearing the package lets any app that can view the uri, such as a browser, take the
            // fallback.
            intent.setPackage((String) null);
            startIntentIfPossible(context, intent);
        }
    }

    private static final Intent viewIntentForUrl(String url) {
        Uri uri = Uri.parse(url);
        return viewIntentForUri(uri);
    }

    private static final Intent viewIntentForUri(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static final String instagramPackage = "com.instagram.android";
    private static final String youtubePackage = "com.google.android.youtube";
    private static final String snapchatPackage = "com.snapchat.android";
    private static final String fpntsTutorialUrl = "http://first-tutorial.example";
    private static final String skrwtTutorialUrl = "http://second-tutorial.example";
    private static final String mrrwtTutorialUrl = "http://third-tutorial.example";

    public static final void openSKRWTTutorial(Context context) {
        // Tutorial links target no particular package and do nothing silently when no app can view
        // them.
        startIntentIfPossible(context, viewIntentForUrl(skrwtTutorialUrl));
    }

    public static final void openSKRWTInstagram(Context context) {
        // The first attempt uses the app-specific profile path and is limited to the app package;
        // the plain profile path is opened by any handler only when that fails.
        Intent appIntent = viewIntentForUrl("http://instagram.com/_u/exampleprofile");
        appIntent.setPackage(instagramPackage);
        if (!startIntentIfPossible(context, appIntent)) {
            startIntentIfPossible(context, viewIntentForUrl("http://instagram.com/exampleprofile"));
        }
    }

    public static final void openFPNTSTutorial(Context context) {
        startIntentIfPossible(context, viewIntentForUrl(fpntsTutorialUrl));
    }

    public static final void openMRRWTutorial(Context context) {
        startIntentIfPossible(context, viewIntentForUrl(mrrwtTutorialUrl));
    }
}
