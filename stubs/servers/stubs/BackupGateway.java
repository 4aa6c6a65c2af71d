/*
 * Stand-in part of the home gateway for system backups, restores and voice commands. A system backup (q75 state, q76
 * start with a comment, q77 stop) and a restore (q78 state, q79 start, q80 stop, q81 a device's data) run as tasks
 * whose progress and state follow the time passed since they started; a finished backup leaves its record with the
 * HTTP API stand-in, and a finished restore moves each old device's settings onto the device that replaces it. Each
 * voice device keeps its command list (q44 list, q45 add, q46 delete, q47 modify, q48 replace all, q49 defaults).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BackupGateway {
    /** How long a system backup runs, and a restore takes for each device. */
    public static final long BACKUP_MS = 3000, RESTORE_STEP_MS = 1000;
    /** ret of a request that does not fit the task's state (busy, or nothing to stop). */
    public static final int RET_STATE = 101;
    /** Voice command rets: the id is taken or unknown, the text is taken, the scene is unknown. */
    public static final int RET_VOICE_ID = 101, RET_VOICE_TEXT = 102, RET_VOICE_SCENE = 103;

    private static final Map<GatewayStandIn, BackupGateway> OF = new WeakHashMap<>();

    private final GatewayStandIn gateway;
    // system backup: state 0 none, 1 scheduled, 2 running, 4 done, 6 stopped; starter 1 automatic, 2 by hand
    private int backupState, starter = 1;
    private String comment = "";
    private long backupStart;
    private double backupProgress;
    private BackupApi backupApi;
    private String envKey;
    // restore: state 0 none, 1 running, 2 done, 3 failed, 4 stopped
    private int restoreState, aim;
    private long restoreStart;
    private final List<String> olds = new ArrayList<>(), news = new ArrayList<>();
    private final List<Integer> deviceStates = new ArrayList<>();
    // voice commands of each voice device, and the device's own defaults
    private final Map<String, List<JSONObject>> voices = new LinkedHashMap<>(), defaults = new LinkedHashMap<>();

    private BackupGateway(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    static void install(GatewayStandIn g) {
        BackupGateway b = new BackupGateway(g);
        synchronized (OF) {
            OF.put(g, b);
        }
        String c = GatewayStandIn.CENTER;
        g.on(c, 75, (request, data) -> b.backupStatus());
        g.on(c, 76, (request, data) -> {
            b.startBackup(((JSONObject) data).optString("comment"));
            return null;
        });
        g.on(c, 77, (request, data) -> b.stopBackup());
        g.on(c, 78, (request, data) -> b.restoreStatus());
        g.on(c, 79, (request, data) -> b.startRestore((JSONObject) data));
        g.on(c, 80, (request, data) -> b.stopRestore());
        g.on(c, 81, (request, data) -> {
            JSONObject device = g.getDevice(((JSONObject) data).getString("sn"));
            if (device == null) {
                throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
            }
            return new JSONObject(device.toString());
        });
        g.on(c, 44, (request, data) -> new JSONObject().put("list", b.listVoices(b.commands((JSONObject) data))));
        g.on(c, 45, (request, data) -> b.saveVoice(b.commands((JSONObject) data), ((JSONObject) data).getJSONObject("cmd"), true));
        g.on(c, 47, (request, data) -> b.saveVoice(b.commands((JSONObject) data), ((JSONObject) data).getJSONObject("cmd"), false));
        g.on(c, 46, (request, data) -> {
            int id = ((JSONObject) data).getInt("id");
            if (!b.commands((JSONObject) data).removeIf(v -> v.optInt("id") == id)) {
                throw new GatewayStandIn.Failure(RET_VOICE_ID);
            }
            return null;
        });
        g.on(c, 48, (request, data) -> {
            List<JSONObject> list = b.commands((JSONObject) data);
            JSONArray cmds = ((JSONObject) data).getJSONArray("cmds");
            List<JSONObject> all = new ArrayList<>();
            for (int i = 0; i < cmds.length(); i++) {
                b.check(all, cmds.getJSONObject(i), true);
                all.add(cmds.getJSONObject(i));
            }
            list.clear();
            list.addAll(all);
            return null;
        });
        g.on(c, 49, (request, data) -> {
            String sn = ((JSONObject) data).getString("sn");
            b.commands((JSONObject) data).clear();
            b.voices.get(sn).addAll(copies(b.defaults.get(sn)));
            return null;
        });
    }

    /** The backup part of the gateway g. */
    public static BackupGateway of(GatewayStandIn g) {
        synchronized (OF) {
            return OF.get(g);
        }
    }

    /** A finished system backup is recorded with the HTTP API stand-in, for the place with this key. */
    public void backUpTo(ApiServer api, String envKey) {
        synchronized (gateway) {
            this.backupApi = BackupApi.of(api);
            this.envKey = envKey;
        }
    }

    /** Schedules an automatic system backup to start in the given seconds. */
    public void scheduleBackup(int seconds) {
        synchronized (gateway) {
            backupState = 1;
            starter = 1;
            comment = "";
            backupProgress = 0;
            backupStart = System.currentTimeMillis() + seconds * 1000L;
        }
    }

    /** Makes sn a voice device whose defaults (and present commands) are the given ones. */
    public void putVoiceDevice(String sn, List<JSONObject> commands) {
        synchronized (gateway) {
            defaults.put(sn, copies(commands));
            voices.put(sn, copies(commands));
        }
    }

    /** Copies of the voice commands of sn. */
    public List<JSONObject> voiceCommands(String sn) {
        synchronized (gateway) {
            return copies(voices.get(sn));
        }
    }

    /** Whether the backup records of the place at the HTTP API stand-in hold the one with this id. */
    public boolean hasBackup(long id) {
        synchronized (gateway) {
            for (Map<String, Object> r : backupApi == null ? new ArrayList<Map<String, Object>>() : backupApi.records(envKey)) {
                if ((Long) r.get("id") == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Starts a restore {aim, devices?, deviceSubs?}: ret 101 while one runs. */
    public Object startRestore(JSONObject task) throws JSONException {
        synchronized (gateway) {
            updateRestore();
            if (restoreState == 1) {
                throw new GatewayStandIn.Failure(RET_STATE);
            }
            aim = task.getInt("aim");
            olds.clear();
            news.clear();
            deviceStates.clear();
            JSONArray devices = task.optJSONArray("devices"), subs = task.optJSONArray("deviceSubs");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                String old = devices.getString(i), sub = subs != null && i < subs.length() ? subs.getString(i) : null;
                JSONObject oldDevice = gateway.getDevice(old), newDevice = sub == null ? null : gateway.getDevice(sub);
                olds.add(old);
                news.add(sub);
                // 101 old device unknown, 102 new device unknown, 103 not of the same type, else waiting
                deviceStates.add(oldDevice == null ? 101 : sub != null && newDevice == null ? 102
                        : newDevice != null && newDevice.optInt("devType") != oldDevice.optInt("devType") ? 103 : 0);
            }
            restoreState = 1;
            restoreStart = System.currentTimeMillis();
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void startBackup(String comment) {
        updateBackup();
        if (backupState == 1 || backupState == 2) {
            throw new GatewayStandIn.Failure(RET_STATE);
        }
        backupState = 2;
        starter = 2;
        this.comment = comment;
        backupProgress = 0;
        backupStart = System.currentTimeMillis();
    }

    private Object stopBackup() {
        updateBackup();
        if (backupState != 2) {
            throw new GatewayStandIn.Failure(RET_STATE);
        }
        backupState = 6;
        return null;
    }

    /** {starter, comment, progress, state, countdown}: countdown is the seconds until a scheduled backup starts. */
    private JSONObject backupStatus() throws JSONException {
        updateBackup();
        long countdown = backupState == 1 ? Math.max(1, (backupStart - System.currentTimeMillis() + 999) / 1000) : 0;
        return new JSONObject().put("starter", starter).put("comment", comment).put("progress", backupProgress)
                .put("state", backupState).put("countdown", countdown);
    }

    private void updateBackup() {
        long now = System.currentTimeMillis();
        if (backupState == 1 && now >= backupStart) {
            backupState = 2;
        }
        if (backupState == 2) {
            backupProgress = Math.min(100, Math.floor((now - backupStart) * 1000.0 / BACKUP_MS) / 10);
            if (now - backupStart >= BACKUP_MS) {
                backupState = 4;
                if (backupApi != null) {
                    try {
                        backupApi.addBackupRecord(envKey, starter, comment, new JSONObject().put("place",
                                new JSONObject().put("id", gateway.getPlaceId()).put("addr", gateway.getAddr()))
                                .put("network", 4).put("devices", gateway.deviceSns().size()).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private Object stopRestore() {
        updateRestore();
        if (restoreState != 1) {
            throw new GatewayStandIn.Failure(RET_STATE);
        }
        restoreState = 4;
        for (int i = 0; i < deviceStates.size(); i++) {
            if (deviceStates.get(i) < 2) {
                deviceStates.set(i, 3);
            }
        }
        return null;
    }

    /** {state, aim, progress, devices, devicesStates, deviceSubs}. */
    private JSONObject restoreStatus() throws JSONException {
        updateRestore();
        JSONObject status = new JSONObject().put("state", restoreState);
        if (restoreState != 0) {
            int done = 0;
            for (int s : deviceStates) {
                done += s == 2 || s > 100 ? 1 : 0;
            }
            status.put("aim", aim).put("progress", deviceStates.isEmpty() ? 100 : done * 100.0 / deviceStates.size())
                    .put("devices", new JSONArray(olds)).put("devicesStates", new JSONArray(deviceStates));
            if (!news.contains(null)) {
                status.put("deviceSubs", new JSONArray(news));
            }
        }
        return status;
    }

    /**
     * Device i is restored RESTORE_STEP_MS * (i + 1) after the start: a replacing device takes the old one's name,
     * room and subgroup, and the old one leaves the place.
     */
    private void updateRestore() {
        if (restoreState != 1) {
            return;
        }
        long steps = (System.currentTimeMillis() - restoreStart) / RESTORE_STEP_MS;
        boolean anyRestored = false;
        for (int i = 0; i < deviceStates.size(); i++) {
            if (deviceStates.get(i) == 0 && i < steps) {
                deviceStates.set(i, 2);
                String sub = news.get(i);
                if (sub != null) {
                    JSONObject old = gateway.getDevice(olds.get(i)), device = gateway.getDevice(sub);
                    for (String key : new String[] {"name", "room", "subgroup"}) {
                        try {
                            device.putOpt(key, old.opt(key));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    gateway.removeDevice(olds.get(i));
                }
            }
            anyRestored |= deviceStates.get(i) == 2;
        }
        if (steps >= deviceStates.size()) {
            restoreState = anyRestored || deviceStates.isEmpty() ? 2 : 3;
        }
    }

    private List<JSONObject> commands(JSONObject data) throws JSONException {
        List<JSONObject> list = voices.get(data.getString("sn"));
        if (list == null) {
            throw new GatewayStandIn.Failure(GatewayStandIn.RET_NOT_FOUND);
        }
        return list;
    }

    /** The commands, each with the name of the scene a type 1 command runs. */
    private JSONArray listVoices(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject v : copies(list)) {
            JSONObject scene = v.optInt("type") == 1 ? ScenesGateway.of(gateway).getScene(v.optInt("sceneId")) : null;
            array.put(v.putOpt("sceneName", scene == null ? null : scene.optString("name")));
        }
        return array;
    }

    private Object saveVoice(List<JSONObject> list, JSONObject cmd, boolean add) throws JSONException {
        check(list, cmd, add);
        list.removeIf(v -> v.optInt("id") == cmd.optInt("id"));
        cmd.remove("sceneName");
        list.add(cmd);
        list.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        return null;
    }

    /** 101 for an id taken (add) or unknown (modify), 102 for a text another command has, 103 for an unknown scene. */
    private void check(List<JSONObject> list, JSONObject cmd, boolean add) {
        boolean known = false;
        for (JSONObject v : list) {
            if (v.optInt("id") == cmd.optInt("id")) {
                known = true;
            } else if (v.optString("text").equals(cmd.optString("text"))) {
                throw new GatewayStandIn.Failure(RET_VOICE_TEXT);
            }
        }
        if (known == add) {
            throw new GatewayStandIn.Failure(RET_VOICE_ID);
        }
        if (cmd.optInt("type") == 1 && ScenesGateway.of(gateway).getScene(cmd.optInt("sceneId")) == null) {
            throw new GatewayStandIn.Failure(RET_VOICE_SCENE);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : list == null ? new ArrayList<JSONObject>() : list) {
            try {
                copy.add(new JSONObject(o.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }
}
