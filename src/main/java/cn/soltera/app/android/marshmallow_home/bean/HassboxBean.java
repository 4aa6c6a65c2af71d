package cn.soltera.app.android.marshmallow_home.bean;

import android.net.nsd.NsdServiceInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A HassBox found on the local network (DNS-SD type "_hass-box._tcp"), and what its HTTP API
 * reports about it. The field names are those of the box's info reply; the screens hand the bean
 * to each other as JSON.
 */
public class HassboxBean {
    /** The port of the box's Home Assistant console. */
    private static final int CONSOLE_PORT = 8123;

    public String name;
    public String host;
    public int port;
    public String sn;
    public boolean bind_status;
    /** Whether the current place may manage the box: the box is bound to it. */
    public boolean has_perm;
    public boolean homeassistant_running;
    public boolean remote_ssh_enable;
    public boolean eth_connected;
    public boolean wifi_connected;
    public String wifi_ssid;

    /**
     * The box a resolved service stands for; null without a host or port. The sn comes from the
     * service's "sn" TXT record.
     */
    public static HassboxBean fromService(NsdServiceInfo info) {
        if (info.getHost() == null || info.getPort() <= 0) {
            return null;
        }
        HassboxBean box = new HassboxBean();
        box.name = info.getServiceName();
        box.host = info.getHost().getHostAddress();
        box.port = info.getPort();
        byte[] sn = info.getAttributes().get("sn");
        box.sn = sn == null ? "" : new String(sn, StandardCharsets.UTF_8);
        return box;
    }

    private String baseUrl() {
        return "http://" + host + ":" + port;
    }

    public String getConsoleUrl() {
        return "http://" + host + ":" + CONSOLE_PORT;
    }

    /**
     * token is the current place's key; the reply tells whether the box is bound to it.
     */
    public String infoUrl(String token) {
        return baseUrl() + "/api/info?env_key=" + token;
    }

    public String bindUrl() {
        return baseUrl() + "/api/bind";
    }

    /**
     * op_type 1 resets Home Assistant, 2 unbinds, 3 resets the box.
     */
    public String operateUrl() {
        return baseUrl() + "/api/operate";
    }

    public String sshParams(boolean enable) {
        return baseUrl() + "/api/ssh?enable=" + (enable ? 1 : 0);
    }

    public String getWifiScanUrl() {
        return baseUrl() + "/api/wifi/scan";
    }

    public String getWifiSetUrl() {
        return baseUrl() + "/api/wifi/set";
    }

    public boolean isEthConnected() {
        return eth_connected;
    }

    public boolean isWifiConnected() {
        return wifi_connected;
    }

    public String getSsid() {
        return wifi_ssid == null ? "" : wifi_ssid;
    }

    /**
     * A box on Wi-Fi loses that connection while it joins another network.
     */
    public boolean hasTips() {
        return wifi_connected;
    }

    /**
     * Takes the states of the box's info reply.
     */
    public void updateFrom(JSONObject data) {
        name = data.optString("name", name);
        sn = data.optString("sn", sn);
        bind_status = data.optBoolean("bind_status");
        has_perm = data.optBoolean("has_perm");
        homeassistant_running = data.optBoolean("homeassistant_running");
        remote_ssh_enable = data.optBoolean("remote_ssh_enable");
        eth_connected = data.optBoolean("eth_connected");
        wifi_connected = data.optBoolean("wifi_connected");
        wifi_ssid = data.optString("wifi_ssid", "");
    }
}
