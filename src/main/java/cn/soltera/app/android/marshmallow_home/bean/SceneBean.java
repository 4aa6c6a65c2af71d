/*
 * Models a gateway scene as one tree of objects: a SceneBean holds PlayOptions and a list of
 * Executers, and each Executer holds an ordered list of Instructs. Static helpers read scenes from
 * JSON strings, find one by id in a list, and sort a list by room, then name. toJson goes through
 * JsonUtils, and isSameAs compares that output with a JSONObject the caller passes in. After a
 * reply is read, normalize replaces null options, executers and instructs lists. getExecuters and
 * getInstructs return the live lists, so edits through them change the scene itself.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.util.FieldCopier;
import cn.soltera.app.android.marshmallow_home.util.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scene as the gateway keeps it (q24 to q30). Its field names are its JSON keys, for Gson, toJson
 * and the gateway alike. format: 0 standard (executers with timed instructs), 1 snapshot (devices
 * set to a state within options.time), 2 template (lights played with options' speed, loop count
 * and interval), 3 quick.
 */
public class SceneBean {
    /**
     * Stays 0 until setId stores an id; isValidId accepts only positive values.
     */
    private int id;
    private int format;
    private String name;
    /**
     * 0 is the room 0 that PlaceSettingsBean.getRooms(true) offers for scenes; sort orders scenes
     * by this value first.
     */
    private int roomId;
    private int icon;
    /** 1 enabled, 0 disabled. */
    private int enable = 1;
    /**
     * Starts filled in so a new scene has options to edit; normalize restores it if a reply set it
     * to null.
     */
    private PlayOptions options = new PlayOptions();
    private List<Executer> executers = new ArrayList<>();
    /**
     * Set when the scene is sent to the gateway to be saved and run; it is not part of the JSON.
     */
    private transient boolean forExecution;

    /** A new standard scene. */
    public SceneBean() {
    }

    /**
     * Only loopCount is set: speed, interval and time stay 0, and enable stays 1. For example,
     * SceneBean(2, 0) gives a template scene that loops for ever.
     */
    public SceneBean(int format, int loopCount) {
        this.format = format;
        options.loopCount = loopCount;
    }

    public void setForExecution(boolean forExecution) {
        this.forExecution = forExecution;
    }

    public JSONObject toJson() {
        return JsonUtils.toJSONObject(this);
    }

    public static JSONArray toJsonArray(List<SceneBean> list) {
        return JsonUtils.toJSONArray(list);
    }

    /** null when json is no scene. */
    public static SceneBean fromJson(String json) {
        // JsonParseException covers Gson's syntax errors, so malformed text gives null instead of
        // throwing; the JSON literal null also gives null from Gson.
        try {
            return new Gson().fromJson(json, SceneBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** An empty list for null. */
    public static List<SceneBean> listFromJson(String json) {
        // A null string returns before Gson is called. A null result from Gson, as for the literal
        // null, becomes the empty list below. Unlike fromJson, this does not catch malformed text,
        // so Gson's exception reaches the caller.
        List<SceneBean> list = json == null ? null
                : new Gson().<List<SceneBean>>fromJson(json, new TypeToken<List<SceneBean>>() {
                }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    /** "" when no scene in list has the id. */
    public static String findSceneName(List<SceneBean> list, int id) {
        // Linear scan in which the first scene with the id wins, and that scene's name may itself
        // be null; list must not be null.
        for (SceneBean scene : list) {
            if (scene.id == id) {
                return scene.name;
            }
        }
        return "";
    }

    /** Ids the gateway gives start from 1. */
    public static boolean isValidId(int id) {
        return id > 0;
    }

    /**
     * Both constructors leave id at 0, so this stays false until setId stores a positive id.
     */
    public boolean hasId() {
        return isValidId(id);
    }

    /** Whether json is this scene's toJson; false for null. */
    public boolean isSameAs(JSONObject json) {
        // Compares the two serialized strings character by character, so the same values with keys
        // in another order, or numbers written another way, count as different.
        return json != null && toJson().toString().equals(json.toString());
    }

    /** Fills in the parts that a reply left out. */
    public void normalize() {
        // Gson writes null into a field whose JSON value is null, overriding the initializers.
        // After this, getPlayOptions, getExecuters and each executer's getInstructs are all
        // non-null.
        if (options == null) {
            options = new PlayOptions();
        }
        if (executers == null) {
            executers = new ArrayList<>();
        }
        // Only each executer's instructs list is repaired; the fields of the instructs keep
        // whatever the reply gave.
        for (Executer executer : executers) {
            if (executer.instructs == null) {
                executer.instructs = new ArrayList<>();
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFormat() {
        return format;
    }

    /** HomeCard's name for the format. */
    public int getType() {
        return format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Any nonzero enable counts as enabled, while setEnable stores only 1 or 0.
     */
    public boolean isEnabled() {
        return enable != 0;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable ? 1 : 0;
    }

    public PlayOptions getPlayOptions() {
        return options;
    }

    /** The live list. */
    public List<Executer> getExecuters() {
        return executers;
    }

    public boolean hasSceneId(int sceneId) {
        return id == sceneId;
    }

    /**
     * null when no scene of the list has this id.
     */
    public static SceneBean findById(List<SceneBean> list, int id) {
        // The first match wins; list must not be null.
        for (SceneBean scene : list) {
            if (scene.hasSceneId(id)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * By room, then by name.
     */
    public static void sort(List<SceneBean> list) {
        // Integer.compare avoids the overflow that subtracting ids could cause. String.valueOf
        // turns a null name into the text "null", so an unnamed scene sorts under that word
        // instead of throwing. For example, room 1 "Wake" comes before room 2 "Away", and within
        // room 2 "Away" comes before "Home". Collections.sort is stable, so scenes that compare
        // equal keep their order.
        Collections.sort(list, (a, b) -> a.roomId != b.roomId ? Integer.compare(a.roomId, b.roomId)
                : String.valueOf(a.name).compareTo(String.valueOf(b.name)));
    }

    /**
     * How a template scene plays (speed -5 to 5, loopCount 0 for ever, interval between loops) and
     * the time a snapshot scene takes to reach its states.
     */
    public static class PlayOptions {
        /**
         * The setters store any value without clamping, so nothing here keeps speed within -5 to
         * 5.
         */
        private int speed;
        private int loopCount;
        private int interval;
        private int time;

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getLoopCount() {
            return loopCount;
        }

        public void setLoopCount(int loopCount) {
            this.loopCount = loopCount;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }

    /**
     * What a scene acts on. kind 0: other scenes; 1: the device sn; 2: the group of deviceType,
     * roomId and groupId (subgroup).
     */
    public static class Executer {
        /**
         * Decides which of the fields below isSameAs compares.
         */
        private int kind;
        private int deviceType;
        private String sn;
        private int groupId;
        private int roomId;
        private List<Instruct> instructs = new ArrayList<>();

        /**
         * Gson calls this no-arg constructor when reading. kind stays 0 until the JSON sets it,
         * and instructs starts as an empty list rather than null when the key is absent.
         */
        private Executer() {
        }

        public Executer(int kind) {
            this.kind = kind;
        }

        public Executer(int kind, int deviceType, String sn, int groupId, int roomId) {
            this.kind = kind;
            this.deviceType = deviceType;
            this.sn = sn;
            this.groupId = groupId;
            this.roomId = roomId;
        }

        /** Whether other acts on the same target; false for null. */
        public boolean isSameAs(Executer other) {
            // Executers of different kinds never match.
            if (other == null || other.kind != kind) {
                return false;
            }
            if (kind == 1) {
                // String.valueOf keeps a null sn on this executer from throwing; a null sn on
                // other never matches a real sn.
                return String.valueOf(sn).equals(other.sn);
            }
            // && binds before ||, so a kind-0 executer matches any other kind-0 executer whatever
            // its other fields. Every other kind matches only on the same deviceType, roomId and
            // groupId. For example, two kind-2 executers for device type 1 in room 3 match when
            // both have groupId 0, but not when one has groupId 2.
            return kind == 0 || other.deviceType == deviceType && other.roomId == roomId && other.groupId == groupId;
        }

        public int getKind() {
            return kind;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        /** The live list, run in order. */
        public List<Instruct> getInstructs() {
            return instructs;
        }
    }

    /**
     * One step of an executer: after delay (ms) the action runs with its fields. Actions: 1 loop
     * back to loopIndex loopTimes times (0 for ever), 2 run scene sceneId, 3 set relay keyIndex to
     * buttonState, 4 on, 5 level, 6 kelvin, 7 color (each with transitionTime), 8 curtain
     * openedPercent, 9 group power, 11 only the delay, 12 play playIndex (playName), 13 shift time,
     * 14 volume (0 to 1), 15 pause, 16 send serialData (hex), 17 to 20 air conditioner on,
     * temperature, mode and speed, 21 home, 22 sleep, 23 silence, 24 curtain angle, 33 and 34 floor
     * heating on and temperature, 35 to 37 fresh air on, speed and mode (1 in, 2 out), 38 sensor
     * state, 39 gacia on.
     */
    public static class Instruct {
        /**
         * Selects which of the following fields the instruct uses; the fields the action does not
         * use keep their defaults.
         */
        private int action;
        private int delay;
        private int loopIndex;
        private int loopTimes;
        private int sceneId;
        private int keyIndex;
        private int buttonState;
        private int openedPercent;
        private float curtainAngle;
        private int on;
        private int power;
        private int transitionTime;
        /** The device's level, 0 to 1. */
        private double level;
        private int kelvin;
        private int color;
        /**
         * -1 is below any song number, so PlayList.getName returns its default name until a song
         * is chosen.
         */
        private int playIndex = -1;
        private String playName;
        private String serialData;
        private int pause;
        private int acOn;
        private float acTemperature;
        private int acMode;
        private int acSpeed;
        private int floorHeatOn;
        private float floorHeatTemperature;
        private int freshAirOn;
        private int freshAirSpeed;
        /**
         * A new instruct starts in mode 1 (in).
         */
        private int freshAirMode = 1;
        private int shiftTime;
        private double volume;
        private int sleep;
        private int silence;
        private int sensorState;
        private int gaciaOn;

        /**
         * Gson uses this constructor, so JSON without playIndex or freshAirMode leaves them at -1
         * and 1 rather than Java's 0.
         */
        private Instruct() {
        }

        /** Starts with the first action of the device type's menu. */
        public Instruct(int deviceType) {
            // Types that are not listed fall to action 11. For example, deviceType 17 gives action
            // 4 (on), 16 gives 3 (relay), 11 gives 17 (air conditioner on), and 4 gives 11 (only
            // the delay). Every other field keeps its default.
            switch (deviceType) {
                case 0:
                    action = 2;
                    break;
                case 1:
                case 17:
                    action = 4;
                    break;
                case 2:
                case 16:
                    action = 3;
                    break;
                case 3:
                    action = 8;
                    break;
                case 5:
                    action = 12;
                    break;
                case 6:
                    action = 16;
                    break;
                case 7:
                    action = 38;
                    break;
                case 9:
                case 11:
                    action = 17;
                    break;
                case 20:
                    action = 39;
                    break;
                default:
                    action = 11;
            }
        }

        public void copyFrom(Instruct other) {
            FieldCopier.copyFields(other, this);
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public int getLoopIndex() {
            return loopIndex;
        }

        public void setLoopIndex(int loopIndex) {
            this.loopIndex = loopIndex;
        }

        public int getLoopTimes() {
            return loopTimes;
        }

        public void setLoopTimes(int loopTimes) {
            this.loopTimes = loopTimes;
        }

        public int getSceneId() {
            return sceneId;
        }

        public void setSceneId(int sceneId) {
            this.sceneId = sceneId;
        }

        public int getKeyIndex() {
            return keyIndex;
        }

        public void setKeyIndex(int keyIndex) {
            this.keyIndex = keyIndex;
        }

        public int getButtonState() {
            return buttonState;
        }

        public void setButtonState(int buttonState) {
            this.buttonState = buttonState;
        }

        /**
         * Only buttonState 1 counts as open; 0 and any other value read as closed.
         */
        public boolean isButtonOpen() {
            return buttonState == 1;
        }

        public int getOpenedPercent() {
            return openedPercent;
        }

        public void setOpenedPercent(int openedPercent) {
            this.openedPercent = openedPercent;
        }

        public float getCurtainAngle() {
            return curtainAngle;
        }

        public void setCurtainAngle(float curtainAngle) {
            this.curtainAngle = curtainAngle;
        }

        /**
         * Unlike isButtonOpen and isSensorEnabled, this getter and the other on/off getters treat
         * any nonzero value as true, and their setters store the int as given.
         */
        public boolean isOn() {
            return on != 0;
        }

        public void setOn(int on) {
            this.on = on;
        }

        public boolean isPowerOn() {
            return power != 0;
        }

        public void setPower(int power) {
            this.power = power;
        }

        public int getTransitionTime() {
            return transitionTime;
        }

        public void setTransitionTime(int transitionTime) {
            this.transitionTime = transitionTime;
        }

        public double getLevel() {
            return level;
        }

        public void setLevel(double level) {
            this.level = level;
        }

        public int getKelvin() {
            return kelvin;
        }

        public void setKelvin(int kelvin) {
            this.kelvin = kelvin;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getPlayIndex() {
            return playIndex;
        }

        public void setPlayIndex(int playIndex) {
            this.playIndex = playIndex;
        }

        public String getPlayName() {
            return playName;
        }

        public void setPlayName(String playName) {
            this.playName = playName;
        }

        public String getSerialData() {
            return serialData;
        }

        public void setSerialData(String serialData) {
            this.serialData = serialData;
        }

        public boolean isPaused() {
            return pause != 0;
        }

        public void setPause(int pause) {
            this.pause = pause;
        }

        public boolean isAcOn() {
            return acOn != 0;
        }

        public void setAcOn(int acOn) {
            this.acOn = acOn;
        }

        public float getAcTemperature() {
            return acTemperature;
        }

        public void setAcTemperature(float acTemperature) {
            this.acTemperature = acTemperature;
        }

        public int getAcMode() {
            return acMode;
        }

        public void setAcMode(int acMode) {
            this.acMode = acMode;
        }

        public int getAcSpeed() {
            return acSpeed;
        }

        public void setAcSpeed(int acSpeed) {
            this.acSpeed = acSpeed;
        }

        public boolean isFloorHeatOn() {
            return floorHeatOn != 0;
        }

        public void setFloorHeatOn(int floorHeatOn) {
            this.floorHeatOn = floorHeatOn;
        }

        public float getFloorHeatTemperature() {
            return floorHeatTemperature;
        }

        public void setFloorHeatTemperature(float floorHeatTemperature) {
            this.floorHeatTemperature = floorHeatTemperature;
        }

        public boolean isFreshAirOn() {
            return freshAirOn != 0;
        }

        public void setFreshAirOn(int freshAirOn) {
            this.freshAirOn = freshAirOn;
        }

        public int getFreshAirSpeed() {
            return freshAirSpeed;
        }

        public void setFreshAirSpeed(int freshAirSpeed) {
            this.freshAirSpeed = freshAirSpeed;
        }

        public int getFreshAirMode() {
            return freshAirMode;
        }

        public void setFreshAirMode(int freshAirMode) {
            this.freshAirMode = freshAirMode;
        }

        public int getShiftTime() {
            return shiftTime;
        }

        public void setShiftTime(int shiftTime) {
            this.shiftTime = shiftTime;
        }

        public double getVolume() {
            return volume;
        }

        /**
         * Stores the value unchecked; nothing here enforces the 0 to 1 range.
         */
        public void setVolume(double volume) {
            this.volume = volume;
        }

        public boolean isSleep() {
            return sleep != 0;
        }

        public void setSleep(int sleep) {
            this.sleep = sleep;
        }

        public boolean isSilence() {
            return silence != 0;
        }

        public void setSilence(int silence) {
            this.silence = silence;
        }

        /**
         * Only sensorState 1 counts as enabled; 0 and any other value read as disabled.
         */
        public boolean isSensorEnabled() {
            return sensorState == 1;
        }

        public int getSensorState() {
            return sensorState;
        }

        public void setSensorState(int sensorState) {
            this.sensorState = sensorState;
        }

        /**
         * Any nonzero gaciaOn reads as on.
         */
        public boolean isGaciaOn() {
            return gaciaOn != 0;
        }

        public void setGaciaOn(int gaciaOn) {
            this.gaciaOn = gaciaOn;
        }
    }
}
