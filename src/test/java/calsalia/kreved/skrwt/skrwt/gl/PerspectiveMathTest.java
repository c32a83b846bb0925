package calsalia.kreved.skrwt.skrwt.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calsalia.kreved.skrwt.skrwt.exif.BoundsFitter;
import calsalia.kreved.skrwt.skrwt.exif.ProjectionUtils;
import calsalia.kreved.skrwt.skrwt.gl.crop.CropQuadBuilder;
import calsalia.kreved.skrwt.skrwt.exif.FloatPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the perspective editor's tools rest on: the corrected quad, fitting, the crop inside. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveMathTest {

  /** The editor's full quad: bottom-left, bottom-right, top-left, top-right, 4 floats each. */
  private static float[] quad() {
    return new float[] {-1f, -1f, 0f, 1f, 1f, -1f, 0f, 1f, -1f, 1f, 0f, 1f, 1f, 1f, 0f, 1f};
  }

  @Test
  public void verticalCorrectionMakesASymmetricKeystone() {
    float[] v = quad();
    ProjectionUtils.INSTANCE.computeAcPoint(v, 4, 0f, 0.3f, new FloatPoint(1f, 1f));
    float bottom = v[4] - v[0];
    float top = v[12] - v[8];
    // One edge is pulled in, the other pushed out; the quad stays centred on x = 0.
    assertTrue(Math.abs(bottom - top) > 0.05f);
    assertEquals(0f, v[0] + v[4], 1e-4f);
    assertEquals(0f, v[8] + v[12], 1e-4f);
  }

  @Test
  public void fittingPutsTheLongerSideAcrossTheSurface() {
    FloatRect bounds = new FloatRect();
    BoundsFitter.INSTANCE.fitToBounds(bounds, 1f, 0.5f, new FixedSurfaceSize(1000f, 800f));
    assertEquals(0f, bounds.getLeft(), 1e-3f);
    assertEquals(1000f, bounds.getRight(), 1e-3f);
    assertEquals(200f, bounds.getBottom(), 1e-3f);
    assertEquals(600f, bounds.getTop(), 1e-3f);
  }

  @Test
  public void cropOfARotatedQuadHasTheRatioAndStaysInside() {
    // The full quad turned by 20 degrees on a square surface.
    float[] v = quad();
    double a = Math.toRadians(20);
    for (int i = 0; i < 16; i += 4) {
      float x = v[i], y = v[i + 1];
      v[i] = (float) (x * Math.cos(a) - y * Math.sin(a)) * 0.7f;
      v[i + 1] = (float) (x * Math.sin(a) + y * Math.cos(a)) * 0.7f;
    }
    FixedSurfaceSize surface = new FixedSurfaceSize(1000f, 1000f);
    FloatRect crop = CropQuadBuilder.INSTANCE.buildCropQuad(v, 4, 1.5f, surface);

    assertEquals(1.5f, Math.abs(crop.getWidth() / crop.getHeight()), 0.02f);
    float cx = (crop.getLeft() + crop.getRight()) / 2f, cy = (crop.getTop() + crop.getBottom()) / 2f;
    assertEquals(500f, cx, 2f);
    assertEquals(500f, cy, 2f);
    // Every corner of the crop lies inside the turned quad (checked against its four edges).
    float[][] corners = {{crop.getLeft(), crop.getTop()}, {crop.getRight(), crop.getTop()},
        {crop.getLeft(), crop.getBottom()}, {crop.getRight(), crop.getBottom()}};
    int[] outline = {0, 1, 3, 2};
    for (float[] c : corners) {
      for (int e = 0; e < 4; e++) {
        int p = outline[e] * 4, q = outline[(e + 1) % 4] * 4;
        float px = (v[p] + 1) * 500, py = (v[p + 1] + 1) * 500;
        float qx = (v[q] + 1) * 500, qy = (v[q + 1] + 1) * 500;
        float cross = (qx - px) * (c[1] - py) - (qy - py) * (c[0] - px);
        // Signed distance in pixels; the quad is taken at whole pixels, so a pixel of slack.
        float distance = cross / (float) Math.hypot(qx - px, qy - py);
        assertTrue("corner " + c[0] + "," + c[1] + " outside edge " + e, distance >= -1.5f);
      }
    }
  }
}
