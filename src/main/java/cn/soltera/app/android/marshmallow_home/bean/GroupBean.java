package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.Gson;

import java.util.List;

public class GroupBean {
    /** The group as the gateway reports it: its type, room, subgroup and state, and no sn. */
    private final DeviceBean device;

    public GroupBean(DeviceBean device) {
        this.device = device;
    }

    /**
     * Adds each group's device (one without sn) to devices.
     */
    public static void collectDevices(List<GroupBean> groups, List<DeviceBean> devices) {
        for (GroupBean group : groups) {
            devices.add(group.device);
        }
    }

    /**
     * The group of this type, room and subgroup; null when there is none.
     */
    public static GroupBean find(List<GroupBean> groups, int devType, int room, int subgroup) {
        for (GroupBean group : groups) {
            if (group.device.getDevType() == devType && group.device.getRoom() == room
                    && group.device.getSubgroup() == subgroup) {
                return group;
            }
        }
        return null;
    }

    public DeviceBean toDevice() {
        return device;
    }

    /**
     * Gson JSON of the list; Gson reads it back as a List<GroupBean>.
     */
    public static String toJson(List<GroupBean> list) {
        return new Gson().toJson(list);
    }
}
