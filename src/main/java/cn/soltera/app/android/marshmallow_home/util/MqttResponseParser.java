package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the data of the gateway's replies ({seq, ret, data}) into beans.
 */
public class MqttResponseParser {

    /**
     * The place settings of a q33 reply; null when the reply failed or holds no data.
     */
    public static PlaceSettingsBean parsePlaceSettings(MqttMessageEvent event) {
        JSONObject data = event.getData();
        if (event.getResultCode() != 0 || data == null) {
            return null;
        }
        return new Gson().fromJson(data.toString(), PlaceSettingsBean.class);
    }

    /**
     * The scene of a q29 reply; null when the reply failed or holds no data.
     */
    public static SceneBean parseScene(MqttMessageEvent event) {
        JSONObject data = event.getData();
        if (event.getResultCode() != 0 || data == null) {
            return null;
        }
        return SceneBean.fromJson(data.toString());
    }

    /**
     * Replaces the list's contents with the scenes of a q28 reply (data.list); false, leaving the
     * list as it was, when the reply failed.
     */
    public static boolean parseScenes(MqttMessageEvent event, List<SceneBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return false;
        }
        List<SceneBean> scenes = new Gson().fromJson(array.toString(), new TypeToken<List<SceneBean>>() {
        }.getType());
        list.clear();
        list.addAll(scenes);
        return true;
    }

    /**
     * Adds one page of a q67 reply ({list, next}) to the list. Returns -1 for a failed reply, 0
     * after the last page, else the id the next page starts at.
     */
    public static int findConfigIndex(MqttMessageEvent event, List<ExtConfigBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return -1;
        }
        list.addAll(new Gson().fromJson(array.toString(), new TypeToken<List<ExtConfigBean>>() {
        }.getType()));
        return data.optInt("next");
    }

    /**
     * The song names of a music device's detail reply (q55); null when the reply failed.
     */
    public static PlayList parsePlayList(MqttMessageEvent event) {
        JSONObject data = event.getData();
        if (event.getResultCode() != 0 || data == null) {
            return null;
        }
        return new Gson().fromJson(data.toString(), PlayList.class);
    }

    /**
     * The device of a q7 reply (data is the device) or of a one-device q5 page (data.list);
     * null when the reply failed or holds no device.
     */
    public static DeviceBean parseDevice(MqttMessageEvent event) {
        JSONObject data = event.getData();
        if (event.getResultCode() != 0 || data == null) {
            return null;
        }
        if (data.has("list")) {
            data = data.optJSONArray("list") == null ? null : data.optJSONArray("list").optJSONObject(0);
        }
        return data == null ? null : new Gson().fromJson(data.toString(), DeviceBean.class);
    }

    /**
     * The VAC slots of a climate gateway's q7 reply (none when the device holds no VAC list);
     * null when the reply failed.
     */
    public static List<DeviceBean.Vac> parseVacList(MqttMessageEvent event) {
        DeviceBean device = parseDevice(event);
        if (device == null) {
            return null;
        }
        return device.getVac() == null ? new ArrayList<>() : device.getVac();
    }

    /**
     * Adds the devices of a q5 page (data {start, next, list}) to the list, which the first page
     * (start 0) empties first. Returns the start of the next page, 0 after the last page, or -1
     * when the reply failed (the list is left as it was).
     */
    public static int parseDeviceList(MqttMessageEvent event, List<DeviceBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return -1;
        }
        List<DeviceBean> devices = new Gson().fromJson(array.toString(), new TypeToken<List<DeviceBean>>() {
        }.getType());
        if (data.optInt("start") == 0) {
            list.clear();
        }
        list.addAll(devices);
        return data.optInt("next");
    }

    /**
     * Adds one page of a firmware update list (q15 reply {mode, start, next, list}) to the list and
     * writes the gateway's update mode into mode[0]. Returns the start of the next page, 0 after
     * the last page, or -1 when the reply failed.
     */
    public static int parseUpdateInfos(MqttMessageEvent event, List<UpdateInfoBean> list, int[] mode) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return -1;
        }
        mode[0] = data.optInt("mode");
        list.addAll(new Gson().fromJson(array.toString(), new TypeToken<List<UpdateInfoBean>>() {
        }.getType()));
        return data.optInt("next");
    }

    /**
     * Replaces the list's contents with the groups of a q82 reply (data.list, entries with
     * DeviceBean's keys and no sn); false, leaving the list as it was, when the reply failed.
     */
    public static boolean parseGroupList(MqttMessageEvent event, List<GroupBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return false;
        }
        List<DeviceBean> devices = new Gson().fromJson(array.toString(), new TypeToken<List<DeviceBean>>() {
        }.getType());
        list.clear();
        for (DeviceBean device : devices) {
            list.add(new GroupBean(device));
        }
        return true;
    }

    /**
     * The groups of a q82 reply; null when the reply failed.
     */
    public static List<GroupBean> parseGroupList(MqttMessageEvent event) {
        List<GroupBean> groups = new ArrayList<>();
        return parseGroupList(event, groups) ? groups : null;
    }

    /**
     * Replaces the list's contents with the voice commands of a q44 reply (data.list); false,
     * leaving the list as it was, when the reply failed.
     */
    public static boolean parseVoiceList(MqttMessageEvent event, List<VoiceBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return false;
        }
        List<VoiceBean> voices = new Gson().fromJson(array.toString(), new TypeToken<List<VoiceBean>>() {
        }.getType());
        list.clear();
        list.addAll(voices);
        return true;
    }

    /**
     * The automation of a q72 reply; null when the reply failed or holds no data.
     */
    public static AutomationBean parseAutomation(MqttMessageEvent event) {
        JSONObject data = event.getData();
        if (event.getResultCode() != 0 || data == null) {
            return null;
        }
        return new Gson().fromJson(data.toString(), AutomationBean.class);
    }

    /**
     * Replaces the list's contents with the automations of a q71 reply (data.list); false, leaving
     * the list as it was, when the reply failed.
     */
    public static boolean parseListResult(MqttMessageEvent event, List<AutomationBean> list) {
        JSONObject data = event.getData();
        JSONArray array = data == null ? null : data.optJSONArray("list");
        if (event.getResultCode() != 0 || array == null) {
            return false;
        }
        List<AutomationBean> automations = new Gson().fromJson(array.toString(), new TypeToken<List<AutomationBean>>() {
        }.getType());
        list.clear();
        list.addAll(automations);
        return true;
    }
}
