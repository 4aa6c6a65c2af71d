/*
 * Robolectric tests of HassBox discovery over DNS-SD and of managing one box through its HTTP API.
 * BackupTestSupport starts the box, answers discovery and resolve requests for it, and resolves
 * the box to the loopback address with its port and sn record. The first test finds the box and
 * opens its details. It then binds, turns on SSH, copies and opens the console, resets Home
 * Assistant, and sets the Wi-Fi. Finally it unbinds, binds again and resets the box. After each
 * action it checks both the screen and the box's recorded state. The second test shows the
 * empty-list message, starts advertising, and retries.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.HassBoxActivity;
import cn.soltera.app.android.marshmallow_home.ui.HassBoxMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.HassBoxWiFiActivity;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.HassBoxStandIn;

/**
 * HassBoxes found on the local network (DNS-SD), and one managed over its HTTP API: its states, binding, SSH, the
 * console, resets and its Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class HassBoxTest {
    private BackupTestSupport support;
    /**
     * The box is named "Living box" with sn HB001. It knows the network Home-5G with password
     * secret123, the only pair it accepts for its Wi-Fi.
     */
    private final HassBoxStandIn box = new HassBoxStandIn("Living box", "HB001").addNetwork("Home-5G", "secret123");

    @Before
    public void setUp() {
        // Each test gets a new support object, which resets the bus, login, place and gateway;
        // tearDown stops the support object, the box with it.
        support = new BackupTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void aBoxIsFoundBoundAndManaged() throws Exception {
        // Advertising starts before the list opens, so the screen's discovery request is already
        // answered when it is made.
        support.advertise(box);
        HassBoxMgmtActivity list = start(HassBoxMgmtActivity.class);
        MqttTestSupport.await(() -> list.hassboxes.size() == 1, "the box found");
        assertEquals(list.getString(R.string.hassbox_mgmt_ip, "127.0.0.1"), text(row(list.recyclerView, 0).findViewById(R.id.tv_ip)));
        row(list.recyclerView, 0).findViewById(R.id.btn_detail).performClick();
        HassBoxActivity screen = start(shadowOf(list).getNextStartedActivity());
        // The details arrive asynchronously, so the test waits for both the sn and the ethernet
        // state before reading the status text.
        MqttTestSupport.await(() -> "HB001".equals(screen.hassbox.sn) && screen.hassbox.isEthConnected(), "the box's info");
        assertEquals(screen.getString(R.string.connected), text(screen.findViewById(R.id.tv_eth_status)));

        // Binding ties the box to the place's key. The screen then shows has_perm, and the button
        // switches to unbind.
        screen.bindButton.performClick();
        awaitToast("The HassBox is bound.");
        MqttTestSupport.await(() -> screen.hassbox.has_perm, "bound to the place");
        assertEquals(support.place.key, box.getBoundKey());
        assertEquals(screen.getString(R.string.hassbox_config_unbind), text(screen.bindButton));

        click(screen, R.id.tv_ssh_remote);
        awaitToast("SSH is on.");
        MqttTestSupport.await(() -> screen.hassbox.remote_ssh_enable, "SSH on");
        assertTrue(box.isSshEnabled());

        click(screen, R.id.tv_console_copy);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The console address is the box's loopback host on port 8123, both for the copied text
        // and for the ACTION_VIEW intent.
        assertEquals("http://127.0.0.1:8123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(screen, R.id.tv_console_web);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8123", browser.getDataString());

        click(screen, R.id.tv_hass_reset);
        confirm();
        awaitToast("Home Assistant is reset.");
        // The reset takes effect only after confirmation, and the box counts exactly one Home
        // Assistant reset.
        assertEquals(1, box.getHaResets());

        click(screen, R.id.tv_wifi_mgmt);
        HassBoxWiFiActivity wifi = start(shadowOf(screen).getNextStartedActivity());
        click(wifi, R.id.tv_ssid);
        choose("Home-5G");
        assertEquals("Home-5G", text(wifi.ssidView));
        click(wifi, R.id.tv_password);
        // "short" is rejected with the password error, and the box is left with no Wi-Fi SSID
        // until the correct password is sent.
        input("short");
        click(wifi, R.id.btn_submit);
        awaitToast(wifi.getString(R.string.hassbox_wifi_password_null));
        assertNull(box.getWifiSsid());
        click(wifi, R.id.tv_password);
        input("secret123");
        click(wifi, R.id.btn_submit);
        awaitToast("The HassBox joined Home-5G.");
        assertEquals("Home-5G", box.getWifiSsid());

        // Unbinding clears the box's key. The test then binds again so that the full reset below
        // has a binding and SSH to clear.
        screen.bindButton.performClick();
        awaitToast("The HassBox is unbound.");
        assertNull(box.getBoundKey());
        MqttTestSupport.await(() -> !screen.hassbox.bind_status, "unbound");
        screen.bindButton.performClick();
        MqttTestSupport.await(() -> screen.hassbox.bind_status, "bound again");
        click(screen, R.id.tv_reset);
        confirm();
        awaitToast("The HassBox is reset.");
        // The full box reset clears both the binding and SSH.
        assertNull(box.getBoundKey());
        assertFalse(box.isSshEnabled());
    }

    @Test
    public void noBoxFoundOffersARetry() {
        // Nothing is advertised yet, so discovery finds no box and the empty-list message appears.
        HassBoxMgmtActivity list = start(HassBoxMgmtActivity.class);
        MessageDialog none = awaitDialog(MessageDialog.class);
        assertEquals(list.getString(R.string.hassbox_mgmt_empty_message), text(none.findViewById(R.id.message)));
        // Advertising starts while the message is still showing, so the retry that confirming it
        // triggers finds the box.
        support.advertise(box);
        confirm();
        MqttTestSupport.await(() -> list.hassboxes.size() == 1, "the box found on the retry");
    }
}
