/*
 * Checks that GridOverlay's grid visibility survives being saved into a Bundle, sent through a
 * Parcel and restored into a new overlay built for the same 1080x1920 surface.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridOverlayStateTest {
  @Test
  public void shownGridSurvivesSaveAndRestoreThroughABundle() {
    SurfaceSize size = new FixedSurfaceSize(1080f, 1920f);
    GridOverlay overlay = new GridOverlay(size);
    overlay.setGridVisible(true);
    Bundle outState = new Bundle();
    overlay.saveState(outState);

    // Written to a parcel and read back, as across a process restart.
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(outState);
    parcel.setDataPosition(0);
    Bundle savedState = parcel.readBundle(getClass().getClassLoader());
    parcel.recycle();

    GridOverlay recreated = new GridOverlay(size);
    // A new overlay starts with the grid hidden, so a true result after restoreState can only come
    // from the saved state.
    assertFalse(recreated.shouldDrawGrid());
    recreated.restoreState(savedState);
    assertTrue(recreated.shouldDrawGrid());
  }
}
