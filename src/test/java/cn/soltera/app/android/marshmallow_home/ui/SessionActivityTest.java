/*
 * Tests the session list of a logged-in account. Logging in creates this phone's own session, and
 * a second terminal is added on the stub with an IP the stub maps to a city. The test then checks
 * the list order and the location column, and logs the other terminal out.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {
    private static final String PHONE = "13800138000";
    private final AccountTestSupport support = new AccountTestSupport();

    @After
    public void tearDown() {
        support.api.stop();
    }

    /**
     * Reads the text of one TextView in a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionsAreListedWithTheirCitiesAndAnotherOneIsLoggedOut() {
        support.api.addAccount(PHONE, "secret1");
        support.logIn(PHONE, "secret1");
        // The tablet's IP is given a city, so its row can show "Springfield" instead of the
        // address.
        support.api.addTerminal(PHONE, "Tablet", "8.8.8.8");
        support.api.setIpCity("8.8.8.8", "Springfield");
        SessionActivity screen = start(SessionActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);

        // the newest first; this phone's own session (from a loopback IP, which has no city) cannot be logged out
        MqttTestSupport.await(() -> screen.sessions.size() == 2 && text(row(list, 0), R.id.tv_location).equals("Springfield"), "cities");
        assertEquals("Tablet", text(row(list, 0), R.id.tv_device));
        assertEquals("127.0.0.1", text(row(list, 1), R.id.tv_location));
        assertFalse(row(list, 1).findViewById(R.id.btn_delete).isEnabled());

        // Tapping the row shows the raw IP in place of the city.
        row(list, 0).performClick();
        MqttTestSupport.await(() -> text(row(list, 0), R.id.tv_location).equals("8.8.8.8"), "the IP shown");

        row(list, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        awaitToast("logged out");
        MqttTestSupport.await(() -> screen.sessions.size() == 1, "the list reloaded");
        // Only one terminal still has status 1, the one that was not logged out.
        assertEquals(1, support.api.getTerminals(PHONE).stream().filter(t -> t.status == 1).count());
    }
}
