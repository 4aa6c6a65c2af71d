/*
 * Drives the two gateway settings screens under Robolectric against the test gateway that
 * DevicesTestSupport builds, and checks what that gateway holds afterwards. Each test puts one
 * gateway device, opens its screen with the extras the device list would pass, and taps through
 * dialogs with the AccountTestSupport helpers. It then reads the device back from the gateway. A
 * new support object, and so a new MQTT service, is made before each test and stopped after it, so
 * no test sees another's devices or SSIDs.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import app.dialog.CountdownDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.IG103Activity;
import cn.soltera.app.android.marshmallow_home.ui.IG1Activity;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The gateways' own screens: IG1-02 (room and Wi-Fi over the local channel) and IG1-03 (room and status).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class GatewaySettingsTest {
    /**
     * Extra keys merged into the device by DevicesTestSupport.put. The first test waits for the
     * Wi-Fi entry's address in the connected status. The second relies on network being 1, so that
     * picking LAN changes it, and on the SSID Old staying after a refused entry.
     */
    private static final String CONNECTED = "{placeManager:1,network:1,wifi:{ssid:'Old',pwd:'x',state:2,ip:'192.168.1.2'}}";
    /**
     * Rebuilt in setUp for each test; its constructor has already connected MQTT and put two
     * rooms, a subgroup and a scene.
     */
    private DevicesTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new DevicesTestSupport();
        // The names the gateway lists when the screen asks for a scan; the first test picks Home
        // from them.
        s.gateway.ssids.add("Home");
        s.gateway.ssids.add("Office");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the MQTT service this test's support object started, so the next test's service
        // starts fresh.
        s.mqtt.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits out the countdown of the dialog on screen, then goes on. */
    private static void goOn() {
        CountdownDialog dialog = awaitDialog(CountdownDialog.class);
        // The OK button stays disabled until the countdown ends, so a click made before this wait
        // would do nothing.
        MqttTestSupport.await(() -> dialog.okButton.isEnabled(), "the countdown");
        dialog.okButton.performClick();
    }

    @Test
    public void anIg1sRoomIsSetAndItJoinsAScannedWifiNetwork() throws Exception {
        s.put("GW", 4, "IG1-02", CONNECTED);
        IG1Activity screen = s.open(IG1Activity.class, "GW");
        // The status text is filled in from the gateway's reply after the screen opens, so it is
        // polled rather than read once.
        MqttTestSupport.await(() -> text(screen, R.id.tv_status).equals(
                screen.getString(R.string.IG1_wifi_status_connected, "192.168.1.2")), "the status");
        click(screen, R.id.tv_room);
        choose("Kitchen");
        // The toast shows once the gateway has answered, so the room is read back only after it;
        // Kitchen was put with id 2.
        awaitToast(screen.getString(R.string.set_room_success));
        assertEquals(2, s.saved("GW").getInt("room"));

        click(screen, R.id.tv_ssid);
        goOn();
        // ssidList stays null until the scan reply arrives, and choosing earlier would find no
        // Home row.
        MqttTestSupport.await(() -> screen.ssidList != null, "the scan");
        choose("Home");
        input("secret1");
        // the refresh countdown (the screen keeps the dialog it showed)
        MqttTestSupport.await(() -> screen.countdownDialog != null, "the refresh countdown");
        // The gateway now holds the picked SSID and the typed password, and state is expected to
        // be 2, the same value CONNECTED began with.
        JSONObject wifi = s.saved("GW").getJSONObject("wifi");
        assertEquals("Home", wifi.getString("ssid"));
        assertEquals("secret1", wifi.getString("pwd"));
        assertEquals(2, wifi.getInt("state"));
    }

    @Test
    public void anIg1sWifiIsUnsetAndAnEmptySsidIsRefused() throws Exception {
        s.put("GW", 4, "IG1-02", CONNECTED);
        IG1Activity screen = s.open(IG1Activity.class, "GW");
        click(screen, R.id.tv_ssid);
        goOn();
        // The manual entry with an empty SSID is refused with a toast, so no request goes out and
        // the stored SSID stays Old.
        choose(screen.getString(R.string.IG1_wifi_manual));
        input("");
        assertEquals(screen.getString(R.string.IG1_wifi_ssid_null), ShadowToast.getTextOfLatestToast());
        assertEquals("Old", s.saved("GW").getJSONObject("wifi").getString("ssid"));

        click(screen, R.id.tv_network);
        goOn();
        // LAN in place of the ticked mode 1: OK asks to unset the Wi-Fi, and no Wi-Fi list opens
        choose(screen.getString(R.string.IG1_network_mode_2));
        awaitDialog(ChoiceDialog.class).findViewById(R.id.positive).performClick();
        confirm();
        // network becomes 2 only once the gateway has handled the unset, and the wifi key is gone
        // from the device by then.
        MqttTestSupport.await(() -> s.saved("GW").optInt("network") == 2, "the Wi-Fi unset");
        assertFalse(s.saved("GW").has("wifi"));
    }

    @Test
    public void anIg103sRoomIsSetAndItsStatusShown() throws Exception {
        // This model's Wi-Fi entry has an SSID but no address, and the connected status is
        // expected to show that SSID.
        s.put("GW", 4, "IG1-03", "{placeManager:1,network:1,wifi:{ssid:'Home',state:2}}");
        IG103Activity screen = s.open(IG103Activity.class, "GW");
        // These read the view at once, because open has already waited for the loading dialog to
        // close.
        assertEquals(screen.getString(R.string.IG1_wifi_status_connected, "Home"), text(screen, R.id.tv_status));
        assertEquals(screen.getString(R.string.IG1_mode_master), text(screen, R.id.tv_mode));
        click(screen, R.id.tv_room);
        choose("Kitchen");
        awaitToast(screen.getString(R.string.set_room_success));
        assertEquals(2, s.saved("GW").getInt("room"));
        // The room label changes after the success toast, so it is polled.
        MqttTestSupport.await(() -> text(screen, R.id.tv_room).equals("Kitchen"), "the room shown");
    }
}
