/*
 * Drives the add-devices screen from the management tab against the MQTT broker and gateway that
 * AddFlowsTestSupport starts. It checks both what the scan screens list and which gateway each
 * found device ends up on in the gateway's device records. Gateways are put as devices of devType
 * 4 (the IG1 gateways) or 12 (the RF gateway), and devices waiting to join are handed to the
 * gateway's adding part by kind, so a scan of one kind must not take devices of the other. The
 * RealTimeSystemClock shadow lets the service's connection loops sleep in real time.
 */
package cn.soltera.app.android.marshmallow_home.addflows;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesAutoActivity;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesRfActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Adding devices with a scan on one of the place's gateways (Zigbee q61 commType 0, RF commType 4; found devices
 * q82), reached from the management tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class AddDevicesTest {
    /**
     * A fresh set-up per test, built in setUp and stopped in tearDown, so no service thread,
     * server or bus subscriber carries over into the next test.
     */
    private AddFlowsTestSupport s;

    @Before
    public void setUp() {
        s = new AddFlowsTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failed test; otherwise the service threads and both servers would
        // outlive this test.
        s.stop();
    }

    /** The rows the scan shows: "type xN" each. */
    private static String rows(RecyclerView list) {
        // Joins each row's name and count with ", ": two rows give "Lights x2, Curtains x1", and
        // an empty list gives an empty string.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            text.append(i == 0 ? "" : ", ").append(((TextView) row(list, i).findViewById(R.id.tv_name)).getText())
                    .append(" ").append(((TextView) row(list, i).findViewById(R.id.tv_count)).getText());
        }
        return text.toString();
    }

    private AddDevicesActivity open() throws Exception {
        AddDevicesActivity add = s.openFromManagement(R.string.add_devices);
        // Counts only the place's gateways, devType 4 or 12: with GW1 and RF1 put it waits for 2
        // entries, and with nothing put the target is 0.
        MqttTestSupport.await(() -> add.devices.size() == s.mqtt.gateway.devices().stream()
                .filter(d -> d.optInt("devType") == 4 || d.optInt("devType") == 12).count(), "the gateways");
        return add;
    }

    @Test
    public void zigbeeDevicesJoinTheChosenGatewayAndAreListedByType() throws Exception {
        // GW1 with placeManager 1 is the place's main gateway in room 1; GW2's own room 2
        // (Kitchen) wins over put's default room 1.
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
        s.put("GW2", 4, "IG1-03", "{room:2}");
        // Both lights share devType 1, so the scan shows them as one row with a count of 2; R1
        // pairs as RF and must stay out of a Zigbee scan.
        s.pairing("zigbee", "L1", 1, "ILight-1");
        s.pairing("zigbee", "L2", 1, "ILight-1");
        s.pairing("rf", "R1", 3, "RF-C1");
        AddDevicesActivity add = open();

        click(add, R.id.cl_zigbee);
        AddDevicesAutoActivity scan = start(awaitStarted(add));
        // With two Zigbee gateways the scan asks which one to use; each entry is labelled with the
        // room name and the gateway sn.
        choose("Kitchen | GW2");
        RecyclerView list = scan.findViewById(R.id.recycler_view);
        // The adapter may still be null before results arrive, hence the null check before the
        // count.
        MqttTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the lights");
        assertEquals("Lights x2", rows(list));
        // A curtain put into pairing after the list has shown proves the scan keeps running, and
        // it adds a second type row.
        s.pairing("zigbee", "C1", 3, "IEC-1");
        MqttTestSupport.await(() -> list.getAdapter().getItemCount() == 2, "the curtain");
        assertEquals("Lights x2, Curtains x1", rows(list));
        // The curtain joined GW2, the gateway chosen, not the main GW1; R1 was never taken in.
        assertEquals("GW2", s.mqtt.gateway.getDevice("C1").getString("gw"));
        assertTrue(s.mqtt.gateway.getDevice("R1") == null);

        click(scan, R.id.btn_done);
        assertEquals(DeviceMgmtActivity.class.getName(), awaitStarted(scan).getComponent().getClassName());
        // The gateway's scan ends only after the screen has moved on, so this waits instead of
        // asserting at once.
        MqttTestSupport.await(() -> !s.adding.scanning("zigbee"), "the scan stopped");
    }

    @Test
    public void backBeforeAGatewayIsChosenLeavesTheScan() throws Exception {
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
        s.put("GW2", 4, "IG1-03", "{room:2}");
        AddDevicesActivity add = open();
        click(add, R.id.cl_zigbee);
        AddDevicesAutoActivity scan = start(awaitStarted(add));
        awaitDialog(ChoiceDialog.class);
        // Back while the gateway choice is still open ends the scan screen, not only the dialog.
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void rfDevicesJoinTheRfGateway() throws Exception {
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
        // RF1 is devType 12, which open() also counts; R1 must end on RF1, not on the main gateway
        // GW1.
        s.put("RF1", 12, "IRFGw-1", "{}");
        s.pairing("rf", "R1", 3, "RF-C1");
        AddDevicesActivity add = open();

        click(add, R.id.cl_rf);
        AddDevicesRfActivity scan = start(awaitStarted(add));
        RecyclerView list = scan.findViewById(R.id.recycler_view);
        MqttTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the curtain");
        assertEquals("Curtains x1", rows(list));
        assertEquals("RF1", s.mqtt.gateway.getDevice("R1").getString("gw"));
        click(scan, R.id.btn_done);
        assertEquals(DeviceMgmtActivity.class.getName(), awaitStarted(scan).getComponent().getClassName());
    }

    @Test
    public void eachScanNeedsItsGatewayOrOffersARetry() throws Exception {
        // Nothing is put, so the place has no gateway of either kind, and each scan button answers
        // with a retry dialog instead of a scan.
        AddDevicesActivity add = open();
        click(add, R.id.cl_zigbee);
        MessageDialog retry = awaitDialog(MessageDialog.class);
        assertEquals(add.getString(R.string.err_add_devices_null_gateway_title),
                ((TextView) retry.findViewById(R.id.title)).getText().toString());
        // GW1 is put before the retry is pressed, so the reload the retry starts finds exactly one
        // gateway.
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
        retry.findViewById(R.id.positive).performClick();
        MqttTestSupport.await(() -> add.devices.size() == 1, "the gateway found on retry");

        // GW1 is devType 4, so the RF button still finds no RF gateway and shows its own title.
        click(add, R.id.cl_rf);
        retry = awaitDialog(MessageDialog.class);
        assertEquals(add.getString(R.string.err_add_devices_null_rf_gateway_title),
                ((TextView) retry.findViewById(R.id.title)).getText().toString());
        // Declining the retry only closes the dialog; the add screen stays open.
        retry.findViewById(R.id.negative).performClick();
        assertFalse(add.isFinishing());

        // Now that a Zigbee gateway exists, the same button starts the scan screen and the add
        // screen finishes.
        click(add, R.id.cl_zigbee);
        Intent next = awaitStarted(add);
        assertEquals(AddDevicesAutoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(add.isFinishing());
    }
}
