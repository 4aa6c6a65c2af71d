/*
 * Checks only that the Robolectric-built application loads and resolves its app_name string
 * resource to the expected title.
 */
package cn.soltera.app.android.marshmallow_home;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appStarts() {
    assertEquals("Marshmallow Home", RuntimeEnvironment.getApplication().getString(com.lczmlc.marshmallow_home.R.string.app_name));
  }
}
