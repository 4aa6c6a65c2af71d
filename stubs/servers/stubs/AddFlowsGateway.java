/*
 * Stand-in part of the home gateway for adding devices, registering gateways and firmware updates. Devices near the
 * place that are in pairing mode wait here (pairing) until the gateway lets them join: a scan window (q61 {commType
 * 0 Zigbee or 4 RF, gw, duration s, 0 stops}) whose found devices q82 (no data) lists until the next window of the
 * kind opens, or an add task for one kind of device (q8 IK3, q12 IEC1, q53 iMusic1 {taskId, gw?}) that its poll (q9,
 * q13, q54 {taskId}) reports: {completed 0}
 * while waiting, {completed 1} with ret 0 once a device joined, ret RET_ENDED when the task ran out or was cancelled
 * (q52 cancels the tasks and registrations); q82 with an entries array is left to the q82 handler installed before
 * this part (ret RET_NOT_FOUND without one). q3 {taskId, mode, room, place, wifi?} registers the IG1-02 gateway whose
 * own Wi-Fi the phone is on (ret 101 when it is in the place, 103 when it cannot see the Wi-Fi); its poll q4 {taskId}
 * completes on the second poll: ret 104 for a wrong Wi-Fi password, else the gateway joins the place (ret 0, or 102
 * when it keeps its own network). q15 to q18 list, check, start and stop firmware updates of the devices for which
 * the gateway knows newer firmware (learnt from the published firmware at the last check); each list poll while
 * updating moves every device one step on (download, update, done; an offline device fails its download).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AddFlowsGateway {
    /** ret of an add task's poll when it ended without a device, and of an update request in the wrong mode. */
    public static final int RET_ENDED = 2;
    /** Update modes (q15's mode). */
    public static final int IDLE = 0, CHECKING = 1, UPDATING = 2, UPDATED = 3, STOPPED = 4;

    private static final Map<GatewayStandIn, AddFlowsGateway> OF = new WeakHashMap<>();

    private final GatewayStandIn gateway;
    /** Devices in pairing mode, each under the kind of add that takes it ("zigbee", "rf", "IK3", "IEC1", "iMusic1"). */
    private final List<Object[]> waiting = new ArrayList<>();
    /** Open scan windows: kind -> {gateway sn, end (ms)}. */
    private final Map<String, Object[]> windows = new HashMap<>();
    /** The devices that joined during each kind's last scan window, kept until the next window of the kind opens. */
    private final List<JSONObject> found = new ArrayList<>();
    private final Map<Integer, Task> tasks = new HashMap<>();
    /** The passwords of the Wi-Fi networks around (their names are DevicesGateway's ssids). */
    private final Map<String, String> passwords = new HashMap<>();
    /** The IG1-02 gateway whose own Wi-Fi the phone is on, not yet registered; null when none. */
    private JSONObject apGateway;
    /** Firmware versions by model: published (on the server) and known to the gateway since its last check. */
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> known = new HashMap<>();
    private int mode = IDLE;
    /** The devices of the update under way or ended: sn -> {status, progress, version}. */
    private final Map<String, JSONObject> updates = new LinkedHashMap<>();

    private static class Task {
        final String kind;
        final String gw;
        final long end;
        final JSONObject registration;
        String sn;
        boolean cancelled;
        int polls;

        Task(String kind, String gw, long end, JSONObject registration) {
            this.kind = kind;
            this.gw = gw;
            this.end = end;
            this.registration = registration;
        }
    }

    private AddFlowsGateway(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /** This part's state of the gateway g. */
    public static AddFlowsGateway of(GatewayStandIn g) {
        synchronized (OF) {
            return OF.get(g);
        }
    }

    static void install(GatewayStandIn g) {
        AddFlowsGateway s = new AddFlowsGateway(g);
        synchronized (OF) {
            OF.put(g, s);
        }
        String c = GatewayStandIn.CENTER;
        g.on(c, 61, (request, data) -> s.scanWindow((JSONObject) data));
        GatewayStandIn.Handler entries = g.handler(c, 82);
        g.on(c, 82, (request, data) -> {
            if (data == null) {
                return s.foundPage();
            }
            if (entries == null) {
                throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
            }
            return entries.handle(request, data);
        });
        g.on(c, 8, (request, data) -> s.startTask("IK3", (JSONObject) data));
        g.on(c, 12, (request, data) -> s.startTask("IEC1", (JSONObject) data));
        g.on(c, 53, (request, data) -> s.startTask("iMusic1", (JSONObject) data));
        for (int q : new int[]{9, 13, 54}) {
            g.on(c, q, (request, data) -> s.poll(((JSONObject) data).getInt("taskId")));
        }
        g.on(c, 52, (request, data) -> s.cancelTasks());
        g.on(c, 3, (request, data) -> s.register((JSONObject) data));
        g.on(c, 4, (request, data) -> s.registration(((JSONObject) data).getInt("taskId")));
        g.on(c, 15, (request, data) -> s.updateList((JSONObject) data));
        g.on(c, 16, (request, data) -> s.check());
        g.on(c, 17, (request, data) -> s.startUpdate((JSONObject) data));
        g.on(c, 18, (request, data) -> s.stopUpdate());
    }

    /** A device near the place in pairing mode; it joins when the gateway lets that kind of device in. */
    public void pairing(String kind, JSONObject device) {
        synchronized (gateway) {
            waiting.add(new Object[]{kind, device});
            joinWaiting();
        }
    }

    /** Whether a scan window for the kind ("zigbee", "rf") is open. */
    public boolean scanning(String kind) {
        synchronized (gateway) {
            return open(kind);
        }
    }

    /** A Wi-Fi network around the place, which the gateways can see and join with its password. */
    public void network(String ssid, String password) {
        synchronized (gateway) {
            DevicesGateway.of(gateway).ssids.add(ssid);
            passwords.put(ssid, password);
        }
    }

    /** Whether a gateway with this password would join the network ssid (it must see it). */
    public boolean canJoin(String ssid, String password) {
        synchronized (gateway) {
            return DevicesGateway.of(gateway).ssids.contains(ssid)
                    && (!passwords.containsKey(ssid) || passwords.get(ssid).equals(password));
        }
    }

    /** The IG1-02 gateway (its keys are DeviceBean's) whose own Wi-Fi the phone has joined. */
    public void apGateway(JSONObject device) {
        synchronized (gateway) {
            apGateway = device;
        }
    }

    /** Firmware of a model put on the server; the gateway learns of it at its next check (q16). */
    public void publish(String model, String version) {
        synchronized (gateway) {
            published.put(model, version);
        }
    }

    /** The gateway checks for new firmware, as q16 asks it to. */
    public void checkNow() {
        synchronized (gateway) {
            check();
        }
    }

    /**
     * Registers the gateway (its keys are DeviceBean's) in the place as registration (q3's data, or the packet an
     * IG1-03 gets over Bluetooth) asks: its room, main (mode 0) or sub-gateway, and network (1 Wi-Fi, 2 its own AP, 4
     * Ethernet; q3's without wifi is 2).
     */
    public void join(JSONObject device, JSONObject registration) throws JSONException {
        JSONObject wifi = registration.optJSONObject("wifi");
        JSONObject joined = new JSONObject(device.toString())
                .put("devType", 4)
                .put("room", registration.optInt("room", 1))
                .put("state", 1)
                .put("placeManager", registration.optInt("mode") == 0 ? 1 : 0)
                .put("network", registration.optInt("network", wifi == null ? 2 : 1));
        if (wifi != null) {
            joined.put("wifi", new JSONObject().put("ssid", wifi.getString("ssid")).put("state", 2)
                    .put("ip", gateway.host()));
        }
        gateway.putDevice(onEthernet(joined));
    }

    /** Gives device, when it is on Ethernet (network 4), the address the stand-in serves on as its eth; else no eth. */
    JSONObject onEthernet(JSONObject device) throws JSONException {
        return device.put("eth", device.optInt("network") == 4 ? new JSONObject().put("ip", gateway.host()) : null);
    }

    // ---------------------------------------------------------------------------------------------------------------

    private static String kindOf(int commType) {
        return commType == 4 ? "rf" : "zigbee";
    }

    private boolean open(String kind) {
        Object[] window = windows.get(kind);
        return window != null && (long) window[1] > System.currentTimeMillis();
    }

    /** q61: opens (a new window forgets what the last one found) or closes the scan window of the commType. */
    private Object scanWindow(JSONObject data) throws JSONException {
        String kind = kindOf(data.getInt("commType"));
        String gw = data.getString("gw");
        if (gateway.getDevice(gw) == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        int duration = data.getInt("duration");
        if (duration == 0) {
            windows.remove(kind);
            return null;
        }
        if (!open(kind)) {
            found.removeIf(d -> kind.equals(d.optString("kind")));
        }
        windows.put(kind, new Object[]{gw, System.currentTimeMillis() + duration * 1000L});
        joinWaiting();
        return null;
    }

    /** Lets each waiting device join whose kind has an open window or a running task. */
    private void joinWaiting() {
        for (int i = 0; i < waiting.size(); i++) {
            String kind = (String) waiting.get(i)[0];
            JSONObject device = (JSONObject) waiting.get(i)[1];
            String gw = null;
            Task task = null;
            if (open(kind)) {
                gw = (String) windows.get(kind)[0];
            } else {
                for (Task t : tasks.values()) {
                    if (t.kind.equals(kind) && t.sn == null && !t.cancelled && t.end > System.currentTimeMillis()) {
                        task = t;
                        gw = t.gw;
                    }
                }
            }
            if (gw == null) {
                continue;
            }
            try {
                JSONObject joined = new JSONObject(device.toString()).put("gw", gw).put("state", 1);
                gateway.putDevice(joined);
                if (task != null) {
                    task.sn = joined.getString("sn");
                } else {
                    found.add(new JSONObject(joined.toString()).put("kind", kind));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            waiting.remove(i--);
        }
    }

    /** q82 without data: the devices found by the last scan windows, open or closed, as one page. */
    private Object foundPage() throws JSONException {
        joinWaiting();
        JSONArray list = new JSONArray(found);
        return new JSONObject().put("start", 0).put("next", 0).put("total", list.length()).put("list", list);
    }

    /** q8, q12, q53: a 60 s add task on the gateway gw (the place's main gateway when none is named). */
    private Object startTask(String kind, JSONObject data) throws JSONException {
        String gw = data.optString("gw");
        if (gw.isEmpty()) {
            for (JSONObject d : gateway.devices()) {
                if (d.optInt("placeManager") == 1) {
                    gw = d.getString("sn");
                }
            }
        }
        if (gateway.getDevice(gw) == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        tasks.put(data.getInt("taskId"), new Task(kind, gw, System.currentTimeMillis() + 60_000, null));
        joinWaiting();
        return null;
    }

    private Task task(int taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return task;
    }

    /** q9, q13, q54. */
    private Object poll(int taskId) throws JSONException {
        joinWaiting();
        Task task = task(taskId);
        if (task.sn != null) {
            return new JSONObject().put("completed", 1).put("sn", task.sn);
        }
        if (task.cancelled || task.end <= System.currentTimeMillis()) {
            throw new GatewayStandIn.Failure(RET_ENDED, new JSONObject().put("completed", 1));
        }
        return new JSONObject().put("completed", 0);
    }

    /** q52: stops adding. */
    private Object cancelTasks() {
        for (Task task : tasks.values()) {
            task.cancelled = true;
        }
        return null;
    }

    /** q3: the IG1-02 on whose Wi-Fi the phone is starts registering. */
    private Object register(JSONObject data) throws JSONException {
        if (apGateway == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        if (gateway.getDevice(apGateway.getString("sn")) != null) {
            throw new GatewayStandIn.Failure(101);
        }
        JSONObject wifi = data.optJSONObject("wifi");
        if (wifi != null && !DevicesGateway.of(gateway).ssids.contains(wifi.getString("ssid"))) {
            throw new GatewayStandIn.Failure(103);
        }
        tasks.put(data.getInt("taskId"), new Task("IG1", apGateway.getString("sn"), Long.MAX_VALUE, data));
        return null;
    }

    /** q4: the registration joins on its second poll. */
    private Object registration(int taskId) throws JSONException {
        Task task = task(taskId);
        JSONObject done = new JSONObject().put("completed", 1);
        if (task.cancelled) {
            throw new GatewayStandIn.Failure(RET_ENDED, done);
        }
        if (task.sn == null && ++task.polls < 2) {
            return new JSONObject().put("completed", 0);
        }
        JSONObject wifi = task.registration.optJSONObject("wifi");
        if (wifi != null && !canJoin(wifi.getString("ssid"), wifi.optString("pwd"))) {
            throw new GatewayStandIn.Failure(104, done);
        }
        if (task.sn == null) {
            join(apGateway, task.registration);
            task.sn = task.gw;
            apGateway = null;
        }
        if (wifi == null) {
            throw new GatewayStandIn.Failure(102, done);
        }
        return done;
    }

    /** q15 {start, max, devTypes?, rooms?} -> {mode, start, next, list}; a poll while checking ends the check. */
    private Object updateList(JSONObject query) throws JSONException {
        int answered = mode;
        if (mode == CHECKING) {
            mode = IDLE;
        } else if (mode == UPDATING) {
            step();
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : gateway.devices()) {
            String sn = d.getString("sn");
            JSONObject state = updates.get(sn);
            if (answered == IDLE || answered == CHECKING) {
                String version = known.get(d.optString("model"));
                state = version == null || version.equals(d.optString("version")) ? null
                        : new JSONObject().put("status", 1).put("version", version).put("progress", 0);
            }
            if (state != null && in(query.optJSONArray("devTypes"), d.optInt("devType"))
                    && in(query.optJSONArray("rooms"), d.optInt("room"))) {
                rows.add(new JSONObject().put("id", sn).put("name", d.optString("name", sn))
                        .put("room", roomName(d.optInt("room"))).put("states", new JSONArray().put(state)));
            }
        }
        int start = query.optInt("start");
        JSONArray list = new JSONArray();
        for (int i = start; i < rows.size() && list.length() < query.optInt("max"); i++) {
            list.put(rows.get(i));
        }
        int end = start + list.length();
        return new JSONObject().put("mode", answered).put("start", start).put("next", end < rows.size() ? end : 0)
                .put("list", list);
    }

    /** Moves each device of the update one step: waiting, downloading, updating, updated (its version the new one). */
    private void step() throws JSONException {
        boolean running = false;
        for (Map.Entry<String, JSONObject> e : updates.entrySet()) {
            JSONObject state = e.getValue();
            JSONObject device = gateway.getDevice(e.getKey());
            int status = state.getInt("status");
            if (status == 1) {
                boolean online = device != null && device.optInt("state") == 1;
                state.put("status", online ? 2 : 3).put("progress", online ? 50 : 0);
            } else if (status == 2) {
                state.put("status", 5).put("progress", 50);
            } else if (status == 5) {
                state.put("status", 6).put("progress", 100);
                device.put("version", state.getString("version"));
            }
            running |= state.getInt("status") != 6 && state.getInt("status") != 3;
        }
        if (!running) {
            mode = UPDATED;
        }
    }

    /** q16: the gateway learns the published firmware; the next list poll ends the check. */
    private Object check() {
        if (mode == UPDATING) {
            throw new GatewayStandIn.Failure(RET_ENDED);
        }
        known.clear();
        known.putAll(published);
        updates.clear();
        mode = CHECKING;
        return null;
    }

    /** q17 {sns?}: updates the devices named, or every device with newer firmware. */
    private Object startUpdate(JSONObject data) throws JSONException {
        if (mode != IDLE) {
            throw new GatewayStandIn.Failure(RET_ENDED);
        }
        JSONArray sns = data == null ? null : data.optJSONArray("sns");
        updates.clear();
        for (JSONObject d : gateway.devices()) {
            String version = known.get(d.optString("model"));
            boolean named = sns == null;
            for (int i = 0; sns != null && i < sns.length(); i++) {
                named |= sns.getString(i).equals(d.getString("sn"));
            }
            if (named && version != null && !version.equals(d.optString("version"))) {
                updates.put(d.getString("sn"), new JSONObject().put("status", 1).put("version", version).put("progress", 0));
            }
        }
        if (updates.isEmpty()) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        mode = UPDATING;
        return null;
    }

    /** q18: the devices not yet updated keep their firmware (update failed). */
    private Object stopUpdate() throws JSONException {
        if (mode != UPDATING) {
            throw new GatewayStandIn.Failure(RET_ENDED);
        }
        for (JSONObject state : updates.values()) {
            if (state.getInt("status") != 6) {
                state.put("status", 7);
            }
        }
        mode = STOPPED;
        return null;
    }

    private String roomName(int id) throws JSONException {
        JSONArray rooms = gateway.settings().getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getInt("id") == id) {
                return rooms.getJSONObject(i).optString("name");
            }
        }
        return "";
    }

    private static boolean in(JSONArray filter, int value) {
        if (filter == null || filter.length() == 0) {
            return true;
        }
        for (int i = 0; i < filter.length(); i++) {
            if (filter.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
