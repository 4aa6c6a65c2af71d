/*
 * A Robolectric test of restoring a gateway from a backup over Bluetooth LE. It turns Bluetooth on
 * and grants the Bluetooth permissions. It then connects the restore screen to the IG103-9
 * Bluetooth gateway, which works alongside the place's MQTT gateway. Meanwhile, the CENTER 78
 * handler is swapped so that the restore state answers RET_NOT_FOUND. The test chooses aim 11,
 * connects, picks the Wi-Fi and a password, and chooses the one backup record. It checks the JSON
 * last written over Bluetooth. Then it puts back the original handler and opens a new screen to
 * see the running restore.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import app.dialog.CountdownDialog;
import app.dialog.RestoreBackupDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.RestoreActivity;
import cn.soltera.app.android.marshmallow_home.wiget.GattHelperDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreNetworkDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AddFlowsGateway;
import stubs.BackupApi;
import stubs.BluetoothGatewayStandIn;
import stubs.GatewayStandIn;

/**
 * A gateway restored from a backup over Bluetooth LE (aim 11): the new gateway, not yet answering over MQTT, is given
 * the Wi-Fi and the backup, and starts the restore that the place's gateway then reports (q78).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class BluetoothRestoreTest {
    private BackupTestSupport support;
    /**
     * Built in setUp and stopped in tearDown before the shared support. Its received list holds
     * each JSON object written to it, in order.
     */
    private BluetoothGatewayStandIn ig103;

    @Before
    public void setUp() {
        support = new BackupTestSupport();
        // The place's gateway is given the network "Home" with password "secret12", the pair the
        // test later picks from the SSID list and types in.
        AddFlowsGateway.of(support.mqtt.gateway).network("Home", "secret12");
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on, LE is reported as supported, and scan, advertise and connect
        // are granted, all before the restore screen opens.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        ig103 = new BluetoothGatewayStandIn(app, support.mqtt.gateway, "IG103-9");
    }

    @After
    public void tearDown() throws Exception {
        ig103.stop();
        support.stop();
    }

    @Test
    public void aGatewayIsRestoredFromABackupOnTheWifiOverBluetooth() throws Exception {
        // The returned record id is the value the app must later write as recovery.backup.
        long backup = BackupApi.of(support.api).addBackupRecord(support.place.key, 2, "before the move",
                "{\"place\":{\"id\":\"" + MqttTestSupport.PLACE_ID + "\",\"addr\":12},\"network\":4,\"devices\":3}");
        // no gateway answers the restore state yet
        GatewayStandIn gateway = support.mqtt.gateway;
        // The original CENTER 78 handler is kept so that it can be put back once the restore has
        // started.
        GatewayStandIn.Handler state = gateway.handler(GatewayStandIn.CENTER, 78);
        // Until then every restore-state request fails with RET_NOT_FOUND, so the new screen first
        // treats no restore as running.
        gateway.on(GatewayStandIn.CENTER, 78, (request, data) -> {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        });
        RestoreActivity screen = start(RestoreActivity.class);
        screen.btnAdd.performClick();
        choose(screen.getString(R.string.restore_aim_11_desc));
        GattHelperDialog bluetooth = awaitDialog(GattHelperDialog.class);
        // Confirms the prompt that follows the Bluetooth helper dialog, which lets the connection
        // proceed.
        confirm();
        // OK is enabled only once the Bluetooth connection is up; clicking earlier would do
        // nothing.
        MqttTestSupport.await(() -> bluetooth.findViewById(R.id.btn_ok).isEnabled(), "connected over Bluetooth");
        bluetooth.findViewById(R.id.btn_ok).performClick();

        RestoreNetworkDialog network = awaitDialog(RestoreNetworkDialog.class);
        // The remote option is picked first. The SSID list is then read from the gateway, and the
        // test waits until "Home" appears in it.
        network.findViewById(R.id.tv_remote).performClick();
        network.findViewById(R.id.tv_ssid).performClick();
        MqttTestSupport.await(() -> network.ssidList.contains("Home"), "the networks the gateway sees");
        choose("Home");
        network.findViewById(R.id.tv_password).performClick();
        input("secret12");
        network.findViewById(R.id.btn_next).performClick();

        RestoreBackupDialog backups = awaitDialog(RestoreBackupDialog.class);
        // Exactly one backup exists for the place, the one added above, so row 0 is that record.
        MqttTestSupport.await(() -> backups.backups.size() == 1, "the backup");
        row(backups.recyclerView, 0).performClick();
        backups.findViewById(R.id.btn_submit).performClick();
        CountdownDialog started = awaitDialog(CountdownDialog.class);
        // The restore counts as started once the countdown shows restore_gw_err_0 as its message.
        MqttTestSupport.await(() -> screen.getString(R.string.restore_gw_err_0).equals(
                ((TextView) started.findViewById(R.id.message)).getText().toString()), "the restore started");
        // The last write to the Bluetooth gateway must carry the chosen SSID and the id of the
        // chosen backup record.
        JSONObject written = ig103.received.get(ig103.received.size() - 1);
        assertEquals("Home", written.getJSONObject("wifi").getString("ssid"));
        assertEquals(backup, written.getJSONObject("recovery").getLong("backup"));

        // With the original handler back in place, the place's gateway reports the restore state
        // again. A freshly opened screen shows aim 11 with status 2 once its isStarted flag is
        // set.
        gateway.on(GatewayStandIn.CENTER, 78, state);
        RestoreActivity again = start(RestoreActivity.class);
        MqttTestSupport.await(() -> again.isStarted, "the restore state");
        assertEquals(again.getString(R.string.restore_aim_11), again.tvName.getText().toString());
        assertEquals(again.getString(R.string.restore_status_2), again.tvStatus.getText().toString());
    }
}
