/*
 * Turns the start.args words into an Intent, builds that activity through Robolectric, lets the
 * main looper settle, then lays the window out at a fixed pixel size. print() then writes the view
 * tree depth-first, and the same tree is drawn into a PNG. The media folder is scanned and the
 * permissions granted before the activity is built, so the screen's first queries already see
 * them.
 */
package calsalia.kreved.skrwt.skrwt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host (Robolectric): boots the Application from the manifest, opens
 * the launcher or the activity named in -Dstart.args ("[media=folder] [activity class] [image
 * file]"; media= first loads that folder's pictures into the MediaStore stand-in), runs the main
 * looper, prints what the screen shows and saves a screenshot to target/screenshots. The screen is
 * a phone's: 1080x1920 pixels at xxhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    // An empty property still yields one element, because splitting an empty string returns [""],
    // so args[0] can always be read.
    String[] args = System.getProperty("start.args", "").trim().split("\\s+");
    SKRWTApplication app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    MediaStoreProvider.install(app);
    // The user answers the storage prompt with "Allow".
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (args[0].startsWith("media=")) {
      // substring(6) drops the six characters of "media=".
      MediaStoreProvider.scan(app, new File(args[0].substring(6)).getAbsoluteFile());
      // Drops the media word. The end index is at least 2, so "media=pics" alone copies to [null],
      // which the next line turns into "" to mean the launcher. "media=pics Foo a.jpg" becomes
      // ["Foo", "a.jpg"].
      args = java.util.Arrays.copyOfRange(args, 1, Math.max(args.length, 2));
      if (args[0] == null) args[0] = "";
    }
    Intent intent;
    // With no activity named, the launcher activity is resolved from the package and the first
    // match is used.
    if (args[0].isEmpty()) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
      intent.setClassName(app, found.get(0).activityInfo.name);
    } else {
      // Names starting with a dot, names without a dot, and dotted names outside calsalia and net.
      // all get the package prefixed, e.g. "mirror.MRRWActivity". Names under those two roots are
      // used as given.
      String name = args[0].startsWith(".") ? app.getPackageName() + args[0] : args[0];
      if (!name.contains(".")) name = app.getPackageName() + "." + name;
      else if (!name.startsWith("calsalia") && !name.startsWith("net.")) name = app.getPackageName() + "." + name;
      intent = new Intent(Intent.ACTION_VIEW).setClassName(app, name);
      if (args.length > 1) intent.setDataAndType(Uri.fromFile(new File(args[1]).getAbsoluteFile()), "image/*");
    }
    System.out.println("START " + intent.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    // Runs the main looper for two seconds, as the screen settles (background loads post back).
    for (int i = 0; i < 20; i++) {
      // idle() runs only the tasks already due. The real sleep gives background threads time to
      // post their results for the next pass.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    Activity activity = controller.get();
    // This is only reported; the tree is still printed and captured.
    if (activity.isFinishing()) {
      System.out.println("The screen closed itself at start.");
    }
    View root = activity.getWindow().getDecorView();
    // 1080x1920 is the configured 360x640dp times xxhdpi's factor of 3.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 1920);
    // Runs the work posted during the first layout, then lays out again so any views it changed
    // get final bounds.
    shadowOf(Looper.getMainLooper()).idle();
    root.layout(0, 0, 1080, 1920);
    print(root, 0);
    Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The file is named after the activity's simple class name, so a rerun of the same screen
    // overwrites it.
    File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
    out.getParentFile().mkdirs();
    try (FileOutputStream stream = new FileOutputStream(out)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("SCREENSHOT " + out.getAbsolutePath());
  }

  /**
   * Writes one line per visible view, indented two spaces per level. A view that is not VISIBLE is
   * skipped along with its whole subtree.
   */
  private static void print(View view, int depth) {
    if (view.getVisibility() != View.VISIBLE) return;
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    // A RecyclerView's line shows its adapter's item count in place of text, and 0 when no adapter
    // is set.
    if (view instanceof androidx.recyclerview.widget.RecyclerView) {
      androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = ((androidx.recyclerview.widget.RecyclerView) view).getAdapter();
      text = " (" + (adapter == null ? 0 : adapter.getItemCount()) + " items)";
    }
    String id = view.getId() > 0 && view.getResources() != null ? " #" + idName(view) : "";
    System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
    }
  }

  /**
   * Falls back to the numeric id when the lookup for an entry name throws a RuntimeException.
   */
  private static String idName(View view) {
    try {
      return view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException e) {
      return String.valueOf(view.getId());
    }
  }
}
