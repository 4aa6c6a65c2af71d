/*
 * Stand-in part of the home gateway for scenes and automations: it keeps the place's scenes and automations (JSON
 * objects with SceneBean's and AutomationBean's field names) and answers q24 to q30, q32, q55 and q69 to q72 from that
 * state and from the gateway's devices. Saving, deleting and enabling a scene run as tasks whose outcome q32 reports.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

public class ScenesGateway {
    /** ret of a save whose name another scene or automation has. */
    public static final int RET_NAME_EXISTS = 2;
    /** ret of running a disabled scene. */
    public static final int RET_DISABLED = 3;

    private static final Map<GatewayStandIn, ScenesGateway> OF = new WeakHashMap<>();

    private final GatewayStandIn gateway;
    private final Map<Integer, JSONObject> scenes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> automations = new LinkedHashMap<>();
    /** taskId -> the task's outcome: {ret, data}. */
    private final Map<Integer, JSONObject> tasks = new HashMap<>();

    private ScenesGateway(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    static void install(GatewayStandIn g) {
        ScenesGateway s = new ScenesGateway(g);
        synchronized (OF) {
            OF.put(g, s);
        }
        String c = GatewayStandIn.CENTER;
        g.on(c, 24, (request, data) -> s.saveScene((JSONObject) data));
        g.on(c, 25, (request, data) -> s.task(((JSONObject) data).getInt("taskId"), s.deleteScene((JSONObject) data)));
        g.on(c, 26, (request, data) -> s.task(((JSONObject) data).getInt("taskId"), s.enableScene((JSONObject) data)));
        g.on(c, 27, (request, data) -> s.renameScene((JSONObject) data));
        g.on(c, 28, (request, data) -> new JSONObject().put("list", s.list(s.scenes)));
        g.on(c, 29, (request, data) -> copy(s.find(s.scenes, ((JSONObject) data).getInt("id"))));
        g.on(c, 30, (request, data) -> s.runScene(((JSONObject) data).getInt("id"), 0));
        g.on(c, 32, (request, data) -> s.taskOutcome(((JSONObject) data).getInt("taskId")));
        g.on(c, 55, (request, data) -> s.playList(((JSONObject) data).getString("sn")));
        g.on(c, 69, (request, data) -> s.saveAutomation((JSONObject) data));
        g.on(c, 70, (request, data) -> s.deleteAutomation(((JSONObject) data).getInt("id")));
        g.on(c, 71, (request, data) -> new JSONObject().put("list", s.list(s.automations)));
        g.on(c, 72, (request, data) -> copy(s.find(s.automations, ((JSONObject) data).getInt("id"))));
    }

    /** The scenes part of the gateway g. */
    public static ScenesGateway of(GatewayStandIn g) {
        synchronized (OF) {
            return OF.get(g);
        }
    }

    /** Adds a scene as the app would save it; returns its id. */
    public int putScene(JSONObject scene) {
        synchronized (gateway) {
            return store(scenes, copy(scene));
        }
    }

    /** A copy of the scene with this id, or null. */
    public JSONObject getScene(int id) {
        synchronized (gateway) {
            JSONObject scene = scenes.get(id);
            return scene == null ? null : copy(scene);
        }
    }

    /** A copy of the automation with this id, or null. */
    public JSONObject getAutomation(int id) {
        synchronized (gateway) {
            JSONObject automation = automations.get(id);
            return automation == null ? null : copy(automation);
        }
    }

    public int sceneCount() {
        synchronized (gateway) {
            return scenes.size();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Accepts the save as task taskId. Its outcome: ret 2 when another scene has the name; otherwise the scene is kept
     * (a new one gets the next id), and the devices it names that the gateway does not have or that are not online
     * (state 1) are reported with ret 1 as {id, exceptions: [sn...]}; else {completed: 1, id}.
     */
    private Object saveScene(JSONObject scene) throws JSONException {
        int taskId = (Integer) scene.remove("taskId");
        int id = scene.optInt("id");
        if (id != 0 && !scenes.containsKey(id)) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        if (nameTaken(scenes, scene.optString("name"), id)) {
            return task(taskId, outcome(RET_NAME_EXISTS, null));
        }
        id = store(scenes, scene);
        JSONArray exceptions = new JSONArray();
        JSONArray executers = scene.optJSONArray("executers");
        for (int i = 0; executers != null && i < executers.length(); i++) {
            JSONObject executer = executers.getJSONObject(i);
            if (executer.optInt("kind") == 1) {
                JSONObject device = gateway.getDevice(executer.optString("sn"));
                if (device == null || device.optInt("state") != 1) {
                    exceptions.put(executer.optString("sn"));
                }
            }
        }
        JSONObject data = new JSONObject().put("id", id);
        return task(taskId, exceptions.length() > 0 ? outcome(1, data.put("exceptions", exceptions))
                : outcome(0, data.put("completed", 1)));
    }

    private JSONObject deleteScene(JSONObject data) throws JSONException {
        scenes.remove(find(scenes, data.getInt("id")).getInt("id"));
        return outcome(0, new JSONObject().put("completed", 1));
    }

    private JSONObject enableScene(JSONObject data) throws JSONException {
        find(scenes, data.getInt("id")).put("enable", data.getInt("enable"));
        return outcome(0, new JSONObject().put("completed", 1));
    }

    private Object renameScene(JSONObject data) throws JSONException {
        JSONObject scene = find(scenes, data.getInt("id"));
        if (nameTaken(scenes, data.getString("name"), scene.getInt("id"))) {
            throw new GatewayStandIn.Failure(RET_NAME_EXISTS);
        }
        scene.put("name", data.getString("name"));
        return null;
    }

    /**
     * Runs the scene: each device and group executer's on, level, kelvin and colour instructs set those states of its
     * devices (pushed as event/3), and a scene executer's run-scene instructs run those scenes, a few levels deep.
     */
    private Object runScene(int id, int depth) throws JSONException {
        JSONObject scene = find(scenes, id);
        if (scene.optInt("enable", 1) == 0) {
            throw new GatewayStandIn.Failure(RET_DISABLED);
        }
        JSONArray executers = scene.optJSONArray("executers");
        for (int i = 0; executers != null && i < executers.length(); i++) {
            JSONObject executer = executers.getJSONObject(i);
            JSONArray instructs = executer.optJSONArray("instructs");
            for (int j = 0; instructs != null && j < instructs.length(); j++) {
                JSONObject instruct = instructs.getJSONObject(j);
                int action = instruct.optInt("action");
                if (executer.optInt("kind") == 0) {
                    if (action == 2 && depth < 3 && scenes.containsKey(instruct.optInt("sceneId"))) {
                        runScene(instruct.optInt("sceneId"), depth + 1);
                    }
                    continue;
                }
                JSONObject changes = new JSONObject();
                if (action == 4) {
                    changes.put("on", instruct.optInt("on"));
                } else if (action == 5) {
                    changes.put("level", instruct.optDouble("level"));
                } else if (action == 6) {
                    changes.put("kelvin", instruct.optInt("kelvin"));
                } else if (action == 7) {
                    changes.put("rgb", instruct.optInt("color"));
                } else {
                    continue;
                }
                for (String sn : targets(executer)) {
                    gateway.pushDeviceState(sn, changes);
                }
            }
        }
        return null;
    }

    /** The sn of the executer's device (when the gateway has it), or of each device of its group. */
    private List<String> targets(JSONObject executer) {
        List<String> sns = new ArrayList<>();
        if (executer.optInt("kind") == 1) {
            if (gateway.getDevice(executer.optString("sn")) != null) {
                sns.add(executer.optString("sn"));
            }
            return sns;
        }
        for (JSONObject d : gateway.devices()) {
            if (d.optInt("devType") == executer.optInt("deviceType") && d.optInt("room") == executer.optInt("roomId")
                    && d.optInt("subgroup") == executer.optInt("groupId")) {
                sns.add(d.optString("sn"));
            }
        }
        return sns;
    }

    private Object taskOutcome(int taskId) {
        JSONObject outcome = tasks.get(taskId);
        if (outcome == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        if (outcome.optInt("ret") != 0) {
            throw new GatewayStandIn.Failure(outcome.optInt("ret"), outcome.opt("data"));
        }
        return outcome.opt("data");
    }

    /** A music device's song names {names, allNamesCrc}, from the device's "names". */
    private Object playList(String sn) throws JSONException {
        JSONObject device = gateway.getDevice(sn);
        if (device == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        JSONArray names = device.optJSONArray("names");
        names = names == null ? new JSONArray() : names;
        CRC32 crc = new CRC32();
        crc.update(names.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("names", new JSONArray(names.toString())).put("allNamesCrc", crc.getValue());
    }

    private Object deleteAutomation(int id) {
        automations.remove(find(automations, id).optInt("id"));
        return null;
    }

    /** ret 2 when another automation has the name; else kept (a new one gets the next id), answering {id}. */
    private Object saveAutomation(JSONObject automation) throws JSONException {
        int id = automation.optInt("id");
        if (id != 0 && !automations.containsKey(id)) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        if (nameTaken(automations, automation.optString("name"), id)) {
            throw new GatewayStandIn.Failure(RET_NAME_EXISTS);
        }
        return new JSONObject().put("id", store(automations, automation));
    }

    private Object task(int taskId, JSONObject outcome) {
        tasks.put(taskId, outcome);
        return null;
    }

    private static JSONObject outcome(int ret, JSONObject data) throws JSONException {
        return new JSONObject().put("ret", ret).putOpt("data", data);
    }

    /** Keeps item under its id, giving a new item (id 0) the next free id; returns the id. */
    private static int store(Map<Integer, JSONObject> items, JSONObject item) {
        try {
            int id = item.optInt("id");
            if (id == 0) {
                for (int known : items.keySet()) {
                    id = Math.max(id, known);
                }
                item.put("id", ++id);
            }
            items.put(id, item);
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(Map<Integer, JSONObject> items, int id) {
        JSONObject item = items.get(id);
        if (item == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return item;
    }

    private static boolean nameTaken(Map<Integer, JSONObject> items, String name, int id) {
        for (JSONObject item : items.values()) {
            if (item.optInt("id") != id && item.optString("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray list(Map<Integer, JSONObject> items) {
        JSONArray list = new JSONArray();
        for (JSONObject item : items.values()) {
            list.put(copy(item));
        }
        return list;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
