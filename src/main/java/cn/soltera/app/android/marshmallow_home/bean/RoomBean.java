package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

public class RoomBean {
    private int id;
    private int icon;
    private String name;

    public RoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    /**
     * The lowest id from 1 up that no room (or subgroup) of the list has.
     */
    public static int nextId(List<? extends RoomBean> rooms) {
        int id = 1;
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getId() == id) {
                id++;
                i = -1;
            }
        }
        return id;
    }

    /**
     * An id the gateway gives a room: 1 to 65535 (0 is none).
     */
    public static boolean isValidId(int id) {
        return id >= 1 && id <= 0xffff;
    }

    /**
     * A room the gateway takes: a name, and an id from 1 to 65535.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && id >= 1 && id <= 0xffff;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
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
     * Whether this is the chosen one: the same id as selected (false when nothing is chosen).
     */
    public boolean isSelected(RoomBean selected) {
        return selected != null && selected.getId() == id;
    }

    public boolean hasId(int id) {
        return this.id == id;
    }

    /**
     * Rooms are the same room when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RoomBean && ((RoomBean) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The label a spinner shows.
     */
    @Override
    public String toString() {
        return name;
    }
}
