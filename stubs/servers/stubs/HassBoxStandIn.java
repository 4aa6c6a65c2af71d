/*
 * Stand-in for a HassBox (a device on the local network, not rebuilt): it serves the box's HTTP API on a free loopback
 * port: info, binding to a place and unbinding, the SSH switch, the Home Assistant and factory resets, and the Wi-Fi
 * scan and setting. All but info and bind need "Authorization: Bearer <key of the place the box is bound to>". Replies
 * use the envelope {code, msg, data}: 200 ok, 403 no valid token, 400 any other refusal. The test plays the network
 * around it: the Wi-Fi networks in reach, with their passwords.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HassBoxStandIn {
    public static final String SERVICE_TYPE = "_hass-box._tcp";

    public final String name, sn;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private String boundKey;
    private boolean sshEnabled, ethConnected = true, haRunning = true;
    private String wifiSsid;
    private int haResets;
    private HttpServer server;

    public HassBoxStandIn(String name, String sn) {
        this.name = name;
        this.sn = sn;
    }

    public HassBoxStandIn start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A Wi-Fi network in the box's reach. */
    public synchronized HassBoxStandIn addNetwork(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    /** The key of the place the box is bound to, or null. */
    public synchronized String getBoundKey() {
        return boundKey;
    }

    public synchronized boolean isSshEnabled() {
        return sshEnabled;
    }

    /** The network the box has joined, or null. */
    public synchronized String getWifiSsid() {
        return wifiSsid;
    }

    /** How often Home Assistant was reset. */
    public synchronized int getHaResets() {
        return haResets;
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> params = ApiServer.decodeForm(ex.getRequestURI().getRawQuery());
        params.putAll(ApiServer.decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object[] reply;
        synchronized (this) {
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), params,
                    ex.getRequestHeaders().getFirst("Authorization"));
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", reply[0]);
        envelope.put("msg", reply[1]);
        if (reply.length > 2) {
            envelope.put("data", reply[2]);
        }
        byte[] body = new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** {code, msg} or {code, msg, data}. */
    private Object[] answer(String method, String path, Map<String, String> params, String authorization) {
        if (path.equals("/api/info") && method.equals("GET")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", name);
            info.put("sn", sn);
            info.put("bind_status", boundKey != null);
            info.put("has_perm", boundKey != null && boundKey.equals(params.get("env_key")));
            info.put("homeassistant_running", haRunning);
            info.put("remote_ssh_enable", sshEnabled);
            info.put("eth_connected", ethConnected);
            info.put("wifi_connected", wifiSsid != null);
            info.put("wifi_ssid", wifiSsid == null ? "" : wifiSsid);
            return new Object[] {200, "ok", info};
        }
        if (path.equals("/api/bind") && method.equals("POST")) {
            String key = params.get("env_key");
            if (key == null || key.isEmpty()) {
                return new Object[] {400, "no place key"};
            }
            if (boundKey != null && !boundKey.equals(key)) {
                return new Object[] {400, "The HassBox is bound to another place."};
            }
            boundKey = key;
            return new Object[] {200, "The HassBox is bound."};
        }
        if (boundKey == null || !("Bearer " + boundKey).equals(authorization)) {
            return new Object[] {403, "Not authorized."};
        }
        if (path.equals("/api/ssh") && method.equals("POST")) {
            sshEnabled = "1".equals(params.get("enable"));
            return new Object[] {200, sshEnabled ? "SSH is on." : "SSH is off."};
        }
        if (path.equals("/api/operate") && method.equals("POST")) {
            switch (String.valueOf(params.get("op_type"))) {
                case "1":
                    haResets++;
                    return new Object[] {200, "Home Assistant is reset."};
                case "2":
                    boundKey = null;
                    return new Object[] {200, "The HassBox is unbound."};
                case "3":
                    boundKey = null;
                    sshEnabled = false;
                    wifiSsid = null;
                    haResets++;
                    return new Object[] {200, "The HassBox is reset."};
                default:
                    return new Object[] {400, "unknown op_type"};
            }
        }
        if (path.equals("/api/wifi/scan") && method.equals("GET")) {
            List<Map<String, String>> list = new ArrayList<>();
            for (String ssid : networks.keySet()) {
                list.add(Map.of("ssid", ssid));
            }
            return new Object[] {200, "ok", list};
        }
        if (path.equals("/api/wifi/set") && method.equals("POST")) {
            String ssid = params.get("ssid"), password = String.valueOf(params.get("password"));
            if (password.length() < 8 || password.length() > 63) {
                return new Object[] {400, "The password has 8 to 63 characters."};
            }
            if (!networks.containsKey(ssid)) {
                return new Object[] {400, "No network " + ssid + " in reach."};
            }
            if (!networks.get(ssid).equals(password)) {
                return new Object[] {400, "Wrong password for " + ssid + "."};
            }
            wifiSsid = ssid;
            return new Object[] {200, "The HassBox joined " + ssid + "."};
        }
        return new Object[] {400, "no such call: " + method + " " + path};
    }
}
