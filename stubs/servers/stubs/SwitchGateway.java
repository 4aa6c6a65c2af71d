/*
 * Stand-in part of the home gateway for switching a device with one of its buttons (q19 {sn, button, action}, which
 * the breaker dialog sends with button 0): the device's "on" becomes the action, and its new state is pushed as a
 * device-state event, as the gateway reports every change. An unknown sn gets ret RET_NOT_FOUND.
 */
package stubs;

import org.json.JSONObject;

public class SwitchGateway {
    static void install(GatewayStandIn g) {
        g.on(GatewayStandIn.CENTER, 19, (request, data) -> {
            JSONObject d = (JSONObject) data;
            g.pushDeviceState(d.getString("sn"), new JSONObject().put("on", d.getInt("action")));
            return null;
        });
    }
}
