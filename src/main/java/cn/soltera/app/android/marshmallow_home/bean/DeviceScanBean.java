package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;

/**
 * A device that a restore scan found: its sn and device type. The restore screen copies and pastes
 * lists of them as a JSON array.
 */
public class DeviceScanBean {
    private String sn;
    private int devType;

    public String getSn() {
        return sn;
    }

    public int getType() {
        return devType;
    }

    /**
     * A pasted entry is usable when it names an sn and a device type.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(sn) && devType > 0;
    }

    /**
     * The devices of a scan reply's list; null when there is no list.
     */
    public static List<DeviceScanBean> parseList(JSONArray list) {
        return list == null ? null : new Gson().fromJson(list.toString(), new TypeToken<List<DeviceScanBean>>() {
        }.getType());
    }

    public static boolean containsSn(List<DeviceScanBean> list, String sn) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).sn, sn)) {
                return true;
            }
        }
        return false;
    }
}
