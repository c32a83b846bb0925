package calsalia.kreved.skrwt.skrwt.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;

import calsalia.kreved.skrwt.skrwt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MRRWActivityTest.MaxTextureSize.class)
public class MRRWActivityTest {

    /** Robolectric's GLES20 leaves GL_MAX_TEXTURE_SIZE at 0, which no image fits; a GPU reports one. */
    @Implements(GLES20.class)
    public static class MaxTextureSize extends ShadowGLES20 {
        @Implementation
        protected static void glGetIntegerv(int pname, int[] params, int offset) {
            params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
        }
    }

    @Test
    public void opensOnAnImageFileAndLiftsTheTransitionScreenAfterTheFirstFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File jpg = new File(app.getCacheDir(), "mirror.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(jpg);

        MRRWActivity activity = Robolectric.buildActivity(MRRWActivity.class,
                new Intent(Intent.ACTION_VIEW, uri, app, MRRWActivity.class)).setup().get();
        MRRWGLSurface surface = activity.findViewById(R.id.surface);

        assertFalse(activity.isFinishing());
        assertTrue(activity.getRootView().indexOfChild(surface) >= 0);
        assertEquals(uri, surface.getRenderer().getImageUri());
        assertEquals(ToolType.None, activity.getSelectedTool());
        // The image loads on the renderer's executor, then the first frame runs refresh().
        for (int i = 0; i < 100 && activity.getOverlay() != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(activity.getOverlay());
    }
}
