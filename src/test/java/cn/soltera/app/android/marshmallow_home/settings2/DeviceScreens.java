package cn.soltera.app.android.marshmallow_home.settings2;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import app.dialog.LoadingDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ScenesGateway;

/**
 * The device settings screens' set-up: the MQTT stand-ins with a place of two rooms, a light group, a curtain group
 * and a scene, and a screen opened with the extras DeviceMgmtActivity.openDeviceSettings gives it.
 */
class DeviceScreens {
    final MqttTestSupport mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
    /** The id of the place's scene, "Evening" in room 2. */
    final int sceneId;

    DeviceScreens() throws JSONException {
        mqtt.gateway.putRoom(1, "Living", 1).putRoom(2, "Kitchen", 2);
        mqtt.gateway.putSubgroup(1, 1, "Ceiling", 1).putSubgroup(3, 1, "Windows", 1);
        sceneId = ScenesGateway.of(mqtt.gateway).putScene(new JSONObject("{name:'Evening',roomId:2}"));
    }

    /** Puts a device of this type and model on the gateway; its other keys (room 1 unless named) come from more (JSON). */
    JSONObject put(String sn, int devType, String model, String more) throws JSONException {
        JSONObject device = new JSONObject(more).put("sn", sn).put("name", sn).put("devType", devType).put("model", model);
        device.put("room", device.optInt("room", 1));
        mqtt.gateway.putDevice(device);
        return device;
    }

    /** The device as the gateway keeps it now. */
    JSONObject saved(String sn) {
        return mqtt.gateway.getDevice(sn);
    }

    /** Opens the screen for the first of the devices, with the devices named as its "devices" extra. */
    <T extends Activity> T open(Class<T> screen, String... sns) throws ClassNotFoundException {
        List<DeviceBean> devices = new ArrayList<>();
        for (String sn : sns) {
            devices.add(DeviceBean.fromJson(saved(sn).toString()));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("devices", DeviceBean.toJsonString(devices))
                .putExtra("sn", sns[0])
                .putExtra("device", new Gson().toJson(devices.get(0)))
                .putExtra("placeSettings", new Gson().toJson(PlaceSettingsBean.fromJson(mqtt.gateway.settings().toString())));
        return AccountTestSupport.start(intent);
    }

    /** Waits until the loading dialog has gone, the replies the screen waited for having come. */
    static void awaitLoaded() {
        MqttTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), "loaded");
    }

    /** The screen sent nothing: it shows the loading dialog while a request is out. */
    static void assertNothingSent() {
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks the first scene of the scene picker on screen. */
    static void pickScene() {
        SceneSelectDialog picker = AccountTestSupport.awaitDialog(SceneSelectDialog.class);
        AccountTestSupport.row(picker.sceneList, 0).performClick();
    }

    /** Chooses the items with these texts in the choice dialog on screen, and confirms them. */
    static void check(String... texts) {
        ChoiceDialog dialog = AccountTestSupport.awaitDialog(ChoiceDialog.class);
        for (String text : texts) {
            AccountTestSupport.choose(text);
        }
        dialog.findViewById(R.id.positive).performClick();
    }
}
