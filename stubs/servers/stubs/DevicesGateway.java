/*
 * Stand-in part of the home gateway for device management and the first set of device settings screens: renaming
 * (q14), controlling curtains (q21), locating (q22, which blinks the device: recorded here), deleting and reconnecting
 * devices (q23), restarting them (q57), adding the devices that hang on a gateway (q73: a climate gateway's VAC, a
 * breaker gateway's sub-breaker, a curtain gateway's curtain), bus addresses (q83, q84) and the local gateway's Wi-Fi
 * (local q3 set, q4 scan, q5 unset). A setting's model (a4 in q6) is the device's model, and a device list (q5) comes in
 * pages of at most pageSize devices when that is set. Every answer is computed from the gateway's devices and from
 * what the gateway sees around it (the Wi-Fi networks it can scan).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DevicesGateway {
    /** ret of an add for a slot that is taken or unknown, or of a bus address that is in use. */
    public static final int RET_IN_USE = 2;
    /** ret of a Wi-Fi setting without an SSID. */
    public static final int RET_INVALID = 3;

    private static final Map<GatewayStandIn, DevicesGateway> OF = new WeakHashMap<>();

    private final GatewayStandIn gateway;
    /** The Wi-Fi networks the local gateway can see (its q4 answer). */
    public final List<String> ssids = new ArrayList<>();
    /** The queries of the devices told to blink (q22), oldest first. */
    public final List<JSONObject> located = new ArrayList<>();
    public final List<String> restarted = new ArrayList<>();
    public final List<String> rejoined = new ArrayList<>();
    /** The sub-devices reset on their bus (q84 a150). */
    public final List<String> resets = new ArrayList<>();
    /** {sn, action} of each curtain command (q21), oldest first. */
    public final List<JSONObject> controls = new ArrayList<>();
    /** The most devices one q5 page holds, whatever the request asks for; 0 for no bound. */
    public int pageSize;

    private DevicesGateway(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /** This part's state of the gateway g. */
    public static DevicesGateway of(GatewayStandIn g) {
        synchronized (OF) {
            return OF.get(g);
        }
    }

    static void install(GatewayStandIn g) {
        DevicesGateway s = new DevicesGateway(g);
        synchronized (OF) {
            OF.put(g, s);
        }
        String c = GatewayStandIn.CENTER;
        GatewayStandIn.Handler page = g.handler(c, 5);
        g.on(c, 5, (request, data) -> {
            JSONObject query = (JSONObject) data;
            if (s.pageSize > 0 && query.optInt("max") > s.pageSize) {
                query.put("max", s.pageSize);
            }
            return page.handle(request, query);
        });
        GatewayStandIn.Handler save = g.handler(c, 6);
        g.on(c, 6, (request, data) -> {
            Object answer = save.handle(request, data);
            JSONObject config = ((JSONObject) data).getJSONObject("config");
            if (config.has("a4")) {
                s.device(((JSONObject) data).getString("sn")).put("model", config.getString("a4"));
            }
            return answer;
        });
        g.on(c, 14, (request, data) -> {
            s.device(((JSONObject) data).getString("sn")).put("name", ((JSONObject) data).getString("name"));
            return null;
        });
        g.on(c, 21, (request, data) -> s.control((JSONObject) data));
        GatewayStandIn.Handler find = g.handler(c, 22);
        g.on(c, 22, (request, data) -> {
            Object answer = find == null ? null : find.handle(request, data);
            s.located.add(new JSONObject(data.toString()));
            return answer;
        });
        g.on(c, 23, (request, data) -> s.deleteOrRejoin((JSONObject) data));
        g.on(c, 57, (request, data) -> {
            for (String sn : s.targets((JSONObject) data)) {
                s.restarted.add(sn);
            }
            return null;
        });
        g.on(c, 73, (request, data) -> s.add((JSONObject) data));
        g.on(c, 83, (request, data) -> s.setAddress((JSONObject) data));
        g.on(c, 84, (request, data) -> s.busPayload((JSONObject) data));
        String l = GatewayStandIn.LOCAL;
        g.on(l, 4, (request, data) -> new JSONArray(s.ssids));
        g.on(l, 3, (request, data) -> s.setWifi((JSONObject) data));
        g.on(l, 5, (request, data) -> s.unsetWifi());
    }

    private JSONObject device(String sn) {
        JSONObject device = gateway.getDevice(sn);
        if (device == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return device;
    }

    /** The sns a request names in "sns" (each must be known), or else the devices of its devType, room and subgroup (-1 any). */
    private List<String> targets(JSONObject data) throws JSONException {
        List<String> sns = new ArrayList<>();
        JSONArray list = data.optJSONArray("sns");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                device(list.getString(i));
                sns.add(list.getString(i));
            }
        } else if (data.has("sn")) {
            sns.add(device(data.getString("sn")).getString("sn"));
        } else {
            for (JSONObject d : gateway.devices()) {
                if (matches(data, "devType", d) && matches(data, "room", d) && matches(data, "subgroup", d)) {
                    sns.add(d.getString("sn"));
                }
            }
        }
        return sns;
    }

    private static boolean matches(JSONObject query, String key, JSONObject device) {
        return query.optInt(key, -1) == -1 || query.optInt(key, -1) == device.optInt(key);
    }

    /** q23: {sns, rejoin: 1} tells the devices to join the network again; otherwise the devices are deleted. */
    private Object deleteOrRejoin(JSONObject data) throws JSONException {
        List<String> sns = targets(data);
        for (String sn : sns) {
            if (data.optInt("rejoin") == 1) {
                rejoined.add(sn);
            } else {
                gateway.removeDevice(sn);
            }
        }
        return null;
    }

    /** q21: open (1) and close (2) move a curtain to its ends, travel (3) to the given place. */
    private Object control(JSONObject data) throws JSONException {
        int action = data.getInt("action");
        if (!data.has("sns") && !data.has("sn")) {
            data.put("devType", 3);
        }
        for (String sn : targets(data)) {
            controls.add(new JSONObject().put("sn", sn).put("action", action));
            if (action == 1 || action == 2 || action == 3) {
                device(sn).put("travel", action == 1 ? 1.0 : action == 2 ? 0.0 : data.getDouble("travel"));
            }
        }
        return null;
    }

    /**
     * q73: a new device on the gateway "matrix", {sn} in the answer. A VAC (devType 11) takes the climate gateway's slot
     * of its a70 and a71; name, room and the settings come from data and its config.
     */
    private Object add(JSONObject data) throws JSONException {
        JSONObject parent = device(data.getString("matrix"));
        int n = 1;
        while (gateway.getDevice(parent.getString("sn") + "-" + n) != null) {
            n++;
        }
        String sn = parent.getString("sn") + "-" + n;
        JSONObject slot = null;
        if (data.getInt("devType") == 11) {
            JSONArray vac = parent.optJSONArray("VAC");
            for (int i = 0; vac != null && i < vac.length(); i++) {
                JSONObject v = vac.getJSONObject(i);
                if (v.optInt("a70") == data.getInt("a70") && v.optInt("a71") == data.getInt("a71")) {
                    slot = v;
                }
            }
            if (slot == null || slot.has("sn")) {
                throw new GatewayStandIn.Failure(RET_IN_USE);
            }
        }
        JSONObject device = new JSONObject()
                .put("sn", sn)
                .put("gw", parent.getString("sn"))
                .put("devType", data.getInt("devType"))
                .put("model", data.optString("model"))
                .put("state", 1);
        for (String key : new String[]{"name", "room", "a70", "a71"}) {
            if (data.has(key)) {
                device.put(key, data.get(key));
            }
        }
        JSONObject config = data.optJSONObject("config");
        if (config != null) {
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                device.put(key.equals("a4") ? "model" : key, config.get(key));
            }
        }
        if (slot != null) {
            slot.put("sn", sn);
        }
        gateway.putDevice(device);
        return new JSONObject().put("sn", sn);
    }

    /** q83: the bus address of the next curtain of a curtain gateway; refused when one of its VD slots has it. */
    private Object setAddress(JSONObject data) throws JSONException {
        JSONObject a99 = device(data.getString("sn")).optJSONObject("a99");
        for (int i = 1; a99 != null && i <= 8; i++) {
            JSONObject vd = a99.optJSONObject("vd" + i);
            if (vd != null && vd.optInt("a") == data.getInt("addr")) {
                throw new GatewayStandIn.Failure(RET_IN_USE);
            }
        }
        return null;
    }

    /** q84: a151 sets the bus address of a breaker gateway's next sub-breaker (refused when a slot has it), a150 resets it. */
    private Object busPayload(JSONObject data) throws JSONException {
        JSONObject device = device(data.getString("sn"));
        JSONObject p = data.getJSONObject("p");
        if (p.has("a151")) {
            JSONArray slots = device.optJSONArray("a63");
            for (int i = 0; slots != null && i < slots.length(); i++) {
                if (slots.getJSONObject(i).optInt("a79") == p.getInt("a151")) {
                    throw new GatewayStandIn.Failure(RET_IN_USE);
                }
            }
        }
        if (p.has("a150")) {
            resets.add(device.getString("sn"));
        }
        return null;
    }

    /** The gateway that answers on the local channel: the place's manager, else the first gateway (devType 4). */
    private JSONObject localGateway() {
        JSONObject found = null;
        for (JSONObject d : gateway.devices()) {
            if (d.optInt("placeManager") == 1 || found == null && d.optInt("devType") == 4) {
                found = d;
            }
        }
        if (found == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return found;
    }

    /**
     * Local q3 {ssid, pwd}: the gateway joins the network, connected (state 2, at the address it serves on) when it
     * can see the SSID, else 4.
     */
    private Object setWifi(JSONObject data) throws JSONException {
        String ssid = data.optString("ssid");
        if (ssid.isEmpty()) {
            throw new GatewayStandIn.Failure(RET_INVALID);
        }
        boolean seen = ssids.contains(ssid);
        localGateway().put("network", 1).put("wifi", new JSONObject()
                .put("ssid", ssid)
                .put("pwd", data.optString("pwd"))
                .put("state", seen ? 2 : 4)
                .putOpt("ip", seen ? gateway.host() : null));
        return null;
    }

    /** Local q5: the gateway leaves its Wi-Fi and serves the LAN (network 2). */
    private Object unsetWifi() throws JSONException {
        JSONObject local = localGateway();
        local.put("network", 2);
        local.remove("wifi");
        return null;
    }
}
