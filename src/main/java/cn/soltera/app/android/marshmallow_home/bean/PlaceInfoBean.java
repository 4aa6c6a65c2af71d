package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A place (env) of the account, as the place list of the HTTP API gives it.
 */
public class PlaceInfoBean {
    private String key;
    private String id;
    private long addr;
    private String name;

    /**
     * The place's key (envKey) in the HTTP API.
     */
    public String getKey() {
        return key;
    }

    public boolean isCurrent(String currentKey) {
        return key != null && key.equals(currentKey);
    }

    /**
     * The server's topics for the place are "s/<id>/...".
     */
    public String getId() {
        return id;
    }

    /**
     * The gateway's request topics are "P/<addr>/...".
     */
    public long getAddr() {
        return addr;
    }

    public String getName() {
        return name;
    }
}
