/*
 * Robolectric tests of the AV device settings screen. setUp stores an AV device AV1 of type 17
 * with network mode a90 = 4 and both event scenes in a99 at 0, opens the screen for it and waits
 * until the screen has loaded. The first test changes room, network mode, Wi-Fi name and password
 * and the press event scene, submits, and reads the saved device back. The second checks that a
 * short password and an empty Wi-Fi name are refused and leave the stored mode untouched.
 */
package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AvSettingsActivity;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The AV device: room, network mode, Wi-Fi name and password and the event scenes, saved with q6. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class AvSettingsTest {
    /**
     * A 40-character password, to show that a long password is saved in full.
     */
    private static final String PASSWORD_40 = "0123456789012345678901234567890123456789";
    private DeviceScreens screens;
    private AvSettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
        // The device starts with a90 = 4 and no scene set for either event, so any change the
        // tests see comes from the screen.
        screens.put("AV", 17, "AV1", "{a90:4,a99:{prs:0,pss:0}}");
        screen = screens.open(AvSettingsActivity.class, "AV");
        DeviceScreens.awaitLoaded();
    }

    @After
    public void tearDown() throws Exception {
        screens.mqtt.stop();
    }

    @Test
    public void theRoomNetworkAndEventScenesAreSaved() throws Exception {
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_network);
        choose(screen.getString(R.string.AV_network_mode_wifi));
        click(screen, R.id.tv_ssid);
        input("Home");
        click(screen, R.id.tv_password);
        input(PASSWORD_40);
        click(screen, R.id.tv_event);
        CustomLayoutDialog events = awaitDialog(CustomLayoutDialog.class);
        events.findViewById(R.id.tv_event_prs).performClick();
        DeviceScreens.pickScene();
        // Picking a scene for the prs event shows its name, "Evening", on that event's row.
        assertEquals("Evening", ((TextView) events.findViewById(R.id.tv_event_prs)).getText().toString());
        events.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));

        JSONObject saved = screens.saved("AV");
        // "Kitchen" is saved as room 2, the Wi-Fi mode as a90 = 1, and the name and password go to
        // a91 and a92.
        assertEquals(2, saved.getInt("room"));
        assertEquals(1, saved.getInt("a90"));
        assertEquals("Home", saved.getString("a91"));
        assertEquals(PASSWORD_40, saved.getString("a92"));
        assertEquals(screens.sceneId, saved.getJSONObject("a99").getInt("prs"));
        // Only the event that was set changes; pss stays 0.
        assertEquals(0, saved.getJSONObject("a99").getInt("pss"));
    }

    @Test
    public void aShortPasswordAndAnEmptyNameAreRefused() throws Exception {
        click(screen, R.id.tv_network);
        choose(screen.getString(R.string.AV_network_mode_wifi));
        click(screen, R.id.tv_password);
        input("1234567");
        // A 7-character password is refused with the password error toast.
        assertEquals(screen.getString(R.string.AV_network_password_err), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_ssid);
        input("");
        assertEquals(screen.getString(R.string.AV_network_ssid_err), ShadowToast.getTextOfLatestToast());
        // After both refusals the submit button stays disabled, and the stored mode is still the
        // original 4.
        assertEquals(false, screen.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(4, screens.saved("AV").getInt("a90"));
    }
}
