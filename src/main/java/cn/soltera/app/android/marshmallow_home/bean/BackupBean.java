package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A scene backup file of a place, as the HTTP API's device-file page lists it. A backup shared
 * from another place is marked shared and names the place it came from.
 */
public class BackupBean {
    private long id;
    private long size;
    private String url;
    private long createTime;
    private boolean shared;
    private PlaceInfoBean place;

    public long getId() {
        return id;
    }

    /**
     * The file's size in bytes.
     */
    public long getSize() {
        return size;
    }

    /**
     * Where the file is downloaded from.
     */
    public String getUrl() {
        return url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isShared() {
        return shared;
    }

    public PlaceInfoBean getPlace() {
        return place;
    }
}
