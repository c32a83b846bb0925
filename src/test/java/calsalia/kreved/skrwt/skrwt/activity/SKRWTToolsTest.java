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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Tool;
import calsalia.kreved.skrwt.skrwt.activity.prefs.SKRWTTutorialDialogPrefs;
import calsalia.kreved.skrwt.skrwt.controls.RulerView;
import calsalia.kreved.skrwt.skrwt.dialog.AdvancedSavingSize;
import calsalia.kreved.skrwt.skrwt.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.gl.CropRenderer;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J7: each tool of the strip, through the activity, read back from what the renderer computes. */
@RunWith(RobolectricTestRunner.class)
public class SKRWTToolsTest {

  private ActivityController<SKRWTActivity> controller;

  private SKRWTActivity openEditor() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(false);
    File png = new File(app.getCacheDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(png), app, SKRWTActivity.class);
    controller = Robolectric.buildActivity(SKRWTActivity.class, intent).setup();
    waitForFirstFrame(controller.get());
    return controller.get();
  }

  private static void waitForFirstFrame(SKRWTActivity activity) throws Exception {
    ViewGroup root = activity.findViewById(R.id.root_view);
    for (int i = 0; i < 100 && transitionShown(root); i++) {
      settle();
    }
    assertFalse(transitionShown(root));
  }

  private static boolean transitionShown(ViewGroup root) {
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof FrameLayout) return true;
    }
    return false;
  }

  private static void settle() throws InterruptedException {
    Thread.sleep(20);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  private static ImageRenderer renderer(SKRWTActivity activity) {
    return ((GLSurfaceViewExt) activity.findViewById(R.id.gl_surface)).getRenderer();
  }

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
    assertEquals(64f / 48f, plain, 0.01f);

    for (Tool tool : new Tool[] {Tool.Rotz, Tool.Rotx, Tool.Roty, Tool.Stretch}) {
      activity.onToolSelected(tool, null);
      assertEquals(tool, activity.getCurrentTool());
      drag(activity, 0.2f);
      assertNotEquals(tool.name(), plain, aspect(activity), 0.01f);
      // The left button drops the preview.
      activity.onLeftButtonClicked(null);
      settle();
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
    AdvancedSavingSize size = renderer(activity).computeTargetSize(false);
    assertEquals(rotated, size.getWidth() / (float) size.getHeight(), 0.05f);

    // Lens: its four algorithm buttons show with the ruler and pick the algorithm.
    activity.onToolSelected(Tool.Lens, null);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.lens_correction_buttons).getVisibility());
    activity.lensClick(activity.findViewById(R.id.lens3));
    assertEquals(2, renderer(activity).getLensAlgorithm());
    activity.onRightButtonClicked(null);
    assertEquals(View.GONE, activity.findViewById(R.id.lens_correction_buttons).getVisibility());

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
    assertEquals(1, scene.getRotation90());
    assertEquals(48f / 64f, aspect(activity), 0.01f);

    activity.onToolSelected(Tool.Mirror, null);
    assertEquals(1, scene.getMirrorState());

    activity.onToolSelected(Tool.Grid, null);
    assertTrue(scene.isOverlayActive());

    boolean autocrop = scene.isAutocropEnabled();
    activity.onToolSelected(Tool.Autocrop, activity.findViewById(R.id.recycler));
    assertEquals(!autocrop, scene.isAutocropEnabled());
    assertEquals(activity.getString(autocrop ? R.string.autocrop_off : R.string.autocrop_on),
        ((TextView) activity.findViewById(R.id.autocrop_text)).getText().toString());

    activity.onToolSelected(Tool.Crop, null);
    assertTrue(scene.isCropMode());
    activity.onCropRatioSelected(new CropRatio(false, 1f));
    activity.onRightButtonClicked(null);
    settle();
    assertFalse(scene.isCropMode());
    assertTrue(scene.isShowCropped());
    assertEquals(1f, aspect(activity), 0.02f);
  }

  @Test
  public void bankAndResetDialog() throws Exception {
    SKRWTActivity activity = openEditor();
    activity.onToolSelected(Tool.Rotz, null);
    drag(activity, 0.2f);
    activity.onRightButtonClicked(null);
    settle();

    activity.onToolSelected(Tool.Bank, null);
    for (int i = 0; i < 20 && !renderer(activity).isUsingBank(); i++) settle();
    assertTrue(renderer(activity).isUsingBank());

    activity.onToolSelected(Tool.Reset, null);
    settle();
    Fragment reset = null;
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof ResetDialog) reset = f;
    }
    reset.requireView().findViewById(R.id.full_reset).performClick();
    settle();
    assertFalse(renderer(activity).isUsingBank());
    assertEquals(64f / 48f, aspect(activity), 0.01f);
  }
}
