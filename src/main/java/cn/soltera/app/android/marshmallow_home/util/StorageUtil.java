/*
 * Saves and restores app state as JSON strings in CacheStore instances, using Gson. There are two
 * stores. One is per session, named from AppSession.getCachePrefix() + ".cache", and is opened
 * lazily and remembered in cache. The other is the fixed "local.cache" store, which holds
 * settings, the login session, the agreement flag, the place and the MQTT ids. The list getters
 * share one pattern: clear the caller's list, parse the cached JSON, copy it in, and return that
 * same list. A missing key leaves the list empty.
 */
package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PlayList;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StorageUtil {
    /**
     * The remembered per-session store; null until the first getCacheStore call or after
     * clearCache.
     */
    public static CacheStore cache = null;

    public static CacheStore getCacheStore() {
        if (cache == null) {
            // The prefix is read only while cache is null, so once it changes clearCache must be
            // called or reads and writes keep going to the old store.
            cache = CacheStore.getInstance(AppSession.getCachePrefix() + ".cache");
        }
        return cache;
    }

    public static CacheStore getLocalCache() {
        // Not remembered here; each call asks CacheStore.getInstance for the store with this fixed
        // name.
        return CacheStore.getInstance("local.cache");
    }

    public static void clearCache() {
        cache = null;
    }

    public static <T> T parseJson(String json, Type type) {
        // A null string, as a missing key produces through getCachedString, returns null without
        // calling Gson.
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    public static <T> T parseJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    public static int getCachedInt(String key) {
        // A missing key reads as 0.
        return getCachedInt(key, 0);
    }

    public static int getCachedInt(String key, int defValue) {
        return getCacheStore().getInt(key, defValue);
    }

    public static String getCachedString(String key) {
        // A missing key reads as null, so getCachedJson on an absent key returns null.
        return getCachedString(key, null);
    }

    public static String getCachedString(String key, String defValue) {
        return getCacheStore().getString(key, defValue);
    }

    public static <T> T getCachedJson(String key, Type type) {
        String s = getCachedString(key);
        return parseJson(s, type);
    }

    public static <T> T getCachedJson(String key, Class<T> type) {
        String s = getCachedString(key);
        return parseJson(s, type);
    }

    public static void putCachedInt(String key, int value) {
        // Every per-session write passes true as the third argument through these two helpers.
        getCacheStore().putInt(key, value, true);
    }

    public static void putCachedString(String key, String value) {
        getCacheStore().putString(key, value, true);
    }

    public static void putCachedObject(String key, Object value) {
        // Serializes any object with Gson, and getCachedJson reverses this with the same key and
        // type.
        putCachedString(key, new Gson().toJson(value));
    }


    //////////////////////////////// cache ///////////////////////////////
    public static void putDeviceList(List<DeviceBean> list, String key) {
        // Written with DeviceBean's own serializer but read back with Gson, so both must produce
        // and accept the same JSON shape.
        String s = DeviceBean.toJsonString(list).toString();
        putCachedString(key, s);
    }

    public static List<DeviceBean> getDeviceList(List<DeviceBean> list, String key) {
        list.clear();
        List<DeviceBean> deviceList = getCachedJson(key, new TypeToken<List<DeviceBean>>() {
        }.getType());
        if (deviceList != null) {
            list.addAll(deviceList);
            // Only the temporary parsed list is cleared; the caller's list keeps the copied
            // elements.
            deviceList.clear();
        }
        return list;
    }

    public static String deviceKey(String deviceId) {
        return "device." + deviceId;
    }

    public static String deviceKeyWithSuffix(String deviceId, String suffix) {
        // Example: id "42" with suffix ".playlist" gives the key "device.42.playlist".
        return "device." + deviceId + suffix;
    }

    public static void putHomeCards(List<HomeCard> homeCards) {
        putCachedString("homeCard", HomeCard.toJson(homeCards));
    }

    public static List<HomeCard> getHomeCards(List<HomeCard> homeCards) {
        homeCards.clear();
        List<HomeCard> cards = getCachedJson("homeCard", new TypeToken<List<HomeCard>>() {
        }.getType());
        if (cards != null) {
            homeCards.addAll(cards);
            cards.clear();
        }
        return homeCards;
    }

    public static void putHomeDeviceList(List<DeviceBean> devices) {
        putDeviceList(devices, "homeDeviceList");
    }

    public static List<DeviceBean> getHomeDeviceList(List<DeviceBean> devices) {
        return getDeviceList(devices, "homeDeviceList");
    }

    public static List<SceneBean> loadScenes(List<SceneBean> sceneBeans) {
        sceneBeans.clear();

        final List<SceneBean> list = getCachedJson("sceneList", new TypeToken<List<SceneBean>>() {
        }.getType());
        if (list != null) {
            sceneBeans.addAll(list);
            list.clear();
        }

        return sceneBeans;
    }

    public static void putSceneList(List<SceneBean> deviceList) {
        String json = SceneBean.toJsonArray(deviceList).toString();
        putCachedString("sceneList", json);
    }

    public static void putHomeCardSmallEnable(JSONObject json) {
        putCachedObject("homeCardSmallEnable", json);
    }

    public static JSONObject getHomeCardSmallEnable() {
        // Never returns null: with nothing stored, a new empty JSONObject is returned.
        final JSONObject json = getCachedJson("homeCardSmallEnable", JSONObject.class);
        if (json == null) {
            return new JSONObject();
        }
        return json;
    }

    public static void putHomeDevType(int type) {
        putCachedInt("homeDevType", type);
    }

    public static int getHomeDevType() {
        // An unset home device type reads as 0.
        final int type = getCachedInt("homeDevType");
        return type;
    }

    public static void putQuickDeviceList(List<DeviceBean> devices) {
        putDeviceList(devices, "quickDeviceList");
    }

    public static List<DeviceBean> getQuickDeviceList(List<DeviceBean> devices) {
        return getDeviceList(devices, "quickDeviceList");
    }

    public static void putGroupList(List<GroupBean> groupList) {
        String json = GroupBean.toJson(groupList);
        putCachedString("groupList", json);
    }

    public static List<GroupBean> getGroupList(List<GroupBean> groupList) {
        groupList.clear();
        List<GroupBean> list = getCachedJson("groupList", new TypeToken<List<GroupBean>>() {
        }.getType());
        if (list != null) {
            groupList.addAll(list);
            list.clear();
        }
        return groupList;
    }

    public static long getMqttTimestamp(String deviceId) {
        String key = "mqttId." + deviceId;
        // Reads the value putSession stored under "mqttId." plus the given id, or 0 when none was
        // stored.
        return getLocalCache().getLong(key, 0L);
    }

    public static void putSession(LoginSession session) {
        // Clearing writes an empty string to "session" and leaves any "mqttId." entry as it was.
        if (session == null) {
            getLocalCache().putString("session", "", true);
            return;
        }

        // The MQTT id is stored separately, keyed by user id, so it can still be read through
        // getMqttTimestamp after the session entry is cleared.
        String key = "mqttId." + session.getUser().getId();
        getLocalCache().putLong(key, session.getMqttId());

        String json = new Gson().toJson(session);
        getLocalCache().putString("session", json, true);
    }

    public static LoginSession getSession() {
        // Reads the raw JSON from the local store and maps it back to LoginSession with Gson.
        final String session = getLocalCache().getString("session");

        String json = session;
        return parseJson(json, LoginSession.class);
    }

    public static boolean isAgreed() {
        return getLocalCache().getBoolean("app.agreement");
    }

    public static void setAgreed(boolean agree) {
        getLocalCache().putBoolean("app.agreement", agree);
    }

    public static void putPlace(PlaceInfoBean placeInfoBean) {
        // A null place is stored as an empty string, not by removing the key.
        String json = placeInfoBean == null ? "" : new Gson().toJson(placeInfoBean);
        getLocalCache().putString("place", json, true);
    }

    public static PlaceInfoBean getPlace() {
        String s = getLocalCache().getString("place");
        return parseJson(s, PlaceInfoBean.class);
    }

    public static void putLocation(WeatherUtils.Location location) {
        // The location goes to the per-session store, unlike the place, which lives in the local
        // store.
        putCachedObject("location", location);
    }

    public static void putPlaceUser(String userId, String enc) {
        String key = "place.user." + userId;
        // A null value is stored as "", and getPlaceUser also defaults to "", so a missing entry
        // and a null one read the same.
        getLocalCache().putString(key, enc == null ? "" : enc);
    }

    public static String getPlaceUser(String userId) {
        String key = "place.user." + userId;
        return getLocalCache().getString(key, "");
    }

    public static WeatherUtils.Location getLocation() {
        return getCachedJson("location", WeatherUtils.Location.class);
    }

    public static void putPlaceSettings(PlaceSettingsBean placeSettingsBean) {
        putCachedObject("placeSettings", placeSettingsBean);
    }

    public static PlaceSettingsBean getPlaceSettings() {
        return getCachedJson("placeSettings", PlaceSettingsBean.class);
    }


    public static void putPlaylist(String deviceId, PlayList playList) {
        // Each device keeps its own playlist under a key built by deviceKeyWithSuffix.
        putCachedObject(deviceKeyWithSuffix(deviceId, ".playlist"), playList);
    }

    public static PlayList getPlaylist(String deviceId) {
        return getCachedJson(deviceKeyWithSuffix(deviceId, ".playlist"), PlayList.class);
    }

    public static void putQuickRoom(int room) {
        putCachedInt("quickRoom", room);
    }

    public static int getQuickRoom(int defaultValue) {
        // The caller supplies the fallback used when no room has been saved.
        return getCachedInt("quickRoom", defaultValue);
    }

    ////////////////////////////////// home /////////////////////////////////
    public static void putHomeRoom(int room) {
        putCachedInt("homeRoom", room);
    }

    public static int getHomeRoom(int defaultValue) {
        return getCachedInt("homeRoom", defaultValue);
    }

    ////////////////////////////////// quick /////////////////////////////////
    public static void putQuickDevicePositions(List<QuickDevicePosition> devices, int room) {
        String json = QuickDevicePosition.toJson(devices);
        // Positions are kept per room, for example room 3 uses the key "quickDevicePosition.3".
        putCachedString("quickDevicePosition." + room, json);
    }

    public static List<QuickDevicePosition> getQuickDevicePositions(List<QuickDevicePosition> devices, int room) {
        // Must build the same key as putQuickDevicePositions, or a room's saved positions are not
        // found.
        String key = "quickDevicePosition." + room;
        devices.clear();
        List<QuickDevicePosition> list = getCachedJson(key, new TypeToken<List<QuickDevicePosition>>() {
        }.getType());
        if (list != null) {
            devices.addAll(list);
            list.clear();
        }
        return devices;
    }

    public static void putQuickLightTrans(int trans) {
        putCachedInt("quickLightTrans", trans);
    }

    public static int getQuickLightTrans(int defaultValue) {
        // The caller supplies the fallback used when nothing has been saved.
        return getCachedInt("quickLightTrans", defaultValue);
    }
}
