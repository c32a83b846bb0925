/*
 * Checks that a PointQueue built with capacity 2 keeps only its two newest Quads, and that a copy
 * written to a Parcel and read back through CREATOR keeps both its contents and its capacity
 * limit.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointQueueTest {

    /**
     * Eight copies of v, so each Quad in the test can be told apart by one number.
     */
    private static float[] quad(float v) {
        return new float[]{v, v, v, v, v, v, v, v};
    }

    @Test
    public void dropsTheOldestPastCapacityAndSurvivesAParcel() {
        PointQueue history = new PointQueue(2);
        history.add(new Quad(quad(1)));
        history.add(new Quad(quad(2)));
        // The third add goes past capacity 2, so quad 1 is dropped and the queue holds 2 then 3,
        // which is why getFirst returns quad 2.
        history.add(new Quad(quad(3)));
        assertEquals(2, history.size());
        assertArrayEquals(quad(2), history.getFirst().getData(), 0f);

        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // just wrote.
        parcel.setDataPosition(0);
        PointQueue restored = PointQueue.CREATOR.createFromParcel(parcel);
        // Adding quad 4 to the restored queue drops its oldest entry (2) again, which shows the
        // limit of 2 came through the parcel: first is 3, last is 4.
        restored.add(new Quad(quad(4)));
        assertEquals(2, restored.size());
        assertArrayEquals(quad(3), restored.getFirst().getData(), 0f);
        assertArrayEquals(quad(4), restored.getLast().getData(), 0f);
    }
}
