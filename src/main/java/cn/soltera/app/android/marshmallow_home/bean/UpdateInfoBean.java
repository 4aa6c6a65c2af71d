package cn.soltera.app.android.marshmallow_home.bean;

import java.util.Collections;
import java.util.List;

/**
 * A device of the firmware update list (q15): its sn, name and room name, and the state of each of
 * its firmware parts. A state's status is 1 or 4 waiting, 2 downloading, 3 download failed, 5
 * updating, 6 updated, 7 update failed; progress is in percent.
 */
public class UpdateInfoBean {
    private String id;
    private String name;
    private String room;
    private List<State> states;

    public static class State {
        private String title;
        private int status;
        private String version;
        private int progress;
    }

    /**
     * By room, then by name.
     */
    public static void sort(List<UpdateInfoBean> list) {
        Collections.sort(list, (a, b) -> {
            int byRoom = String.valueOf(a.room).compareTo(String.valueOf(b.room));
            return byRoom != 0 ? byRoom : String.valueOf(a.name).compareTo(String.valueOf(b.name));
        });
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRoom() {
        return room;
    }

    public int getStatusCount() {
        return states == null ? 0 : states.size();
    }

    public int getStatus(int i) {
        return states.get(i).status;
    }

    public String getStatusTitle(int i) {
        return states.get(i).title;
    }

    public String getVersion(int i) {
        return states.get(i).version;
    }

    public int getProgress(int i) {
        return states.get(i).progress;
    }
}
