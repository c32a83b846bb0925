package calsalia.kreved.skrwt.skrwt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenActivityTest {
  @Test
  public void theLaunchScreenClosesWhenNoInstallerIsRecorded() {
    LaunchScreenActivity activity = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
    assertTrue(activity.isFinishing());
  }
}
