/*
 * Drives FourPointActivity under Robolectric on a generated 400x300 PNG. Tests feed synthetic
 * touches to its surface and read the renderer's corner array by reflection, checking drags,
 * pinches, nudges, rotation, undo, reset, dialogs and export. Every test except the export one
 * starts with open, which polls the renderer's image ratio and idles the main looper until the
 * load has finished. Corners are eight floats, x then y for each of four stored corners, in the
 * renderer's own units, where the reset rectangle spans 2 across the full width and y grows
 * upward.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.AboutActivity;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.four_point.prefs.FourPointsPrefs;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.BackDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ImportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;
import calsalia.kreved.skrwt.skrwt.views.SwipeInterceptingLinearLayout;

import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FourPointActivityTest {
    /**
     * Tolerance for corner comparisons that recompute geometry in float; refused moves are instead
     * checked with 0f, because the array must be left exactly as it was.
     */
    private static final float EPS = 1e-4f;

    /**
     * Set by open and reused by every helper; the controller is kept so a test can drive the
     * lifecycle, as the hand-off test does with pause and resume.
     */
    private ActivityController<FourPointActivity> controller;
    private FourPointActivity activity;
    private FourPointSurface surface;
    private FourPointRenderer renderer;
    /**
     * File Uri of the generated PNG, compared against the renderer's image Uri and reused when the
     * tutorial test builds a second activity.
     */
    private Uri uri;

    /** Opens the editor on a 400x300 PNG (tutorial off unless asked) and waits for the first load. */
    private void open(boolean tutorial, Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the media image permission before launch so the activity's permission checks pass
        // for the cached file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Set before setup, so only the tutorial test, which passes true, sees the tutorial
        // dialog.
        FourPointsPrefs.instance.setShouldShowTutorial(tutorial);
        File png = new File(app.getCacheDir(), "four.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        uri = Uri.fromFile(png);
        // The image reaches the activity as the data Uri of an ACTION_VIEW intent; optional extras
        // such as the back flag go on the same intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (extras != null) intent.putExtras(extras);
        // setup moves the activity through create, start, resume and visible before the views are
        // looked up.
        controller = Robolectric.buildActivity(FourPointActivity.class, intent).setup();
        activity = controller.get();
        surface = activity.findViewById(R.id.surface);
        renderer = surface.getRenderer();
        // The load runs on the renderer's executor and uploads on the (stand-in) GL thread.
        for (int i = 0; i < 200 && !(renderer.getImageRatio() > 0); i++) {
            Thread.sleep(10);
            idle();
        }
        // A last idle runs anything the load posted to the main looper after the ratio became
        // positive.
        idle();
    }

    private void open() throws Exception {
        open(false, null);
    }

    /**
     * Under Robolectric's paused looper, work posted to the main thread runs only when the test
     * idles it, so helpers call this before checking results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private savedCorners array by reflection and returns a copy, so a snapshot taken
     * before an action is not changed by later edits in the renderer.
     */
    private float[] corners() throws Exception {
        Field field = FourPointRenderer.class.getDeclaredField("savedCorners");
        field.setAccessible(true);
        return ((float[]) field.get(renderer)).clone();
    }

    /**
     * Saves the renderer's state into a Bundle and keeps the PointQueue stored under any key; if
     * none is stored, history stays null and the call throws. Its first entry is mapped back to
     * renderer units with denormalized.
     */
    private float[] baseline() throws Exception {
        Bundle bundle = new Bundle();
        renderer.saveState(bundle);
        PointQueue history = null;
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof PointQueue) history = (PointQueue) bundle.get(key);
        }
        return renderer.denormalized(history.get(0).getData());
    }

    private void touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer; each pointer id is its pair index,
        // so pointer 0 is always the first pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now; after the coords, obtain gets metaState 0,
        // buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent passes the event to any touch listener before onTouchEvent, as a real
        // touch would.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        // Idles first so the transaction that showed a dialog has been committed, then returns the
        // first attached fragment of the type, or null when there is none.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Surface size in pixels, used to turn pixel moves into corner units.
     */
    private float w() {
        return surface.getWidth();
    }

    private float h() {
        return surface.getHeight();
    }

    /**
     * Compares one stored corner's x and y slots, at 2*corner and 2*corner+1, against the old
     * values shifted by dx and dy.
     */
    private static void assertMoved(float[] before, float[] after, int corner, float dx, float dy) {
        assertEquals(before[2 * corner] + dx, after[2 * corner], EPS);
        assertEquals(before[2 * corner + 1] + dy, after[2 * corner + 1], EPS);
    }

    @Test
    public void opensOnAnImageFileWithItsLayout() throws Exception {
        open();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof SwipeInterceptingLinearLayout);
        assertTrue("touch control is on at start", activity.findViewById(R.id.touch_control).isSelected());
        assertEquals(uri, renderer.getImageUri());
        // 400 over 300 gives 4/3, the ratio of the file named in the intent.
        assertEquals(400f / 300f, renderer.getImageRatio(), 1e-6f);
        // A freshly opened image is not counted as unsaved.
        assertFalse(renderer.isUnsaved());
    }

    @Test
    public void handOffLoadsTheHeldBitmapAndTheLeftButtonAsksBeforeGoingBack() throws Exception {
        // A held bitmap with its width and height set is used in place of the intent's 400x300
        // file, as the expected ratio of 1.5 rather than 4/3 shows.
        BitmapHolder.INSTANCE.setBitmap(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        BitmapHolder.INSTANCE.setBitmapWidth(600);
        BitmapHolder.INSTANCE.setBitmapHeight(400);
        Bundle extras = new Bundle();
        // With the back extra the left button opens BackDialog; without it, it opens the import
        // choices, as the new-image test shows.
        extras.putBoolean(IntentExtras.INSTANCE.getExtraHasBack(), true);
        open(false, extras);

        assertEquals(1.5f, renderer.getImageRatio(), 1e-6f);
        activity.leftClicked(null);
        BackDialog back = dialog(BackDialog.class);
        assertNotNull(back);
        // Back in the app with the dialog still open, it takes input again.
        controller.pause().stop().start().resume();
        idle();
        assertTrue(back.getDialog().isShowing());
        // FLAG_NOT_FOCUSABLE cleared means the dialog window can take focus and input again after
        // the resume.
        assertEquals(0, back.getDialog().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void touchControlDragMovesTheCornersOfTheFieldTouched() throws Exception {
        open();
        float[] before = corners();
        // Top middle field: both top corners (stored 2 and 3).
        float x = w() / 2, y = FourPointRenderer.topInset + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 10, y);
        touch(MotionEvent.ACTION_UP, x + 10, y);

        float[] after = corners();
        // 10 px over a width w is 10/w*2 in units where the width spans 2, then divided by 0.94;
        // for w = 480 that is about 0.0443.
        float dx = 10 / w() * 2 / 0.94f;
        assertMoved(before, after, 2, dx, 0);
        assertMoved(before, after, 3, dx, 0);
        // Bottom corners 0 and 1 stay put, so only the pair of the touched field moved.
        assertMoved(before, after, 0, 0, 0);
        assertMoved(before, after, 1, 0, 0);
        // Any corner change marks the image unsaved.
        assertTrue(renderer.isUnsaved());
    }

    @Test
    public void twoFingerFieldsCombineTopLeftAndRightIntoTheTopEdge() throws Exception {
        open();
        float[] before = corners();
        // Height of the touch band between the top and bottom insets.
        float band = h() - FourPointRenderer.topInset - FourPointRenderer.bottomInset;
        // First finger near the left edge just under the top bar, second near the right edge
        // halfway down the band.
        float x0 = 10, y0 = FourPointRenderer.topInset + 5;
        float x1 = w() - 10, y1 = FourPointRenderer.topInset + band / 2;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // POINTER_DOWN with index 1 shifted into the action's pointer-index bits reports the
        // second pointer, the second coordinate pair, landing.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
        // Only the second finger moves, 40 px down, which lengthens the distance between the
        // fingers.
        touch(MotionEvent.ACTION_MOVE, x0, y0, x1, y1 + 40);

        // The top pair scales about its middle; a two-finger drag of one edge is not applied.
        float scale = (float) (Math.hypot(x1 - x0, y1 + 40 - y0) / Math.hypot(x1 - x0, y1 - y0));
        float[] after = corners();
        // cx is the middle of the x values of stored corners 2 and 3; each is expected at cx plus
        // scale times its old offset, so the pair widens evenly about its centre.
        float cx = (before[4] + before[6]) / 2;
        assertEquals(cx + scale * (before[4] - cx), after[4], EPS);
        assertEquals(cx + scale * (before[6] - cx), after[6], EPS);
        // Corner 2's y is unchanged; only the x values are scaled.
        assertEquals(before[5], after[5], EPS);
        assertMoved(before, after, 0, 0, 0);
        assertMoved(before, after, 1, 0, 0);
    }

    @Test
    public void historyPointsAreRelativeToTheFitSpanAndMapBack() throws Exception {
        open();
        float[] points = corners();
        float[] normalized = renderer.normalized(points);
        // The 4:3 image fits the width, so x stays and y is measured in widths from the band's centre.
        float offset = (FourPointRenderer.bottomInset - FourPointRenderer.topInset) / h();
        assertEquals(w(), renderer.getFitSpan(), 0f);
        assertEquals(points[0], normalized[0], EPS);
        // y is shifted by the offset and rescaled by h/w, so that y is counted in the same widths
        // as x.
        assertEquals((points[1] - offset) * h() / w(), normalized[1], EPS);
        // The round trip through denormalized must give the original corners back.
        assertArrayEquals(points, renderer.denormalized(normalized), EPS);
    }

    @Test
    public void cornerButtonsTapSelectsOneAndLongPressAdds() throws Exception {
        open();
        // Tapping top-left selects it alone, and long-pressing bottom-right adds it; getCorners
        // lists flags in button order top-left, top-right, bottom-left, bottom-right, unlike the
        // stored corner order, where top-left is corner 2.
        activity.findViewById(R.id.top_left).performClick();
        activity.findViewById(R.id.bottom_right).performLongClick();
        assertArrayEquals(new boolean[]{true, false, false, true}, activity.getCorners());
        // Selecting a corner turns touch control off.
        assertFalse(activity.findViewById(R.id.touch_control).isSelected());

        // A plain tap replaces the whole selection rather than toggling one flag.
        activity.findViewById(R.id.top_right).performClick();
        assertArrayEquals(new boolean[]{false, true, false, false}, activity.getCorners());
    }

    @Test
    public void dragMovesTheSelectedCornerAndANonConvexMoveIsRefused() throws Exception {
        open();
        activity.findViewById(R.id.top_left).performClick();
        float[] before = corners();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        Thread.sleep(130);
        // The first move repeats the down position, so the applied motion is the second move: 10
        // px right and 10 px up.
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 190);
        // Moving up on screen raises y by 10/h*2/0.94, because corner y grows upward, unlike
        // screen pixels.
        float[] moved = corners();
        // Top-left is stored corner 2.
        assertMoved(before, moved, 2, 10 / w() * 2 / 0.94f, 10 / h() * 2 / 0.94f);
        assertMoved(before, moved, 3, 0, 0);

        // Past the bottom-right corner the quad would fold over: the move is not kept.
        touch(MotionEvent.ACTION_MOVE, 110 + w(), 190 + h());
        // Exact equality: the refused move leaves the array untouched.
        assertArrayEquals(moved, corners(), 0f);
        touch(MotionEvent.ACTION_UP, 110 + w(), 190 + h());
    }

    @Test
    public void pinchOnAllFourCornersScalesAndRotatesAboutTheirCentre() throws Exception {
        open();
        // A tap followed by three long presses selects all four corners.
        activity.findViewById(R.id.top_left).performClick();
        activity.findViewById(R.id.top_right).performLongClick();
        activity.findViewById(R.id.bottom_left).performLongClick();
        activity.findViewById(R.id.bottom_right).performLongClick();
        float[] before = corners();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200);
        // Twice the distance, turned a quarter, same midpoint: scale 2, angle -90 degrees.
        touch(MotionEvent.ACTION_MOVE, 150, 100, 150, 300);

        float[] after = corners();
        // cx, cy is the mean of the four corners, the centre the pinch acts about.
        float cx = (before[0] + before[2] + before[4] + before[6]) / 4;
        float cy = (before[1] + before[3] + before[5] + before[7]) / 4;
        // Display width over height, used to turn x and y units into equal screen distances before
        // rotating.
        float aspect = (float) activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < 4; i++) {
            float rx = before[2 * i] - cx, ry = before[2 * i + 1] - cy;
            // A -90 degree turn maps an offset (x, y) in equal units to (y, -x); with x =
            // rx*aspect, scale 2 and conversion back, this gives cx + 2*ry/aspect and cy -
            // 2*rx*aspect.
            assertEquals(cx + 2 * ry / aspect, after[2 * i], EPS);
            assertEquals(cy - 2 * rx * aspect, after[2 * i + 1], EPS);
        }
    }

    @Test
    public void aPinchThatWouldFoldTheQuadIsRefused() throws Exception {
        open();
        // Three corners are selected and bottom-left is left out, so it stays fixed while the
        // others scale.
        activity.findViewById(R.id.top_left).performClick();
        activity.findViewById(R.id.top_right).performLongClick();
        activity.findViewById(R.id.bottom_right).performLongClick();
        float[] before = corners();
        touch(MotionEvent.ACTION_DOWN, 140, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 160, 200);
        touch(MotionEvent.ACTION_MOVE, 140, 200, 160, 200);
        // Ten times the distance: the three corners spread past the fourth and the quad folds.
        touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200);

        // All eight values stay as they were, including those of the unselected corner.
        assertArrayEquals(before, corners(), 0f);
    }

    @Test
    public void tapBesideTheLeftEdgeNudgesTheSelectedCorner() throws Exception {
        open();
        activity.findViewById(R.id.top_left).performClick();
        float[] before = corners();
        // h/2 - b/2 + t/2 is the middle of the band between the insets.
        float y = h() / 2 - FourPointRenderer.bottomInset / 2f + FourPointRenderer.topInset / 2f;
        // A tap 10 px from the left edge moves top-left, stored corner 2, left by 5/w with no y
        // change; for w = 500 that is 0.01.
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touch(MotionEvent.ACTION_UP, 10, y);

        assertMoved(before, corners(), 2, -5 / w(), 0);
    }

    @Test
    public void withNoCornerSelectedDragPansAndPinchZoomsUpToThree() throws Exception {
        open();
        // This click leaves no corner selected, so drags and pinches move the view rather than the
        // corners, as the unchanged corner array at the end confirms.
        activity.findViewById(R.id.touch_control).performClick();
        float[] before = corners();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        Thread.sleep(130);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 132, 200);
        touch(MotionEvent.ACTION_UP, 132, 200);
        // 32 px over the display width, times 2; on a 480 px wide display that is about 0.133.
        float dx = 32f / activity.getResources().getDisplayMetrics().widthPixels * 2;
        assertEquals(dx, renderer.getDx(), EPS);

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 110, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 110, 200);
        // The fingers go from 10 px apart to 100 px apart around the same midpoint.
        touch(MotionEvent.ACTION_MOVE, 55, 200, 155, 200);
        // Ten times wider is clamped to 3; the offset follows the zoom.
        assertEquals(dx / 0.94f * 3f, renderer.getDx(), EPS);
        // Panning and zooming leave the stored corners exactly as they were.
        assertArrayEquals(before, corners(), 0f);
    }

    @Test
    public void bottomBarFadesWhileTheImageIsUnderIt() throws Exception {
        open();
        assertEquals(1f, activity.getBottomBar().getAlpha(), 0f);
        // pan(0, 100) moves the image under the bottom bar; 500 ms of looper time lets the fade
        // settle at half opacity.
        renderer.pan(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.5f, activity.getBottomBar().getAlpha(), EPS);
        // Panning back by the same amount restores full opacity.
        renderer.pan(0, -100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, activity.getBottomBar().getAlpha(), EPS);
    }

    @Test
    public void toolbarSwipeTurnsAllCornersSlightly() throws Exception {
        open();
        View toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's touch listener is read from its shadow and called directly, bypassing
        // dispatch.
        View.OnTouchListener listener = shadowOf(toolbar).getOnTouchListener();
        float[] before = corners();
        long now = SystemClock.uptimeMillis();
        // Two moves 40 px apart along x at a fixed y of 20, then a lift.
        listener.onTouch(toolbar, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 20, 0));
        listener.onTouch(toolbar, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 140, 20, 0));
        listener.onTouch(toolbar, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 140, 20, 0));

        // 40 px: half of it taken as radians, then applied by Matrix.postRotate as degrees.
        double angle = Math.toRadians((float) Math.toRadians(20));
        // 20 degrees is about 0.349 radians, and 0.349 taken as degrees is about 0.00609 radians,
        // the turn expected here.
        float[] after = corners();
        float cx = (before[0] + before[2] + before[4] + before[6]) / 4;
        float cy = (before[1] + before[3] + before[5] + before[7]) / 4;
        float aspect = (float) activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < 4; i++) {
            // x offsets are scaled by aspect so the rotation runs in equal screen units; the
            // standard rotation by angle is applied and x is divided back by aspect.
            double rx = (before[2 * i] - cx) * aspect, ry = before[2 * i + 1] - cy;
            assertEquals(cx + (rx * Math.cos(angle) - ry * Math.sin(angle)) / aspect, after[2 * i], EPS);
            assertEquals(cy + rx * Math.sin(angle) + ry * Math.cos(angle), after[2 * i + 1], EPS);
        }
    }

    @Test
    public void gridFadesInOnTouchHidesAfterLiftAndTheIconCyclesIt() throws Exception {
        open();
        // Touch down shows the grid at once.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertTrue(renderer.isGridVisible());
        touch(MotionEvent.ACTION_UP, 100, 200);
        // 1000 ms of looper time after the lift lets the grid hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(renderer.isGridVisible());

        // Reads the renderer's private TouchGrid field to query the grid's visibility directly.
        Field field = FourPointRenderer.class.getDeclaredField("TouchGrid");
        field.setAccessible(true);
        calsalia.kreved.skrwt.skrwt.mirror.MRRWGrid grid = (calsalia.kreved.skrwt.skrwt.mirror.MRRWGrid) field.get(renderer);
        // Dense, then Sparse; Dense/Sparse in red, then black; leaving black sparse hides it.
        int taps = 0;
        // Clicks the grid icon until the grid hides, stopping at 10 so a cycle that never hides
        // fails the count check instead of looping forever.
        do {
            activity.onGridIconClicked(null);
            taps++;
        } while (grid.isVisible() && taps < 10);
        assertEquals(6, taps);
    }

    @Test
    public void beforeAfterShowsTheFirstStateOnlyWhileHeld() throws Exception {
        open();
        View button = activity.findViewById(R.id.before_after);
        long now = SystemClock.uptimeMillis();
        // Pressing the before/after button shows the first state.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(renderer.isShowingPreview());
        // Edits are not taken while the original shows.
        assertFalse(surface.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0)));
        // Lifting ends the preview.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(renderer.isShowingPreview());
    }

    @Test
    public void undoStepsBackToTheFirstStateAndNoFurther() throws Exception {
        open();
        float[] first = corners();
        float x = w() / 2, y = FourPointRenderer.topInset + 5;
        // Two drags from the same start, of 10 px and then 20 px, each leaving its own history
        // entry.
        for (int step = 1; step <= 2; step++) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_MOVE, x + 10 * step, y);
            touch(MotionEvent.ACTION_UP, x + 10 * step, y);
        }
        // The first step back leaves the first drag, still unsaved; the second returns to the
        // opening corners and clears the unsaved flag.
        activity.onStepBackClicked(null);
        assertTrue(renderer.isUnsaved());
        activity.onStepBackClicked(null);
        assertArrayEquals(first, corners(), EPS);
        assertFalse(renderer.isUnsaved());
        // A third step back has no earlier state and leaves the corners as they are.
        activity.onStepBackClicked(null);
        assertArrayEquals(first, corners(), EPS);
    }

    @Test
    public void resetDialogRestoresTheFittedRectangle() throws Exception {
        open();
        activity.findViewById(R.id.top_left).performClick();
        // A nudge of the selected corner first, so the reset has a change to undo.
        float y = h() / 2 - FourPointRenderer.bottomInset / 2f + FourPointRenderer.topInset / 2f;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touch(MotionEvent.ACTION_UP, 10, y);

        activity.onResetClicked(null);
        // Presses full_reset inside the reset dialog's view.
        dialog(ResetDialog.class).getView().findViewById(R.id.full_reset).performClick();
        float[] fitted = corners();
        // The fitted corners equal the first history entry.
        assertArrayEquals(baseline(), fitted, EPS);
        // On screen the rectangle has the image's 4:3 shape, full width, centred between the bars.
        assertEquals(2f, fitted[2] - fitted[0], EPS);
        // Screen width over screen height of the rectangle: the x span of corners 0 and 2 times w,
        // over the y span of corners 1 and 5 times h.
        assertEquals(4f / 3f, (fitted[2] - fitted[0]) * w() / ((fitted[5] - fitted[1]) * h()), EPS);
        // The y middle of corners 1 and 5 is (b - t)/h, the same band-centre offset as in the
        // history test.
        assertEquals((FourPointRenderer.bottomInset - FourPointRenderer.topInset) / h(), (fitted[5] + fitted[1]) / 2, EPS);
        // Reset also turns touch control back on and clears every corner flag.
        assertTrue(activity.findViewById(R.id.touch_control).isSelected());
        assertArrayEquals(new boolean[4], activity.getCorners());
    }

    @Test
    public void tutorialIsOfferedUntilTurnedOff() throws Exception {
        open(true, null);
        DialogFragment tutorial = dialog(TutorialDialogFragment.class);
        ((Switch) tutorial.getView().findViewById(R.id.don_t_show_switch)).setChecked(true);
        // With don't-show switched on, cancelling stores the tutorial preference as off.
        tutorial.getView().findViewById(R.id.cancel).performClick();
        assertFalse(FourPointsPrefs.instance.shouldShowTutorial());

        // A fresh activity on the same Uri, built without open, shows no tutorial.
        activity = Robolectric.buildActivity(FourPointActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertNull(dialog(TutorialDialogFragment.class));
    }

    @Test
    public void titleOpensAboutAndBackAsksBeforeClosing() throws Exception {
        open();
        // Clicking the title starts AboutActivity, read from the shadow's next started intent.
        activity.findViewById(R.id.fpnts_title).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A back press opens BackDialog, and its back button finishes the activity.
        activity.onBackPressed();
        dialog(BackDialog.class).getView().findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newImageButtonImportsAtOnceOnlyWithoutUnsavedEdits() throws Exception {
        open();
        // With no edits the left button goes straight to the import-source chooser, with no
        // ImportDialog.
        activity.leftClicked(null);
        assertNotNull(dialog(WhereToImportDialog.class));
        assertNull(dialog(ImportDialog.class));

        float x = w() / 2, y = FourPointRenderer.topInset + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 10, y);
        touch(MotionEvent.ACTION_UP, x + 10, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one drag has made the image unsaved, the left button shows ImportDialog.
        activity.leftClicked(null);
        assertNotNull(dialog(ImportDialog.class));
    }

    @Test
    public void exportLandsAFileOfTheSourceSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is installed and the export directory is pointed at a new cache subfolder
        // before open, so the only file listed there afterwards is the export.
        MediaStoreProvider.install(app);
        File dir = new File(app.getCacheDir(), "out");
        dir.mkdirs();
        AboutPrefs.instance.setDirectory(dir.getPath());
        try {
            open();
            // After onOpenDefault, the loop waits up to 100 times 10 ms, about a second, for a
            // file to appear.
            activity.onOpenDefault();
            for (int i = 0; i < 100 && dir.list().length == 0; i++) {
                Thread.sleep(10);
                idle();
            }
        } finally {
            // Restored in finally, so the preference is put back even if the wait throws.
            AboutPrefs.instance.setDirectory("");
        }
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), bounds);
        // A bounds-only decode reads the size without loading pixels; the exported file keeps the
        // source's 400x300.
        assertEquals(400, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        assertFalse(renderer.isUnsaved());
    }
}
