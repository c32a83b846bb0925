/*
 * Robolectric tests that drive the mirror editor end to end. Each test opens the activity on a
 * small JPEG written in setUp, then presses its buttons, feeds synthetic touch events to the GL
 * surface or calls the renderer directly. It checks the outcome through the state bundle the
 * surface saves for recreation, the renderer's getters, the dialogs shown and the intents the
 * activity starts. The helpers idle the main looper after each action so posted work runs before
 * the next assertion. A few private renderer members are read through reflection.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.BackDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ExportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.FailedDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ReplaceWarningDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.prefs.MRRWPrefs;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRRWActivityTest {
    /**
     * Key prefixes in the saved state: renderer and grid values are stored under their class name
     * and a colon, while the stretch arrays use bare keys such as "stretch" and "stretch_corr".
     */
    private static final String RENDERER = MirrorRenderer.class.getName() + ":";
    private static final String GRID = MRRWGrid.class.getName() + ":";

    private Application app;
    private File jpg;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants image-read permission and installs the media store provider before any activity
        // is built, since every test's activity reads and writes images.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MediaStoreProvider.install(app);
        // FileProvider keeps the first test's data directory in a static cache; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Both preferences are set before any activity starts, so every test begins with the
        // tutorial off and the same directory setting.
        MRRWPrefs.INSTANCE.setTutorialShouldBeShown(false);
        AboutPrefs.instance.setDirectory("");
        // The source image is a 40x30 JPEG with the EXIF Make "Maker"; the export tests check both
        // that size and that tag in the files they write.
        jpg = new File(app.getCacheDir(), "mirror.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.saveAttributes();
    }

    /** Opens the editor and waits for the first frame, after which refresh() lifts the transition screen. */
    private MRRWActivity open(Intent intent) throws Exception {
        MRRWActivity activity = Robolectric.buildActivity(MRRWActivity.class, intent).setup().get();
        // Polls for at most 100 rounds: each sleeps 20 ms of real time for work off the main
        // thread, then advances the paused main looper by 100 ms so posted callbacks run; it stops
        // as soon as the overlay is gone.
        for (int i = 0; i < 100 && activity.getOverlay() != null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        // Fails here if the overlay is still up when the polling budget runs out, rather than
        // letting a test run on a half-loaded editor.
        assertNull(activity.getOverlay());
        return activity;
    }

    private MRRWActivity open() throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(jpg), app, MRRWActivity.class));
    }

    /**
     * Advances the Robolectric main looper's clock by the given time, running every task that
     * falls due in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MRRWGLSurface surface(MRRWActivity activity) {
        return activity.findViewById(R.id.surface);
    }

    /** The editor's state as it is saved for recreation. */
    private static Bundle state(MRRWActivity activity) {
        // Reads state through the same saveState call used for recreation, so assertions see the
        // persisted values rather than private fields.
        Bundle bundle = new Bundle();
        surface(activity).saveState(bundle);
        return bundle;
    }

    private static void click(MRRWActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The short idle lets anything the click posted, such as a dialog commit, run before the
        // caller asserts.
        idle(10);
    }

    private static void clickInDialog(MRRWActivity activity, Class<? extends DialogFragment> type, int id) {
        // Idles before the lookup so a dialog shown by the preceding click has been attached to
        // the fragment manager.
        idle(10);
        DialogFragment dialog = dialog(activity, type);
        assertNotNull(type.getSimpleName() + " shown", dialog);
        dialog.requireDialog().findViewById(id).performClick();
        idle(10);
    }

    private static DialogFragment dialog(MRRWActivity activity, Class<? extends DialogFragment> type) {
        // Returns the first attached fragment of the given type, or null when there is none; a
        // null result is what a test asserts when a dialog must not appear.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (DialogFragment) f;
        }
        return null;
    }

    private static MotionEvent event(int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer; n is the pair count, so an odd
        // trailing value is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so a finger keeps its id across the DOWN,
            // POINTER_DOWN, MOVE and UP events a test sends.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime; meta state, button state, device,
        // edge flags, source and flags are zero and both precisions are 1.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void touch(MRRWActivity activity, int action, float... xy) {
        // Dispatches straight to the GL surface rather than through the activity, then idles 10 ms
        // for posted work.
        surface(activity).dispatchTouchEvent(event(action, xy));
        idle(10);
    }

    /** A one-finger drag from (x, y) by (dx, dy) in four moves; the first move waits out the stretch delay. */
    private static void drag(MRRWActivity activity, float x, float y, float dx, float dy) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        Thread.sleep(70);
        // Each move covers a quarter of the offset: a dy of 40 sends y+10, y+20, y+30 and y+40,
        // and UP lands on the final point.
        for (int i = 1; i <= 4; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void tap(MRRWActivity activity, float x, float y) {
        // DOWN and UP at the same point with no sleep or move between them; the mirror and
        // correction tests read one step of change from this.
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    private static float belowCentre(MRRWActivity activity) {
        // A point 40 px below the surface's vertical centre, where the vertical-mirror and stretch
        // tests place their touches.
        return surface(activity).getCenterY() + 40;
    }

    @Test
    public void opensOnAnImageFileAndLiftsTheTransitionScreenAfterTheFirstFrame() throws Exception {
        MRRWActivity activity = open();

        assertFalse(activity.isFinishing());
        // The renderer holds the intent's file URI, and no tool is selected until a tool button is
        // clicked.
        assertEquals(Uri.fromFile(jpg), surface(activity).getRenderer().getImageUri());
        assertEquals(ToolType.None, activity.getSelectedTool());
        assertTrue("opened from outside: the left button imports a new image", activity.isNewImage());
    }

    @Test
    public void opensTheBitmapHandedOverByAnotherEditorAtItsSourceSize() throws Exception {
        // Puts a 40x30 bitmap in the shared holder but declares its source as 80x60, so the test
        // can tell the captured output's size from the held bitmap's.
        BitmapHolder.INSTANCE.setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        BitmapHolder.INSTANCE.setBitmapWidth(80);
        BitmapHolder.INSTANCE.setBitmapHeight(60);
        BitmapHolder.INSTANCE.setRaw(false);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(jpg), app, MRRWActivity.class);
        // As the other editors hand over: the saved copy, its EXIF, the back extra and the replace target.
        intent.putExtra(ExifReader.INSTANCE.getExtraKey(), new ExifAttributes());
        intent.putExtra(IntentExtras.INSTANCE.getExtraHasBack(), true);
        intent.putExtra("replace_uri", Uri.fromFile(jpg));

        MRRWActivity activity = open(intent);
        Bitmap result = activity.captureBitmap(true);

        // A hand-over from another editor is not a new image, unlike opening a file from outside
        // in the previous test.
        assertFalse(activity.isNewImage());
        assertEquals(80, result.getWidth());
        assertEquals(60, result.getHeight());
    }

    @Test
    public void verticalMirrorStepsItsStateOnEachTapAndTheLineMovesByTapAndDrag() throws Exception {
        MRRWActivity activity = open();
        MRRWGLSurface surface = surface(activity);
        // Clicking a tool button selects it and, while it is already selected, advances its mirror
        // state: first AnyUp, then BottomUp.
        click(activity, R.id.vertical_tool);
        assertEquals(ToolType.Vertical, activity.getSelectedTool());
        assertEquals(VerticalMirrorState.AnyUp, state(activity).getSerializable(RENDERER + "mVerticalMirrorState"));
        click(activity, R.id.vertical_tool);
        assertEquals(VerticalMirrorState.BottomUp, state(activity).getSerializable(RENDERER + "mVerticalMirrorState"));

        // A tap below the centre moves the line by width/90 pixels at half rate.
        tap(activity, 10, belowCentre(activity));
        float afterTap = state(activity).getFloat(RENDERER + "mVerticalMirrorValue");
        // Worked: a step of width/90 pixels, taken as a fraction of the width, is 1/90, and the
        // half rate gives 1/180, about 0.005556.
        assertEquals(1f / 180f, afterTap, 1e-5f);
        drag(activity, 10, belowCentre(activity), 0, 40);
        // The drag only has to push the value past the tap's; its exact amount isn't pinned.
        assertTrue(state(activity).getFloat(RENDERER + "mVerticalMirrorValue") > afterTap);
        // The edit marks the renderer unsaved, a flag the save and reset tests later see cleared.
        assertTrue(surface.getRenderer().isUnsaved());
    }

    @Test
    public void horizontalMirrorIsTheOnlyMirrorAndItsLineMovesOnATap() throws Exception {
        MRRWActivity activity = open();
        // Selecting the horizontal tool after the vertical one switches the vertical mirror to
        // None, leaving only the horizontal mirror active.
        click(activity, R.id.vertical_tool);
        click(activity, R.id.horizontal_tool);

        Bundle state = state(activity);
        assertEquals(ToolType.Horizontal, activity.getSelectedTool());
        assertEquals(HorizontalMirrorState.AnyToRight, state.getSerializable(RENDERER + "mHorizontalMirrorState"));
        assertEquals(VerticalMirrorState.None, state.getSerializable(RENDERER + "mVerticalMirrorState"));
        MRRWGLSurface surface = surface(activity);
        tap(activity, surface.getWidth() - 10, 10);
        // Unlike the vertical case, the step is width/90 pixels measured against the height,
        // halved: on a 480x800 surface that is 480/90/800*0.5, about 0.00333.
        assertEquals(surface.getWidth() / 90f / surface.getHeight() * 0.5f,
                state(activity).getFloat(RENDERER + "mHorizontalMirrorValue"), 1e-5f);
    }

    @Test
    public void stretchDragMovesTheEdgeUpToItsClamp() throws Exception {
        MRRWActivity activity = open();
        click(activity, R.id.vertical_tool);
        click(activity, R.id.stretch_tool);
        assertEquals(ToolType.Stretch, activity.getSelectedTool());

        // Under AnyUp a vertical drag below the centre stretches the top edge: [left, right, bottom, top].
        drag(activity, 10, belowCentre(activity), 0, 20);
        // Index 3 holds the top edge; a 20 px drag must move it above zero but keep it below the
        // clamp.
        float top = state(activity).getFloatArray("stretch")[3];
        assertTrue(top > 0f && top < 0.44444445f);
        // A 20000 px drag overshoots far past the clamp, so the value must sit exactly on it.
        drag(activity, 10, belowCentre(activity), 0, 20000);
        assertEquals(0.44444445f, state(activity).getFloatArray("stretch")[3], 1e-6f);
    }

    @Test
    public void keystoneCorrectionsStepOnTapAndStayWithinTheirClamps() throws Exception {
        MRRWActivity activity = open();
        MRRWGLSurface surface = surface(activity);
        click(activity, R.id.vcorr_tool);
        // A tap at the top-left corner steps the vertical correction negative by one step.
        tap(activity, 10, 10);
        // One step is width/30 pixels relative to the height, halved: three times the horizontal
        // mirror's width/90 step.
        float step = surface.getWidth() / 30f / surface.getHeight() * 0.5f;
        assertEquals(-step, state(activity).getFloat(RENDERER + "mVertCorrection"), 1e-5f);
        // The readout shows the vertical then the horizontal correction with two decimals,
        // separated by two spaces; the horizontal one is still 0.
        assertEquals(String.format(java.util.Locale.US, "%.2f  %.2f", -step, 0f),
                ((TextView) activity.findViewById(R.id.correction_value)).getText().toString());

        click(activity, R.id.hcorr_tool);
        assertEquals(ToolType.HCorr, activity.getSelectedTool());
        // A huge leftward drag from the right edge pins the horizontal correction at its negative
        // clamp; the mirrored drag from the left edge pins it at the positive clamp.
        drag(activity, surface.getWidth() - 10, 10, -100000, 0);
        assertEquals(-1.3334f, state(activity).getFloat(RENDERER + "mHorCorrection"), 1e-6f);
        drag(activity, 10, 10, 100000, 0);
        assertEquals(1.3334f, state(activity).getFloat(RENDERER + "mHorCorrection"), 1e-6f);
    }

    @Test
    public void correctionMovesTheStretchWindowAndReClampsTheStretch() throws Exception {
        MRRWActivity activity = open();
        MirrorRenderer renderer = surface(activity).getRenderer();
        // Works on the renderer directly: with the vertical mirror on AnyUp, a very large shiftUp
        // pushes the top stretch onto its clamp.
        renderer.setMirrorModes(HorizontalMirrorState.None, VerticalMirrorState.AnyUp);
        renderer.shiftUp(1e6f);
        assertEquals(0.44444445f, state(activity).getFloatArray("stretch")[3], 1e-6f);

        // A full upward correction crops 0.4 from the top, so the stretch window becomes [-0.4, 0.044].
        renderer.adjustVertCorrection(-1e6f);
        Bundle state = state(activity);
        // Worked: the correction window's top is 1.3334 * 0.3 = 0.40002, and the stretch top is
        // re-clamped by that amount, 0.44444445 - 0.40002, about 0.04442.
        assertEquals(1.3334f * 0.3f, state.getFloatArray("stretch_corr")[3], 1e-6f);
        assertEquals(0.44444445f - 1.3334f * 0.3f, state.getFloatArray("stretch")[3], 1e-6f);
    }

    @Test
    public void pinchZoomIsClampedAndSnapsBackAfterRelease() throws Exception {
        MRRWActivity activity = open();
        MRRWGLSurface surface = surface(activity);
        float cx = surface.getWidth() / 2f;
        float cy = surface.getHeight() / 2f;
        // Finger 0 goes down 20 px left of the centre, then finger 1 joins 20 px right of it for a
        // 40 px spread; the shifted index bits mark pointer 1 as the one going down.
        touch(activity, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // The fingers spread tenfold and their midpoint moves 250 px right: zoom stops at 3 and the image pans.
        touch(activity, MotionEvent.ACTION_MOVE, cx + 50, cy, cx + 450, cy);
        assertEquals(3f, state(activity).getFloat(RENDERER + "mScale"), 1e-6f);
        // The midpoint moves from cx to cx+250; clip space spans 2 units across the width, so the
        // pan is 250 / width * 2.
        assertEquals(250f / surface.getWidth() * 2, surface.getRenderer().getDx(), 1e-5f);

        // Pointer 1 lifts first, then pointer 0; the 500 ms idle gives the snap-back time to
        // finish before the checks.
        touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 50, cy, cx + 450, cy);
        touch(activity, MotionEvent.ACTION_UP, cx + 50, cy);
        idle(500);
        // Back to 2, and panned so the image's left edge meets the screen's (clip x -1) again.
        assertEquals(2f, state(activity).getFloat(RENDERER + "mScale"), 1e-6f);
        MirrorRenderer renderer = surface.getRenderer();
        assertEquals(-1f, renderer.getDrawBounds().getLeft() * 2 + renderer.getDx(), 1e-4f);
    }

    @Test
    public void gridButtonCyclesDenseSparseThroughTheColoursToSymmetryAndOff() throws Exception {
        MRRWActivity activity = open();
        StringBuilder seen = new StringBuilder();
        // Each of the eight clicks appends the type and colour read from the saved state, so the
        // string records the whole cycle in order.
        for (int i = 0; i < 8; i++) {
            click(activity, R.id.grid_button);
            Bundle state = state(activity);
            seen.append(state.getSerializable(GRID + "mGridType")).append('/')
                    .append(state.getSerializable(GRID + "mGridColor")).append(' ');
        }
        assertEquals("Dense/White Sparse/White Dense/Red Sparse/Red Dense/Black Sparse/Black"
                + " Symmetry/White NoGrid/White ", seen.toString());
    }

    @Test
    public void originalShowsOnlyWhileTheButtonIsHeld() throws Exception {
        MRRWActivity activity = open();
        View button = activity.findViewById(R.id.before_after);
        // showOriginal is private, so the test reads it through reflection on the renderer
        // instance.
        Field showOriginal = MirrorRenderer.class.getDeclaredField("showOriginal");
        showOriginal.setAccessible(true);
        MirrorRenderer renderer = surface(activity).getRenderer();

        // The events go straight to the button: DOWN must set both the pressed state and the flag,
        // and UP must clear the flag without any click.
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        assertTrue(button.isPressed());
        assertTrue((Boolean) showOriginal.get(renderer));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertFalse((Boolean) showOriginal.get(renderer));
    }

    @Test
    public void bankBakesTheEditsAndResetReturnsToTheBankOrToTheOriginal() throws Exception {
        MRRWActivity activity = open();
        MirrorRenderer renderer = surface(activity).getRenderer();
        // -50 gives a non-zero vertical correction so the bank has an edit to bake in.
        renderer.adjustVertCorrection(-50f);
        click(activity, R.id.bank_button);
        // Banking writes mrrw_bank_image.jpg to the app's files directory, switches the renderer
        // to that image and zeroes the correction, which is now part of the banked pixels.
        assertTrue(app.getFileStreamPath("mrrw_bank_image.jpg").isFile());
        assertTrue(renderer.isUsingBank());
        assertEquals(0f, state(activity).getFloat(RENDERER + "mVertCorrection"), 0f);

        renderer.adjustVertCorrection(-50f);
        click(activity, R.id.reset_button);
        // Resetting to the bank drops only the edits made after banking; the banked image stays in
        // use.
        clickInDialog(activity, ResetDialog.class, R.id.reset_to_bank);
        assertEquals(0f, state(activity).getFloat(RENDERER + "mVertCorrection"), 0f);
        assertTrue(renderer.isUsingBank());

        renderer.adjustVertCorrection(-50f);
        click(activity, R.id.reset_button);
        // A full reset leaves the bank and goes back to the source, with nothing left unsaved.
        clickInDialog(activity, ResetDialog.class, R.id.full_reset);
        assertEquals(0f, state(activity).getFloat(RENDERER + "mVertCorrection"), 0f);
        assertFalse(renderer.isUsingBank());
        assertFalse(renderer.isUnsaved());
    }

    @Test
    public void backAsksFirstThenCloses() throws Exception {
        MRRWActivity activity = open();
        // The first back press only shows BackDialog; the activity finishes only after the
        // dialog's back button is clicked.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickInDialog(activity, BackDialog.class, R.id.back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveToPicturesLandsAFileOfTheComputedSizeWithTheSourceExif() throws Exception {
        MRRWActivity activity = open();
        // An edit first, so the save has an unsaved flag to clear.
        surface(activity).getRenderer().adjustVertCorrection(-50f);
        click(activity, R.id.ready_button);
        clickInDialog(activity, ExportDialog.class, R.id.open_default);
        idle(100);

        // The open_default choice saves under Pictures/MRRW; exactly one file must be there, with
        // the source's 40x30 size and its Make tag.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MRRW").listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        assertEquals(40, bounds.outWidth);
        assertEquals(30, bounds.outHeight);
        assertEquals("Maker", new ExifInterface(saved[0].getPath()).getAttribute(ExifInterface.TAG_MAKE));
        assertFalse(surface(activity).getRenderer().isUnsaved());
    }

    @Test
    public void replaceWithWarningWritesTheResultOverTheSource() throws Exception {
        MRRWActivity activity = open();
        surface(activity).getRenderer().adjustVertCorrection(-50f);
        // The length before the write, compared afterwards to show that the source file was
        // rewritten.
        long before = jpg.length();
        click(activity, R.id.ready_button);
        // Replacing takes two dialogs: the backup choice in the export dialog, then the warning's
        // replace button.
        clickInDialog(activity, ExportDialog.class, R.id.backup);
        clickInDialog(activity, ReplaceWarningDialog.class, R.id.replace);
        idle(100);

        // No FailedDialog means the write went through, and the Make tag must survive the rewrite.
        assertNull(dialog(activity, FailedDialog.class));
        assertFalse(surface(activity).getRenderer().isUnsaved());
        assertTrue(jpg.length() != before);
        assertEquals("Maker", new ExifInterface(jpg.getPath()).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void shareOffersASavedCopyInAChooser() throws Exception {
        MRRWActivity activity = open();
        click(activity, R.id.ready_button);
        clickInDialog(activity, ExportDialog.class, R.id.share);
        idle(100);

        // The chooser wraps an ACTION_SEND intent whose stream extra points at the saved copy.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openInThePerspectiveOrFourPointEditorHandsTheResultOver() throws Exception {
        MRRWActivity activity = open();
        click(activity, R.id.ready_button);
        clickInDialog(activity, ExportDialog.class, R.id.open_in_skrwt);
        idle(500);
        // The perspective editor receives the back extra, the source as replace target, a data URI
        // and, through the shared holder, the 40-wide result bitmap.
        Intent skrwt = shadowOf(activity).getNextStartedActivity();
        assertEquals(SKRWTActivity.class.getName(), skrwt.getComponent().getClassName());
        assertTrue(skrwt.getBooleanExtra(IntentExtras.INSTANCE.getExtraHasBack(), false));
        assertEquals(Uri.fromFile(jpg), skrwt.getParcelableExtra("replace_uri"));
        assertNotNull(skrwt.getData());
        assertEquals(40, BitmapHolder.INSTANCE.getBitmap().getWidth());

        // The export dialog opens again on the same activity for the second hand-over.
        click(activity, R.id.ready_button);
        clickInDialog(activity, ExportDialog.class, R.id.open_in_4pnts);
        idle(500);
        assertEquals(FourPointActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importNewImageAsksForTheEditorThenOpensTheAlbums() throws Exception {
        MRRWActivity activity = open();
        click(activity, R.id.ready_button);
        // Import first asks which editor to use; choosing this one opens the album list.
        clickInDialog(activity, ExportDialog.class, R.id.import_item);
        clickInDialog(activity, WhereToImportDialog.class, R.id.import_to_mrrw);

        assertEquals(CollectionsListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mirrorStatesMapToTheShaderValuesOfTheOlderRenderer() throws Exception {
        MRRWActivity activity = open();
        MirrorRenderer renderer = surface(activity).getRenderer();
        // getMirrorMode is private, so it is called through reflection after each setMirrorModes
        // call, with the other axis set to None.
        Method mirrorMode = MirrorRenderer.class.getDeclaredMethod("getMirrorMode");
        mirrorMode.setAccessible(true);
        int[] horizontal = new int[HorizontalMirrorState.values().length];
        for (HorizontalMirrorState h : HorizontalMirrorState.values()) {
            renderer.setMirrorModes(h, VerticalMirrorState.None);
            horizontal[h.ordinal()] = (Integer) mirrorMode.invoke(renderer);
        }
        int[] vertical = new int[VerticalMirrorState.values().length];
        for (VerticalMirrorState v : VerticalMirrorState.values()) {
            renderer.setMirrorModes(HorizontalMirrorState.None, v);
            vertical[v.ordinal()] = (Integer) mirrorMode.invoke(renderer);
        }
        // Indexed by ordinal: horizontal states give 0 to 3 and vertical states give 0 and 4 to 6,
        // and the last two states of each enum share one value.
        assertArrayEquals(new int[] {0, 1, 2, 3, 3}, horizontal);
        assertArrayEquals(new int[] {0, 4, 5, 6, 6}, vertical);
    }
}
