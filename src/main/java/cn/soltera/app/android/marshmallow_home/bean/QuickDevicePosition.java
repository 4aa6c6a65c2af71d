package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Where a device's icon was put on the quick screen's room picture, in pixels.
 */
public class QuickDevicePosition {
    private String sn;
    private int x;
    private int y;

    public QuickDevicePosition(String sn, int x, int y) {
        this.sn = sn;
        this.x = x;
        this.y = y;
    }

    /**
     * null when the device has no saved position.
     */
    public static QuickDevicePosition find(List<QuickDevicePosition> list, String sn) {
        for (QuickDevicePosition position : list) {
            if (position.sn.equals(sn)) {
                return position;
            }
        }
        return null;
    }

    public String getSerialNumber() {
        return sn;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Gson JSON of the list; Gson reads it back as a List<QuickDevicePosition>.
     */
    public static String toJson(List<QuickDevicePosition> list) {
        return new Gson().toJson(list);
    }
}
