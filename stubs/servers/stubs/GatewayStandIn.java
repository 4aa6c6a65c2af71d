/*
 * Stand-in for the home gateway (a device, not rebuilt): it answers the app's UDP discovery with the broker to use,
 * connects to that broker as an MQTT client, subscribes to P/<addr>/#, and answers each request {seq, usr?, rspTo,
 * data} on P/<addr>/<center|local>/q<N> with {seq, ret, data} published on <rspTo>/p<N>. Answers are computed from the
 * place's state kept here: devices (JSON objects keyed by sn, whose keys are DeviceBean's field names) and the place
 * settings (rooms, subgroups ...). Handlers are registered by (channel, q), so each area adds the q-numbers its
 * screens send with on(...). A request whose q has no handler gets no answer.
 */
package stubs;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayStandIn {
    public static final String CENTER = "center";
    public static final String LOCAL = "local";
    /** ret of a request about an sn the gateway does not know. */
    public static final int RET_NOT_FOUND = 1;

    /** Computes a reply's data (JSONObject, JSONArray or null) from the request's data; throws Failure for ret != 0. */
    public interface Handler {
        Object handle(JSONObject request, Object data) throws JSONException;
    }

    public static class Failure extends RuntimeException {
        public final int ret;
        /** The reply's data beside a failing ret, or null. */
        public final Object data;

        public Failure(int ret) {
            this(ret, null);
        }

        public Failure(int ret, Object data) {
            super("ret " + ret);
            this.ret = ret;
            this.data = data;
        }
    }

    private final long addr;
    private final String placeId;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final JSONObject settings = new JSONObject();
    /**
     * Pushes count from here, far from the app's request seqs, and on across tests: the app drops a message repeating
     * a seq it handled lately.
     */
    private static final AtomicInteger pushSeq = new AtomicInteger(1_000_000);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DatagramSocket discovery;
    private MqttClient client;
    private MqttBroker broker;
    private boolean tls;

    public GatewayStandIn(long addr, String placeId) {
        this.addr = addr;
        this.placeId = placeId;
        try {
            settings.put("rooms", new JSONArray());
            settings.put("subgroups", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        on(CENTER, 0, (request, data) -> new JSONObject());
        on(CENTER, 33, (request, data) -> new JSONObject(settings.toString()));
        on(CENTER, 5, (request, data) -> devicePage((JSONObject) data));
        on(CENTER, 7, (request, data) -> new JSONObject(device(((JSONObject) data).getString("sn")).toString()));
        ScenesGateway.install(this);
        Settings2Gateway.install(this);
        on(CENTER, 6, (request, data) -> {
            JSONObject device = device(((JSONObject) data).getString("sn"));
            JSONObject config = ((JSONObject) data).getJSONObject("config");
            for (String key : keys(config)) {
                device.put(key, config.get(key));
            }
            return new JSONObject(device.toString());
        });
        AccountGateway.install(this);
        DevicesGateway.install(this);
        SwitchGateway.install(this);
        HomeGateway.install(this);
        BackupGateway.install(this);
        AddFlowsGateway.install(this);
    }


    /** Registers (or replaces) the handler of q-number q on channel CENTER or LOCAL. */
    public synchronized GatewayStandIn on(String channel, int q, Handler handler) {
        handlers.put(channel + "/q" + q, handler);
        return this;
    }

    /** The handler of q-number q on channel, or null. */
    public synchronized Handler handler(String channel, int q) {
        return handlers.get(channel + "/q" + q);
    }

    /**
     * Answers discovery with this broker over tcp, or tls when asked, and connects to the broker's tcp listener.
     */
    public GatewayStandIn start(MqttBroker broker, boolean tls) {
        this.broker = broker;
        this.tls = tls;
        try {
            discovery = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread t = new Thread(this::answerDiscovery, "gateway-discovery");
            t.setDaemon(true);
            t.start();
            connect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Connects and subscribes; a connection the broker drops while it is being set up (seen on a busy machine)
     * is set up again, three times at most.
     */
    private void connect() {
        for (int attempt = 1; ; attempt++) {
            try {
                client = new MqttClient(broker.uri(false), "gateway-" + addr, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                        worker.execute(() -> answer(topic, payload));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                client.connect(options);
                client.subscribe("P/" + addr + "/#", 0);
                return;
            } catch (MqttException e) {
                try {
                    client.close(true);
                } catch (MqttException ignored) {
                }
                if (attempt == 3) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void stop() {
        if (discovery != null) {
            discovery.close();
        }
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            if (client != null) {
                client.close();
            }
        } catch (MqttException ignored) {
        }
        worker.shutdownNow();
    }

    /** The address the gateway serves on (its discovery socket's, on loopback). */
    public String host() {
        return discovery.getLocalAddress().getHostAddress();
    }

    /** The value for the app's setting.discovery: "<host>:<udp port>". */
    public String discoveryAddress() {
        return host() + ":" + discovery.getLocalPort();
    }

    public long getAddr() {
        return addr;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** Adds or replaces a device; its keys are DeviceBean's field names and it must hold "sn". */
    public synchronized GatewayStandIn putDevice(JSONObject device) {
        devices.put(device.optString("sn"), device);
        return this;
    }

    /** The devices kept (the live objects). */
    public synchronized List<JSONObject> devices() {
        return new ArrayList<>(devices.values());
    }

    /** The device kept under sn (the live object), or null. */
    public synchronized JSONObject getDevice(String sn) {
        return devices.get(sn);
    }

    /** Removes the device kept under sn; false when there is none. */
    public synchronized boolean removeDevice(String sn) {
        return devices.remove(sn) != null;
    }

    /** The sns of the devices, in the order they were put. */
    public synchronized List<String> deviceSns() {
        return new ArrayList<>(devices.keySet());
    }

    public GatewayStandIn putRoom(int id, String name, int icon) {
        return putSetting("rooms", item(id, name, icon));
    }

    public GatewayStandIn putSubgroup(int devType, int id, String name, int icon) {
        try {
            return putSetting(devType == 3 ? "curtainSubgroups" : "subgroups", item(id, name, icon).put("devType", devType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds or replaces (by "id", and "devType" when present) an entry of the place settings' array key. */
    public synchronized GatewayStandIn putSetting(String key, JSONObject entry) {
        try {
            JSONArray list = settings.optJSONArray(key);
            if (list == null) {
                list = new JSONArray();
                settings.put(key, list);
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject old = list.getJSONObject(i);
                if (old.optInt("id") == entry.optInt("id") && old.optInt("devType") == entry.optInt("devType")) {
                    list.put(i, entry);
                    return this;
                }
            }
            list.put(entry);
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The place settings (the live object) that q33 answers with. */
    public synchronized JSONObject settings() {
        return settings;
    }

    /**
     * Merges changes into the device and pushes {seq, data:{sn, changes...}} on s/<placeId>/event/3, the cloud topic
     * the app's server channel subscribes to.
     */
    public void pushDeviceState(String sn, JSONObject changes) {
        try {
            JSONObject data = new JSONObject().put("sn", sn);
            synchronized (this) {
                JSONObject device = device(sn);
                for (String key : keys(changes)) {
                    device.put(key, changes.get(key));
                    data.put(key, changes.get(key));
                }
            }
            push("s/" + placeId + "/event/3", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes {seq, data} on topic (logout, env events and other pushes). */
    public void push(String topic, Object data) {
        try {
            publish(topic, new JSONObject().put("seq", pushSeq.getAndIncrement()).put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                discovery.receive(packet);
                JSONObject ask = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (ask.optInt("act") != 1) {
                    continue;
                }
                byte[] reply = new JSONObject()
                        .put("act", 2)
                        .put("host", "127.0.0.1")
                        .put("port", tls ? broker.getSslPort() : broker.getPort())
                        .put("protocol", tls ? "tls" : "tcp")
                        .put("username", "gateway-" + addr)
                        .put("place", placeId)
                        .toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | JSONException e) {
                // closed, or not JSON: wait for the next datagram
            }
        }
    }

    private void answer(String topic, String payload) {
        // P/<addr>/<channel>/q<N>
        String[] parts = topic.split("/");
        if (parts.length != 4 || !parts[3].startsWith("q")) {
            return;
        }
        Handler handler;
        synchronized (this) {
            handler = handlers.get(parts[2] + "/" + parts[3]);
        }
        try {
            JSONObject request = new JSONObject(payload);
            String rspTo = request.optString("rspTo", "");
            if (handler == null || rspTo.isEmpty()) {
                return;
            }
            JSONObject reply = new JSONObject().put("seq", request.getInt("seq"));
            try {
                Object data;
                synchronized (this) {
                    data = handler.handle(request, request.opt("data"));
                }
                reply.put("ret", 0);
                if (data != null) {
                    reply.put("data", data);
                }
            } catch (Failure f) {
                reply.put("ret", f.ret).putOpt("data", f.data);
            }
            publish(rspTo + "/p" + parts[3].substring(1), reply);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void publish(String topic, JSONObject payload) {
        try {
            MqttMessage message = new MqttMessage(payload.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(0);
            client.publish(topic, message);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {start, max, rooms?, devTypes?, sns?, dAFs?} -> {start, next (0 = last page), total, list}. */
    private JSONObject devicePage(JSONObject query) throws JSONException {
        int start = query.optInt("start");
        int max = query.optInt("max");
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject d : devices.values()) {
            if (in(query.optJSONArray("rooms"), d.optInt("room"))
                    && in(query.optJSONArray("devTypes"), d.optInt("devType"))
                    && in(query.optJSONArray("sns"), d.optString("sn"))) {
                matches.add(d);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = start; i < matches.size() && list.length() < max; i++) {
            list.put(new JSONObject(matches.get(i).toString()));
        }
        int end = start + list.length();
        return new JSONObject()
                .put("start", start)
                .put("next", end < matches.size() ? end : 0)
                .put("total", matches.size())
                .put("list", list);
    }

    private JSONObject device(String sn) {
        JSONObject device = devices.get(sn);
        if (device == null) {
            throw new Failure(RET_NOT_FOUND);
        }
        return device;
    }

    private static boolean in(JSONArray filter, Object value) {
        if (filter == null || filter.length() == 0) {
            return true;
        }
        for (int i = 0; i < filter.length(); i++) {
            if (String.valueOf(filter.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject item(int id, String name, int icon) {
        try {
            return new JSONObject().put("id", id).put("name", name).put("icon", icon);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
