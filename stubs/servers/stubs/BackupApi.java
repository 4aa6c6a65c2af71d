/*
 * Stand-in part of the HTTP API server for device files and gateway backups: it keeps the files a place uploads (scene
 * backups: upload, page, delete, share to another place's key, download) and the records of the gateway's system
 * backups (list, delete), in memory. Every answer is computed from that state and the request; a place's files and
 * records are reached only by its owner's session.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BackupApi {
    private static final Map<ApiServer, BackupApi> OF = new WeakHashMap<>();

    /** A device file of a place; a shared one is a copy that names the place it came from. */
    public static final class DeviceFile {
        public final long id, createTime;
        public final String envKey;
        public final int fileType;
        public final byte[] bytes;
        public final ApiServer.Place from;

        DeviceFile(long id, String envKey, int fileType, byte[] bytes, ApiServer.Place from) {
            this.id = id;
            this.envKey = envKey;
            this.fileType = fileType;
            this.bytes = bytes;
            this.from = from;
            this.createTime = System.currentTimeMillis();
        }
    }

    private final ApiServer api;
    private final List<DeviceFile> files = new ArrayList<>();
    /** envKey -> the place's gateway backup records, oldest first. */
    private final Map<String, List<Map<String, Object>>> records = new LinkedHashMap<>();
    private long lastId;

    private BackupApi(ApiServer api) {
        this.api = api;
    }

    static void install(ApiServer api) {
        BackupApi b = new BackupApi(api);
        synchronized (OF) {
            OF.put(api, b);
        }
        api.route("GET", "/device-file/getDeviceFilePage", true, b::filePage);
        api.route("POST", "/device-file/uploadDeviceFile", true, b::upload);
        api.route("POST", "/device-file/deleteDeviceFile", true, c -> {
            DeviceFile f = b.ownFile(c);
            if (f == null) {
                return ApiServer.Reply.fail(400, "file not found");
            }
            b.files.remove(f);
            return ApiServer.Reply.ok(null);
        });
        api.route("POST", "/device-file/shareDeviceFile", true, b::share);
        api.route("GET", "/device-file/download", true, c -> {
            DeviceFile f = b.ownFile(c);
            return f == null ? ApiServer.Reply.fail(404, "file not found").withStatus(404)
                    : ApiServer.Reply.bytes("application/zip", f.bytes);
        });
        api.route("GET", "/device-file/getBackupFileList", true, c -> {
            if (b.ownPlace(c, c.param("envKey")) == null) {
                return ApiServer.Reply.fail(400, "place not found");
            }
            List<Map<String, Object>> list = new ArrayList<>(b.records.getOrDefault(c.param("envKey"), new ArrayList<>()));
            if ("true".equals(c.param("orderDesc"))) {
                java.util.Collections.reverse(list);
            }
            return ApiServer.Reply.ok(list);
        });
        api.route("DELETE", "/device-file/deleteDeviceBackupFile", true, c -> {
            long id = Long.parseLong(String.valueOf(c.param("id")));
            for (Map.Entry<String, List<Map<String, Object>>> e : b.records.entrySet()) {
                if (b.ownPlace(c, e.getKey()) != null && e.getValue().removeIf(r -> ((Long) r.get("id")) == id)) {
                    return ApiServer.Reply.ok(null);
                }
            }
            return ApiServer.Reply.fail(400, "backup not found");
        });
    }

    /** The backup part of the server api. */
    public static BackupApi of(ApiServer api) {
        synchronized (OF) {
            return OF.get(api);
        }
    }

    /**
     * Keeps a record of a gateway backup of the place: method 1 automatic, 2 by hand, and the gateway's base info (a
     * JSON object); returns its id.
     */
    public long addBackupRecord(String envKey, int method, String comment, String baseInfo) {
        synchronized (api) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", ++lastId);
            r.put("time", System.currentTimeMillis());
            r.put("method", method);
            r.put("comment", comment);
            r.put("baseInfo", com.google.gson.JsonParser.parseString(baseInfo));
            records.computeIfAbsent(envKey, k -> new ArrayList<>()).add(r);
            return lastId;
        }
    }

    /** The place's backup records, oldest first. */
    public List<Map<String, Object>> records(String envKey) {
        synchronized (api) {
            return new ArrayList<>(records.getOrDefault(envKey, new ArrayList<>()));
        }
    }

    /** The files the place holds, oldest first. */
    public List<DeviceFile> files(String envKey) {
        synchronized (api) {
            List<DeviceFile> list = new ArrayList<>();
            for (DeviceFile f : files) {
                if (f.envKey.equals(envKey)) {
                    list.add(f);
                }
            }
            return list;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    private ApiServer.Place ownPlace(ApiServer.Call c, String envKey) {
        ApiServer.Place p = envKey == null ? null : api.findPlace(envKey);
        return p != null && p.owner == c.accountId ? p : null;
    }

    /** The file named by the "id" parameter, when it is in a place of the caller. */
    private DeviceFile ownFile(ApiServer.Call c) {
        for (DeviceFile f : files) {
            if (String.valueOf(f.id).equals(c.param("id")) && ownPlace(c, f.envKey) != null) {
                return f;
            }
        }
        return null;
    }

    /** {list, total, pageNum, pageSize}: the place's files of the fileType, newest first. */
    private ApiServer.Reply filePage(ApiServer.Call c) {
        if (ownPlace(c, c.param("envKey")) == null) {
            return ApiServer.Reply.fail(400, "place not found");
        }
        int page = Math.max(1, Integer.parseInt(c.param("pageNum")));
        int size = Math.max(1, Integer.parseInt(c.param("pageSize")));
        List<Map<String, Object>> all = new ArrayList<>();
        for (DeviceFile f : files(c.param("envKey"))) {
            if (String.valueOf(f.fileType).equals(c.param("fileType"))) {
                all.add(0, json(f, c));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
        data.put("total", all.size());
        data.put("pageNum", page);
        data.put("pageSize", size);
        return ApiServer.Reply.ok(data);
    }

    private Map<String, Object> json(DeviceFile f, ApiServer.Call c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("size", f.bytes.length);
        m.put("url", "http://" + c.headers.getFirst("Host") + "/device-file/download?id=" + f.id);
        m.put("createTime", f.createTime);
        m.put("shared", f.from != null);
        if (f.from != null) {
            m.put("place", f.from.json());
        }
        return m;
    }

    /** A multipart form with the fields envKey and fileType and one "file" part. */
    private ApiServer.Reply upload(ApiServer.Call c) {
        Map<String, byte[]> parts = multipart(c);
        String envKey = parts.containsKey("envKey") ? new String(parts.get("envKey"), StandardCharsets.UTF_8) : null;
        if (ownPlace(c, envKey) == null) {
            return ApiServer.Reply.fail(400, "place not found");
        }
        if (!parts.containsKey("file") || parts.get("file").length == 0) {
            return ApiServer.Reply.fail(400, "no file");
        }
        int type = Integer.parseInt(new String(parts.getOrDefault("fileType", "0".getBytes()), StandardCharsets.UTF_8));
        files.add(new DeviceFile(++lastId, envKey, type, parts.get("file"), null));
        return ApiServer.Reply.ok(null);
    }

    /** Copies a file of the caller's place to the place whose key is envKey, which may be anybody's. */
    private ApiServer.Reply share(ApiServer.Call c) {
        DeviceFile f = ownFile(c);
        ApiServer.Place to = api.findPlace(String.valueOf(c.param("envKey")));
        if (f == null) {
            return ApiServer.Reply.fail(400, "file not found");
        }
        if (f.from != null) {
            return ApiServer.Reply.fail(400, "a shared file cannot be shared again");
        }
        if (to == null) {
            return ApiServer.Reply.fail(400, "no place has this key");
        }
        if (to.key.equals(f.envKey)) {
            return ApiServer.Reply.fail(400, "the file is already in this place");
        }
        files.add(new DeviceFile(++lastId, to.key, f.fileType, f.bytes, api.findPlace(f.envKey)));
        return ApiServer.Reply.ok(null);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(ApiServer.Call c) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(c.headers.getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
