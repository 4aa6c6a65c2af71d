/*
 * Stand-in for the app's HTTP API server (the host ApiUrls names; setting.apiUrl) and for the ip-api batch lookup
 * (setting.ipApiUrl): a sign-in service, so a plain stand-in, not a rebuild. It runs on the JDK's HttpServer on a free
 * loopback port and keeps everything in memory: accounts, image codes, the SMS and e-mail codes it "sends", login
 * sessions (terminals) and places (envs). Every answer is computed from that state and the request. Replies use the
 * envelope {code, msg, data} that ResponseParser reads: 200 ok, 201 a code already sent and still valid, 401 no valid
 * session, 400 any other refusal. The session id goes in a "sessionId" header, a "sessionId" cookie (login sets it)
 * or a "sessionId" query parameter. POST parameters are read from a form-encoded or a JSON-object body.
 * A test plays the person: it reads the image code and the codes sent to a phone or e-mail through the methods below.
 * Later areas add their routes with route(...).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
    /** opType values the app sends: 2 register, 3 reset password, 5 login, 6 place handover. */
    public static final int OP_REGISTER = 2, OP_RESET = 3, OP_LOGIN = 5, OP_HANDOVER = 6;
    private static final long CODE_RESEND_MS = 60_000, CODE_VALID_MS = 300_000;

    /** A route's work: a reply computed from the call (and the state). */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: method, path, query and body parameters, raw body, headers, caller IP, logged-in account id. */
    public static final class Call {
        public final String method, path, ip;
        public final Map<String, String> query, form;
        public final byte[] body;
        public final Headers headers;
        /** The account id of a valid session, or 0. */
        public long accountId;

        Call(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            ip = ex.getRemoteAddress().getAddress().getHostAddress();
            headers = ex.getRequestHeaders();
            this.body = body;
            query = decodeForm(ex.getRequestURI().getRawQuery());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            form = new HashMap<>();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    form.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else if (!text.startsWith("[") && !String.valueOf(headers.getFirst("Content-Type")).contains("multipart")) {
                form.putAll(decodeForm(text));
            }
        }

        /** A query parameter, else a body parameter, else null. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An HTTP reply: status, content type, body and extra headers. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply envelope(int code, String msg, Object data) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("msg", msg);
            if (data != null) {
                m.put("data", data);
            }
            return json(m);
        }

        public static Reply ok(Object data) {
            return envelope(200, "ok", data);
        }

        public static Reply fail(int code, String msg) {
            return envelope(code, msg, null);
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        Reply withStatus(int status) {
            return new Reply(status, type, body);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A place (env): key (envKey), id (server topic s/<id>), addr (gateway topic P/<addr>), name, owner account id. */
    public static final class Place {
        public final String key, id;
        public final long addr;
        public String name;
        public long owner;

        Place(String key, String id, long addr, String name, long owner) {
            this.key = key;
            this.id = id;
            this.addr = addr;
            this.name = name;
            this.owner = owner;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("id", id);
            m.put("addr", addr);
            m.put("name", name);
            return m;
        }
    }

    /** A login session (terminal); status 1 logged in, 0 logged out. */
    public static final class Terminal {
        public final long id, accountId, loginTime;
        public final String sessionId, ip, deviceName;
        public int status = 1;

        Terminal(long id, long accountId, String sessionId, String ip, String deviceName, long loginTime) {
            this.id = id;
            this.accountId = accountId;
            this.sessionId = sessionId;
            this.ip = ip;
            this.deviceName = deviceName;
            this.loginTime = loginTime;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("sessionId", sessionId);
            m.put("ip", ip);
            m.put("deviceName", deviceName);
            m.put("loginTime", loginTime);
            m.put("status", status);
            return m;
        }
    }

    private static final class Account {
        final long id;
        final String phone, email, userKey;
        String password;
        final Set<Long> mqttIds = new HashSet<>();

        Account(long id, String name, String password) {
            this.id = id;
            this.phone = name.contains("@") ? null : name;
            this.email = name.contains("@") ? name : null;
            this.password = password;
            this.userKey = UUID.randomUUID().toString().replace("-", "");
        }

        String name() {
            return phone != null ? phone : email;
        }
    }

    private static final class Route {
        final String method;
        final boolean login;
        final Handler handler;

        Route(String method, boolean login, Handler handler) {
            this.method = method;
            this.login = login;
            this.handler = handler;
        }
    }

    private static final class SentCode {
        final String code, envKey;
        final int op;
        final long time;

        SentCode(String code, int op, String envKey, long time) {
            this.code = code;
            this.op = op;
            this.envKey = envKey;
            this.time = time;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<String, Route> routes = new HashMap<>();
    private final Random random = new Random();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final List<Terminal> terminals = new ArrayList<>();
    private final Map<String, SentCode> sentCodes = new HashMap<>();
    private final Map<String, String> ipCities = new HashMap<>();
    private final Set<Integer> imageCodeAlways = new HashSet<>(List.of(OP_REGISTER, OP_RESET, OP_HANDOVER));
    private String imageCode;
    private int loginFailures, placeCount;
    private long lastMqttId;
    private HttpServer server;

    public ApiServer() {
        route("GET", "/isNeedImageCodeSecurity", false, c -> Reply.ok(Map.of("imageCode", imageCodeNeeded(intParam(c, "opType", 0)))));
        route("GET", "/sendImageCode", false, this::sendImageCode);
        route("POST", "/loginPassword", false, this::login);
        route("GET", "/sendSmsCodeSecurity", false, c -> sendAccountCode(c, c.param("phone"), false));
        route("GET", "/sendEmailCodeSecurity", false, c -> sendAccountCode(c, c.param("email"), true));
        route("POST", "/registerPhone", false, c -> setPassword(c, c.param("phone"), c.param("smsCode"), OP_REGISTER));
        route("POST", "/registerEmail", false, c -> setPassword(c, c.param("email"), c.param("emailCode"), OP_REGISTER));
        route("POST", "/resetPasswordPhone", false, c -> setPassword(c, c.param("phone"), c.param("smsCode"), OP_RESET));
        route("POST", "/resetPasswordEmail", false, c -> setPassword(c, c.param("email"), c.param("emailCode"), OP_RESET));
        route("GET", "/env/queryEnvList", true, c -> Reply.ok(placesOf(c.accountId)));
        route("POST", "/env/createEnv", true, this::createPlace);
        route("POST", "/env/editEnv", true, this::renamePlace);
        route("POST", "/env/deleteEnv", true, this::deletePlace);
        route("POST", "/env/sendApplyCodeSecurity", true, this::sendHandoverCode);
        route("POST", "/env/commitApply", true, this::commitHandover);
        route("GET", "/terminal/queryPage", true, this::terminalPage);
        route("*", "/terminal/logout", true, this::terminalLogout);
        route("*", "/logout", true, c -> {
            sessionOf(c).status = 0;
            return Reply.envelope(200, "logged out", null);
        });
        route("POST", "/batch", false, this::ipBatch);
        route("GET", "/agreement", false, c -> Reply.html(page("User agreement",
                "By using this app you agree to use it for your own home and to keep your account details private.")));
        route("GET", "/privacy", false, c -> Reply.html(page("Privacy policy",
                "This app keeps your account, places and devices on the server only to run your home.")));
        SceneEditorPage.install(this);
        BackupApi.install(this);
        WeatherApi.install(this);
    }

    /** Adds a route; method "*" takes any method; login routes answer 401 without a valid session. */
    public synchronized void route(String method, String path, boolean login, Handler handler) {
        routes.put(path, new Route(method, login, handler));
    }

    public ApiServer start() {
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

    /** The base URL, for setting.apiUrl and setting.ipApiUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- test side ----

    /** Adds an account: a phone number, or an e-mail address (it holds "@"). Returns its user id. */
    public synchronized long addAccount(String account, String password) {
        Account a = new Account(accounts.size() + 1, account, password);
        accounts.add(a);
        return a.id;
    }

    public synchronized boolean checkPassword(String account, String password) {
        Account a = find(account);
        return a != null && a.password.equals(password);
    }

    /** The text of the last image code served (what a person reads off the picture), or null once used. */
    public synchronized String getImageCode() {
        return imageCode;
    }

    /** Makes the image code always needed (or not) for an opType; by default 2, 3 and 6 always need it, 5 after a wrong password. */
    public synchronized void setImageCodeAlways(int opType, boolean always) {
        if (always) {
            imageCodeAlways.add(opType);
        } else {
            imageCodeAlways.remove(opType);
        }
    }

    /** The last code sent to a phone or e-mail address, or null. */
    public synchronized String getLastCode(String phoneOrEmail) {
        SentCode s = sentCodes.get(phoneOrEmail);
        return s == null ? null : s.code;
    }

    public synchronized Place addPlace(String account, String name) {
        return newPlace(find(account).id, name);
    }

    /** The place with this key (envKey), or null. */
    public synchronized Place findPlace(String key) {
        for (Place p : places) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }

    public synchronized List<Place> getPlaces(String account) {
        Account a = find(account);
        List<Place> list = new ArrayList<>();
        for (Place p : places) {
            if (a != null && p.owner == a.id) {
                list.add(p);
            }
        }
        return list;
    }

    /** Logs the account in from another device, as if that device had called /loginPassword. */
    public synchronized Terminal addTerminal(String account, String deviceName, String ip) {
        return newTerminal(find(account).id, ip, deviceName);
    }

    public synchronized List<Terminal> getTerminals(String account) {
        Account a = find(account);
        List<Terminal> list = new ArrayList<>();
        for (Terminal t : terminals) {
            if (a != null && t.accountId == a.id) {
                list.add(t);
            }
        }
        return list;
    }

    /** The city the IP lookup gives for a public IP; other IPs answer "fail" (private, reserved, or no data). */
    public synchronized void setIpCity(String ip, String city) {
        ipCities.put(ip, city);
    }

    // ---- dispatch ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Call call = new Call(ex, body);
            synchronized (this) {
                reply = dispatch(call);
            }
        } catch (Exception e) {
            reply = Reply.fail(500, String.valueOf(e)).withStatus(500);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Call call) throws Exception {
        Route r = routes.get(call.path);
        if (r == null) {
            return Reply.fail(404, "no such path: " + call.path).withStatus(404);
        }
        if (!r.method.equals("*") && !r.method.equals(call.method)) {
            return Reply.fail(405, call.method + " not allowed on " + call.path).withStatus(405);
        }
        Terminal t = sessionOf(call);
        call.accountId = t == null ? 0 : t.accountId;
        if (r.login && t == null) {
            return Reply.fail(401, "not logged in or session expired");
        }
        return r.handler.handle(call);
    }

    private Terminal sessionOf(Call call) {
        String id = call.headers.getFirst("sessionId");
        String cookie = call.headers.getFirst("Cookie");
        if (id == null && cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionId")) {
                    id = kv[1];
                }
            }
        }
        if (id == null) {
            id = call.query.get("sessionId");
        }
        for (Terminal t : terminals) {
            if (t.status == 1 && t.sessionId.equals(id)) {
                return t;
            }
        }
        return null;
    }

    // ---- routes ----

    private Reply sendImageCode(Call c) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        imageCode = code.toString();
        return Reply.bytes("image/png", png(imageCode));
    }

    private Reply login(Call c) {
        if (imageCodeNeeded(OP_LOGIN) && !takeImageCode(c.param("imageCode"))) {
            return Reply.fail(400, "wrong image code");
        }
        Account a = find(c.param("username"));
        if (a == null || !a.password.equals(c.param("password"))) {
            loginFailures++;
            return Reply.fail(400, "wrong account or password");
        }
        loginFailures = 0;
        long mqttId = parseLong(c.param("mqttId"), 0);
        if (!a.mqttIds.contains(mqttId)) {
            mqttId = lastMqttId = Math.max(System.currentTimeMillis(), lastMqttId + 1);
            a.mqttIds.add(mqttId);
        }
        String device = c.param("clientInfo");
        Terminal t = newTerminal(a.id, c.ip, device == null || device.isEmpty() ? "unknown" : device);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        user.put("username", a.name());
        user.put("phone", a.phone);
        user.put("email", a.email);
        user.put("userKey", a.userKey);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sessionId", t.sessionId);
        data.put("userInfo", user);
        data.put("mqttId", mqttId);
        return Reply.ok(data).header("Set-Cookie", "sessionId=" + t.sessionId + "; Path=/");
    }

    private Reply sendAccountCode(Call c, String target, boolean email) {
        int op = intParam(c, "opType", 0);
        if (!validAccount(target, email)) {
            return Reply.fail(400, email ? "invalid e-mail address" : "invalid phone number");
        }
        if (op != OP_REGISTER && op != OP_RESET) {
            return Reply.fail(400, "unknown opType " + op);
        }
        if (imageCodeNeeded(op) && !takeImageCode(c.param("imageCode"))) {
            return Reply.fail(400, "wrong image code");
        }
        if (op == OP_REGISTER && find(target) != null) {
            return Reply.fail(400, "account already registered");
        }
        if (op == OP_RESET && find(target) == null) {
            return Reply.fail(400, "account not registered");
        }
        return sendCode(target, op, null);
    }

    /** Registers (OP_REGISTER) or resets the password of (OP_RESET) an account after checking the code sent to it. */
    private Reply setPassword(Call c, String target, String code, int op) {
        String password = c.param("password");
        if (target == null || target.isEmpty()) {
            return Reply.fail(400, "account missing");
        }
        if (password == null || password.length() < 6) {
            return Reply.fail(400, "password shorter than 6 characters");
        }
        if (!password.equals(c.param("repassword"))) {
            return Reply.fail(400, "passwords differ");
        }
        Account a = find(target);
        if (op == OP_REGISTER ? a != null : a == null) {
            return Reply.fail(400, op == OP_REGISTER ? "account already registered" : "account not registered");
        }
        if (!takeCode(target, op, null, code)) {
            return Reply.fail(400, "wrong or expired verification code");
        }
        if (a == null) {
            addAccount(target, password);
        } else {
            a.password = password;
        }
        return Reply.ok(null);
    }

    private Reply createPlace(Call c) {
        String name = c.param("envName");
        if (name == null || name.trim().isEmpty()) {
            return Reply.fail(400, "place name missing");
        }
        newPlace(c.accountId, name);
        return Reply.ok(null);
    }

    private Reply renamePlace(Call c) {
        Place p = ownPlace(c);
        String name = c.param("envName");
        if (p == null) {
            return Reply.fail(400, "place not found");
        }
        if (name == null || name.trim().isEmpty()) {
            return Reply.fail(400, "place name missing");
        }
        p.name = name;
        return Reply.ok(null);
    }

    private Reply deletePlace(Call c) {
        Place p = ownPlace(c);
        if (p == null) {
            return Reply.fail(400, "place not found");
        }
        places.remove(p);
        return Reply.ok(null);
    }

    private Reply sendHandoverCode(Call c) {
        String target = c.param("account");
        if (ownPlace(c) == null) {
            return Reply.fail(400, "place not found");
        }
        if (imageCodeNeeded(OP_HANDOVER) && !takeImageCode(c.param("imageCode"))) {
            return Reply.fail(400, "wrong image code");
        }
        Account to = find(target);
        if (to == null) {
            return Reply.fail(400, "account not registered");
        }
        if (to.id == c.accountId) {
            return Reply.fail(400, "the place is already yours");
        }
        return sendCode(target, OP_HANDOVER, c.param("envKey"));
    }

    private Reply commitHandover(Call c) {
        String target = c.param("account");
        Place p = ownPlace(c);
        Account to = find(target);
        if (p == null) {
            return Reply.fail(400, "place not found");
        }
        if (to == null) {
            return Reply.fail(400, "account not registered");
        }
        if (!takeCode(target, OP_HANDOVER, p.key, c.param("applyCode"))) {
            return Reply.fail(400, "wrong or expired verification code");
        }
        p.owner = to.id;
        return Reply.ok(null);
    }

    private Reply terminalPage(Call c) {
        int pageNum = intParam(c, "pageNum", 1), pageSize = intParam(c, "pageSize", 10);
        String status = c.param("status");
        List<Terminal> mine = new ArrayList<>();
        for (Terminal t : terminals) {
            if (t.accountId == c.accountId && (status == null || status.equals(String.valueOf(t.status)))) {
                mine.add(t);
            }
        }
        mine.sort(Comparator.comparingLong((Terminal t) -> t.loginTime).thenComparingLong(t -> t.id).reversed());
        List<Object> list = new ArrayList<>();
        for (int i = (pageNum - 1) * pageSize; i >= 0 && i < mine.size() && i < pageNum * pageSize; i++) {
            list.add(mine.get(i).json());
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("totalPage", pageSize < 1 ? 0 : (mine.size() + pageSize - 1) / pageSize);
        page.put("totalCount", mine.size());
        page.put("list", list);
        return Reply.ok(page);
    }

    private Reply terminalLogout(Call c) {
        long id = parseLong(c.param("id"), -1);
        for (Terminal t : terminals) {
            if (t.id == id && t.accountId == c.accountId && t.status == 1) {
                t.status = 0;
                return Reply.envelope(200, "logged out", null);
            }
        }
        return Reply.fail(400, "terminal not found");
    }

    /** ip-api's batch form: a JSON array of IPs (or of {query}) in, one {status, city | message, query} each out. */
    private Reply ipBatch(Call c) {
        // ip-api also accepts fields as a numeric bit mask, but here the value is only split on
        // commas. A numeric mask therefore matches no key, and each entry comes back as an empty
        // object.
        String fields = c.param("fields");
        List<Object> out = new ArrayList<>();
        // Every element of the array gets an answer, however many there are, and calls are never
        // throttled. ip-api's batch endpoint takes at most 100 queries per request and limits each
        // caller to a few batch requests per minute.
        for (JsonElement e : JsonParser.parseString(c.bodyText()).getAsJsonArray()) {
            // For an object entry, only its query is read. ip-api also honours per-entry fields
            // and lang there, and this stub ignores both.
            String ip = e.isJsonObject() ? ((JsonObject) e).get("query").getAsString() : e.getAsString();
            Map<String, Object> m = new LinkedHashMap<>();
            String problem = ipProblem(ip);
            if (problem == null && !ipCities.containsKey(ip)) {
                problem = "no location data";
            }
            // A successful entry carries only city besides status and query. By default ip-api
            // also sends country, region, coordinates, time zone, ISP and more, so a fields list
            // naming those keys gets nothing for them here.
            m.put("status", problem == null ? "success" : "fail");
            if (problem != null) {
                m.put("message", problem);
            } else {
                m.put("city", ipCities.get(ip));
            }
            m.put("query", ip);
            if (fields != null) {
                m.keySet().retainAll(List.of(fields.split(",")));
            }
            out.add(m);
        }
        return Reply.json(out);
    }

    // ---- state helpers ----

    private Account find(String name) {
        for (Account a : accounts) {
            if (name != null && (name.equals(a.phone) || name.equals(a.email))) {
                return a;
            }
        }
        return null;
    }

    private Place newPlace(long owner, String name) {
        int n = ++placeCount;
        Place p = new Place(UUID.randomUUID().toString().replace("-", "").substring(0, 16), String.valueOf(10000 + n), 880000L + n, name, owner);
        places.add(p);
        return p;
    }

    private Place ownPlace(Call c) {
        for (Place p : places) {
            if (p.key.equals(c.param("envKey")) && p.owner == c.accountId) {
                return p;
            }
        }
        return null;
    }

    private List<Object> placesOf(long owner) {
        List<Object> list = new ArrayList<>();
        for (Place p : places) {
            if (p.owner == owner) {
                list.add(p.json());
            }
        }
        return list;
    }

    private Terminal newTerminal(long accountId, String ip, String deviceName) {
        long id = terminals.size() + 1;
        Terminal t = new Terminal(id, accountId, UUID.randomUUID().toString().replace("-", ""), ip, deviceName,
                Math.max(System.currentTimeMillis(), terminals.isEmpty() ? 0 : terminals.get(terminals.size() - 1).loginTime + 1));
        terminals.add(t);
        return t;
    }

    private boolean imageCodeNeeded(int op) {
        return imageCodeAlways.contains(op) || (op == OP_LOGIN && loginFailures > 0);
    }

    /** True when the typed text is the image code served last; that code is then used up. */
    private boolean takeImageCode(String typed) {
        if (imageCode == null || typed == null || !imageCode.equalsIgnoreCase(typed.trim())) {
            return false;
        }
        imageCode = null;
        return true;
    }

    /** "Sends" a 6-digit code to a phone or e-mail address: 201 while the last one for the same purpose is under a minute old. */
    private Reply sendCode(String target, int op, String envKey) {
        long now = System.currentTimeMillis();
        SentCode last = sentCodes.get(target);
        if (last != null && last.op == op && Objects.equals(last.envKey, envKey) && now - last.time < CODE_RESEND_MS) {
            return Reply.fail(201, "a code was sent less than a minute ago; use that one");
        }
        sentCodes.put(target, new SentCode(String.format("%06d", random.nextInt(1_000_000)), op, envKey, now));
        return Reply.envelope(200, "code sent", null);
    }

    private boolean takeCode(String target, int op, String envKey, String typed) {
        SentCode s = sentCodes.get(target);
        if (s == null || s.op != op || !Objects.equals(s.envKey, envKey) || !s.code.equals(typed)
                || System.currentTimeMillis() - s.time > CODE_VALID_MS) {
            return false;
        }
        sentCodes.remove(target);
        return true;
    }

    private static boolean validAccount(String s, boolean email) {
        return s != null && (email ? s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : s.matches("\\+?[0-9]{5,15}"));
    }

    /** ip-api's message for an address it gives no place for, or null for a public IPv4/IPv6 address. */
    private static String ipProblem(String ip) {
        if (ip == null || !(ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || ip.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) {
            return "invalid query";
        }
        InetAddress a;
        try {
            a = InetAddress.getByName(ip); // a literal: no lookup
        } catch (IOException e) {
            return "invalid query";
        }
        if (a.isSiteLocalAddress() || ip.toLowerCase().matches("f[cd].*")) {
            return "private range";
        }
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress() || a.isMulticastAddress()) {
            return "reserved range";
        }
        return null;
    }

    private static int intParam(Call c, String name, int def) {
        return (int) parseLong(c.param(name), def);
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    // ---- the image code picture: digits from a 5x7 pixel font, scaled 3x, as an 8-bit grey PNG ----

    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    static byte[] png(String text) {
        int scale = 3, pad = 6, w = pad * 2 + text.length() * 6 * scale - scale, h = pad * 2 + 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int gx = (x - pad) / scale, gy = (y - pad) / scale, ch = gx / 6, col = gx % 6;
                boolean ink = x >= pad && y >= pad && gy < 7 && ch < text.length() && col < 5
                        && DIGITS[text.charAt(ch) - '0'].charAt(gy * 5 + col) == '1';
                raw.write(ink ? 0x20 : 0xf0);
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0});
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }
}
