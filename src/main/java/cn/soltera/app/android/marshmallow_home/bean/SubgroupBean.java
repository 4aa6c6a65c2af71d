package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A light or curtain subgroup of the place. The gateway keeps it as it keeps a room: an id from 1 to
 * 65535, an icon and a name, and the same rules apply.
 */
public class SubgroupBean extends RoomBean {

    public SubgroupBean(int id, int icon, String name) {
        super(id, icon, name);
    }
}
