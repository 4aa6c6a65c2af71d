package cn.soltera.app.android.marshmallow_home.addflows;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.AddFlowsGateway;
import stubs.BluetoothGatewayStandIn;

/**
 * The adding screens' set-up: the MQTT stand-ins with a place of two rooms (1 Living, 2 Kitchen), the gateway's
 * adding part, and the phone as the host gives it: its Wi-Fi connection, and Bluetooth LE switched on with its
 * permissions granted when a test asks for them.
 */
class AddFlowsTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    final MqttTestSupport mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
    final AddFlowsGateway adding = AddFlowsGateway.of(mqtt.gateway);
    BluetoothGatewayStandIn ig103;

    AddFlowsTestSupport() {
        mqtt.gateway.putRoom(1, "Living", 1).putRoom(2, "Kitchen", 2);
        StorageUtil.setAgreed(true);
    }

    void stop() throws InterruptedException {
        if (ig103 != null) {
            ig103.stop();
        }
        mqtt.stop();
    }

    /** Puts an online device of this type and model in room 1; its other keys come from more (JSON). */
    JSONObject put(String sn, int devType, String model, String more) throws JSONException {
        JSONObject device = new JSONObject(more).put("sn", sn).put("devType", devType).put("model", model)
                .put("name", sn);
        for (String key : new String[]{"room", "state"}) {
            if (!device.has(key)) {
                device.put(key, 1);
            }
        }
        mqtt.gateway.putDevice(device);
        return device;
    }

    /** A device in pairing mode near the place (sn, devType, model). */
    void pairing(String kind, String sn, int devType, String model) throws JSONException {
        adding.pairing(kind, new JSONObject().put("sn", sn).put("devType", devType).put("model", model).put("name", sn)
                .put("room", 1));
    }

    /** The phone on the Wi-Fi network ssid. */
    void phoneOnWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone's Bluetooth LE on and allowed, and the IG1-03 gateway sn near it. */
    BluetoothGatewayStandIn bluetoothGateway(String sn) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        ig103 = new BluetoothGatewayStandIn(app, mqtt.gateway, sn);
        return ig103;
    }

    /** From the program's start with the stored login: the management tab's row with this title, opened. */
    <T extends Activity> T openFromManagement(int title) throws ClassNotFoundException {
        Activity login = AccountTestSupport.start(LoginActivity.class);
        MainActivity main = AccountTestSupport.start(AccountTestSupport.awaitStarted(login));
        main.findViewById(R.id.navigation_mgmt).performClick();
        MqttTestSupport.await(() -> main.currentFragment.getView() != null, "the management tab");
        ViewGroup rows = main.currentFragment.getView().findViewById(R.id.ll_entries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row).getText().toString().equals(main.getString(title))) {
                row.performClick();
            }
        }
        return AccountTestSupport.start(AccountTestSupport.awaitStarted(main));
    }
}
