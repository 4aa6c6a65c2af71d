/*
 * Drives the gateway set-up screens end to end and checks the record the gateway keeps for the new
 * gateway afterwards: main (placeManager 1) or sub (0), its network mode number, its room and its
 * Wi-Fi name. setUp gives the gateway's adding part a single Wi-Fi, "Home" with password
 * "secret12", so any other password is refused. The IG1-03 path goes through the Bluetooth scan
 * that openIG103 reaches. The IG1-02 path runs its three steps while the phone is on the gateway's
 * own IoT_0003 network.
 */
package cn.soltera.app.android.marshmallow_home.addflows;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.dialog.BluetoothScanDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.AddIG103Step2Activity;
import cn.soltera.app.android.marshmallow_home.ui.AddIG1Step1Activity;
import cn.soltera.app.android.marshmallow_home.ui.AddIG1Step3Activity;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Adding a gateway: an IG1-03 set up over Bluetooth LE (main or sub-gateway), an IG1-02 over its own Wi-Fi (q3 and
 * its poll q4), and the input they refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class GatewaysTest {
    private AddFlowsTestSupport s;

    @Before
    public void setUp() {
        s = new AddFlowsTestSupport();
        // The only network the gateways can join; tests pass other passwords such as secret00 to
        // see the refusal.
        s.adding.network("Home", "secret12");
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    /** From the management tab, through the IG1-03's first step, to its set-up connected over Bluetooth. */
    private AddIG103Step2Activity openIG103() throws Exception {
        // The Bluetooth side is set up first, so the scan in step 2 can find IG103-7.
        s.bluetoothGateway("IG103-7");
        AddDevicesActivity add = s.openFromManagement(R.string.add_devices);
        // Unlike AddDevicesTest, this counts every device put, which here are all gateways (at
        // most GW1).
        MqttTestSupport.await(() -> add.devices.size() == s.mqtt.gateway.devices().size(), "the gateways");
        click(add, R.id.cl_ig103);
        Activity step1 = start(awaitStarted(add));
        click(step1, R.id.cb_blink);
        click(step1, R.id.btn_next);
        AddIG103Step2Activity step2 = start(awaitStarted(step1));
        BluetoothScanDialog scan = awaitDialog(BluetoothScanDialog.class);
        // The next button is usable only once the Bluetooth connection is up, so the click has to
        // wait for it.
        MqttTestSupport.await(() -> scan.nextButton.isEnabled(), "connected over Bluetooth");
        scan.nextButton.performClick();
        return step2;
    }

    private static String message() {
        // Waits for the next MessageDialog and returns its body text, for comparison with a string
        // resource.
        return ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void anIG103JoinsTheWifiFromItsListAndRegistersAsMainGateway() throws Exception {
        AddIG103Step2Activity step2 = openIG103();
        click(step2, R.id.tv_ssid);
        // The SSID list comes from the gateway, so the network can be chosen only once it has
        // loaded.
        MqttTestSupport.await(() -> step2.ssidList != null, "the networks the gateway sees");
        choose("Home");
        click(step2, R.id.tv_password);
        input("secret12");
        click(step2, R.id.btn_add);
        assertEquals(step2.getString(R.string.add_IG1_03_step2_success), message());
        confirm();
        assertTrue(step2.isFinishing());

        JSONObject joined = s.mqtt.gateway.getDevice("IG103-7");
        // No main gateway existed in the place, so this one becomes main (placeManager 1) on
        // Wi-Fi, network 1.
        assertEquals(1, joined.getInt("placeManager"));
        assertEquals(1, joined.getInt("network"));
        assertEquals("Home", joined.getJSONObject("wifi").getString("ssid"));
    }

    @Test
    public void anIG103BecomesASubGatewayOnEthernetInTheRoomChosen() throws Exception {
        // With GW1 already main, the IG1-03 must join as a sub-gateway, placeManager 0.
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
        AddIG103Step2Activity step2 = openIG103();
        // The room row starts on the place's first room, Living (room 1), once the rooms have
        // loaded.
        MqttTestSupport.await(() -> "Living".equals(step2.roomView.getText().toString()), "the first room");
        click(step2, R.id.tv_room);
        choose("Kitchen");
        click(step2, R.id.tv_network);
        // The list's network mode 3, Ethernet here, is stored as network 4, as asserted below; no
        // Wi-Fi is picked on this path.
        choose(step2.getString(R.string.add_IG1_03_step2_network_mode_3));
        click(step2, R.id.btn_add);
        assertEquals(step2.getString(R.string.add_IG1_03_step2_success), message());

        JSONObject joined = s.mqtt.gateway.getDevice("IG103-7");
        assertEquals(0, joined.getInt("placeManager"));
        assertEquals(2, joined.getInt("room"));
        assertEquals(4, joined.getInt("network"));
    }

    @Test
    public void anIG102RegistersOnItsOwnWifiAfterAWrongPassword() throws Exception {
        // IG102-3 is offered on its own access point, and the phone joins IoT_0003, a name that
        // step 3 accepts.
        s.adding.apGateway(new JSONObject("{sn:'IG102-3',model:'IG1-02',name:'IG1-02'}"));
        s.phoneOnWifi("IoT_0003");
        // as AddDevicesActivity opens it (its "more" menu is hidden)
        Activity step1 = start(new Intent(s.app, AddIG1Step1Activity.class).putExtra("placeSettings",
                s.mqtt.gateway.settings().toString()));
        click(step1, R.id.cb_blink);
        click(step1, R.id.btn_next);
        Activity step2 = start(awaitStarted(step1));
        click(step2, R.id.cb_confirm);
        click(step2, R.id.btn_next);
        AddIG1Step3Activity step3 = start(awaitStarted(step2));

        click(step3, R.id.tv_ssid);
        MqttTestSupport.await(() -> step3.ssidList != null, "the networks the gateway sees");
        choose("Home");
        click(step3, R.id.tv_password);
        // secret00 is not the Home password, so the gateway refuses it and nothing is registered.
        input("secret00");
        click(step3, R.id.btn_add);
        assertEquals(step3.getString(R.string.err_add_ig1_wifi_password), message());
        confirm();
        assertNull(s.mqtt.gateway.getDevice("IG102-3"));

        // Switching to network mode 2 lets the add go through with the other inputs unchanged; the
        // gateway is then stored as main with network 2.
        click(step3, R.id.tv_network);
        choose(step3.getString(R.string.add_IG1_step3_network_mode_2));
        click(step3, R.id.btn_add);
        assertEquals(step3.getString(R.string.add_IG1_step3_success_message_password), message());
        confirm();
        assertTrue(step3.isFinishing());
        JSONObject joined = s.mqtt.gateway.getDevice("IG102-3");
        assertEquals(1, joined.getInt("placeManager"));
        assertEquals(2, joined.getInt("network"));
    }

    @Test
    public void aGatewayIsNotSetUpWithoutItsWifiOrFromAnotherWifi() throws Exception {
        // Adding without a network chosen only shows a toast; nothing reaches the gateway over
        // Bluetooth.
        AddIG103Step2Activity ig103 = openIG103();
        click(ig103, R.id.btn_add);
        awaitToast(ig103.getString(R.string.add_IG1_03_step2_wifi_null));
        assertTrue(s.ig103.received.isEmpty());

        // Step 3 opened while the phone is on Home, not on a gateway's network, names the expected
        // pattern IoT_xxxx in its error.
        s.phoneOnWifi("Home");
        AddIG1Step3Activity ig102 = start(new Intent(s.app, AddIG1Step3Activity.class));
        click(ig102, R.id.btn_add);
        assertEquals(ig102.getString(R.string.add_IG1_step3_err_phone_wifi, "IoT_xxxx"), message());
        confirm();
        // On the right network but with no SSID chosen, the screen stops at a toast and
        // addRequestId stays -1, so no request was sent.
        s.phoneOnWifi("IoT_0003");
        click(ig102, R.id.btn_add);
        awaitToast(ig102.getString(R.string.add_IG1_step3_wifi_null));
        assertEquals(-1, ig102.addRequestId);
    }
}
