package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON texts written to the gateway's Bluetooth characteristics. Each carries a fresh seq,
 * which the gateway's notification repeats.
 */
public class ConfigPacketBuilder {
    private static int seq;

    /**
     * The next seq, from 1 up.
     */
    public static synchronized int nextSeq() {
        return ++seq;
    }

    /**
     * The registration of a new gateway in the current place, as q3 registers one over MQTT: mode 0
     * main gateway or 1 sub-gateway, its room, network 1 Wi-Fi (ssid and pwd), 2 AP or 4 Ethernet,
     * and the task id the place's gateway knows the pairing by.
     */
    public static String build(int mode, int room, int network, String ssid, String pwd, int taskId) {
        JSONObject json = new JSONObject();
        PlaceInfoBean place = AppSession.getCurrentPlace();
        try {
            json.put("seq", nextSeq());
            json.put("taskId", taskId);
            json.put("manu", "LCSMART");
            json.put("mode", mode);
            json.put("room", room);
            json.put("network", network);
            json.put("place", new JSONObject().put("id", place.getId()).put("addr", "" + place.getAddr())
                    .put("admin", AppSession.getUserName()).put("name", place.getName()));
            if (!TextUtils.isEmpty(ssid)) {
                json.put("wifi", new JSONObject().put("ssid", ssid).put("pwd", pwd));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The JSON given (a restore request, a device's data) with a fresh seq added.
     */
    public static String buildConfigPacket(JSONObject json) {
        try {
            json.put("seq", nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The request for the gateway's list of Wi-Fi networks: only a fresh seq.
     */
    public static String buildControlPacket() {
        return buildConfigPacket(new JSONObject());
    }

    /**
     * The network setting of the gateway sn: network 1 Wi-Fi (ssid and pwd), 2 AP, 4 Ethernet.
     */
    public static String buildConfig(String sn, int network, String ssid, String pwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("seq", nextSeq());
            json.put("sn", sn);
            json.put("network", network);
            json.put("ssid", ssid);
            json.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
