package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * A card of the home page: one device, one group (a subgroup of devices of one type in one room)
 * or one scene.
 */
public class HomeCard {
    private int roomId;
    /** The device type; for a scene, the scene's type. */
    private int type;
    private String name;
    private String roomName;
    private int state;
    private String sn;
    private int subgroup;
    private boolean scene;
    private int sceneId;
    private int icon;
    /** The home page's own state of the card: found at the last sync, shown small, switched on. */
    private boolean valid = true;
    private boolean small;
    private boolean on;
    private String subtitle;
    /** A light's level or a curtain's travel, 0 to 1. */
    private double level;
    private float temperature;
    private int workMode;
    private String model;
    private double power;
    private int lux;

    /**
     * A device's card.
     */
    public HomeCard(int roomId, int devType, int state, String name, String roomName, String sn) {
        this.roomId = roomId;
        this.type = devType;
        this.state = state;
        this.name = name;
        this.roomName = roomName;
        this.sn = sn;
    }

    /**
     * A device's card with a line under its name.
     */
    public HomeCard(int roomId, int devType, String name, String subtitle, String roomName, String sn) {
        this(roomId, devType, 0, name, roomName, sn);
        this.subtitle = subtitle;
    }

    /**
     * A group's card.
     */
    public HomeCard(int roomId, int devType, String name, String roomName, int subgroup) {
        this.roomId = roomId;
        this.type = devType;
        this.name = name;
        this.roomName = roomName;
        this.subgroup = subgroup;
    }

    /**
     * A scene's card.
     */
    public HomeCard(SceneBean scene, String roomName) {
        this.roomId = scene.getRoomId();
        this.type = scene.getType();
        this.name = scene.getName();
        this.roomName = roomName;
        this.scene = true;
        this.sceneId = scene.getId();
        this.icon = scene.getIcon();
    }

    public int getRoomId() {
        return roomId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isScene() {
        return scene;
    }

    public boolean isGroup() {
        return !scene && sn == null;
    }

    /**
     * Names the card's scene, device or group; cards of one item have one key.
     */
    public String getKey() {
        if (scene) {
            return "scene." + sceneId;
        }
        return isGroup() ? "group." + type + "." + roomId + "." + subgroup : "device." + sn;
    }

    public String getDeviceId() {
        return sn;
    }

    public int getGroupId() {
        return subgroup;
    }

    public int getSceneId() {
        return sceneId;
    }

    public int getIcon() {
        return icon;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isOn() {
        return on;
    }

    /** A card that is on shows its name highlighted. */
    public boolean isHighlighted() {
        return on;
    }

    public void toggle() {
        on = !on;
    }

    public double getLevel() {
        return level;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public double getBrightness() {
        return level;
    }

    public float getTemperature() {
        return temperature;
    }

    /** A thermostat's control mode: 1 air conditioning, 2 floor heating, 3 fresh air. */
    public int getWorkMode() {
        return workMode;
    }

    /** The model of a Gacia device, which picks its icon. */
    public String getGaciaType() {
        return model;
    }

    public double getPowerValue() {
        return power;
    }

    public int getLux() {
        return lux;
    }

    /**
     * Takes the scene's name and icon; true when either changed.
     */
    public boolean syncScene(SceneBean bean) {
        valid = true;
        boolean changed = !bean.getName().equals(name) || bean.getIcon() != icon;
        name = bean.getName();
        icon = bean.getIcon();
        return changed;
    }

    /**
     * Takes the device's state and values; a device's card also takes its name.
     */
    public void syncDevice(DeviceBean device) {
        valid = true;
        state = device.getState();
        if (!isGroup()) {
            name = DeviceBean.getDisplayName(device);
        }
        if (type == 1) {
            on = device.isOnFlag();
            level = device.getLevel();
        } else if (type == 2) {
            on = device.hasRelayOn();
        } else if (type == 3) {
            level = device.getTravel();
            on = level > 0;
        } else if (type == 5) {
            on = device.isPlaying();
        } else if (type == 7) {
            on = device.isOccupied();
            lux = device.getLux();
        } else if (type == 9) {
            on = device.getPowerState() == 1;
            workMode = device.getControlMode();
        } else if (type == 11) {
            on = device.getPowerOnFlag() == 1;
            temperature = device.getAcTemperature();
        } else if (type == 20) {
            on = device.isOnFlag();
            model = device.getModel();
            power = device.getPower();
        }
    }

    /**
     * Whether both cards show the same scene, the same device (by sn) or the same group (by type,
     * room and subgroup); names do not count.
     */
    private boolean isSameItem(HomeCard card) {
        if (scene || card.scene) {
            return scene && card.scene && sceneId == card.sceneId;
        }
        if (sn != null || card.sn != null) {
            return sn != null && sn.equals(card.sn);
        }
        return type == card.type && roomId == card.roomId && subgroup == card.subgroup;
    }

    public static boolean containsCard(List<HomeCard> cards, HomeCard card) {
        for (HomeCard c : cards) {
            if (c.isSameItem(card)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gson JSON of the list; Gson reads it back as a List<HomeCard>.
     */
    public static String toJson(List<HomeCard> list) {
        return new Gson().toJson(list);
    }
}
