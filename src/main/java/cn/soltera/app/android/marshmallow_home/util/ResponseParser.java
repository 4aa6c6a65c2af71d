/*
 * Turns server responses into beans using org.json for navigation and Gson for mapping. The
 * helpers expect the response to be an org.json JSONObject whose payload sits under "data";
 * getDataObject and getDataArray cast it, so any other type throws ClassCastException. parseData
 * and parseDataList return new objects, or null when the payload is missing. parsePage, copyList
 * and parseLocations instead fill a list the caller owns and report success through their return
 * value.
 */
package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.Location;
import cn.soltera.app.android.marshmallow_home.bean.LoginBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.Session;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ResponseParser {

    public static boolean isImageCodeRequired(Object response) {
        JSONObject jo = getDataObject(response);
        // A missing "data" object or a missing "imageCode" key both yield false.
        return jo != null ? jo.optBoolean("imageCode") : false;
    }

    public static JSONObject getDataObject(Object response) {
        return ((JSONObject) response).optJSONObject("data");
    }

    public static BaseBean parseBaseBean(Object response) {
        // The whole response, not just "data", is re-serialized with toString and mapped by Gson.
        return new Gson().fromJson(response.toString(), BaseBean.class);
    }

    public static JSONArray getDataArray(Object response) {
        return ((JSONObject) response).optJSONArray("data");
    }

    /**
     * Returns null for a null response or when "data" is absent or not an object; a "data" array
     * therefore also gives null here.
     */
    public static <T> T parseData(Object response, Class<T> type) {
        if (response == null) {
            return null;
        }
        JSONObject jo = getDataObject(response);
        if (jo == null) {
            return null;
        }
        return new Gson().fromJson(jo.toString(), type);
    }

    /**
     * type must be a List type, for example built with a TypeToken, because Gson maps the "data"
     * array directly into it.
     */
    public static <T> List<T> parseDataList(Object response, Type type) {
        if (response == null) {
            return null;
        }
        JSONArray dataArray = getDataArray(response);
        if (dataArray == null) {
            return null;
        }
        return new Gson().fromJson(dataArray.toString(), type);
    }

    /**
     * Returns -1 for an invalid page, 0 after the last page, and otherwise the next page number.
     * Example: pageNum 2 of totalPage 5 returns 3, and pageNum 5 of 5 returns 0.
     */
    public static <T> int parsePage(Object response, List<T> list, Type listType) {
        JSONObject jo = getDataObject(response);
        if (jo == null) {
            return -1;
        }
        int pageNum = jo.optInt("pageNum");
        int pageSize = jo.optInt("pageSize");
        int totalPage = jo.optInt("totalPage");
        int totalCount = jo.optInt("totalCount");
        JSONArray ra = jo.optJSONArray("list");
        // An empty result (totalCount 0) also returns -1 and leaves the list untouched.
        if (pageNum < 1 || pageSize < 1 || totalPage < 1 || totalCount < 1 || ra == null) {
            return -1;
        }
        // Page 1 replaces the list contents, so a refresh starts over; later pages append to what
        // earlier calls added.
        if (pageNum == 1) {
            list.clear();
        }
        List<T> devices = new Gson().fromJson(ra.toString(), listType);
        list.addAll(devices);
        return pageNum >= totalPage ? 0 : (pageNum + 1);
    }

    public static LoginBean parseLoginBean(Object response) {
        return parseData(response, LoginBean.class);
    }

    public static List<PlaceInfoBean> parsePlaceInfos(Object response) {
        return parseDataList(response, new TypeToken<List<PlaceInfoBean>>() {
        }.getType());
    }

    public static <T> boolean copyList(List<T> dst, List<T> src) {
        // A null source leaves dst unchanged and returns false, so callers keep their old data
        // when parsing fails.
        if (src == null) {
            return false;
        }
        dst.clear();
        dst.addAll(src);
        return true;
    }

    public static boolean updatePlaceInfos(Object response, List<PlaceInfoBean> list) {
        return copyList(list, parsePlaceInfos(response));
    }

    public static int parseSessions(Object response, List<Session> list) {
        return parsePage(response, list, new TypeToken<List<Session>>() {
        }.getType());
    }

    public static boolean parseLocations(Object response, List<Location> list) {
        if (response == null) {
            return false;
        }
        // Unlike the other helpers, this treats the whole response as the JSON array itself, with
        // no "data" wrapper.
        List<Location> locations = new Gson().fromJson(response.toString(), new TypeToken<List<Location>>() {
        }.getType());
        return copyList(list, locations);
    }
}
