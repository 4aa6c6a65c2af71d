package cn.soltera.app.android.marshmallow_home.bean;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The place's settings as the gateway reports them; StorageUtil keeps them as JSON.
 */
public class PlaceSettingsBean {
    private List<RoomBean> rooms;
    /** The light subgroups. */
    private List<SubgroupBean> subgroups;
    private List<SubgroupBean> curtainSubgroups;

    public static PlaceSettingsBean fromJson(String json) {
        return new Gson().fromJson(json, PlaceSettingsBean.class);
    }

    public List<RoomBean> getRooms() {
        return rooms;
    }

    /**
     * The rooms, after room 0 (R.string.room0) when withRoom0: a target (a scene, a key's lights)
     * may lie in room 0, a device itself may not.
     */
    public List<RoomBean> getRooms(boolean withRoom0) {
        return withEntry0(withRoom0, new RoomBean(0, 0, StringUtils.getString(R.string.room0)), rooms);
    }

    /**
     * The list after an entry of id 0 when withEntry0.
     */
    private static <T> List<T> withEntry0(boolean withEntry0, T entry0, List<T> list) {
        List<T> result = new ArrayList<>();
        if (withEntry0) {
            result.add(entry0);
        }
        if (list != null) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Room 0 as getRooms(true) offers it; null when the place has no room with this id.
     */
    public RoomBean findRoom(int id) {
        for (RoomBean room : getRooms(true)) {
            if (room.getId() == id) {
                return room;
            }
        }
        return null;
    }

    /**
     * "" for a room the place does not have.
     */
    public String getRoomName(int id) {
        RoomBean room = findRoom(id);
        return room == null ? "" : room.getName();
    }

    /**
     * fallback for a room the place does not have.
     */
    public String findRoomName(int id, String fallback) {
        RoomBean room = findRoom(id);
        return room == null ? fallback : room.getName();
    }

    /**
     * The name of room id of the place placeId: these are the settings of the place whose rooms
     * the caller names, so "" for a room they do not have.
     */
    public String findRoomName(int placeId, int id) {
        return getRoomName(id);
    }

    /**
     * The name of subgroup id; curtains (device type 3) have subgroups of their own. "" when there
     * is no such subgroup.
     */
    public String getGroupName(int devType, int id) {
        SubgroupBean group = findGroup(devType, id);
        return group == null ? "" : group.getName();
    }

    /**
     * The subgroup id of devType's list (3 curtains, else lights), subgroup 0 as the pickers offer
     * it; null when there is none.
     */
    public SubgroupBean findGroup(int devType, int id) {
        for (SubgroupBean group : devType == 3 ? getCurtainSubgroups(true) : getSubgroups(true)) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public List<SubgroupBean> getSubgroups() {
        return subgroups;
    }

    /**
     * The light subgroups, after subgroup 0 (R.string.all) when withAll: a key may target it.
     */
    public List<SubgroupBean> getSubgroups(boolean withAll) {
        return withEntry0(withAll, new SubgroupBean(0, 0, StringUtils.getString(R.string.all)), subgroups);
    }

    public List<SubgroupBean> getCurtainSubgroups() {
        return curtainSubgroups;
    }

    /**
     * The curtain subgroups, after subgroup 0 (R.string.all) when withAll: a key may target it.
     */
    public List<SubgroupBean> getCurtainSubgroups(boolean withAll) {
        return withEntry0(withAll, new SubgroupBean(0, 0, StringUtils.getString(R.string.all)), curtainSubgroups);
    }
}
