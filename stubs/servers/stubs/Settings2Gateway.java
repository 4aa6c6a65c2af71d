/*
 * The gateway stand-in's answers for the second set of device settings screens (a device, not rebuilt): finding
 * devices (q22), light subgroups (q37 add, q38 delete, q39 edit)
 * and curtain subgroups (q40, q41, q42) in the place settings, both lists (q43), and a serial gateway's extension
 * configs {id, n, d, s} kept on its device as "extConfigs" (q64 add or change, q65 delete, q66 replace all, q67 one
 * page from an id). Every answer is computed from the gateway's state.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Settings2Gateway {
    /** ret of an add whose id is taken, or of an edit whose id is unknown. */
    static final int RET_ID = 101;
    /** ret of an add or edit whose name another entry has, or of an extension config past the 400th. */
    static final int RET_NAME = 102;
    /** ret of an extension config that is not valid. */
    static final int RET_INVALID = 103;

    private Settings2Gateway() {
    }

    static void install(GatewayStandIn g) {
        try {
            if (!g.settings().has("curtainSubgroups")) {
                g.settings().put("curtainSubgroups", new JSONArray());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        g.on(GatewayStandIn.CENTER, 22, (request, data) -> findDevices(g, (JSONObject) data));
        for (String key : new String[]{"subgroups", "curtainSubgroups"}) {
            int q = key.equals("subgroups") ? 37 : 40;
            g.on(GatewayStandIn.CENTER, q, (request, data) -> addGroup(list(g, key), (JSONObject) data));
            g.on(GatewayStandIn.CENTER, q + 1, (request, data) -> removeById(list(g, key), ((JSONObject) data).getInt("id")));
            g.on(GatewayStandIn.CENTER, q + 2, (request, data) -> editGroup(list(g, key), (JSONObject) data));
        }
        g.on(GatewayStandIn.CENTER, 43, (request, data) ->
                new JSONObject().put("subgroups", list(g, "subgroups")).put("curtainSubgroups", list(g, "curtainSubgroups")));
        g.on(GatewayStandIn.CENTER, 64, (request, data) -> putConfig(configs(g, (JSONObject) data), (JSONObject) data));
        g.on(GatewayStandIn.CENTER, 65, (request, data) -> removeById(configs(g, (JSONObject) data), ((JSONObject) data).getInt("id")));
        g.on(GatewayStandIn.CENTER, 66, (request, data) -> {
            JSONArray configs = configs(g, (JSONObject) data);
            JSONArray pasted = ((JSONObject) data).getJSONArray("list");
            while (configs.length() > 0) {
                configs.remove(0);
            }
            for (int i = 0; i < pasted.length(); i++) {
                putConfig(configs, pasted.getJSONObject(i));
            }
            return null;
        });
        g.on(GatewayStandIn.CENTER, 67, (request, data) -> configPage(configs(g, (JSONObject) data), (JSONObject) data));
    }

    /** The devices that match sn, room and subgroup where the request names them; ret 1 when none does. */
    private static JSONObject findDevices(GatewayStandIn g, JSONObject query) throws JSONException {
        JSONArray found = new JSONArray();
        for (String sn : g.deviceSns()) {
            JSONObject device = g.getDevice(sn);
            if ((!query.has("sn") || query.getString("sn").equals(sn))
                    && (!query.has("room") || query.getInt("room") == device.optInt("room"))
                    && (!query.has("subgroup") || query.getInt("subgroup") == device.optInt("subgroup"))) {
                found.put(new JSONObject(device.toString()));
            }
        }
        if (found.length() == 0) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return new JSONObject().put("list", found);
    }

    private static Object addGroup(JSONArray groups, JSONObject group) throws JSONException {
        if (indexOf(groups, group.getInt("id")) >= 0) {
            throw new GatewayStandIn.Failure(RET_ID);
        }
        checkName(groups, group);
        groups.put(new JSONObject(group.toString()));
        return null;
    }

    private static Object editGroup(JSONArray groups, JSONObject group) throws JSONException {
        int index = indexOf(groups, group.getInt("id"));
        if (index < 0) {
            throw new GatewayStandIn.Failure(RET_ID);
        }
        checkName(groups, group);
        groups.put(index, new JSONObject(group.toString()));
        return null;
    }

    private static void checkName(JSONArray groups, JSONObject group) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject other = groups.getJSONObject(i);
            if (other.getInt("id") != group.getInt("id") && other.optString("name").equals(group.optString("name"))) {
                throw new GatewayStandIn.Failure(RET_NAME);
            }
        }
    }

    /** Adds the config, or replaces the one with its id; the gateway then has it, so s is 1. */
    private static Object putConfig(JSONArray configs, JSONObject config) throws JSONException {
        int id = config.optInt("id");
        if (id < 1 || id > 400 || config.optString("n").isEmpty() || config.optString("d").isEmpty()) {
            throw new GatewayStandIn.Failure(RET_INVALID);
        }
        JSONObject kept = new JSONObject().put("id", id).put("n", config.getString("n")).put("d", config.getString("d")).put("s", 1);
        int index = indexOf(configs, id);
        if (index >= 0) {
            configs.put(index, kept);
        } else if (configs.length() >= 400) {
            throw new GatewayStandIn.Failure(RET_NAME);
        } else {
            configs.put(kept);
        }
        return null;
    }

    /** {list, next}: up to max configs from id start on, by id; next is the id the next page starts at, 0 after the last. */
    private static JSONObject configPage(JSONArray configs, JSONObject query) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < configs.length(); i++) {
            if (configs.getJSONObject(i).getInt("id") >= query.optInt("start")) {
                sorted.add(configs.getJSONObject(i));
            }
        }
        sorted.sort(Comparator.comparingInt(c -> c.optInt("id")));
        JSONArray page = new JSONArray();
        int max = query.optInt("max");
        for (int i = 0; i < sorted.size() && i < max; i++) {
            page.put(new JSONObject(sorted.get(i).toString()));
        }
        return new JSONObject().put("list", page).put("next", sorted.size() > max ? sorted.get(max).getInt("id") : 0);
    }

    private static JSONArray configs(GatewayStandIn g, JSONObject data) throws JSONException {
        JSONObject device = g.getDevice(data.getString("sn"));
        if (device == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        if (!device.has("extConfigs")) {
            device.put("extConfigs", new JSONArray());
        }
        return device.getJSONArray("extConfigs");
    }

    private static JSONArray list(GatewayStandIn g, String key) throws JSONException {
        if (!g.settings().has(key)) {
            g.settings().put(key, new JSONArray());
        }
        return g.settings().getJSONArray(key);
    }

    private static Object removeById(JSONArray entries, int id) {
        int index = indexOf(entries, id);
        if (index < 0) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        entries.remove(index);
        return null;
    }

    private static int indexOf(JSONArray entries, int id) {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }
}
