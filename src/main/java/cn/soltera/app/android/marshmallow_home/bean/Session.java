package cn.soltera.app.android.marshmallow_home.bean;

/**
 * One logged-in terminal of the account, an element of the terminal page's "list".
 */
public class Session {
    private long id;
    private String sessionId;
    private String ip;
    private String deviceName;
    private long loginTime;

    /**
     * The terminal's id, which the logout request names.
     */
    public long getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIp() {
        return ip;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getLoginTime() {
        return loginTime;
    }
}
