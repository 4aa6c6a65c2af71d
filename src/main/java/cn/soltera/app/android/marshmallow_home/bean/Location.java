package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

/**
 * One answer of the IP location batch lookup: status "success" with the city of the IP (query).
 */
public class Location {
    private String status;
    private String city;
    private String query;

    /**
     * The city found for ip, or ip itself when the lookup gave none.
     */
    public static String find(List<Location> locations, String ip) {
        for (Location location : locations) {
            if ("success".equals(location.status) && location.query != null && location.query.equals(ip)) {
                return location.city;
            }
        }
        return ip;
    }
}
