/*
 * Keeps one static, in-memory list of rooms for the current place and keeps it in step with JSON
 * arrays. Each room may hold light, curtain, switch, music, scene, power and sensor groups.
 * updateFromJson merges an incoming array in three steps: it marks every room and group deleted,
 * revives or creates those present, then prunes what stayed marked and sorts. getRooms loads the
 * cached array for the current place on first use, and saveData writes the whole list back under a
 * key for that place. Most nested classes write themselves out with toJson in the same shape
 * updateFromJson reads, so a saved list can be reloaded through the same merge.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.CacheStore;

public class HomeRoomBean {
    private static final String TAG = "HomeRoomBean";

    /**
     * Null until getSpUtils first runs and shared by every room, so always read it through
     * getSpUtils rather than directly.
     */
    private static CacheStore spUtils = null;

    public int id;
    public int icon;
    public String name;
    /**
     * Zero means not a favorite; a positive value is the System.currentTimeMillis() stamp set by
     * setFavorite, and compareRooms orders favorites by it.
     */
    public long favoriteTime;
    /**
     * setExpand(true) clears this flag on every other room first, but updateFromJson copies it
     * from the input as given.
     */
    public boolean expand;
    /**
     * Only meaningful during updateFromJson, where it is set on every room and cleared on rooms
     * that appear in the incoming array; rooms still marked are removed before that method
     * returns.
     */
    public boolean deleted;

    /*
    "focusDevice" : 4,			//缺省展开哪个设备 0: 无, 1: 查看灯光， 2; 查看窗帘, 3: 查看开关, 4: 查看音乐,
    99: 场景, 98: 功率 7: 传感器
    */

    public static final int FOCUS_DEVICE_LIGHT = 1;
    public static final int FOCUS_DEVICE_CURTAIN = 2;
    public static final int FOCUS_DEVICE_SWITCH = 3;
    public static final int FOCUS_DEVICE_MUSIC = 4;
    public static final int FOCUS_DEVICE_SCENE = 99;
    public static final int FOCUS_DEVICE_POWER = 98;
    public static final int FOCUS_DEVICE_SENSOR = 7;
    /**
     * Preferred group to show, using the FOCUS_DEVICE codes above; getActiveDevice falls back to
     * another group when the room lacks this one, so it may name a group that does not exist.
     */
    public int focusDevice;

    /**
     * Each group reference is null when the room has no such group; the matching has method tests
     * exactly that, and toJson omits null groups so they stay absent after a reload.
     */
    public Lights lights;
    public Curtains curtains;
    public Switches switches;
    public Musics musics;
    public Scenes scenes;
    public Green green;
    public Sensors sensors;


    /**
     * The one shared room list for the current place. clearRooms empties it, getRooms and
     * updateFromJson fill it, and sortRooms fixes its order; getRooms hands out this same object,
     * so callers see later merges directly.
     */
    private static final List<HomeRoomBean> list = new ArrayList<>();

    public HomeRoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    /**
     * After clearing, the next getRooms call finds the list empty and reloads it from the cache
     * for the current place.
     */
    public static void clearRooms() {
        list.clear();
    }

    /**
     * Only the first expanded room in the current order has its lights and scenes sorted, because
     * the loop breaks after that room. Within it, devices are sorted inside each light subgroup
     * but the subgroups keep their order. Whether or not an expanded room was found, the room list
     * itself is then sorted with compareRooms.
     */
    public static void sortRooms() {
        //展开分组内, sub-group包含的Lights及场景按name排序
        for (HomeRoomBean h : list) {
            if (!h.isExpanded()) {
                continue;
            }

            // hasLights guarantees getLightsSubgroups is non-null here, since it returns the
            // Lights subgroup list whenever lights exist.
            if (h.hasLights()) {
                List<LightsSubgroup> subgroups = h.getLightsSubgroups();
                for (LightsSubgroup s : subgroups) {
                    Collections.sort(s.getDevices(), HomeRoomBean::compareLights);
                }
            }
            if (h.hasScenes()) {
                List<Scene> scenes = h.getSceneList();
                Collections.sort(scenes, HomeRoomBean::compareScenes);
            }

            break;//只对一个展开的分组进行排序
        }

        // The room sort runs even when no room is expanded, so every call leaves the list in
        // compareRooms order.
        Collections.sort(list, HomeRoomBean::compareRooms);
    }

    /**
     * Matches by id through isSameRoom rather than by reference, so a separate object with the
     * same id is found. When nothing matches the result is 0, the same value as a match at the
     * first position.
     */
    public static int indexOf(HomeRoomBean h) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i).isSameRoom(h)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Linear scan that returns the first room with this id, or null; before getRooms or
     * updateFromJson has filled the list, every lookup gives null.
     */
    public static HomeRoomBean findById(int id) {
        for (HomeRoomBean h : list) {
            if (h.matchesId(id))
                return h;
        }
        return null;
    }

    /**
     * Returns null in three cases: no room with roomId, the room has no switch group, or no switch
     * in it has this sn. Each candidate is tested with Switch.isSn, which calls equals on the
     * switch's own sn.
     */
    public static Switch findSwitch(int roomId, String sn) {
        HomeRoomBean roomBean = findById(roomId);
        if (roomBean != null && roomBean.hasSwitchesFor(true)) {
            List<Switch> switches = roomBean.getSwitchList();
            for (Switch ss : switches) {
                if (ss.isSn(sn)) {
                    return ss;
                }
            }
        }
        return null;
    }

    /**
     * Created on first use through CacheStore.getInstance with the fixed name "homeRoomBean" and
     * then reused, so every save and load in this class goes to the same store.
     */
    public static CacheStore getSpUtils() {
        if (spUtils == null) {
            spUtils = CacheStore.getInstance("homeRoomBean");
        }
        return spUtils;
    }

    //按名称排序, 名称相同时按sn排序
    public static int compareLights(Light l1, Light l2) {
        if (TextUtils.isEmpty(l1.getName()))
            return -1;
        if (TextUtils.isEmpty(l2.getName()))
            return +1;
        int ret = l1.getName().compareTo(l2.getName());
        if (ret != 0)
            return ret;
        // Equal names fall back to the sn, so two lights both named "Desk" order by serial number.
        return l1.getSn().compareTo(l2.getSn());
    }

    /**
     * Plain String.compareTo on the names with no empty-name handling, so both scenes need a
     * non-null name.
     */
    public static int compareScenes(Scene s1, Scene s2) {
        return s1.getName().compareTo(s2.getName());
    }


    //排序, ID=0项->收藏项(按收藏时间)->其他项(按ID)
    public static int compareRooms(HomeRoomBean A, HomeRoomBean B) {
        if (A.getId() == 0)
            return -1;
        if (B.getId() == 0)
            return +1;

        if (A.isFavorite() && !B.isFavorite())
            return -1;
        if (!A.isFavorite() && B.isFavorite())
            return +1;
        if (A.isFavorite() && B.isFavorite()) {
            return (A.getFavoriteTime() > B.getFavoriteTime()) ? +1 : -1;
        }

        // Two entries with the same id compare equal; any other pair of non-favorites orders by
        // ascending id.
        if (A.isSameRoom(B))
            return 0;
        return (A.getId() > B.getId()) ? +1 : -1;
    }


    /**
     * The string form is what saveData stores under the place key and what getRooms parses back.
     */
    public static String roomsToJsonString() {
        return roomsToJson().toString();
    }

    /**
     * Serializes rooms in their current list order, so the saved order matches the order after the
     * last sort.
     */
    public static JSONArray roomsToJson() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject tmp = list.get(i).toJson();
            array.put(tmp);
        }
        return array;
    }

    /**
     * The key is "list." followed by the current place id, so place 12 is stored under "list.12"
     * and each place keeps a separate room list. When no place is current nothing is written.
     */
    public static void saveData() {
        PlaceInfoBean info = AppSession.getCurrentPlace();
        if (info != null) {
            String key = "list";
            key += ".";
            key += info.getId();
            getSpUtils().putString(key, roomsToJsonString());
        }
        dumpData("saveData:");
    }

    public static void dumpData(String prexfix) {
    }

    //展开的分组(及音乐)所关注设备的查询列表
    public static JSONArray getActiveRoomsJson() {
        if (list == null || list.size() == 0)
            return null;
        int i = 0;
        JSONArray active = new JSONArray();
        try {
            for (HomeRoomBean room : list) {
                // Skips a room only when it is collapsed and its active device is not music, so
                // music rooms are always listed.
                if (!room.isExpanded() && room.getActiveDevice() != FOCUS_DEVICE_MUSIC) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("id", room.getId());

                if (room.getActiveDevice() == FOCUS_DEVICE_LIGHT) {
                    JSONObject objLights = new JSONObject();
                    JSONArray objSubgroups = new JSONArray();
                    // Only the first expanded subgroup is sent; put at index 0 followed by break
                    // means the subgroups array holds at most one entry, and none when no subgroup
                    // is expanded.
                    if (room.getLightsSubgroups() != null) {
                        for (LightsSubgroup subgroup : room.getLightsSubgroups()) {
                            if (!subgroup.isExpand())
                                continue;
                            JSONObject objSub = new JSONObject();
                            objSub.put("id", subgroup.getId());
                            objSubgroups.put(0, objSub);
                            break;
                        }
                    }
                    objLights.put("subgroups", objSubgroups);
                    obj.put("lights", objLights);
                } else if (room.getActiveDevice() == FOCUS_DEVICE_CURTAIN) {
                    JSONObject objCurtains = new JSONObject();
                    JSONArray objSubgroups = new JSONArray();
                    // getActiveDevice returns the curtain code only when curtains exist, so
                    // getCurtainSubgroups is non-null on this branch.
                    for (CurtainsSubgroup subgroup : room.getCurtainSubgroups()) {
                        if (!subgroup.isExpand())
                            continue;
                        JSONObject objSub = new JSONObject();
                        objSub.put("id", subgroup.getId());
                        objSubgroups.put(0, objSub);
                        break;
                    }
                    objCurtains.put("subgroups", objSubgroups);
                    obj.put("curtains", objCurtains);
                } else if (room.getActiveDevice() == FOCUS_DEVICE_SWITCH) {
                    // Switches, music, scenes and sensors send an empty list, with no subgroup
                    // chosen.
                    obj.put("switches", new JSONObject("{\"devices\":[]}"));
                } else if (room.getActiveDevice() == FOCUS_DEVICE_MUSIC) {
                    obj.put("musics", new JSONObject("{\"devices\":[]}"));
                } else if (room.getActiveDevice() == FOCUS_DEVICE_SCENE) {
                    obj.put("scenes", new JSONObject("{\"list\":[]}"));
                } else if (room.getActiveDevice() == FOCUS_DEVICE_SENSOR) {
                    obj.put("sensors", new JSONObject("{\"devices\":[]}"));
                }
                // i counts only rooms actually added, so the array stays dense with no gaps left
                // by skipped rooms.
                active.put(i++, obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return active;
    }

    /**
     * Loads from the cache only while the list is empty, so a place with no rooms re-reads the
     * cache on every call. A cached value that cannot be parsed is caught and leaves the list
     * empty. Loading goes through updateFromJson, so the result is sorted the same way as live
     * data.
     */
    public static List<HomeRoomBean> getRooms() {
        if (list.size() == 0) {
            PlaceInfoBean info = AppSession.getCurrentPlace();
            if (info != null) {
                String key = "list";
                key += ".";
                key += info.getId();
                String value = getSpUtils().getString(key);
                try {
                    JSONArray array = new JSONArray(value);
                    updateFromJson(array);
                    dumpData("getData:");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * A null array returns at once and leaves the list untouched. A non-null empty array marks
     * every room deleted and revives none, so the pruning pass removes all rooms. Every successful
     * call ends with sortRooms.
     */
    public static void updateFromJson(JSONArray rooms) {
        if (rooms == null) {
            return;
        }

        // 1. Set all deleted flag
        for (HomeRoomBean h : list) {
            h.deleted = true;

            if (h.hasLights()) {
                h.getLights().deleted = true;
            }
            if (h.hasCurtains()) {
                h.getCurtains().deleted = true;
            }
            if (h.hasSwitches()) {
                h.getSwitches().deleted = true;
            }
            if (h.hasMusics()) {
                h.getMusics().deleted = true;
            }
            if (h.hasScenes()) {
                h.getScenes().deleted = true;
            }
            if (h.hasGreen()) {
                h.getGreen().deleted = true;
            }
            if (h.hasSensors()) {
                h.getSensors().deleted = true;
            }
        }

        // 2. Update all rooms
        int count = rooms.length();
        // Each room entry is parsed inside its own try, so one malformed entry does not stop the
        // others. An entry that fails before findById, for example with no "name", revives
        // nothing, and an existing room listed only there is removed in the pruning pass.
        for (int i = 0; i < count; i++) {
            try {
                JSONObject obj = rooms.getJSONObject(i);
                int id = obj.getInt("id");
                String name = obj.getString("name");
                int icon = obj.getInt("icon");

                // A new room starts with deleted false by default; an existing room is revived and
                // keeps any groups it already holds until the group sections below refresh them.
                HomeRoomBean h = findById(id);
                if (h == null) {
                    h = new HomeRoomBean(id, icon, name);
                    list.add(h);
                } else {
                    h.updateInfo(icon, name);
                    h.deleted = false;
                }

                // favoriteTime, expand and focusDevice are optional; when absent the room keeps
                // its previous value, so locally set state survives input that lacks these keys.
                if (obj.has("favoriteTime")) {
                    h.favoriteTime = obj.getLong("favoriteTime");
                }

                if (obj.has("expand")) {
                    h.expand = obj.getBoolean("expand");
                }

                if (obj.has("focusDevice")) {
                    h.focusDevice = obj.getInt("focusDevice");
                }

                //灯光, Light的维护
                if (obj.has("lights")) {
                    JSONObject jLights = obj.getJSONObject("lights");
                    int on = jLights.getInt("on");
                    double level = -1;
                    int kelvin = -1, rgb = -1;

                    if (jLights.has("level")) {
                        level = jLights.getDouble("level");
                    }
                    if (jLights.has("kelvin")) {
                        kelvin = jLights.getInt("kelvin");
                    }
                    if (jLights.has("rgb")) {
                        rgb = jLights.getInt("rgb");
                    }
                    Lights lights = h.getLights();
                    if (lights == null) {
                        lights = new Lights(on, level, kelvin, rgb);
                        h.setLights(lights);
                    } else {
                        lights.update(on, level, kelvin, rgb);
                        lights.deleted = false;
                    }

                    // A non-empty subgroups array marks every existing subgroup deleted before
                    // walking the array, so subgroups missing from it are pruned. An absent or
                    // empty array falls through to the else branch instead.
                    JSONArray jArray = jLights.has("subgroups") ? jLights.getJSONArray("subgroups") : null;
                    if (jArray != null && jArray.length() != 0) {
                        for (LightsSubgroup subgroups : lights.getSubgroups()) {
                            subgroups.deleted = true;
                        }
                        int jArrayCount = jArray.length();
                        for (int j = 0; j < jArrayCount; j++) {
                            JSONObject jSub = jArray.getJSONObject(j);
                            int jId = jSub.getInt("id");
                            String jName = jSub.getString("name");
                            int jIcon = jSub.getInt("icon");
                            // Missing counts default to 0 and a missing "on" to -1, which isOn
                            // reads as not on.
                            int jOnline = jSub.has("online") ? jSub.getInt("online") : 0;
                            int jOffline = jSub.has("offline") ? jSub.getInt("offline") : 0;
                            int jPowerdown = jSub.has("powerdown") ? jSub.getInt("powerdown") : 0;
                            int jOn = jSub.has("on") ? jSub.getInt("on") : -1;
                            double jLevel = -1;
                            int jKelvin = -1, jRgb = -1;

                            if (jSub.has("level")) {
                                jLevel = jSub.getDouble("level");
                            }
                            if (jSub.has("kelvin")) {
                                jKelvin = jSub.getInt("kelvin");
                            }
                            if (jSub.has("rgb")) {
                                jRgb = jSub.getInt("rgb");
                            }

                            // Subgroups are matched by id, so the same LightsSubgroup object is
                            // kept and updated in place, keeping its expand flag and any
                            // references held elsewhere.
                            LightsSubgroup subgroup = lights.findSubgroup(jId);
                            if (subgroup == null) {
                                subgroup = new LightsSubgroup(jId, jName, jIcon, jOnline, jOffline, jPowerdown, jOn, jLevel, jKelvin, jRgb);
                                lights.add(subgroup);
                            } else {
                                subgroup.update(jName, jIcon, jOnline, jOffline, jPowerdown, jOn, jLevel, jKelvin, jRgb);
                                subgroup.deleted = false;
                            }

                            // The expand flag is taken only when present; otherwise an existing
                            // subgroup keeps its value and a new one stays collapsed.
                            if (jSub.has("expand")) {
                                boolean jExpand = jSub.getBoolean("expand");
                                subgroup.expand = jExpand;
                            }

                            // With no device list, cached devices are kept unless this subgroup is
                            // the one on screen: room expanded, lights active and subgroup
                            // expanded. In that case the list is emptied rather than left showing
                            // old devices.
                            JSONArray jArrayLights = jSub.has("devices") ? jSub.getJSONArray("devices") : null;
                            if (jArrayLights == null || jArrayLights.length() == 0) {
                                if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_LIGHT && subgroup.isExpand()) {
                                    subgroup.clear();
                                }
                                continue;
                            }

                            // A non-empty device list replaces the old one wholesale, so every
                            // Light is a new object and earlier Light references are no longer in
                            // the subgroup.
                            subgroup.clear();
                            int jArrayLightsCount = jArrayLights.length();
                            for (int k = 0; k < jArrayLightsCount; k++) {
                                JSONObject jLight = jArrayLights.getJSONObject(k);
                                String lSn = jLight.getString("sn");
                                String lName = jLight.getString("name");
                                String lModel = jLight.has("model") ? jLight.getString("model") : "";
                                int lState = jLight.has("state") ? jLight.getInt("state") : 0;
                                int lOn = jLight.has("on") ? jLight.getInt("on") : -1;
                                double lLevel = -1;
                                int lKelvin = -1;
                                int lRgb = -1;

                                if (jLight.has("level")) {
                                    lLevel = jLight.getDouble("level");
                                }
                                if (jLight.has("kelvin")) {
                                    lKelvin = jLight.getInt("kelvin");
                                }
                                if (jLight.has("rgb")) {
                                    lRgb = jLight.getInt("rgb");
                                }

                                subgroup.add(new Light(lSn, lName, lModel, lState, lOn, lLevel, lKelvin, lRgb));
                            }
                        }
                    } else {
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_LIGHT) {
                            lights.clear();
                        }
                    }
                }

                //窗帘, Curtain的维护
                if (obj.has("curtains")) {
                    JSONObject jCurtains = obj.getJSONObject("curtains");
                    // Travel defaults to 0 when absent, for the group, each subgroup and each
                    // device alike.
                    double travel = 0;
                    if (jCurtains.has("travel")) {
                        travel = jCurtains.getDouble("travel");
                    }
                    Curtains curtains = h.getCurtains();
                    if (curtains == null) {
                        curtains = new Curtains(travel);
                        h.setCurtains(curtains);
                    } else {
                        curtains.setTravel(travel);
                        curtains.deleted = false;
                    }

                    JSONArray jArray = jCurtains.has("subgroups") ? jCurtains.getJSONArray("subgroups") : null;
                    if (jArray != null && jArray.length() != 0) {
                        for (CurtainsSubgroup subgroup : curtains.getSubgroups()) {
                            subgroup.deleted = true;
                        }
                        int jArrayCount = jArray.length();
                        for (int j = 0; j < jArrayCount; j++) {
                            JSONObject jSub = jArray.getJSONObject(j);
                            int sId = jSub.getInt("id");
                            String sName = jSub.getString("name");
                            int sIcon = jSub.getInt("icon");
                            int sOnline = jSub.has("online") ? jSub.getInt("online") : 0;
                            int sOffline = jSub.has("offline") ? jSub.getInt("offline") : 0;
                            double sTravel = jSub.has("travel") ? jSub.getDouble("travel") : 0;

                            // Curtain subgroups are matched by id like light subgroups, but their
                            // expand flag is not read here, so it keeps its in-memory value and
                            // new subgroups start collapsed.
                            CurtainsSubgroup subgroup = curtains.findSubgroup(sId);
                            if (subgroup == null) {
                                subgroup = new CurtainsSubgroup(sId, sName, sIcon, sOnline, sOffline, sTravel);
                                curtains.add(subgroup);
                            } else {
                                subgroup.update(sName, sIcon, sOnline, sOffline, sTravel);
                                subgroup.deleted = false;
                            }

                            // Same rule as lights: an empty device list clears only the curtain
                            // subgroup on screen, and a non-empty one replaces the devices
                            // wholesale.
                            JSONArray jArrayCurtains = jSub.has("devices") ? jSub.getJSONArray("devices") : null;
                            if (jArrayCurtains == null || jArrayCurtains.length() == 0) {
                                if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_CURTAIN && subgroup.isExpand()) {
                                    subgroup.clear();
                                }
                                continue;
                            }

                            subgroup.clear();
                            int jArrayCurtainsCount = jArrayCurtains.length();
                            for (int k = 0; k < jArrayCurtainsCount; k++) {
                                JSONObject jCurtain = jArrayCurtains.getJSONObject(k);
                                String cSn = jCurtain.getString("sn");
                                String cName = jCurtain.getString("name");
                                String cModel = jCurtain.has("model") ? jCurtain.getString("model") : "";
                                int cState = jCurtain.has("state") ? jCurtain.getInt("state") : 0;
                                double cTravel = jCurtain.has("travel") ? jCurtain.getDouble("travel") : 0;

                                subgroup.add(new Curtain(cSn, cName, cModel, cState, cTravel));
                            }
                        }
                    } else {
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_CURTAIN) {
                            curtains.clear();
                        }
                    }
                }

                //开关, Switch的维护
                if (obj.has("switches")) {
                    JSONObject jSwitches = obj.getJSONObject("switches");
                    // "count" is required and is stored as given; it is not checked against the
                    // number of devices listed.
                    int count2 = jSwitches.getInt("count");
                    Switches switches = h.getSwitches();
                    // A new Switches starts with deleted false by default, so only the reused
                    // object needs reviving.
                    if (switches != null) {
                        switches.setCount(count2);
                        switches.deleted = false;
                    } else {
                        switches = new Switches(count2);
                        h.setSwitches(switches);
                    }
                    JSONArray jDevices = jSwitches.has("devices") ? jSwitches.getJSONArray("devices") : null;
                    if (jDevices == null || jDevices.length() == 0) {
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_SWITCH) {
                            switches.clear();
                        }
                    } else {
                        // Switch devices have no deleted marks; a non-empty list replaces them
                        // all, so findSwitch returns new objects after each such merge.
                        switches.clear();
                        int jDevicesCount = jDevices.length();
                        for (int j = 0; j < jDevicesCount; j++) {
                            JSONObject jSwitch = jDevices.getJSONObject(j);
                            String dSn = jSwitch.getString("sn");
                            String dName = jSwitch.getString("name");
                            String dModel = jSwitch.has("model") ? jSwitch.getString("model") : "";
                            int dState = jSwitch.has("state") ? jSwitch.getInt("state") : 0;
                            Switch device = new Switch(dSn, dName, dModel, dState);
                            List<SwitchButton> buttons = new ArrayList<>();
                            JSONObject jButtons = jSwitch.has("buttons") ? jSwitch.getJSONObject("buttons") : null;
                            if (jButtons != null) {
                                JSONArray buttonRooms = jButtons.has("rooms") ? jButtons.getJSONArray("rooms") : null;
                                // names, types and states are all required once "buttons" is
                                // present; a missing one throws and abandons the rest of this room
                                // entry.
                                JSONArray names = jButtons.getJSONArray("names");
                                JSONArray types = jButtons.getJSONArray("types");
                                JSONArray states = jButtons.getJSONArray("states");
                                if (names != null && types != null && states != null) {
                                    // Buttons are built only when the three arrays have equal
                                    // length; otherwise the switch gets an empty button list. The
                                    // optional rooms array may be shorter: with three names and
                                    // one room entry, buttons 1 and 2 get "".
                                    if (names.length() == types.length() && types.length() == states.length()) {
                                        int btnCount = names.length();
                                        for (int k = 0; k < btnCount; k++) {
                                            String btnRoom = "";
                                            if (buttonRooms != null && k < buttonRooms.length()) {
                                                btnRoom = buttonRooms.getString(k);
                                            }
                                            buttons.add(new SwitchButton(k, btnRoom, names.getString(k), types.getInt(k), states.getInt(k)));
                                        }
                                    }
                                }
                            }
                            device.setButtons(buttons);
                            // When "relays" or "relaysNames" is absent, the switch keeps the empty
                            // lists from its constructor. When present, Gson turns the array text
                            // into a typed list.
                            if (jSwitch.has("relays")) {
                                JSONArray jArray2 = jSwitch.getJSONArray("relays");
                                List<Integer> relays = new Gson().fromJson(
                                        jArray2.toString(),
                                        new TypeToken<List<Integer>>() {
                                        }.getType());
                                device.setRelays(relays);
                            }
                            if (jSwitch.has("relaysNames")) {
                                JSONArray jArray3 = jSwitch.getJSONArray("relaysNames");
                                List<String> relaysNames = new Gson().fromJson(
                                        jArray3.toString(),
                                        new TypeToken<List<String>>() {
                                        }.getType());
                                device.setRelaysNames(relaysNames);
                            }
                            switches.add(device);
                        }
                    }
                }

                //音乐, Music列表的维护
                if (obj.has("musics")) {
                    JSONObject jMusics = obj.getJSONObject("musics");
                    int count2 = jMusics.getInt("count");
                    Musics musics = h.getMusics();
                    if (musics != null) {
                        musics.setCount(count2);
                        musics.deleted = false;
                    } else {
                        musics = new Musics(count2);
                        h.setMusics(musics);
                    }
                    JSONArray jDevices = jMusics.has("devices") ? jMusics.getJSONArray("devices") : null;
                    if (jDevices == null || jDevices.length() == 0) {
                        // An empty device list clears the music devices only when this room is
                        // expanded with music active; otherwise cached devices remain and, being
                        // unmarked, survive.
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_MUSIC) {
                            musics.clear();
                        }
                    } else {
                        // Unlike switches and sensors, music devices are merged by sn: all are
                        // marked deleted, listed ones are revived, and the rest are pruned later,
                        // so Music objects and their play state persist across merges.
                        for (Music m : musics.getDevices()) {
                            m.deleted = true;
                        }
                        int jDeviceCount = jDevices.length();
                        for (int j = 0; j < jDeviceCount; j++) {
                            JSONObject jMusic = jDevices.getJSONObject(j);
                            String dSn = jMusic.getString("sn");
                            String dName = jMusic.getString("name");
                            String dModel = jMusic.has("model") ? jMusic.getString("model") : "";
                            int dState = jMusic.has("state") ? jMusic.getInt("state") : 0;
                            double volume = jMusic.has("volume") ? jMusic.getDouble("volume") : 0;
                            int playState = jMusic.has("playState") ? jMusic.getInt("playState") : 0;
                            int playMode = jMusic.has("playMode") ? jMusic.getInt("playMode") : 0;
                            int playingId = jMusic.has("playingId") ? jMusic.getInt("playingId") : 0;
                            int playingTime = jMusic.has("playingTime") ? jMusic.getInt("playingTime") : 0;
                            int playingWholeTime = jMusic.has("playingWholeTime") ? jMusic.getInt("playingWholeTime") : 0;
                            int avNum = jMusic.has("avNum") ? jMusic.getInt("avNum") : 0;
                            int avAllNamesCrc = jMusic.has("avAllNamesCrc") ? jMusic.getInt("avAllNamesCrc") : 0;
                            // -1 when absent, which differs from any avAllNamesCrc of 0, so a new
                            // device without this key reports hasAvNamesChanged true.
                            int avAllNamesCrc2 = jMusic.has("avAllNamesCrc2") ? jMusic.getInt("avAllNamesCrc2") : -1;
                            List<String> avNames = null;
                            // avNames stays null when the key is absent; the Music constructor
                            // then substitutes an empty list.
                            if (jMusic.has("avNames")) {
                                JSONArray jArray2 = jMusic.getJSONArray("avNames");
                                avNames = new ArrayList<>();
                                for (int k = 0; jArray2 != null && k < jArray2.length(); k++) {
                                    avNames.add(jArray2.getString(k));
                                }
                            }
                            Music device = musics.findBySn(dSn);
                            if (device == null) {
                                device = new Music(dSn, dName, dModel, dState, volume,
                                        playState, playMode, playingId, playingTime, playingWholeTime,
                                        avNum, avAllNamesCrc, avAllNamesCrc2, avNames);
                                musics.add(device);
                            } else {
                                // For an existing device, avAllNamesCrc2 and avNames from the
                                // input are not applied; they change only through updateAvInfo, so
                                // the stored names stay tied to the crc recorded with them.
                                device.update(dSn, dName, dModel, dState, volume,
                                        playState, playMode, playingId, playingTime, playingWholeTime,
                                        avNum, avAllNamesCrc);
                                device.deleted = false;
                            }
                        }
                    }
                }

                //场景
                if (obj.has("scenes")) {
                    JSONObject jScenes = obj.getJSONObject("scenes");
                    // As with switches, "count" is required and may differ from the number of
                    // scenes listed.
                    int count2 = jScenes.getInt("count");
                    Scenes scenes = h.getScenes();
                    if (scenes != null) {
                        scenes.setCount(count2);
                        scenes.deleted = false;
                    } else {
                        scenes = new Scenes(count2);
                        h.setScenes(scenes);
                    }
                    JSONArray jList = jScenes.has("list") ? jScenes.getJSONArray("list") : null;
                    if (jList == null || jList.length() == 0) {
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_SCENE) {
                            scenes.clear();
                        }
                    } else {
                        if (jList.length() != count2) {
                            new StringBuilder().append("Invalid Scene: count=").append(count2)
                                    .append(", list.size=").append(jList.length());
                        }
                        // Scenes are replaced wholesale by each non-empty list; a scene without
                        // "icon" gets 0.
                        scenes.clear();
                        int jListCount = jList.length();
                        for (int j = 0; j < jListCount; j++) {
                            JSONObject jScene = jList.getJSONObject(j);
                            int dId = jScene.getInt("id");
                            String dName = jScene.getString("name");
                            int dIcon = jScene.has("icon") ? jScene.getInt("icon") : 0;
                            scenes.add(new Scene(dId, dName, dIcon));
                        }
                    }
                }

                //节能, 功率信息
                if (obj.has("green")) {
                    // Both power values are required; a missing one throws and abandons the rest
                    // of this room entry, including its sensors.
                    JSONObject jDevice = obj.getJSONObject("green");
                    double powerE = jDevice.getDouble("lightsPower");
                    double powerS = jDevice.getDouble("lightsPowerSavings");
                    Green green = h.getGreen();
                    if (green != null) {
                        green.update(powerE, powerS);
                        green.deleted = false;
                    } else {
                        green = new Green(powerE, powerS);
                        h.setGreen(green);
                    }
                }

                //传感器
                if (obj.has("sensors")) {
                    JSONObject jSwitches = obj.getJSONObject("sensors");
                    int count2 = jSwitches.getInt("count");
                    Sensors sensors = h.getSensors();
                    if (sensors != null) {
                        sensors.setCount(count2);
                        sensors.deleted = false;
                    } else {
                        sensors = new Sensors(count2);
                        h.setSensors(sensors);
                    }
                    JSONArray jDevices = jSwitches.has("devices") ? jSwitches.getJSONArray("devices") : null;
                    if (jDevices == null || jDevices.length() == 0) {
                        if (h.isExpanded() && h.getActiveDevice() == FOCUS_DEVICE_SENSOR) {
                            sensors.clear();
                        }
                    } else {
                        sensors.clear();
                        int jDeviceCount = jDevices.length();
                        for (int j = 0; j < jDeviceCount; j++) {
                            JSONObject jSwitch = jDevices.getJSONObject(j);
                            String dSn = jSwitch.getString("sn");
                            String dName = jSwitch.getString("name");
                            String dModel = jSwitch.has("model") ? jSwitch.getString("model") : "";
                            int dState = jSwitch.has("state") ? jSwitch.getInt("state") : 0;
                            Sensor device = new Sensor(dSn, dName, dModel, dState);
                            // occupy is set only when present, so a sensor without it keeps -1,
                            // which hasOccupy reads as unknown and toJson then omits.
                            if (jSwitch.has("occupy")) {
                                int occupy = jSwitch.getInt("occupy");
                                device.setOccupy(occupy);
                            }
                            sensors.add(device);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //删除多余的(不需要显示的)Rooms, 及Rooms下的Lights, Curtains等
        for (int i = list.size() - 1; i >= 0; i--) {
            HomeRoomBean h = list.get(i);
            if (h.deleted) {
                list.remove(i);
                continue;
            }

            // Only subgroups marked in this call, that is when the input listed light subgroups,
            // can be found deleted here.
            if (h.hasLights()) {
                if (h.getLights().deleted) {
                    h.setLights(null);
                } else {
                    List<LightsSubgroup> subgroups = h.getLightsSubgroups();
                    for (int j = subgroups.size() - 1; j >= 0; j--) {
                        if (subgroups.get(j).deleted) {
                            subgroups.remove(j);
                        }
                    }
                }
            }

            if (h.hasCurtains()) {
                if (h.getCurtains().deleted) {
                    h.setCurtains(null);
                } else {
                    List<CurtainsSubgroup> subgroups = h.getCurtainSubgroups();
                    // A count of -1 when the list is null keeps the loop from running.
                    int subgroupsCount = (subgroups != null ? subgroups.size() : -1);
                    for (int j = subgroupsCount - 1; j >= 0; j--) {
                        if (subgroups.get(j).deleted) {
                            subgroups.remove(j);
                        }
                    }
                }
            }

            // Switches, scenes, green and sensors have no per-device marks, since their lists were
            // replaced wholesale, so only the whole group is dropped.
            if (h.hasSwitches()) {
                if (h.getSwitches().deleted) {
                    h.setSwitches(null);
                }
            }

            if (h.hasMusics()) {
                if (h.getMusics().deleted) {
                    h.setMusics(null);
                } else {
                    List<Music> musics = h.getMusicList();
                    int musicsCount = (musics != null ? musics.size() : -1);
                    for (int j = musicsCount - 1; j >= 0; j--) {
                        if (musics.get(j).deleted) {
                            musics.remove(j);
                        }
                    }
                }
            }

            if (h.hasScenes()) {
                if (h.getScenes().deleted) {
                    h.setScenes(null);
                }
            }

            if (h.hasGreen()) {
                if (h.getGreen().deleted) {
                    h.setGreen(null);
                }
            }

            if (h.hasSensors()) {
                if (h.getSensors().deleted) {
                    h.setSensors(null);
                }
            }
        }

        // Sorting last means callers always see the list in compareRooms order after a merge, and
        // the first expanded room's lights and scenes sorted.
        sortRooms();
    }

    /**
     * Writes every scalar field and each non-null group, in the keys updateFromJson reads, so a
     * saved room reloads with the same favorite, expand and focus state. A JSONException is
     * printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("icon", icon);
            obj.put("name", name);
            obj.put("favoriteTime", favoriteTime);
            obj.put("expand", expand);
            obj.put("focusDevice", focusDevice);
            if (hasLights()) {
                obj.put("lights", lights.toJson());
            }
            if (hasCurtains()) {
                obj.put("curtains", curtains.toJson());
            }
            if (hasSwitches()) {
                obj.put("switches", switches.toJson());
            }
            if (hasMusics()) {
                obj.put("musics", musics.toJson());
            }
            if (hasScenes()) {
                obj.put("scenes", scenes.toJson());
            }
            if (hasGreen()) {
                obj.put("green", green.toJson());
            }
            if (hasSensors()) {
                obj.put("sensors", sensors.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * One light device. A -1 in on, level, kelvin or rgb marks a value that was absent from the
     * input it was parsed from.
     */
    public static class Light {
        public String sn;
        public String name;
        public String model;
        public int state;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;

        /**
         * Back-reference set by LightsSubgroup.add; it is not serialized, so it exists only for
         * lights added through that method.
         */
        public LightsSubgroup subgroup;

        public Light(String sn, String name, String model, int state, int on, double level, int kelvin, int rgb) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", sn);
                obj.put("name", name);
                obj.put("model", model);
                obj.put("state", state);
                obj.put("on", on);
                obj.put("level", level);
                obj.put("kelvin", kelvin);
                obj.put("rgb", rgb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getSn() {
            return sn;
        }

        public String getName() {
            return name;
        }

        public boolean isStateOne() {
            return (state == 1);
        }

        public boolean isStateTwo() {
            return (state == 2);
        }

        /**
         * Only 1 counts as on; both 0 and the -1 default for a missing value read as off.
         */
        public boolean isOn() {
            return (on == 1);
        }

        public double getLevel() {
            return level;
        }

        public int getKelvin() {
            return kelvin;
        }

        public int getRgb() {
            return rgb;
        }

        public LightsSubgroup getSubgroup() {
            return subgroup;
        }

        public void setSubgroup(LightsSubgroup subgroup) {
            this.subgroup = subgroup;
        }
    }

    /**
     * One light subgroup of a room, with its counts, level values, expand flag and device list;
     * the device list is never null, since the constructor creates it.
     */
    public static class LightsSubgroup {
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public int powerdown;
        public int on;
        public double level;
        public int kelvin;
        public int rgb;
        public boolean expand;
        public boolean deleted;
        public List<LightsSubgroup> subgroups;

        public boolean isOn() {
            return on == 1;
        }

        public List<Light> devices;

        public LightsSubgroup(int id, String name, int icon, int online, int offline, int powerdown, int on, double level, int kelvin, int rgb) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            this.devices = new ArrayList<>();
        }

        /**
         * Writes expand and the device list with the group values, so a reload through
         * updateFromJson restores both.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("name", name);
                obj.put("icon", icon);
                obj.put("online", online);
                obj.put("offline", offline);
                obj.put("powerdown", powerdown);
                obj.put("on", on);
                obj.put("level", level);
                obj.put("kelvin", kelvin);
                obj.put("rgb", rgb);
                obj.put("expand", expand);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    JSONObject tmp2 = devices.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("devices", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void clear() {
            devices.clear();
        }

        /**
         * Leaves expand and devices alone, so an in-place update keeps the subgroup's open state
         * and device list.
         */
        public void update(String name, int icon, int online, int offline, int powerdown, int on,
                           double level, int kelvin, int rgb) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public boolean matchesId(int id) {
            return (this.id == id);
        }

        /**
         * Sum of the three counts; online 3, offline 1 and powerdown 2 give 6.
         */
        public int getTotal() {
            return offline + online + powerdown;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIcon() {
            return icon;
        }

        public int getOffline() {
            return offline;
        }

        public double getLevel() {
            return level;
        }

        public int getKelvin() {
            return kelvin;
        }

        public int getRgb() {
            return rgb;
        }

        public boolean isExpand() {
            return expand;
        }

        /**
         * Expanding first collapses every subgroup in the given list, normally this subgroup's
         * siblings, then expands this one, so at most one in that list stays open. Collapsing
         * touches only this subgroup. Nothing is saved here.
         */
        public void setExpand(boolean expand, List<LightsSubgroup> subgroups) {
            if (expand) {
                for (LightsSubgroup s : subgroups) {
                    s.expand = false;
                }
            }
            this.expand = expand;
        }

        /**
         * Sets the light's back-reference before adding, so every light in devices points to this
         * subgroup.
         */
        public void add(Light light) {
            light.setSubgroup(this);
            devices.add(light);
        }

        public List<Light> getDevices() {
            return devices;
        }

        /**
         * Compares with equals on each light's sn, so every device must have a non-null sn;
         * returns null when none matches.
         */
        public Light findDevice(String sn) {
            for (Light l : devices) {
                if (l.getSn().equals(sn))
                    return l;
            }
            return null;
        }
    }

    /**
     * Room-wide light values plus the subgroups; the subgroup list is created in the constructor
     * and never null.
     */
    public static class Lights {
        public int on;

        public boolean isOn() {
            return (on == 1);
        }

        public double level;
        public int kelvin;
        public int rgb;

        public boolean deleted;

        public List<LightsSubgroup> subgroups;

        public Lights(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            subgroups = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("on", on);
                obj.put("level", level);
                obj.put("kelvin", kelvin);
                obj.put("rgb", rgb);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < subgroups.size(); i++) {
                    JSONObject tmp2 = subgroups.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("subgroups", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Drops all subgroups, not just their devices; updateFromJson calls this when the
         * on-screen light group arrives with no subgroups.
         */
        public void clear() {
            subgroups.clear();
        }

        public void update(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public double getLevel() {
            return level;
        }

        public int getKelvin() {
            return kelvin;
        }

        public int getRgb() {
            return rgb;
        }

        public void add(LightsSubgroup subgroup) {
            subgroups.add(subgroup);
        }

        public List<LightsSubgroup> getSubgroups() {
            return subgroups;
        }

        public LightsSubgroup findSubgroup(int subgroupId) {
            for (LightsSubgroup s: subgroups) {
                if (s.matchesId(subgroupId))
                    return s;
            }
            return null;
        }
    }

    public boolean hasLights() {
        return (lights != null);
    }

    /**
     * The room-level light getters return 0 or false when the room has no lights, so callers need
     * no null check on lights.
     */
    public double getLightsLevel() {
        if (!checkLights("getLightsLevel"))
            return 0;
        return lights.getLevel();
    }

    public int getLightsKelvin() {
        if (!checkLights("getLightsKelvin"))
            return 0;
        return lights.getKelvin();
    }

    public int getLightsRgb() {
        if (!checkLights("getLightsRgb"))
            return 0;
        return lights.getRgb();
    }

    public boolean isLightsOn() {
        if (!checkLights("isLightsOn"))
            return false;
        return lights.isOn();
    }

    /**
     * Returns the live subgroup list, or null when the room has no lights.
     */
    public List<LightsSubgroup> getLightsSubgroups() {
        if (hasLights()) {
            return lights.getSubgroups();
        }
        return null;
    }

    public boolean checkLights(String tag) {
        if (!hasLights()) {
            return false;
        }
        return true;
    }

    public final Lights getLights() {
        return lights;
    }

    public final void setLights(Lights lights) {
        this.lights = lights;
    }

    /**
     * One curtain device; state 1 reads as open through isOpen.
     */
    public static class Curtain {
        public String sn;
        public String name;
        public String model;
        public int state;
        public double travel;

        public CurtainsSubgroup subgroup;

        public Curtain(String sn, String name, String model, int state, double travel) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.travel = travel;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", sn);
                obj.put("name", name);
                obj.put("model", model);
                obj.put("state", state);
                obj.put("travel", travel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getSn() {
            return sn;
        }

        public String getName() {
            return name;
        }

        public boolean isStateTwo() {
            return (state == 2);
        }

        public boolean isOpen() {
            return (state == 1);
        }

        public double getTravel() {
            return travel;
        }

        public final CurtainsSubgroup getSubgroup() {
            return subgroup;
        }

        public void setSubgroup(CurtainsSubgroup subgroup) {
            this.subgroup = subgroup;
        }
    }

    /**
     * One curtain subgroup; the device list is created in the constructor and never null.
     */
    public static class CurtainsSubgroup {
        public int id;
        public String name;
        public int icon;
        public int online;
        public int offline;
        public boolean expand;

        public boolean deleted;

        public double travel;

        public List<Curtain> devices;

        public CurtainsSubgroup(int id, String name, int icon, int online, int offline, double travel) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
            this.devices = new ArrayList<>();
        }

        /**
         * expand is written here, although updateFromJson does not read it back for curtain
         * subgroups.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("name", name);
                obj.put("icon", icon);
                obj.put("online", online);
                obj.put("offline", offline);
                obj.put("travel", travel);
                obj.put("expand", expand);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    JSONObject tmp2 = devices.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("devices", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void update(String name, int icon, int online, int offline, double travel) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
        }

        public void clear() {
            devices.clear();
        }

        /**
         * Unlike light subgroups, the total has no power-down count: online 2 and offline 1 give
         * 3.
         */
        public int getTotal() {
            return offline + online;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIcon() {
            return icon;
        }

        public int getOffline() {
            return offline;
        }

        public double getTravel() {
            return travel;
        }

        public boolean isExpand() {
            return expand;
        }

        /**
         * Same rule as the light version: expanding collapses every subgroup in the given list
         * first, and collapsing touches only this one.
         */
        public void setExpand(boolean expand, List<CurtainsSubgroup> subgroups) {
            if (expand) {
                for (CurtainsSubgroup c : subgroups) {
                    c.expand = false;
                }
            }
            this.expand = expand;
        }

        /**
         * Sets the back-reference before adding, as LightsSubgroup.add does.
         */
        public void add(Curtain curtain) {
            curtain.setSubgroup(this);
            devices.add(curtain);
        }

        public final List<Curtain> getDevices() {
            return devices;
        }
    }

    /**
     * Room-wide curtain travel plus its subgroups; the list is created in the constructor.
     */
    public static class Curtains {
        public Curtains(double travel) {
            this.travel = travel;
            this.subgroups = new ArrayList<>();
        }

        public double getTravel() {
            return travel;
        }

        public void setTravel(double travel) {
            this.travel = travel;
        }

        public double travel;

        public boolean deleted;

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("travel", travel);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < subgroups.size(); i++) {
                    JSONObject tmp2 = subgroups.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("subgroups", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void clear() {
            subgroups.clear();
        }

        public void add(CurtainsSubgroup subgroup) {
            subgroups.add(subgroup);
        }

        public List<CurtainsSubgroup> subgroups;

        public final List<CurtainsSubgroup> getSubgroups() {
            return subgroups;
        }

        public final CurtainsSubgroup findSubgroup(int subgroupId) {
            for (CurtainsSubgroup s: subgroups) {
                if (s.getId() == subgroupId)
                    return s;
            }
            return null;
        }
    }

    /**
     * Returns the live subgroup list, or null when the room has no curtains.
     */
    public final List<CurtainsSubgroup> getCurtainSubgroups() {
        if (hasCurtains()) {
            return curtains.getSubgroups();
        }
        return null;
    }

    public final Curtains getCurtains() {
        return curtains;
    }

    public boolean hasCurtainsFor(boolean checkOptions) {
        return hasCurtains();
    }

    public boolean hasCurtains() {
        return (curtains != null);
    }

    /**
     * Returns 0 when the room has no curtains.
     */
    public double getCurtainsTravel() {
        if (!hasCurtainsFor(true))
            return 0;
        return curtains.getTravel();
    }

    public void setCurtains(Curtains curtains) {
        this.curtains = curtains;
    }

    /**
     * One button of a switch; index is its position in the names array it was parsed from.
     */
    public static class SwitchButton {
        public int getIndex() {
            return index;
        }

        /**
         * Maps a null room to "", so toJson never writes null into the rooms array.
         */
        public String getRoom() {
            return (room == null ? "" : room);
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public boolean isTypeOne() {
            return (type == 1);
        }

        public boolean isStateOn() {
            return (state == 1);
        }

        public int getState() {
            return state;
        }

        /**
         * Stores true as 1 and false as 0, the values isStateOn and the states array use.
         */
        public void setState(boolean state) {
            this.state = (state ? 1 : 0);
        }

        public int index;
        public String room;
        public String name;
        public int type;
        public int state;

        public SwitchButton(int index, String room, String name, int type, int state) {
            this.index = index;
            this.room = room;
            this.name = name;
            this.type = type;
            this.state = state;
        }
    }

    /**
     * One switch device. The constructor starts buttons, relays and relaysNames as empty lists,
     * and updateFromJson replaces them only when the input has them.
     */
    public static class Switch {
        public String sn;
        public String name;
        public String model;
        public int state;
        public List<SwitchButton> buttons;
        public List<Integer> relays;
        public List<String> relaysNames;

        public Switch(String sn, String name, String model, int state) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.buttons = new ArrayList<>();
            this.relays = new ArrayList<>();
            this.relaysNames = new ArrayList<>();
        }

        /**
         * Bounds-checked access: with three buttons, indexes 0 to 2 return a button and -1 or 3
         * return null.
         */
        public SwitchButton getButton(int index) {
            if (index >= 0 && index <= buttons.size() - 1) {
                return buttons.get(index);
            }
            return null;
        }

        /**
         * Buttons go out as four parallel arrays of equal length, which meets the equal-length
         * check in updateFromJson, so the buttons reload unchanged.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", sn);
                obj.put("name", name);
                obj.put("model", model);
                obj.put("state", state);
                JSONObject objButtons = new JSONObject();
                JSONArray array2 = new JSONArray();
                JSONArray array3 = new JSONArray();
                JSONArray array4 = new JSONArray();
                JSONArray array5 = new JSONArray();
                for (int i = 0; i < buttons.size(); i++) {
                    SwitchButton s = buttons.get(i);
                    array2.put(s.getRoom());
                    array3.put(s.getName());
                    array4.put(s.getType());
                    array5.put(s.getState());
                }
                objButtons.put("rooms", array2);
                objButtons.put("names", array3);
                objButtons.put("types", array4);
                objButtons.put("states", array5);
                obj.put("buttons", objButtons);
                JSONArray array6 = new JSONArray(relays);
                obj.put("relays", array6);
                JSONArray array7 = new JSONArray(relaysNames);
                obj.put("relaysNames", array7);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Calls equals on this switch's sn, so that sn must be non-null; a null argument simply
         * returns false.
         */
        public boolean isSn(String sn) {
            return (this.sn.equals(sn));
        }

        public String getName() {
            return name;
        }

        public String getModel() {
            return model;
        }

        public boolean isStateTwo() {
            return (state == 2);
        }

        public boolean isOn() {
            return (state == 1);
        }

        public String getSn() {
            return sn;
        }

        public List<SwitchButton> getButtons() {
            return buttons;
        }

        public void setButtons(List<SwitchButton> buttons) {
            this.buttons = buttons;
        }

        public List<Integer> getRelays() {
            return relays;
        }

        public void setRelays(List<Integer> relays) {
            this.relays = relays;
        }

        public List<String> getRelaysNames() {
            return relaysNames;
        }

        public void setRelaysNames(List<String> relaysNames) {
            this.relaysNames = relaysNames;
        }
    }

    /**
     * count is the value from the input and may differ from devices.size().
     */
    public static class Switches {
        public int count;
        public List<Switch> devices;

        public boolean deleted;

        public Switches(int count) {
            this.count = count;
            this.devices = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("count", count);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    JSONObject tmp2 = devices.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("devices", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void clear() {
            devices.clear();
        }

        public void add(Switch device) {
            devices.add(device);
        }

        public List<Switch> getDevices() {
            return devices;
        }
    }

    public boolean hasSwitches() {
        return (switches != null);
    }

    public boolean hasSwitchesFor(boolean checkOptions) {
        return hasSwitches();
    }

    /**
     * Returns the stored count, not the number of loaded devices, and 0 when the room has no
     * switches.
     */
    public int getSwitchCount() {
        if (!hasSwitches())
            return 0;
        return switches.getCount();
    }

    /**
     * Returns the live device list, or null when the room has no switches.
     */
    public final List<Switch> getSwitchList() {
        if (hasSwitches()) {
            return switches.getDevices();
        }
        return null;
    }

    /**
     * One music device. The constructor runs update for the shared fields, then sets the name list
     * and its crc, which update does not touch. A null name list becomes an empty one, so
     * getPlayingName and updateAvInfo can use avNames without a null check.
     */
    public static class Music {
        public Music(String sn, String name, String model, int state, double volume, int playState,
                      int playMode, int playingId, int playingTime, int playingWholeTime, int avNum,
                      int avAllNamesCrc, int avAllNamesCrc2, List<String> avNames) {
            this.update(sn, name, model, state, volume, playState, playMode, playingId, playingTime,
                    playingWholeTime, avNum, avAllNamesCrc);
            this.avAllNamesCrc2 = avAllNamesCrc2;
            if (avNames == null) {
                this.avNames = new ArrayList<>();
            } else {
                this.avNames = avNames;
            }
        }

        /**
         * Because playState is always written as 0, a device reloaded from the cache is never
         * playing until fresh data or togglePlayState changes it.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", sn);
                obj.put("name", name);
                obj.put("model", model);
                obj.put("state", state);
                obj.put("volume", volume);
                obj.put("playState", 0);//保存时丢弃播放状态
                obj.put("playMode", playMode);
                obj.put("playingId", playingId);
                obj.put("playingTime", playingTime);
                obj.put("playingWholeTime", playingWholeTime);
                obj.put("avNum", avNum);
                obj.put("avAllNamesCrc", avAllNamesCrc);
                obj.put("avAllNamesCrc2", avAllNamesCrc2);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < avNames.size(); i++) {
                    String s = avNames.get(i);
                    array2.put(i, s);
                }
                obj.put("avNames", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void update(String sn, String name, String model, int state, double volume, int playState,
                            int playMode, int playingId, int playingTime, int playingWholeTime, int avNum, int avAllNamesCrc) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.volume = volume;
            this.playState = playState;
            this.playMode = playMode;
            this.playingId = playingId;
            this.playingTime = playingTime;
            this.playingWholeTime = playingWholeTime;
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
        }

        /**
         * Sets both crc fields to the same value, so hasAvNamesChanged is false afterwards. The
         * name list is refilled in place, keeping references to it valid. saveData then writes the
         * whole room list, not just this device.
         */
        public void updateAvInfo(int avNum, int avAllNamesCrc, List<String> avNames) {
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
            this.avAllNamesCrc2 = avAllNamesCrc;
            this.avNames.clear();
            if (avNames != null)
                this.avNames.addAll(avNames);
            saveData();
        }

        /**
         * The four play modes that nextPlayMode cycles through, in this order.
         */
        public static final int PLAY_MODE_0 = 0;
        public static final int PLAY_MODE_1 = 1;
        public static final int PLAY_MODE_2 = 2;
        public static final int PLAY_MODE_3 = 3;

        public static final int ACTION_PLAY = 5;
        public static final int ACTION_PAUSE = 7;
        public static final int ACTION_PLAY_SPEC = 29;
        public static final int ACTION_PLAY_PROGRESS = 31;
        public static final int ACTION_LAST = 21;
        public static final int ACTION_NEXT = 23;
        public static final int ACTION_VOLUME = 33;
        public static final int ACTION_VOLUME_MUTE = 35;
        public static final int ACTION_PLAY_MODE = 37;


        public boolean isSn(String sn) {
            return (this.sn.equals(sn));
        }

        public String getSn() {
            return sn;
        }

        public boolean isOn() {
            return (state == 1);
        }

        public double getVolume() {
            return volume;
        }

        public List<String> getAvNames() {
            return avNames;
        }

        /**
         * True while the crc from the latest data differs from the one recorded when the names
         * were stored. A crc of 7 against a stored 7 gives false.
         */
        public boolean hasAvNamesChanged() {
            return (avAllNamesCrc != avAllNamesCrc2);
        }

        public int getPlayMode() {
            return playMode;
        }

        public boolean isPlaying() {
            return (playState == 1);
        }

        /**
         * Returns "" when playingId is past the end of the name list, for example 5 with three
         * names.
         */
        public String getPlayingName() {
            if (playingId < avNames.size())
                return avNames.get(playingId);
            return "";
        }

        public int getPlayingId() {
            return playingId;
        }

        public int getPlayingTime() {
            return playingTime;
        }

        public void setPlayingTime(int playingTime) {
            this.playingTime = playingTime;
        }

        public int getPlayingWholeTime() {
            return playingWholeTime;
        }

        /**
         * Steps back without wrapping past the start: 0 becomes -1, is clamped to 0 and stays 0.
         * With playingId 5 and avNum 4, 4 % 4 gives 0. When avNum is 0 no modulo is applied, so 3
         * becomes 2.
         */
        public void playPrevious() {
            int playingId = this.playingId - 1;
            playingId = (playingId < 0 ? 0 : playingId);
            playingId = (avNum > 0 ? (playingId % avNum) : playingId);
            setPlayingId(playingId);
        }

        /**
         * Wraps at the end: playingId 3 with avNum 4 gives 4 % 4 = 0. When avNum is 0 the result
         * is always 0.
         */
        public void playNext() {
            int playingId = this.playingId + 1;
            playingId = (avNum > 0 ? (playingId % avNum) : 0);
            setPlayingId(playingId);
        }

        /**
         * Every track change restarts the time at 0. playState becomes 1 only when the device is
         * on; an off device keeps its play state.
         */
        public void setPlayingId(int playingId) {
            this.playingId = playingId;
            this.playingTime = 0;
            if (isOn()) {
                this.playState = 1;//播放中
            }
        }

        /**
         * Cycles 0, 1, 2, 3 and back to 0. A mode outside that set matches nothing and falls to
         * PLAY_MODE_0. The new mode is stored and returned.
         */
        public int nextPlayMode() {
            int playModes[] = {PLAY_MODE_0, PLAY_MODE_1, PLAY_MODE_2, PLAY_MODE_3};
            int playMode = playModes[0];
            for (int i = 0; i < playModes.length; i++) {
                if (playModes[i] == this.playMode) {
                    playMode = playModes[(i + 1) % playModes.length];
                }
            }
            this.playMode = playMode;
            return playMode;
        }

        /**
         * Flips the local play state and returns the matching action code, ACTION_PAUSE when it
         * was playing and ACTION_PLAY otherwise. Nothing is saved here.
         */
        public int togglePlayState() {
            int action = 0;
            if (this.playState == 1) {
                playState = 0;
                action = ACTION_PAUSE;
            } else {
                playState = 1;
                action = ACTION_PLAY;
            }
            return action;
        }

        public String sn;
        public String name;
        public String model;
        public int state;
        public double volume;
        /**
         * 1 means playing, as isPlaying and setPlayingId use it; toJson always stores 0.
         */
        public int playState;

        public int playMode;

        public int playingId;
        public int playingTime;
        public int playingWholeTime;
        public int avNum;
        public int avAllNamesCrc;
        /**
         * -1 until set from the input or by updateAvInfo.
         */
        public int avAllNamesCrc2 = -1;
        public List<String> avNames;
        public boolean deleted;
    }

    /**
     * count is the value from the input; devices is merged by sn in updateFromJson rather than
     * replaced.
     */
    public static class Musics {
        public int count;
        public List<Music> devices;

        public boolean deleted;

        public Musics(int count) {
            this.count = count;
            this.devices = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("count", count);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    JSONObject tmp2 = devices.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("devices", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void clear() {
            devices.clear();
        }

        public void add(Music device) {
            devices.add(device);
        }

        public List<Music> getDevices() {
            return devices;
        }

        /**
         * First device whose sn equals the argument, or null.
         */
        public Music findBySn(String sn) {
            for (Music m : devices) {
                if (m.isSn(sn))
                    return m;
            }
            return null;
        }
    }

    /**
     * Null when the room has no music group or the group lists no devices.
     */
    public Music getFirstMusic() {
        List<Music> list = getMusicList();
        return (list != null && list.size() > 0 ? list.get(0) : null);
    }

    /**
     * Returns the live device list, or null when the room has no music.
     */
    public final List<Music> getMusicList() {
        if (hasMusics()) {
            return musics.getDevices();
        }
        return null;
    }

    public final Musics getMusics() {
        return musics;
    }

    public boolean hasMusics() {
        return (musics != null);
    }

    public void setMusics(Musics musics) {
        this.musics = musics;
    }

    /**
     * Power figures for the room's lights; only the two power values are serialized and read back.
     */
    public static class Green {
        public double lightsPower;
        public double lightsPowerSavings;
        public int lightsWorkingTime;

        public boolean deleted;

        public Green(double lightsPower, double lightsPowerSavings) {
            this.lightsPower = lightsPower;
            this.lightsPowerSavings = lightsPowerSavings;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("lightsPower", lightsPower);
                obj.put("lightsPowerSavings", lightsPowerSavings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void update(double powerE, double powerS) {
            lightsPower = powerE;
            lightsPowerSavings = powerS;
        }

        public double getLightsPower() {
            return lightsPower;
        }

        public double getLightsPowerSavings() {
            return lightsPowerSavings;
        }
    }

    public Green getGreen() {
        return green;
    }

    public boolean hasGreen() {
        return (green != null);
    }

    public void setGreen(Green green) {
        this.green = green;
    }

    /**
     * The green getters return 0 when the room has no power data.
     */
    public double getGreenLightsPower() {
        if (!hasGreen()) {
            return 0;
        }
        return green.getLightsPower();
    }

    public double getGreenLightsPowerSavings() {
        if (!hasGreen()) {
            return 0;
        }
        return green.getLightsPowerSavings();
    }

    public static class Scene {
        public int id;
        public String name;
        public int icon;

        public Scene(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("name", name);
                obj.put("icon", icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * count is the value from the input and may differ from list.size(); each non-empty input list
     * replaces list wholesale.
     */
    public static class Scenes {
        public int count;
        public List<Scene> list;

        public boolean deleted;

        public Scenes(int count) {
            this.count = count;
            this.list = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("count", count);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject tmp2 = list.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("list", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void clear() {
            list.clear();
        }

        public void add(Scene scene) {
            list.add(scene);
        }

        public List<Scene> getList() {
            return list;
        }
    }

    public Scenes getScenes() {
        return scenes;
    }

    public boolean hasScenes() {
        return (scenes != null);
    }

    public void setScenes(Scenes scenes) {
        this.scenes = scenes;
    }

    /**
     * Returns the stored count, or 0 when the room has no scenes.
     */
    public int getSceneCount() {
        if (!hasScenes())
            return 0;
        return scenes.getCount();
    }

    /**
     * Returns the live scene list, or null when the room has no scenes.
     */
    public final List<Scene> getSceneList() {
        if (hasScenes()) {
            return scenes.getList();
        }
        return null;
    }

    /**
     * One sensor device; occupy is -1 until the input supplies it, and 1 reads as occupied.
     */
    public static class Sensor {
        public String sn;
        public String name;
        public String model;
        public int state;
        public int occupy = -1;

        public Sensor(String sn, String name, String model, int state) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sn", sn);
                obj.put("name", name);
                obj.put("model", model);
                obj.put("state", state);
                // occupy is written only when known, so a reload leaves an unknown value at -1
                // instead of storing it.
                if (hasOccupy())
                    obj.put("occupy", occupy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getName() {
            return name;
        }

        public boolean isOccupied() {
            return (occupy == 1);
        }

        public boolean hasOccupy() {
            return (occupy != -1);
        }

        public void setOccupy(int occupy) {
            this.occupy = occupy;
        }
    }

    /**
     * count is the value from the input; each non-empty device list replaces devices wholesale.
     */
    public static class Sensors {

        public boolean deleted;

        public int count;
        public List<Sensor> devices;

        public Sensors(int count) {
            this.count = count;
            this.devices = new ArrayList<>();
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("count", count);
                JSONArray array2 = new JSONArray();
                for (int i = 0; i < devices.size(); i++) {
                    JSONObject tmp2 = devices.get(i).toJson();
                    array2.put(i, tmp2);
                }
                obj.put("devices", array2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void clear() {
            devices.clear();
        }

        public void add(Sensor device) {
            devices.add(device);
        }

        public List<Sensor> getDevices() {
            return devices;
        }
        public int getCount() {
            return count;
        }
    }

    public final Sensors getSensors() {
        return sensors;
    }

    public boolean hasSensors() {
        return (sensors != null);
    }

    public void setSensors(Sensors sensors) {
        this.sensors = sensors;
    }

    /**
     * Returns the stored count, or 0 when the room has no sensors.
     */
    public int getSensorCount() {
        if (!hasSensors())
            return 0;
        return sensors.getCount();
    }

    /**
     * Returns the live sensor list, or null when the room has no sensors.
     */
    public final List<Sensor> getSensorList() {
        if (hasSensors()) {
            return sensors.getDevices();
        }
        return null;
    }

    /**
     * Merges first and then saves, so the stored list for the current place is the merged and
     * sorted result, not the raw input.
     */
    public static void setRooms(JSONArray room) {
        updateFromJson(room);
        saveData();
    }

    /**
     * Returns focusDevice when the room has that group, otherwise the first group found in the
     * order light, curtain, switch, music, scene, power, sensor. Example: focusDevice 4 with no
     * music group, but curtains and scenes present, gives 2. A room with no groups gives 0.
     */
    public int getActiveDevice() {
        if (supportsDevice(focusDevice)) {
            return focusDevice;
        }

        int[] sample = new int[]{
                FOCUS_DEVICE_LIGHT,
                FOCUS_DEVICE_CURTAIN,
                FOCUS_DEVICE_SWITCH,
                FOCUS_DEVICE_MUSIC,
                FOCUS_DEVICE_SCENE,
                FOCUS_DEVICE_POWER,
                FOCUS_DEVICE_SENSOR,
        };
        for (int device : sample) {
            if (supportsDevice(device)) {
                return device;
            }
        }
        return 0;
    }

    /**
     * True only for a known FOCUS_DEVICE code whose group is non-null here; 0 and any other code
     * give false.
     */
    public boolean supportsDevice(int device) {
        return (device == FOCUS_DEVICE_LIGHT && hasLights()) ||
                (device == FOCUS_DEVICE_CURTAIN && hasCurtains()) ||
                (device == FOCUS_DEVICE_SWITCH && hasSwitches()) ||
                (device == FOCUS_DEVICE_MUSIC && hasMusics()) ||
                (device == FOCUS_DEVICE_SCENE && hasScenes()) ||
                (device == FOCUS_DEVICE_POWER && hasGreen()) ||
                (device == FOCUS_DEVICE_SENSOR && hasSensors());

    }

    public boolean isFavorite() {
        return (favoriteTime > 0);
    }

    public long getFavoriteTime() {
        return favoriteTime;
    }

    public final Switches getSwitches() {
        return switches;
    }

    public void setSwitches(Switches switches) {
        this.switches = switches;
    }

    public boolean isExpanded() {
        return this.expand;
    }

    /**
     * Favoriting stamps the current time, so a room favorited later sorts after earlier favorites.
     * The list is then resorted and saved at once.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            favoriteTime = System.currentTimeMillis();
        } else {
            favoriteTime = 0;
        }
        HomeRoomBean.sortRooms();
        saveData();
    }

    public boolean matchesId(int id) {
        return (this.id == id);
    }

    /**
     * Compares ids only, so two different objects for one room count as the same.
     */
    public boolean isSameRoom(HomeRoomBean h) {
        return matchesId(h.getId());
    }

    /**
     * Saves at once without checking that the room has this group; getActiveDevice falls back when
     * it does not.
     */
    public void setFocusDevice(int focusDevice) {
        this.focusDevice = focusDevice;
        saveData();
    }

    /**
     * Expanding collapses every room in the list, this one included, before setting this flag, so
     * only this room stays expanded; collapsing touches only this room. The list is saved but not
     * resorted.
     */
    public void setExpand(boolean expand) {
        if (expand) {
            for (HomeRoomBean h : list) {
                h.expand = false;
            }
        }
        this.expand = expand;
        saveData();
    }

    /**
     * Changes icon and name only, without saving; updateFromJson uses it for rooms it already
     * holds.
     */
    public void updateInfo(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
