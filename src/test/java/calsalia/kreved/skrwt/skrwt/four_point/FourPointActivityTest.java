package calsalia.kreved.skrwt.skrwt.four_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.views.SwipeInterceptingLinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FourPointActivityTest {

    @Test
    public void opensOnAnImageFileWithItsLayout() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "four.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);

        FourPointActivity activity = Robolectric.buildActivity(FourPointActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        FourPointSurface surface = activity.findViewById(R.id.surface);
        FourPointRenderer renderer = surface.getRenderer();
        // The load runs on the renderer's executor and uploads on the (stand-in) GL thread.
        for (int i = 0; i < 200 && !(renderer.getImageRatio() > 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof SwipeInterceptingLinearLayout);
        assertTrue("touch control is on at start", activity.findViewById(R.id.touch_control).isSelected());
        assertEquals(uri, renderer.getImageUri());
        assertEquals(400f / 300f, renderer.getImageRatio(), 1e-6f);
        assertFalse(renderer.isUnsaved());
    }
}
