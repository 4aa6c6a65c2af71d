package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

/**
 * A music device's song names; allNamesCrc tells whether the device's list has changed since.
 */
public class PlayList {
    private long allNamesCrc;
    private List<String> names;

    public long getAllNamesCrc() {
        return allNamesCrc;
    }

    /**
     * The name of song number id (counted from 0), or defaultName when there is none.
     */
    public String getName(int id, String defaultName) {
        if (names == null || id < 0 || id >= names.size()) {
            return defaultName;
        }
        return names.get(id);
    }

    public List<String> getSongs() {
        return names;
    }
}
