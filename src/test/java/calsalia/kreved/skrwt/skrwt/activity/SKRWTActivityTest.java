/*
 * Checks the editor's start-up path under Robolectric. A 64x48 PNG is written to the cache folder
 * and the activity is launched on it with a view intent. The test then waits until the transition
 * screen over the editor is gone and reads the image URI and aspect ratio back from the GL
 * surface's renderer. It also checks that the tool strip has items and that no tool is active.
 * settle and transitionShown come from SKRWTToolsTest, so changing their timing changes this test
 * too.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static calsalia.kreved.skrwt.skrwt.activity.SKRWTToolsTest.settle;
import static calsalia.kreved.skrwt.skrwt.activity.SKRWTToolsTest.transitionShown;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.prefs.SKRWTTutorialDialogPrefs;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;
import calsalia.kreved.skrwt.skrwt.gl.ImageRenderer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SKRWTActivityTest {

  @Test
  public void opensOnAnImageFileAndTheRendererDrawsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Granted before the activity is built, so the grant is already in place when its lifecycle
    // runs.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    // Keeps the tutorial dialog from being offered on this launch.
    SKRWTTutorialDialogPrefs.INSTANCE.setShouldBeShown(false);
    File png = new File(app.getCacheDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // A blank bitmap is enough, because only its 64x48 size matters; the aspect assertion below
      // expects 64/48 ≈ 1.333.
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Naming the activity class together with the file URI makes Robolectric build SKRWTActivity
    // with this data.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(png), app, SKRWTActivity.class);

    // Only create, start and resume are driven here, so the transition screen can be checked
    // before the rest of the lifecycle runs.
    ActivityController<SKRWTActivity> controller =
        Robolectric.buildActivity(SKRWTActivity.class, intent).create().start().resume();
    SKRWTActivity activity = controller.get();
    ViewGroup root = activity.findViewById(R.id.root_view);
    // Checked before any rendering has had a chance to run, so the screen must still be up.
    assertTrue("the transition screen covers the editor", transitionShown(root));
    // Finishes the lifecycle steps that setup() would otherwise run in one call.
    controller.postResume().visible();
    // The image decodes on the renderer's executor and uploads through the surface's queue; the
    // first frame drawn with it fades the transition screen out.
    for (int i = 0; i < 100 && transitionShown(root); i++) {
      // Each settle sleeps 20 ms and then idles the main looper for 500 ms. Up to 100 rounds give
      // the decode time to finish, and the loop stops early once the screen is gone.
      settle();
    }

    ImageRenderer renderer = ((GLSurfaceViewExt) activity.findViewById(R.id.gl_surface)).getRenderer();
    // The renderer keeps the URI it was opened with.
    assertEquals(Uri.fromFile(png), renderer.getImageUri());
    // 64 / 48 = 1.333, with a tolerance of 0.01.
    assertEquals(64.0 / 48.0, renderer.getEditor().getAspectRatio(), 0.01);
    assertFalse(transitionShown(root));
    // A non-empty adapter shows that the tool strip was filled.
    assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    // Right after opening, no tool is selected.
    assertNull(activity.getCurrentTool());
  }
}
