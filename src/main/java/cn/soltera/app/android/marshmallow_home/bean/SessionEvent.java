package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The server ended this login (LOGOUT), or another session handed over or deleted the place
 * (ENV_CHANGED).
 */
public class SessionEvent {
    public static final int LOGOUT = 1;
    public static final int ENV_CHANGED = 2;

    private final int type;

    public SessionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
