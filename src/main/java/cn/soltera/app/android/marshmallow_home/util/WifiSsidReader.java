package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * What the phone's Wi-Fi connection tells.
 */
public class WifiSsidReader {

    /**
     * 0 without a Wi-Fi connection, else 1 (weak) to 4 (strong).
     */
    public static int getSignalLevel(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) {
            return 0;
        }
        return Math.max(1, WifiManager.calculateSignalLevel(info.getRssi(), 5));
    }

    /**
     * The SSID of the phone's Wi-Fi network without its quotes; "" without a Wi-Fi connection.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1 || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    public static boolean isWifiConnected(Context context) {
        return !getCurrentSsid(context).isEmpty();
    }
}
