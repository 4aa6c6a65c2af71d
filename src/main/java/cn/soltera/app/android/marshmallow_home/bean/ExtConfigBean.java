package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.util.JsonUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * One extension config of a serial gateway, with the gateway's keys: id (1 to 400), n the name,
 * d the payload (ConfigCodec's fields as hex) and s the sync state (1 when the gateway has it).
 */
public class ExtConfigBean {
    private int id;
    private String n;
    private String d;
    private int s;

    public ExtConfigBean(int id, String name, String payload, int syncState) {
        this.id = id;
        this.n = name;
        this.d = payload;
        this.s = syncState;
    }

    public static JSONArray toJsonArray(List<ExtConfigBean> list) {
        return JsonUtils.toJSONArray(list);
    }

    public static boolean containsId(List<ExtConfigBean> list, int id) {
        for (ExtConfigBean config : list) {
            if (config.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * An id from 1 to 400, a name of at most 30 characters and a payload.
     */
    public boolean isValid() {
        return id >= 1 && id <= 400 && !TextUtils.isEmpty(n) && n.length() <= 30 && !TextUtils.isEmpty(d);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return n;
    }

    public void setName(String name) {
        this.n = name;
    }

    public String getPayload() {
        return d;
    }

    public void setPayload(String payload) {
        this.d = payload;
    }

    public boolean isSynced() {
        return s == 1;
    }

    public void setSyncState(int syncState) {
        this.s = syncState;
    }
}
