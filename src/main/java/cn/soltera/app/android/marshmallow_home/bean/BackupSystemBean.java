package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A record of the gateway's system backups, as the HTTP API lists it.
 */
public class BackupSystemBean {
    private long id;
    private long time;
    /** 1: made automatically; else made by hand. */
    private int method;
    private String comment;

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public int getMethod() {
        return method;
    }

    public String getComment() {
        return comment;
    }
}
