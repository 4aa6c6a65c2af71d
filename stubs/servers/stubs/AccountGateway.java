/*
 * The gateway stand-in's answers for the account screens (a device, not rebuilt): the place's rooms in its settings
 * (q34 add, q36 modify, q35 delete {id, name, icon}). Every answer
 * is computed from the gateway's state.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountGateway {
    /** ret of an add whose id is taken, or of a modify whose id is unknown. */
    static final int RET_ID = 101;
    /** ret of an add or modify whose name another room has. */
    static final int RET_NAME = 102;

    private AccountGateway() {
    }

    static void install(GatewayStandIn g) {
        g.on(GatewayStandIn.CENTER, 34, (request, data) -> saveRoom(g, (JSONObject) data, true));
        g.on(GatewayStandIn.CENTER, 36, (request, data) -> saveRoom(g, (JSONObject) data, false));
        g.on(GatewayStandIn.CENTER, 35, (request, data) -> {
            JSONArray rooms = g.settings().getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                if (rooms.getJSONObject(i).getInt("id") == ((JSONObject) data).getInt("id")) {
                    rooms.remove(i);
                    return null;
                }
            }
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        });
    }

    private static Object saveRoom(GatewayStandIn g, JSONObject room, boolean add) throws JSONException {
        JSONArray rooms = g.settings().getJSONArray("rooms");
        boolean known = false;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject old = rooms.getJSONObject(i);
            if (old.getInt("id") == room.getInt("id")) {
                known = true;
            } else if (old.optString("name").equals(room.getString("name"))) {
                throw new GatewayStandIn.Failure(RET_NAME);
            }
        }
        if (known == add) {
            throw new GatewayStandIn.Failure(RET_ID);
        }
        g.putRoom(room.getInt("id"), room.getString("name"), room.optInt("icon"));
        return null;
    }
}
