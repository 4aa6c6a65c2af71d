package cn.soltera.app.android.marshmallow_home.devmgmt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.dialog.LoadingDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.DevicesGateway;
import stubs.ScenesGateway;

/**
 * The device screens' set-up: the MQTT stand-ins with a place of two rooms (1 Living, 2 Kitchen), a light and a curtain
 * subgroup and a scene, devices put in the gateway, and a settings screen opened with the extras
 * DeviceMgmtActivity.openDeviceSettings gives it.
 */
class DevicesTestSupport {
    final MqttTestSupport mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
    final DevicesGateway gateway = DevicesGateway.of(mqtt.gateway);
    /** The id of the place's scene, Evening. */
    final int sceneId;

    DevicesTestSupport() throws JSONException {
        mqtt.gateway.putRoom(1, "Living", 1).putRoom(2, "Kitchen", 2);
        mqtt.gateway.putSubgroup(1, 1, "Ceiling", 1);
        mqtt.gateway.putSetting("curtainSubgroups", new JSONObject("{id:1,name:'Windows'}"));
        sceneId = ScenesGateway.of(mqtt.gateway).putScene(new JSONObject("{name:'Evening',roomId:2}"));
    }

    /** Puts an online device of this type and model in room 1; its other keys come from more (JSON). */
    JSONObject put(String sn, int devType, String model, String more) throws JSONException {
        JSONObject device = new JSONObject(more).put("sn", sn).put("devType", devType).put("model", model);
        for (String key : new String[]{"name", "room", "state"}) {
            if (!device.has(key)) {
                device.put(key, key.equals("name") ? sn : 1);
            }
        }
        mqtt.gateway.putDevice(device);
        return device;
    }

    /** The device as the gateway keeps it now. */
    JSONObject saved(String sn) {
        return mqtt.gateway.getDevice(sn);
    }

    /** Opens the settings screen of the device (with all devices, as key panels get them), and waits for its replies. */
    <T extends Activity> T open(Class<T> screen, String sn) throws ClassNotFoundException {
        DeviceBean device = DeviceBean.fromJson(saved(sn).toString());
        List<DeviceBean> devices = new ArrayList<>();
        for (JSONObject each : mqtt.gateway.devices()) {
            devices.add(DeviceBean.fromJson(each.toString()));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("devices", DeviceBean.toJsonString(devices))
                .putExtra("sn", sn)
                .putExtra("device", new Gson().toJson(device))
                .putExtra("placeSettings", new Gson().toJson(PlaceSettingsBean.fromJson(mqtt.gateway.settings().toString())));
        T opened = AccountTestSupport.start(intent);
        awaitLoaded();
        return opened;
    }

    /** Waits until the loading dialog has gone: the replies the screen waited for have come. */
    static void awaitLoaded() {
        MqttTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), "loaded");
    }

    /** Whether a request is out: the screen shows the loading dialog while it waits. */
    static boolean waiting() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof LoadingDialog && latest.isShowing();
    }
}
