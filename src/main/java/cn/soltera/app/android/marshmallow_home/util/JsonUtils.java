package cn.soltera.app.android.marshmallow_home.util;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * defValue when the object is null or the key holds no JSONObject.
     */
    public static JSONObject optJSONObject(JSONObject object, String key, JSONObject defValue) {
        JSONObject value = object == null ? null : object.optJSONObject(key);
        return value == null ? defValue : value;
    }

    public static String optString(JSONObject object, String key, String defValue) {
        return object == null ? defValue : object.optString(key, defValue);
    }

    /**
     * The bean's fields as a JSONObject, keyed by their names as Gson writes them.
     */
    public static JSONObject toJSONObject(Object bean) {
        try {
            return new JSONObject(new Gson().toJson(bean));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray toJSONArray(Object list) {
        try {
            return new JSONArray(new Gson().toJson(list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
