/*
 * Stand-in part of the home gateway for the home and quick tabs' controls (a device, not rebuilt): lights (q20 on,
 * level, kelvin, rgb), switch panels' relays (q68), values of ACs and thermostats (q74: i 19 power, 20 temperature,
 * 21 mode, 22 fan speed as "v", or the attributes in "p"), music players (q56 play, pause, previous, next, song,
 * seek, volume, mute, mode) and the groups of lights and curtains (q82 with an entries array: one entry {devType,
 * room, subgroup} per subgroup that has devices, with their state; entries {a7 type, a8 room, a9 subgroup} narrow
 * the list). A request names its devices by "sns", by "sn", or by room and subgroup. Each change is made on the
 * gateway's devices and pushed as a device-state event (event/3), as the gateway reports every change; the curtain
 * commands (q21, answered by the part installed before this one) are reported the same way.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HomeGateway {
    /** q74's value index -> the device's key. */
    private static final Map<Integer, String> VALUE_KEYS = Map.of(19, "a64", 20, "a65", 21, "a66", 22, "a67");

    private HomeGateway() {
    }

    static void install(GatewayStandIn g) {
        String c = GatewayStandIn.CENTER;
        g.on(c, 20, (request, data) -> light(g, (JSONObject) data));
        g.on(c, 68, (request, data) -> {
            JSONObject d = (JSONObject) data;
            for (JSONObject device : targets(g, d, -1)) {
                JSONArray relays = device.optJSONArray("relays");
                int relay = d.getInt("relay");
                if (relays == null || relay < 0 || relay >= relays.length()) {
                    throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
                }
                JSONArray changed = new JSONArray(relays.toString()).put(relay, d.getInt("state"));
                g.pushDeviceState(device.getString("sn"), new JSONObject().put("relays", changed));
            }
            return null;
        });
        g.on(c, 74, (request, data) -> {
            JSONObject d = (JSONObject) data;
            JSONObject changes = d.optJSONObject("p");
            if (changes == null) {
                String key = VALUE_KEYS.get(d.getInt("i"));
                if (key == null) {
                    throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
                }
                changes = new JSONObject().put(key, d.get("v"));
            }
            for (JSONObject device : targets(g, d, -1)) {
                g.pushDeviceState(device.getString("sn"), changes);
            }
            return null;
        });
        g.on(c, 56, (request, data) -> music(g, (JSONObject) data));
        g.on(c, 82, (request, data) -> groups(g, (JSONArray) data));
        GatewayStandIn.Handler curtains = g.handler(c, 21);
        g.on(c, 21, (request, data) -> {
            Map<String, Double> before = new LinkedHashMap<>();
            for (JSONObject d : g.devices()) {
                before.put(d.getString("sn"), d.optDouble("travel", 0));
            }
            Object answer = curtains.handle(request, data);
            for (JSONObject d : g.devices()) {
                Double old = before.get(d.getString("sn"));
                if (old != null && old != d.optDouble("travel", 0)) {
                    g.pushDeviceState(d.getString("sn"), new JSONObject().put("travel", d.getDouble("travel")));
                }
            }
            return answer;
        });
    }

    /** q20: the first of on, level, kelvin, rgb, levelStep and kelvinStep the request holds; a level above 0 turns on. */
    private static Object light(GatewayStandIn g, JSONObject d) throws JSONException {
        for (JSONObject device : targets(g, d, 1)) {
            JSONObject changes = new JSONObject();
            if (d.has("on")) {
                changes.put("on", d.getInt("on"));
            } else if (d.has("level") || d.has("levelStep")) {
                double level = d.has("level") ? d.getDouble("level") : device.optDouble("level", 0) + d.getDouble("levelStep");
                level = Math.max(0, Math.min(1, level));
                changes.put("level", level).put("on", level > 0 ? 1 : 0);
            } else if (d.has("kelvin") || d.has("kelvinStep")) {
                changes.put("kelvin", d.has("kelvin") ? d.getInt("kelvin") : device.optInt("kelvin") + d.getInt("kelvinStep"));
            } else if (d.has("rgb")) {
                changes.put("rgb", d.getInt("rgb"));
            }
            g.pushDeviceState(device.getString("sn"), changes);
        }
        return null;
    }

    /**
     * q56: 5 play, 7 pause, 21 previous (none before the first) and 23 next song (round the device's "names"),
     * 29 a song by id, 31 seek to a second, 33 volume, 35 mute, 37 play mode.
     */
    private static Object music(GatewayStandIn g, JSONObject d) throws JSONException {
        JSONObject device = targets(g, d, -1).get(0);
        int songs = Math.max(1, device.optJSONArray("names") == null ? 1 : device.getJSONArray("names").length());
        JSONObject changes = new JSONObject();
        switch (d.getInt("action")) {
            case 5:
            case 7:
                changes.put("playState", d.getInt("action") == 5 ? 1 : 0);
                break;
            case 21:
            case 23:
                int id = d.getInt("action") == 23 ? (device.optInt("playingId") + 1) % songs : Math.max(0, device.optInt("playingId") - 1);
                changes.put("playingId", id).put("playingTime", 0);
                break;
            case 29:
                changes.put("playingId", d.getInt("id")).put("playingTime", 0).put("playState", 1);
                break;
            case 31:
                changes.put("playingTime", d.getInt("time"));
                break;
            case 33:
                changes.put("volume", d.getDouble("volume"));
                break;
            case 35:
                changes.put("silent", d.getInt("silent"));
                break;
            case 37:
                changes.put("playMode", d.getInt("mode"));
                break;
            default:
                throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        g.pushDeviceState(device.getString("sn"), changes);
        return null;
    }

    /** q82 {entries}: the subgroups of lights and curtains that hold devices, each with its devices' state. */
    private static Object groups(GatewayStandIn g, JSONArray filter) throws JSONException {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject d : g.devices()) {
            int type = d.optInt("devType");
            if ((type != 1 && type != 3) || d.optInt("subgroup") == 0 || !wanted(filter, d)) {
                continue;
            }
            String key = type + "/" + d.optInt("room") + "/" + d.optInt("subgroup");
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject().put("devType", type).put("room", d.optInt("room"))
                        .put("subgroup", d.optInt("subgroup")).put("state", 0).put("on", 0).put("level", 0.0)
                        .put("travel", 0.0);
                groups.put(key, group);
            }
            // online when a device is; on, as bright and as open as its brightest and most open device
            group.put("state", Math.max(group.getInt("state"), d.optInt("state") == 1 ? 1 : 0));
            group.put("on", Math.max(group.getInt("on"), d.optInt("on")));
            group.put("level", Math.max(group.getDouble("level"), d.optDouble("level", 0)));
            group.put("travel", Math.max(group.getDouble("travel"), d.optDouble("travel", 0)));
            for (String value : new String[]{"kelvin", "rgb"}) {
                if (d.has(value)) {
                    group.put(value, d.getInt(value));
                }
            }
        }
        return new JSONObject().put("list", new JSONArray(groups.values()));
    }

    private static boolean wanted(JSONArray filter, JSONObject d) {
        for (int i = 0; i < filter.length(); i++) {
            JSONObject entry = filter.optJSONObject(i);
            if (entry.optInt("a7") == d.optInt("devType") && entry.optInt("a8") == d.optInt("room")
                    && entry.optInt("a9") == d.optInt("subgroup")) {
                return true;
            }
        }
        return filter.length() == 0;
    }

    /** The devices named by "sns" or "sn" (each must be known), else those of devType (-1 any) in the room and subgroup. */
    private static List<JSONObject> targets(GatewayStandIn g, JSONObject d, int devType) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray sns = d.optJSONArray("sns");
        if (sns == null && d.has("sn")) {
            sns = new JSONArray().put(d.getString("sn"));
        }
        if (sns != null) {
            for (int i = 0; i < sns.length(); i++) {
                JSONObject device = g.getDevice(sns.getString(i));
                if (device == null) {
                    throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
                }
                found.add(device);
            }
            return found;
        }
        for (JSONObject device : g.devices()) {
            if ((devType == -1 || device.optInt("devType") == devType) && device.optInt("room") == d.optInt("room", -1)
                    && device.optInt("subgroup") == d.optInt("subgroup", -1)) {
                found.add(device);
            }
        }
        if (found.isEmpty()) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return found;
    }
}
