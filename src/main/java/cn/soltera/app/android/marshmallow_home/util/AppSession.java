package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user and the current place, read from what StorageUtil keeps in the shared local
 * store, so both survive a restart of the app.
 */
public class AppSession {

    public static UserInfoBean getUserInfo() {
        LoginSession session = StorageUtil.getSession();
        return session == null ? null : session.getUser();
    }

    /**
     * 0 when nobody is logged in.
     */
    public static long getUserId() {
        UserInfoBean user = getUserInfo();
        return user == null ? 0 : user.getId();
    }

    /**
     * Replies go to "A/" plus this id, and the service subscribes "A/<userId>/#", so it is the user id.
     */
    public static String getClientId() {
        return String.valueOf(getUserId());
    }

    public static String getUserName() {
        UserInfoBean user = getUserInfo();
        return user == null ? null : user.getUsername();
    }

    public static String getSessionId() {
        LoginSession session = StorageUtil.getSession();
        return session == null ? null : session.getSessionId();
    }

    /**
     * null when no place is selected.
     */
    public static PlaceInfoBean getCurrentPlace() {
        return StorageUtil.getPlace();
    }

    /**
     * "" when no place is selected.
     */
    public static String getPlaceName() {
        PlaceInfoBean place = getCurrentPlace();
        return place == null ? "" : place.getName();
    }

    /**
     * The per-session cache file is kept apart by user and place: "<userId>.<placeId>".
     */
    public static String getCachePrefix() {
        PlaceInfoBean place = getCurrentPlace();
        return getUserId() + "." + (place == null ? "" : place.getId());
    }

    /**
     * The mqttId is also kept under the user name, which is what the login form has when it asks
     * for it again.
     */
    public static void saveLoginSession(LoginSession session) {
        StorageUtil.putSession(session);
        StorageUtil.getLocalCache().putLong("mqttId." + session.getUser().getUsername(), session.getMqttId());
    }

    /**
     * 0 when this user name never logged in here.
     */
    public static long getMqttId(String username) {
        return StorageUtil.getMqttTimestamp(username);
    }

    /**
     * The remembered logins, the latest first; never null.
     */
    public static List<LoginRecord> getLoginRecords() {
        List<LoginRecord> records = StorageUtil.parseJson(StorageUtil.getLocalCache().getString("loginRecords", null),
                new TypeToken<List<LoginRecord>>() {
                }.getType());
        return records == null ? new ArrayList<>() : records;
    }

    /**
     * Puts the login first (replacing an older one of the same user) and returns the new list.
     */
    public static List<LoginRecord> saveLoginRecord(String username, String password) {
        List<LoginRecord> records = deleteLoginRecord(username);
        records.add(0, new LoginRecord(username, password));
        return putLoginRecords(records);
    }

    /**
     * Returns a new list without the user's login.
     */
    public static List<LoginRecord> deleteLoginRecord(String username) {
        List<LoginRecord> records = getLoginRecords();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).getUsername().equals(username)) {
                records.remove(i);
            }
        }
        return putLoginRecords(records);
    }

    private static List<LoginRecord> putLoginRecords(List<LoginRecord> records) {
        StorageUtil.getLocalCache().putString("loginRecords", new Gson().toJson(records), true);
        return records;
    }

    /**
     * Keeps the current place (as the list now gives it), or takes the first place when it is gone.
     */
    public static void savePlaces(List<PlaceInfoBean> places) {
        String key = getCurrentPlaceKey();
        PlaceInfoBean current = null;
        for (PlaceInfoBean place : places == null ? new ArrayList<PlaceInfoBean>() : places) {
            if (current == null || place.isCurrent(key)) {
                current = place;
            }
        }
        setCurrentPlace(current);
    }

    public static String getCurrentPlaceKey() {
        PlaceInfoBean place = getCurrentPlace();
        return place == null ? null : place.getKey();
    }

    public static boolean isCurrentPlace(String key) {
        return key != null && key.equals(getCurrentPlaceKey());
    }

    /**
     * null leaves no place selected. The per-session cache then reopens for the new place.
     */
    public static void setCurrentPlace(PlaceInfoBean place) {
        StorageUtil.putPlace(place);
        StorageUtil.clearCache();
    }

    /**
     * Forgets what this phone keeps of the logged-in user with this id: the remembered login, the
     * mqttIds and the current place.
     */
    public static void clearUser(long userId) {
        UserInfoBean user = getUserInfo();
        if (user == null || user.getId() != userId) {
            return;
        }
        deleteLoginRecord(user.getUsername());
        StorageUtil.getLocalCache().putLong("mqttId." + userId, 0);
        StorageUtil.getLocalCache().putLong("mqttId." + user.getUsername(), 0);
        setCurrentPlace(null);
    }
}
