/*
 * Drives the restore screen against a gateway simulated inside the test. setUp seeds one room and
 * three devices, and open() starts RestoreActivity and waits for its isStarted flag. Each test
 * then taps through the add button, the choice list and the device dialogs, and polls the status
 * text until the expected string appears. The first test restores a module on the screen, then
 * starts a restore on the gateway side, so that a newly opened screen finds it running and stops
 * it. The second test first pairs a new lamp, so that the subgroup dialog has a new device to bind
 * to the old one.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import app.dialog.DeviceChoiceDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.RestoreActivity;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreSubgroupDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AddFlowsGateway;
import stubs.BackupGateway;
import stubs.GatewayStandIn;

/**
 * The gateway's restore: its state with a row for each device (q78), a gateway module restored and new sub-devices
 * bound to the old ones they replace (q79, after the place's devices q33/q5 and the scan's q82), stopped (q80).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class RestoreTest {
    /**
     * Created anew for each test in setUp and stopped in tearDown; gateway is taken from it, so
     * the devices seeded here are on the same gateway the screen talks to.
     */
    private BackupTestSupport support;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        support = new BackupTestSupport();
        gateway = support.mqtt.gateway;
        // Two devices of type 4 are seeded, so the gateway dialog in the first test lists two
        // entries; only GW1 carries placeManager, and the test picks GW2 as the module.
        gateway.putRoom(1, "Living", 1);
        gateway.putDevice(new JSONObject("{sn:'GW1',devType:4,room:1,name:'Main',state:1,placeManager:1}"));
        gateway.putDevice(new JSONObject("{sn:'GW2',devType:4,room:1,name:'Module',state:1}"));
        // L1 is the old lamp the subgroup dialog offers; the second test picks it by its label "L1
        // | Lamp | Living", which is serial, name and room name.
        gateway.putDevice(new JSONObject("{sn:'L1',devType:1,room:1,name:'Lamp',state:0}"));
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    private RestoreActivity open() {
        RestoreActivity screen = start(RestoreActivity.class);
        // The screen fills its state after it starts, so reading the status before isStarted is
        // set would see the initial text and not the gateway's state.
        MqttTestSupport.await(() -> screen.isStarted, "the restore state");
        return screen;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void aModuleIsRestoredAndARunningRestoreStopped() throws Exception {
        RestoreActivity screen = open();
        assertEquals(screen.getString(R.string.restore_status_0), text(screen.tvStatus));
        screen.btnAdd.performClick();
        choose(screen.getString(R.string.restore_aim_41_desc));
        DeviceChoiceDialog devices = awaitDialog(DeviceChoiceDialog.class);
        MqttTestSupport.await(() -> devices.devices.size() == 2, "the gateways");
        // The test doesn't rely on the order of the two gateways: if row 0 is GW2 it is used,
        // otherwise row 1.
        int module = devices.devices.get(0).getSerialNumber().equals("GW2") ? 0 : 1;
        row(devices.recyclerView, module).performClick();
        devices.findViewById(R.id.btn_submit).performClick();
        // The progress and row checks below hold only once the restore has finished, so the status
        // text is polled for restore_status_2 first.
        MqttTestSupport.await(() -> screen.getString(R.string.restore_status_2).equals(text(screen.tvStatus)), "done");
        assertEquals(screen.getString(R.string.restore_aim_41), text(screen.tvName));
        assertEquals("100%", text(screen.tvProgress));
        // Row 0 of the screen's list shows the restored module under its old serial, GW2.
        assertEquals("GW2", text(row(screen.recyclerView, 0).findViewById(R.id.tv_dev_old)));
        assertEquals(screen.getString(R.string.restore_device_status_2),
                text(row(screen.recyclerView, 0).findViewById(R.id.tv_status)));
        // on the same screen, binding new sub-devices still offers the old ones
        screen.btnAdd.performClick();
        choose(screen.getString(R.string.restore_aim_33_desc));
        RestoreSubgroupDialog scan = awaitDialog(RestoreSubgroupDialog.class);
        MqttTestSupport.await(() -> scan.devices.size() == 1, "the old lamp");

        // The restore is started on the gateway side for all three devices, so the screen opened
        // next finds one already running (restore_status_1) instead of starting it itself.
        BackupGateway.of(gateway).startRestore(new JSONObject("{aim:41,devices:['GW1','GW2','L1']}"));
        RestoreActivity again = open();
        assertEquals(again.getString(R.string.restore_status_1), text(again.tvStatus));
        click(again, R.id.btn_stop);
        confirm();
        MqttTestSupport.await(() -> again.getString(R.string.restore_status_4).equals(text(again.tvStatus)), "stopped");
        // Row 2 is the third of the three devices named above; after the stop it shows
        // restore_device_status_3.
        assertEquals(again.getString(R.string.restore_device_status_3),
                text(row(again.recyclerView, 2).findViewById(R.id.tv_status)));
    }

    @Test
    public void newSubDevicesAreBoundToTheOldOnesTheyReplace() throws Exception {
        // the add-devices screen scans, the new lamp joins, and the screen closes its scan
        AddFlowsGateway.of(gateway).pairing("zigbee", new JSONObject("{sn:'L9',devType:1,name:'L9'}"));
        // The first call, with 40, keeps pairing open until L9 joins; the second, with 0, is the
        // one whose effect the scan-closed wait after it checks.
        MqttRequests.startTimedCommType0("GW1", 40);
        MqttTestSupport.await(() -> gateway.getDevice("L9") != null, "the new lamp joined");
        MqttRequests.startTimedCommType0("GW1", 0);
        MqttTestSupport.await(() -> !AddFlowsGateway.of(gateway).scanning("zigbee"), "the scan closed");

        RestoreActivity screen = open();
        screen.btnAdd.performClick();
        choose(screen.getString(R.string.restore_aim_33_desc));
        RestoreSubgroupDialog scan = awaitDialog(RestoreSubgroupDialog.class);
        // Both lists must be filled before row 0 is touched: one entry in items, and two in
        // devices.
        MqttTestSupport.await(() -> scan.items.size() == 1 && scan.devices.size() == 2, "the new and old devices");
        row(scan.recyclerView, 0).findViewById(R.id.btn_replace).performClick();
        // The old device is chosen by its label, which joins serial, name and room with " | ".
        choose("L1 | Lamp | Living");
        scan.findViewById(R.id.btn_submit).performClick();

        MqttTestSupport.await(() -> screen.getString(R.string.restore_status_2).equals(text(screen.tvStatus)), "done");
        assertEquals(screen.getString(R.string.restore_dev_new, "L9"),
                text(row(screen.recyclerView, 0).findViewById(R.id.tv_dev_new)));
        // After the binding, the old L1 is gone from the gateway and L9 carries its name, "Lamp".
        assertNull(gateway.getDevice("L1"));
        assertEquals("Lamp", gateway.getDevice("L9").getString("name"));
    }
}
