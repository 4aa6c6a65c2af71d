/*
 * Repairs a main IG1-03's Wi-Fi over Bluetooth LE. setUp registers IG103-7 as the place's main
 * gateway on network 1 and makes it reachable over Bluetooth, and the gateway's adding part
 * accepts only "Home" with "secret12". The test then stops the gateway, follows the repair link
 * the device list shows, and over Bluetooth tries two wrong passwords before the right one. At the
 * end it checks the Wi-Fi that the gateway's record holds.
 */
package cn.soltera.app.android.marshmallow_home.addflows;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import app.dialog.BluetoothScanDialog;
import app.dialog.CountdownDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.NetworkRepairBluetoothActivity;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Repairing an IG1-03's network over Bluetooth LE, from the device list that cannot reach the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class NetworkRepairTest {
    private AddFlowsTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new AddFlowsTestSupport();
        s.adding.network("Home", "secret12");
        // put adds room 1 and state 1 (online) to these keys.
        s.put("IG103-7", 4, "IG1-03", "{placeManager:1,network:1}");
        s.bluetoothGateway("IG103-7");
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    private static String message() {
        // Waits for the next MessageDialog and returns its body text.
        return ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void theGatewayIsPutBackOnTheWifiOverBluetooth() throws Exception {
        // the gateway lost its network: the place no longer answers
        s.mqtt.gateway.stop();
        DeviceMgmtActivity devices = start(DeviceMgmtActivity.class);
        // The message is a Spanned whose first ClickableSpan is the repair link; it is invoked
        // directly with the message view.
        Spanned text = (Spanned) ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText();
        ClickableSpan repair = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        repair.onClick(awaitDialog(MessageDialog.class).findViewById(R.id.message));
        Activity choice = start(awaitStarted(devices));
        // Picks the IG1-03 entry of the choice screen, which opens the Bluetooth repair screen.
        click(choice, R.id.tv_IG1_03);
        NetworkRepairBluetoothActivity repairing = start(awaitStarted(choice));

        click(repairing, R.id.tv_network);
        CountdownDialog near = awaitDialog(CountdownDialog.class);
        // Moves the main looper's clock on 5 s so the countdown can finish before OK is pressed;
        // RealTimeSystemClock's catchUp subtracts this jump from what it adds next, so the clock
        // is not moved twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        near.okButton.performClick();
        BluetoothScanDialog scan = awaitDialog(BluetoothScanDialog.class);
        // Both the Bluetooth link and the SSID list from the gateway must be ready before next is
        // pressed.
        MqttTestSupport.await(() -> scan.nextButton.isEnabled() && repairing.ssidList != null, "connected");
        scan.nextButton.performClick();
        // Mode 1, the network and the password are then picked in turn from the dialogs that
        // follow.
        choose(repairing.getString(R.string.IG103_network_mode_1));
        choose("Home");
        input("secret00");
        // A wrong password is answered with failure 102's message.
        assertEquals(repairing.getString(R.string.IG103_network_fail_102), message());
        confirm();
        // the password row sends the network chosen before with the new password
        click(repairing, R.id.tv_password);
        input("secret01");
        assertEquals(repairing.getString(R.string.IG103_network_fail_102), message());
        confirm();

        // Picking the network again with secret12 succeeds, and the gateway's record then names
        // Home.
        click(repairing, R.id.tv_ssid);
        choose("Home");
        input("secret12");
        assertEquals(repairing.getString(R.string.network_repair_bluetooth_success_message), message());
        JSONObject gateway = s.mqtt.gateway.getDevice("IG103-7");
        assertEquals("Home", gateway.getJSONObject("wifi").getString("ssid"));
        click(repairing, R.id.tv_title_bar_back);
        assertTrue(repairing.isFinishing());
    }
}
