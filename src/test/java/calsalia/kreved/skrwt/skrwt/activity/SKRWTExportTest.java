/*
 * Drives the editor's export, new-image, back and unsaved prompts through the activity's own
 * button handlers and dialog views, then checks the files written, the intents started and the
 * dialogs shown. Each test first calls openEditor. It prepares the application, writes a 64x48
 * one-colour JPEG with a camera Make tag in its EXIF, launches the activity on it and waits for
 * the first frame. The source file and the controller are kept in fields for later asserts and
 * recreation. tap finds the shown dialog fragment of a class and clicks one of its views, so a
 * dialog opened by one tap can be answered by the next. assertImage recognises each saved copy by
 * its size and by whether the Make tag survived.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static calsalia.kreved.skrwt.skrwt.activity.SKRWTToolsTest.settle;
import static calsalia.kreved.skrwt.skrwt.activity.SKRWTToolsTest.waitForFirstFrame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.SKRWTApplication;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.activity.prefs.SKRWTTutorialDialogPrefs;
import calsalia.kreved.skrwt.skrwt.dialog.ExportDialog;
import calsalia.kreved.skrwt.skrwt.dialog.UnsavedImageDialog;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.BackDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.FailedDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ReplaceWarningDialog;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Export dialog actions and the new image, exit and unsaved prompts of the perspective editor. */
@RunWith(RobolectricTestRunner.class)
public class SKRWTExportTest {

  /**
   * Set by openEditor, so a test must open the editor before using it.
   */
  private SKRWTApplication app;
  /**
   * The JPEG the editor was opened on; replace tests compare its length before and after.
   */
  private File source;
  /**
   * Kept so tests can recreate the activity and reach the new instance.
   */
  private ActivityController<SKRWTActivity> controller;

  /** A 64x48 JPEG with a camera Make, opened in the editor until its first frame is drawn. */
  private SKRWTActivity openEditor() throws Exception {
    // No replace target, so the intent carries no "replace_uri" extra.
    return openEditor(null);
  }

  private SKRWTActivity openEditor(Uri replace) throws Exception {
    app = (SKRWTApplication) RuntimeEnvironment.getApplication();
    // Installed on every open because Robolectric gives each test a new application.
    MediaStoreProvider.install(app);
    // FileProvider keeps the roots of the first app data dir it saw; each test has its own.
    java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    // The field is private, so the clear depends on its name; if the library renames it,
    // getDeclaredField throws NoSuchFieldException.
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(false);
    // The export folder preference is set to the same value on every open, so the tests do not
    // depend on run order.
    AboutPrefs.instance.setDirectory("");
    source = new File(app.getCacheDir(), "photo.jpg");
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    // The bitmap is filled with one colour before it is compressed as a JPEG at quality 90.
    bitmap.eraseColor(Color.rgb(200, 100, 50));
    try (FileOutputStream out = new FileOutputStream(source)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The Make tag is written after the JPEG is encoded; assertImage reads it back from saved
    // copies to show that EXIF data was carried over.
    ExifInterface exif = new ExifInterface(source.getPath());
    exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
    exif.saveAttributes();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(source), app, SKRWTActivity.class);
    // Only added when a replace target is given; the mirror test shows the source URI is passed on
    // when it is absent.
    if (replace != null) intent.putExtra("replace_uri", replace);
    // setup() runs the full lifecycle through visible.
    controller = Robolectric.buildActivity(SKRWTActivity.class, intent).setup();
    waitForFirstFrame(controller.get());
    return controller.get();
  }

  /** Taps an item of the dialog of the given class the activity shows. */
  private static void tap(SKRWTActivity activity, Class<? extends Fragment> dialog, int id) throws Exception {
    // Settling first lets a dialog shown by the previous action be committed before the fragment
    // list is read.
    settle();
    Fragment shown = null;
    // The loop keeps the last match, so if several fragments of the class are listed, the latest
    // in the list is tapped.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (dialog.isInstance(f)) shown = f;
    }
    assertNotNull(dialog.getSimpleName() + " shown", shown);
    // requireView throws if the fragment has no view yet.
    shown.requireView().findViewById(id).performClick();
    // Two settles leave time for the click's work, such as a file write or a follow-up dialog.
    settle();
    settle();
  }

  /**
   * Unlike shown in SKRWTToolsTest, any listed fragment counts here, whether or not it is still
   * added.
   */
  private static boolean showing(SKRWTActivity activity, Class<? extends Fragment> dialog) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (dialog.isInstance(f)) return true;
    }
    return false;
  }

  private static void assertImage(File file, String make) throws Exception {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // Only the header is read, so the size comes back without decoding pixels; the null bitmap
    // returned is ignored.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    assertEquals(64, bounds.outWidth);
    assertEquals(48, bounds.outHeight);
    assertEquals(make, new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MAKE));
  }

  @Test
  public void savesToPicturesThenSavesAsToThePickedDocument() throws Exception {
    SKRWTActivity activity = openEditor();
    // Saves are looked for in the public Pictures/SKRWT folder.
    File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SKRWT");
    File[] before = pictures.listFiles();
    // listFiles returns null while the folder does not exist, which counts as zero files.
    int count = before == null ? 0 : before.length;

    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.save_image);
    File[] saved = pictures.listFiles();
    // Exactly one new file is expected from one save.
    assertEquals(count + 1, saved.length);
    // Sorted newest first by modification time, so saved[0] is the file just written.
    Arrays.sort(saved, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    assertTrue(saved[0].getName(), saved[0].getName().endsWith(".jpeg"));
    assertImage(saved[0], "Maker");

    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.save_as);
    ShadowActivity shadow = shadowOf(activity);
    // Save as must start a document picker for a result rather than write anything itself.
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The editor is recreated (rotated) while the picker is open.
    controller.recreate();
    activity = controller.get();
    waitForFirstFrame(activity);
    File target = new File(app.getCacheDir(), "picked.jpg");
    // The result goes to the recreated instance, so the pending save has to survive the recreation
    // for the picked file to be written.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    settle();
    settle();
    assertImage(target, "Maker");
  }

  @Test
  public void replacesTheOriginalAfterTheWarning() throws Exception {
    SKRWTActivity activity = openEditor();
    // The length is taken before the replace so the assertion below can see the file was
    // rewritten.
    long length = source.length();

    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.replace);
    tap(activity, ReplaceWarningDialog.class, R.id.replace);

    // The GL stand-in reads back blank pixels, so the original's bytes change.
    assertTrue(length != source.length());
    assertImage(source, "Maker");
    // A successful replace shows no failure dialog.
    assertFalse(showing(activity, FailedDialog.class));
  }

  @Test
  public void replaceOfAnUnwritableOriginalShowsTheFailedDialog() throws Exception {
    // The image came with a replace target in a folder that does not exist.
    File target = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone"), "photo.jpg");
    SKRWTActivity activity = openEditor(Uri.fromFile(target));
    long length = source.length();

    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.replace);
    tap(activity, ReplaceWarningDialog.class, R.id.replace);

    // The source keeps its length, so the failed replace did not fall back to overwriting the
    // opened file.
    assertEquals(length, source.length());
    assertFalse(target.exists());
    assertTrue(showing(activity, FailedDialog.class));
  }

  @Test
  public void sharesAndOpensThroughAReadableContentUri() throws Exception {
    SKRWTActivity activity = openEditor();
    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.open_in);
    // Open in starts a chooser that wraps an ACTION_SEND intent.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared URI comes from the app's own provider authority, not from a file URI.
    assertEquals("calsalia.kreved.skrwt.skrwt.provider", shared.getAuthority());
    // Opening it through the resolver and decoding it to a width of 64 shows that the URI points
    // at the exported image.
    try (InputStream in = app.getContentResolver().openInputStream(shared)) {
      assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
    }

    // Called directly rather than through the dialog; the view intent must reuse the URI shared
    // above.
    activity.exportImage(true);
    settle();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(shared, view.getData());
    // Without the read grant flag, the receiving app could not open the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void sendsToInstagramOrItsStorePage() throws Exception {
    SKRWTActivity activity = openEditor();
    // At first only the store page resolves, so the first tap must open it. The Instagram send
    // intent is registered only after that tap.
    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, resolver("store"));
    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.send_to_instagram);
    assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

    // Once the Instagram package resolves ACTION_SEND for JPEGs, the same tap sends the image to
    // it directly.
    Intent instagram = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage("com.instagram.android");
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(instagram, resolver("com.instagram.android"));
    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.send_to_instagram);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.instagram.android", sent.getPackage());
    Uri shared = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream in = app.getContentResolver().openInputStream(shared)) {
      assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
    }
  }

  /**
   * A package name and an activity name are enough for the package manager shadow to report the
   * intent as handled.
   */
  private static ResolveInfo resolver(String pkg) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg;
    info.activityInfo.name = pkg + ".Main";
    return info;
  }

  @Test
  public void handsTheImageToTheMirrorEditorWithTheBackFlag() throws Exception {
    SKRWTActivity activity = openEditor();
    activity.onRightButtonClicked(null);
    tap(activity, ExportDialog.class, R.id.open_in_mrrw);

    Intent editor = shadowOf(activity).getNextStartedActivity();
    assertEquals(MRRWActivity.class.getName(), editor.getComponent().getClassName());
    // The back flag tells the mirror editor that it was opened from this one.
    assertTrue(editor.getBooleanExtra(IntentExtras.INSTANCE.getExtraHasBack(), false));
    // The extra's key is pinned, because the other tests use the literal "extra_has_back".
    assertEquals("extra_has_back", IntentExtras.INSTANCE.getExtraHasBack());
    // The file the editor opened is passed on as the replace target.
    assertEquals(Uri.fromFile(source), editor.getParcelableExtra("replace_uri"));
    // The image itself is handed over as a content URI, not a file URI.
    assertEquals("content", editor.getData().getScheme());
    // The bitmap also goes through the BitmapHolder singleton; a width of 64 shows it is this
    // editor's image.
    assertEquals(64, BitmapHolder.INSTANCE.getBitmap().getWidth());
  }

  @Test
  public void newImageExitAndUnsavedDialogsLeadWhereTheCodeSays() throws Exception {
    SKRWTActivity activity = openEditor();
    // Without the back flag the left button offers a new image: editor, then albums, then editor.
    activity.onLeftButtonClicked(null);
    tap(activity, WhereToImportDialog.class, R.id.import_to_4pnts);
    ShadowActivity.IntentForResult albums = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(CollectionsListActivity.class.getName(), albums.intent.getComponent().getClassName());
    // The request code the activity uses for the album picker.
    assertEquals(234, albums.requestCode);
    Uri picked = Uri.fromFile(source);
    // The picked URI is passed on to FourPointActivity, and the back flag is set on that intent
    // too.
    shadowOf(activity).receiveResult(albums.intent, Activity.RESULT_OK, new Intent().setData(picked));
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(FourPointActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(picked, next.getData());
    assertTrue(next.getBooleanExtra("extra_has_back", false));

    // Back opens BackDialog; cancel closes it and leaves the editor open.
    activity.onBackPressed();
    tap(activity, BackDialog.class, R.id.cancel);

    // A committed edit leaves the image unsaved; a new image then asks first, and discard restarts.
    activity.onToolSelected(Tool.Rotz, null);
    // The right button commits the rotation, which leaves the image unsaved.
    activity.onRightButtonClicked(null);
    Intent incoming = new Intent(Intent.ACTION_VIEW, picked, app, SKRWTActivity.class);
    // Because the edit is unsaved, the new intent shows a prompt instead of finishing the
    // activity.
    activity.onNewIntent(incoming);
    assertFalse(activity.isFinishing());
    tap(activity, UnsavedImageDialog.class, R.id.discardButton);
    assertTrue(activity.isFinishing());
    // After discard, the incoming intent itself is started again and the activity finishes.
    assertEquals(incoming, shadowOf(activity).getNextStartedActivity());
  }
}
