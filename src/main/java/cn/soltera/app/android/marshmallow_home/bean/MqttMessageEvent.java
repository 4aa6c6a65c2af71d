package cn.soltera.app.android.marshmallow_home.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message that arrived on a subscribed topic: a reply {seq, ret, data} or a pushed event.
 */
public class MqttMessageEvent {
    private final String topic;
    private final JSONObject payload;
    private boolean handled;

    public MqttMessageEvent(String topic, JSONObject payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * The seq of the request this replies to, as MqttRequests returned it.
     */
    public int getRequestId() {
        return payload.optInt("seq", -1);
    }

    /**
     * The reply's ret; 0 is success.
     */
    public int getResultCode() {
        return payload.optInt("ret", -1);
    }

    public JSONObject getData() {
        return payload.optJSONObject("data");
    }

    /**
     * The reply's data.list, or null when there is none.
     */
    public JSONArray getList() {
        JSONObject data = getData();
        return data == null ? null : data.optJSONArray("list");
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * A number of the reply's data, or def when there is none.
     */
    public int getInt(String key, int def) {
        JSONObject data = getData();
        return data == null ? def : data.optInt(key, def);
    }

    /**
     * The sn a device event is about; "" when the data names none.
     */
    public String getDeviceSn() {
        JSONObject data = getData();
        return data == null ? "" : data.optString("sn");
    }

    public void markHandled() {
        handled = true;
    }
}
