/*
 * Exercises each tool of the strip, the touch gestures and the launch sources of the editor.
 * Results are checked through the renderer's computed state rather than pixels: aspect ratio,
 * rotation, mirror and crop flags, bank use and target save size. openEditor and open launch
 * SKRWTActivity on an intent and block in waitForFirstFrame until the transition screen leaves,
 * and the controller field is kept for recreation checks. settle, waitForFirstFrame and
 * transitionShown are package-visible and shared with the other editor tests. The touch helpers
 * build MotionEvents by hand (single-finger flings, two-finger taps and swipes, pinches and pans)
 * and dispatch them straight to views.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.activity.prefs.SKRWTTutorialDialogPrefs;
import calsalia.kreved.skrwt.skrwt.controls.RulerView;
import calsalia.kreved.skrwt.skrwt.dialog.AdvancedSavingSize;
import calsalia.kreved.skrwt.skrwt.dialog.ExportDialog;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.gl.CropRenderer;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropRatio;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.four_point.TutorialDialogFragment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each tool of the strip, through the activity, read back from what the renderer computes. */
@RunWith(RobolectricTestRunner.class)
public class SKRWTToolsTest {

  /**
   * Replaced on every open, so recreate acts on the most recently opened editor.
   */
  private ActivityController<SKRWTActivity> controller;

  private SKRWTActivity openEditor() throws Exception {
    // The intent gets its target class in open.
    return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(png())));
  }

  /** A 64x48 PNG in the cache folder. */
  private static File png() throws Exception {
    // The same file name is used on every call, so the PNG is overwritten each time.
    File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return png;
  }

  private SKRWTActivity open(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(false);
    // setClass makes any intent target the editor, even an empty one or a send intent.
    intent.setClass(app, SKRWTActivity.class);
    controller = Robolectric.buildActivity(SKRWTActivity.class, intent).setup();
    waitForFirstFrame(controller.get());
    return controller.get();
  }

  /**
   * Waits for up to 100 settle rounds, which is 2 s of real sleep and 50 s of main-looper time,
   * and fails if the screen is still up after that.
   */
  static void waitForFirstFrame(SKRWTActivity activity) throws Exception {
    ViewGroup root = activity.findViewById(R.id.root_view);
    for (int i = 0; i < 100 && transitionShown(root); i++) {
      settle();
    }
    assertFalse(transitionShown(root));
  }

  /** transition_screen_skrwt is the only FrameLayout placed directly on the editor's root. */
  static boolean transitionShown(ViewGroup root) {
    // Any FrameLayout child counts. Another direct FrameLayout child of the root would make every
    // wait time out.
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof FrameLayout) return true;
    }
    return false;
  }

  static void settle() throws InterruptedException {
    // The real sleep gives background threads time to post their results to the main thread.
    Thread.sleep(20);
    // Runs the main looper's tasks, including delayed ones that fall due within 500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  private static ImageRenderer renderer(SKRWTActivity activity) {
    return ((GLSurfaceViewExt) activity.findViewById(R.id.gl_surface)).getRenderer();
  }

  /**
   * The aspect ratio of the editor's current output, as the renderer computes it.
   */
  private static float aspect(SKRWTActivity activity) {
    return renderer(activity).getEditor().getAspectRatio();
  }

  /** Moves the ruler of the current tool to value; the ruler reports it to the activity. */
  private static void drag(SKRWTActivity activity, float value) throws Exception {
    ((RulerView) activity.findViewById(R.id.ruler)).setPositionNormalized(value);
    settle();
  }

  @Test
  public void rulerToolsPreviewCancelCommitAndKeepAcrossRecreation() throws Exception {
    SKRWTActivity activity = openEditor();
    // With autocrop off the editor shows (and saves) the whole corrected quad.
    activity.onToolSelected(Tool.Autocrop, activity.findViewById(R.id.recycler));
    assertFalse(renderer(activity).getEditor().isAutocropEnabled());
    float plain = aspect(activity);
    // An unedited 64x48 image gives 1.333.
    assertEquals(64f / 48f, plain, 0.01f);

    // Each ruler tool must change the aspect at ruler position 0.2 and restore it when the preview
    // is dropped.
    for (Tool tool : new Tool[] {Tool.Rotz, Tool.Rotx, Tool.Roty, Tool.Stretch}) {
      activity.onToolSelected(tool, null);
      assertEquals(tool, activity.getCurrentTool());
      drag(activity, 0.2f);
      assertNotEquals(tool.name(), plain, aspect(activity), 0.01f);
      // The left button drops the preview.
      activity.onLeftButtonClicked(null);
      settle();
      // Dropping the preview also clears the current tool.
      assertNull(activity.getCurrentTool());
      assertEquals(tool.name(), plain, aspect(activity), 0.01f);
    }

    // The right button keeps it, and the saved size follows the rotated quad.
    activity.onToolSelected(Tool.Rotz, null);
    drag(activity, 0.2f);
    activity.onRightButtonClicked(null);
    settle();
    float rotated = aspect(activity);
    assertNotEquals(plain, rotated, 0.01f);
    // The saved size is compared more loosely (0.05) than the aspect, since its width and height
    // are whole pixels.
    AdvancedSavingSize size = renderer(activity).computeTargetSize(false);
    assertEquals(rotated, size.getWidth() / (float) size.getHeight(), 0.05f);

    // Lens: its four algorithm buttons show with the ruler and pick the algorithm.
    activity.onToolSelected(Tool.Lens, null);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.lens_correction_buttons).getVisibility());
    // lens3, the third button, selects algorithm 2, so the numbering starts at zero.
    activity.lensClick(activity.findViewById(R.id.lens3));
    assertEquals(2, renderer(activity).getLensAlgorithm());
    activity.onRightButtonClicked(null);
    // Committing hides the lens buttons again.
    assertEquals(View.GONE, activity.findViewById(R.id.lens_correction_buttons).getVisibility());

    // The committed rotation and the lens choice must both survive a recreation.
    controller.recreate();
    activity = controller.get();
    waitForFirstFrame(activity);
    assertEquals(rotated, aspect(activity), 0.01f);
    assertEquals(2, renderer(activity).getLensAlgorithm());
  }

  @Test
  public void oneShotToolsAndCropWithARatio() throws Exception {
    SKRWTActivity activity = openEditor();
    CropRenderer scene = renderer(activity).getEditor();

    activity.onToolSelected(Tool.Rotate90, null);
    settle();
    // One quarter turn is recorded as 1.
    assertEquals(1, scene.getRotation90());
    // After the quarter turn, 64x48 becomes 48x64, so the aspect is 48 / 64 = 0.75.
    assertEquals(48f / 64f, aspect(activity), 0.01f);

    activity.onToolSelected(Tool.Mirror, null);
    assertEquals(1, scene.getMirrorState());

    activity.onToolSelected(Tool.Grid, null);
    assertTrue(scene.isOverlayActive());

    boolean autocrop = scene.isAutocropEnabled();
    // Autocrop is given the strip's view and flips whatever state it was in.
    activity.onToolSelected(Tool.Autocrop, activity.findViewById(R.id.recycler));
    assertEquals(!autocrop, scene.isAutocropEnabled());
    // The label shows the new state: if autocrop was on, it now reads autocrop_off.
    assertEquals(activity.getString(autocrop ? R.string.autocrop_off : R.string.autocrop_on),
        ((TextView) activity.findViewById(R.id.autocrop_text)).getText().toString());

    activity.onToolSelected(Tool.Crop, null);
    assertTrue(scene.isCropMode());
    // A square ratio, so after commit the cropped aspect is 1 within 0.02.
    activity.onCropRatioSelected(new CropRatio(false, 1f));
    activity.onRightButtonClicked(null);
    settle();
    assertFalse(scene.isCropMode());
    assertTrue(scene.isShowCropped());
    assertEquals(1f, aspect(activity), 0.02f);
  }

  @Test
  public void cropRatiosFromTheBarAndReTapFlipsThem() throws Exception {
    SKRWTActivity activity = openEditor();
    ViewGroup bar = activity.findViewById(R.id.crop_bar);
    // Children: free, 1:1, 2:3, 3:4, 4:5, 9:16; a second tap on the selected one flips it, and the
    // flip stays for the next ratio chosen.
    float[][] taps = {{2, 2f / 3}, {3, 0.75f}, {3, 4f / 3}, {4, 5f / 4}, {5, 16f / 9}};
    for (float[] tap : taps) {
      // Crop is reselected and committed each round, so every ratio is read from a committed crop.
      activity.onToolSelected(Tool.Crop, null);
      bar.getChildAt((int) tap[0]).performClick();
      activity.onRightButtonClicked(null);
      settle();
      assertEquals("child " + (int) tap[0], tap[1], aspect(activity), 0.02f);
    }
  }

  @Test
  public void doubleTapOnTheRulerResetsIt() throws Exception {
    SKRWTActivity activity = openEditor();
    // Turns autocrop off as in the first test, so the rotation changes the aspect.
    activity.onToolSelected(Tool.Autocrop, activity.findViewById(R.id.recycler));
    float plain = aspect(activity);
    activity.onToolSelected(Tool.Rotz, null);
    drag(activity, 0.2f);
    assertNotEquals(plain, aspect(activity), 0.01f);
    View ruler = activity.findViewById(R.id.ruler);
    // Both taps land on the ruler's centre.
    float x = ruler.getWidth() / 2f, y = ruler.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    // Event times are offsets from a single downTime t: taps at 0–50 ms and 150–200 ms, so 100 ms
    // separate the first lift from the second press.
    for (long[] e : new long[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP},
        {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}}) {
      ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], (int) e[1], x, y, 0));
    }
    // Five settles leave time for the reset to reach the renderer.
    for (int i = 0; i < 5; i++) settle();
    assertEquals(plain, aspect(activity), 0.01f);
  }

  @Test
  public void edgeSwipesAndTheTitle() throws Exception {
    SKRWTActivity activity = openEditor();
    View surface = activity.findViewById(R.id.gl_surface);
    // A fling from 2 px inside the left edge to the centre opens the import dialog.
    fling(surface, 2, surface.getWidth() / 2f);
    assertTrue(shown(activity, WhereToImportDialog.class));
    // A fling from 2 px inside the right edge toward the centre opens the export dialog.
    fling(surface, surface.getWidth() - 2, surface.getWidth() / 2f);
    assertTrue(shown(activity, ExportDialog.class));

    // The title opens AboutActivity.
    activity.findViewById(R.id.skrwt_text).performClick();
    assertEquals(AboutActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void twoFingerTapTogglesTheGridAndATwoFingerSwipeDoesNot() throws Exception {
    SKRWTActivity activity = openEditor();
    CropRenderer scene = renderer(activity).getEditor();
    View surface = activity.findViewById(R.id.gl_surface);
    boolean grid = scene.isOverlayActive();
    // With dx 0 the fingers do not move, so this counts as a tap and toggles the grid.
    twoFingers(surface, 0);
    assertNotEquals(grid, scene.isOverlayActive());
    // Moving 30 px either way counts as a swipe and must leave the grid as it was.
    for (float dx : new float[] {30, -30}) {
      grid = scene.isOverlayActive();
      twoFingers(surface, dx);
      assertEquals("swipe " + dx, grid, scene.isOverlayActive());
    }
  }

  @Test
  public void inCropAPinchZoomsInPlaceAndATwoFingerDragPans() throws Exception {
    SKRWTActivity activity = openEditor();
    CropRenderer scene = renderer(activity).getEditor();
    GLSurfaceViewExt surface = activity.findViewById(R.id.gl_surface);
    activity.onToolSelected(Tool.Crop, null);
    settle();
    // A pinch with no sideways move (spread 80) zooms in without panning, so dx stays 0.
    gesture(surface, 0, 80);
    assertTrue(scene.isZoomedIn());
    assertEquals(0f, surface.getDx(), 0.001f);
    // A 60 px drag with no spread pans, so the surface's dx grows past 0.1.
    gesture(surface, 60, 0);
    assertTrue(surface.getDx() > 0.1f);
  }

  /** Two fingers down, then after 100 ms moved by dx and spread apart, four steps, lifted. */
  private static void gesture(View view, float dx, float spread) throws Exception {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 0));
    // Pointer index 1 is packed into the action's index bits, as the platform expects for a second
    // finger.
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
    // The detector reads the wall clock.
    Thread.sleep(100);
    for (int i = 1; i <= 4; i++) {
      // Each of the four steps adds a quarter, so the last step reaches the full dx and spread.
      view.dispatchTouchEvent(spread(t, dx * i / 4, spread * i / 4));
      // Each step gets 20 ms of main-looper time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    // The lift is at the final dx; its spread is 0, since event places both fingers without one.
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, dx));
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, dx));
    settle();
  }

  private static MotionEvent spread(long down, float dx, float s) {
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int p = 0; p < 2; p++) {
      props[p] = new MotionEvent.PointerProperties();
      props[p].id = p;
      props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[p] = new MotionEvent.PointerCoords();
      // Finger 0 sits at 100 + dx − s and finger 1 at 200 + dx + s, on y 200. For a spread of 80
      // at step 2 (s = 40, dx 0), they are at 60 and 240, 180 px apart instead of 100.
      coords[p].x = 100 + 100 * p + dx + (p == 0 ? -s : s);
      coords[p].y = 200;
    }
    // The event time is the current uptime and the down time is the gesture's start, so the
    // detector sees the 100 ms hold.
    return MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Two fingers down, both moved by dx at once, held past the tap time, lifted. */
  private static void twoFingers(View view, float dx) throws Exception {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 0));
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
    // Both fingers move by dx in a single event before the hold.
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, dx));
    // 400 ms of looper time pass while both fingers are down, which the helper's comment calls
    // holding past the tap time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, dx));
    view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, dx));
    settle();
  }

  private static MotionEvent event(long down, int action, int pointers, float dx) {
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
    for (int p = 0; p < pointers; p++) {
      props[p] = new MotionEvent.PointerProperties();
      props[p].id = p;
      props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[p] = new MotionEvent.PointerCoords();
      // The fingers are 100 px apart (x = 100 and 200 before dx), on y 200.
      coords[p].x = 100 + 100 * p + dx;
      coords[p].y = 200;
    }
    return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  private static void fling(View view, float from, float to) throws Exception {
    long t = SystemClock.uptimeMillis();
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
    // Three moves at quarter steps, 10 ms apart in event time; the lift comes at 40 ms at the
    // destination. For example, from 2 toward a centre of 500 the moves fall at about 126, 251 and
    // 375.
    for (int i = 1; i <= 3; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
    // Two settles give time for the dialog the fling opens to be committed.
    settle();
    settle();
  }

  private static boolean shown(SKRWTActivity activity, Class<? extends Fragment> dialog) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      // Requiring isAdded keeps a dismissed fragment that is still listed from counting.
      if (dialog.isInstance(f) && f.isAdded()) return true;
    }
    return false;
  }

  @Test
  public void bankAndResetDialog() throws Exception {
    SKRWTActivity activity = openEditor();
    activity.onToolSelected(Tool.Rotz, null);
    drag(activity, 0.2f);
    // Commits a rotation, so the bank starts from an edited state.
    activity.onRightButtonClicked(null);
    settle();

    activity.onToolSelected(Tool.Crop, null);
    // A square crop is committed, so the bank holds ratio 1.
    activity.onCropRatioSelected(new CropRatio(false, 1f));
    activity.onRightButtonClicked(null);
    settle();
    activity.onToolSelected(Tool.Bank, null);
    // Bank use is polled for up to 20 settles, since it is set some time after the tap.
    for (int i = 0; i < 20 && !renderer(activity).isUsingBank(); i++) settle();
    assertTrue(renderer(activity).isUsingBank());

    // The bank's ratio and width come back after a recreation, so a save stays square.
    controller.recreate();
    activity = controller.get();
    waitForFirstFrame(activity);
    assertTrue(renderer(activity).isUsingBank());
    AdvancedSavingSize size = renderer(activity).computeTargetSize(false);
    assertTrue(size.getHeight() > 0);
    // A square bank ratio must give equal saved width and height.
    assertEquals(size.getWidth(), size.getHeight());

    activity.onToolSelected(Tool.Reset, null);
    settle();
    Fragment reset = null;
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      // reset stays null if no ResetDialog is listed, and the click below then throws.
      if (f instanceof ResetDialog) reset = f;
    }
    reset.requireView().findViewById(R.id.full_reset).performClick();
    settle();
    assertFalse(renderer(activity).isUsingBank());
    // A full reset leaves the bank and brings the 64x48 aspect back.
    assertEquals(64f / 48f, aspect(activity), 0.01f);
  }

  @Test
  public void opensASentImageAHandedOverStateAndTheBundledSample() throws Exception {
    Uri png = Uri.fromFile(png());
    // A send intent carries the image in EXTRA_STREAM rather than in its data.
    SKRWTActivity activity = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, png));
    assertEquals(png, renderer(activity).getImageUri());
    assertEquals(64f / 48f, aspect(activity), 0.01f);

    // Another editor hands over its bitmap and EXIF state; the bitmap wins over the file.
    Bitmap handed = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
    BitmapHolder.INSTANCE.setBitmap(handed);
    BitmapHolder.INSTANCE.setBitmapWidth(30);
    BitmapHolder.INSTANCE.setBitmapHeight(60);
    ExifAttributes exif = new ExifAttributes();
    exif.getData().put("Make", "Maker");
    activity = open(new Intent(Intent.ACTION_VIEW, png)
        .putExtra(ExifReader.INSTANCE.getExtraKey(), exif).putExtra("replace_uri", png));
    // 30 / 60 = 0.5, not the file's 1.333, so the held bitmap was used.
    assertEquals(0.5f, aspect(activity), 0.01f);
    assertEquals("Maker", renderer(activity).resolveExifData().getData().get("Make"));
    // The "replace_uri" extra becomes the renderer's output URI.
    assertEquals(png, renderer(activity).getOutputUri());

    // An intent with no image opens the bundled sample.
    activity = open(new Intent());
    // The generated id is pinned so the literal URI string below matches it.
    assertEquals(2131230959, R.drawable.test_image_to_use);
    assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/2131230959"),
        renderer(activity).getImageUri());
  }

  @Test
  public void opensARawFileThroughTheRawDecoder() throws Exception {
    File dng = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.dng");
    try (FileOutputStream out = new FileOutputStream(dng)) {
      out.write(dng());
    }
    SKRWTActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dng)));
    // The raw image is 32x24; the decoder's half size is recorded doubled.
    assertEquals(32f / 24f, aspect(activity), 0.01f);
    assertEquals(32, ImageRenderer.access$getRawWidth$p(renderer(activity)));
    AdvancedSavingSize size = renderer(activity).computeTargetSize(false);
    // The saved size keeps the raw proportions within 0.05.
    assertEquals(32f / 24f, size.getWidth() / (float) size.getHeight(), 0.05f);
  }

  @Test
  public void tutorialIsOfferedOnceAndOpensItsLink() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The link is registered as resolvable with a fake browser, so starting it from the dialog can
    // be observed.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://second-tutorial.example"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(link, browser);
    // Switched on so this launch offers the tutorial.
    SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(true);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(png()), app, SKRWTActivity.class);
    controller = Robolectric.buildActivity(SKRWTActivity.class, intent).setup();
    // One settle lets the dialog be shown before it is looked up.
    settle();
    // Cancelled: not offered again when the screen is recreated.
    tutorial(controller.get()).requireView().findViewById(R.id.cancel).performClick();
    settle();
    controller.recreate();
    settle();
    // Cancel does not change the preference; it only stops the dialog from being offered again in
    // the recreated activity.
    assertNull(tutorial(controller.get()));
    assertTrue(SKRWTTutorialDialogPrefs.INSTANCE.getShouldBeShown());

    // A new screen offers it again; "don't show again" with the tutorial opens the link.
    controller = Robolectric.buildActivity(SKRWTActivity.class, intent).setup();
    settle();
    View view = tutorial(controller.get()).requireView();
    ((Switch) view.findViewById(R.id.don_t_show_switch)).setChecked(true);
    view.findViewById(R.id.show_tutorial).performClick();
    settle();
    assertFalse(SKRWTTutorialDialogPrefs.INSTANCE.getShouldBeShown());
    assertEquals(link.getData(), shadowOf(controller.get()).getNextStartedActivity().getData());
  }

  private static Fragment tutorial(SKRWTActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof TutorialDialogFragment && f.isAdded()) return f;
    }
    // Null when no added tutorial dialog is listed; callers then throw on requireView.
    return null;
  }

  /**
   * A minimal DNG with its 32x24 16-bit RGGB image in IFD0, so only a raw decoder reads it (as
   * pw.calsalia.skrwt.libraw.LibRawTest builds its DNG, without the RGB preview an image reader
   * would take).
   */
  private static byte[] dng() {
    // The IFD follows the 8-byte header at offset 8. Pixel data starts at raw = 8 + 2 + 12 × 12 +
    // 4 = 158, after the entry count, twelve 12-byte entries and a 4-byte next-IFD offset. The
    // buffer holds 158 + 1536 = 1694 bytes.
    int ifd0 = 8, raw = ifd0 + 2 + 12 * 12 + 4;
    ByteBuffer b = ByteBuffer.allocate(raw + 32 * 24 * 2).order(ByteOrder.LITTLE_ENDIAN);
    // TIFF little-endian header: the byte-order marks, 42, the IFD offset, then an entry count
    // that must equal the twelve entries written below.
    b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0).putShort((short) 12);
    // The entries holding 32, 24, raw and 32*24*2 must agree with the buffer layout and the pixel
    // loop below.
    entry(b, 254, 4, 1, 0);
    entry(b, 256, 4, 1, 32);
    entry(b, 257, 4, 1, 24);
    entry(b, 258, 3, 1, 16);
    entry(b, 259, 3, 1, 1);
    entry(b, 262, 3, 1, 32803); // CFA
    entry(b, 273, 4, 1, raw);
    entry(b, 277, 3, 1, 1);
    entry(b, 279, 4, 1, 32 * 24 * 2);
    entry(b, 33421, 3, 2, 0x00020002); // CFARepeatPatternDim 2x2
    entry(b, 33422, 1, 4, 0x02010100); // CFAPattern R G G B
    entry(b, 50706, 1, 4, 0x0401); // DNGVersion 1.4.0.0
    // A next-IFD offset of zero ends the directory chain.
    b.putInt(0);
    for (int i = 0; i < 32 * 24; i++) {
      // Values ramp as 1000 + 50 × column + 30 × row. The first pixel is 1000 and the last is 1000
      // + 1550 + 690 = 3240.
      b.putShort((short) (1000 + 50 * (i % 32) + 30 * (i / 32)));
    }
    return b.array();
  }

  private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
    // Each entry is 12 bytes: 2-byte tag and type, then 4-byte count and value. A short or byte
    // value sits in the value field's low bytes, which little-endian order writes first.
    b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
  }
}
