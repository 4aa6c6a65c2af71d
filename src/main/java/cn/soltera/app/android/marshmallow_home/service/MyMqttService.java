/*
 * Keeps two MQTT links open from an Android service: channel 1 to a broker found on the local
 * network by a UDP discovery exchange, and channel 2 to a configured remote broker. onCreate
 * builds the topic lists, then starts one retry loop thread per channel and a thread that watches
 * publish deadlines. Each loop retries while its state is 0 or 1 and stops at 3; state 2 is set
 * once a subscribe request is made. The static states, clients and pending-publish list are shared
 * by these threads, the Paho callbacks and callers of the static publish methods. Publishes try
 * the local channel before the server, and incoming JSON messages are deduplicated by seq across
 * both channels and posted on EventBus.
 */
package cn.soltera.app.android.marshmallow_home.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttDiscoveryBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.SslSocketFactory;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mqtt 服务
 */
public class MyMqttService extends Service {

    // --- 基础保存信息 start ---

    /**
     * channel 1 为本地，channel 2 为服务器
     * 状态：0 未连接，1 连接中，2 已连接，3 已停止
     */
    public static Thread localThread;
    public static Thread serverThread;
    /**
     * Written by the loop threads, the Paho callbacks, closeClient and onDestroy; volatile so a
     * loop sees a 3 written elsewhere and leaves its while loop.
     */
    public static volatile int localState;
    public static volatile int serverState;
    public static MqttAndroidClient localClient;
    public static MqttAndroidClient serverClient;

    /**
     * 订阅的主题
     */
    public static String[] localSubscribe, serverSubscribe;

    /**
     * 时间间隔
     */
    public final long pollIntervalMs = 2000;

    /**
     * 保活时间（秒），也用作重连间隔
     */
    public final int keepAliveSeconds = 16;
    /**
     * 为 true 时连接线程每轮先等待 pollIntervalMs
     */
    public volatile static boolean backoff;

    /**
     * 本地服务器信息
     */
    public static MqttDiscoveryBean discoveryInfo = null;


    // --- 基础保存信息 end ---


    // --- 异步发送，发送超时列表用于判断发送是否成功
    public static Thread timeoutThread;
    /**
     * Handed out by nextSeq starting at 1; callers put the value in the payload's seq field, which
     * publishOnChannel reads to register a deadline.
     */
    public static volatile int seqCounter = 1;
    /**
     * Stays -1 until the first message passes the duplicate check; after that it holds the seq of
     * the latest such message.
     */
    public static volatile int lastSeq = -1;
    /** The seqs handled last: both channels hand on a reply, and the second copy can come after other messages. */
    public static final Set<Integer> recentSeqs = Collections.newSetFromMap(new LinkedHashMap<Integer, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> eldest) {
            // The LinkedHashMap keeps insertion order, so adding a 33rd seq drops the oldest one;
            // a seq last seen more than 32 new seqs ago is accepted again as new.
            return size() > 32;
        }
    });
    /**
     * Iterated and changed only inside synchronized (pendingPublishes) blocks, because the
     * Vector's own per-call locking does not cover a for-each walk.
     */
    public static final Vector<PendingPublish> pendingPublishes = new Vector<>(50, 50);

    /**
     * One awaited reply: the seq read from the published payload and the wall-clock time in ms
     * after which the watcher reports a timeout.
     */
    public static class PendingPublish {
        public int seq;
        public long deadlineMs;

        public PendingPublish(int seq, long deadlineMs) {
            this.seq = seq;
            this.deadlineMs = deadlineMs;
        }

        /**
         * Equality uses only seq, matching hashCode, so entries with the same seq and different
         * deadlines are equal; any non-null argument is cast to PendingPublish.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                return ((PendingPublish) obj).seq == this.seq;
            }
        }

        @Override
        public int hashCode() {
            return seq;
        }
    }


    public MyMqttService() {
    }


    /**
     * 3. 订阅主题
     */
    public final boolean subscribeChannel(int channel, MqttAndroidClient client, String[] topics) {
        // Java zero-fills the new array, so every topic is subscribed at QoS 0.
        int[] qos = new int[topics.length];
        // 获取指定通道的客户端实例
        if (client == null) {
            if (channel == 1) {
                client = localClient;
            } else if (channel == 2) {
                client = serverClient;
            }
        }
        // Paho's subscribe is asynchronous, so the state becomes 2 once the request is handed to
        // the client, not when the broker acknowledges it.
        try {
            client.subscribe(topics, qos);
            if (channel == 2) {
                // 更新连接状态
                serverState = 2;
            } else if (channel == 1) {
                localState = 2;
            }
            EventBus.getDefault().post(new MqttConnectionEvent(channel, 2, client.getServerURI()));
        } catch (MqttException | NullPointerException e) {
            e.printStackTrace();
        }
        // The result is true whether or not the subscribe threw.
        return true;
    }

    /**
     * 2. 连接
     */
    public final void connectClient(
            int channel,
            MqttAndroidClient client,
            String url,
            String username,
            String password,
            String[] topics,
            String lwillTopicte,
            String will,
            int keepAlive) {
        // 设置回调 -> 连接成功的回调
        client.setCallback(new MqttCallbackExtended() {
            // Automatic reconnect is off, so setting the state back to 0 is what makes the
            // channel's loop thread try again on a later round.
            @Override
            public void connectionLost(Throwable cause) {
                if (channel == 2) {
                    setServerState(0);
                } else if (channel == 1) {
                    setLocalState(0);
                }
                EventBus.getDefault().post(new MqttConnectionEvent(channel, 0, null));
            }

            // First connections subscribe from the connect listener's onSuccess; this callback
            // only subscribes when the client reports the connect as a reconnect.
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    subscribeViaService(MyMqttService.this, channel, client, topics);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }

            // A payload that is not a JSON object with an integer seq is dropped before any other
            // check, including the logout and transfer checks.
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                JSONObject payloadObject;
                int seq = 0;
                try {
                    payloadObject = new JSONObject(new String(message.getPayload()));
                    seq = payloadObject.getInt("seq");
                } catch (JSONException exception) {
                    return;
                }
                // 检测到退出登录信息
                if (MqttRequests.isLogoutEvent(topic)) {
                    // Logout and transfer notices return before the duplicate check, so they are
                    // neither recorded in recentSeqs nor acknowledged, and each copy posts its own
                    // event.
                    EventBus.getDefault().post(new SessionEvent(SessionEvent.LOGOUT));
                    return;
                } else if (MqttRequests.isTransferOrDelete(topic, payloadObject)) {
                    // 检测到转移环境通知
                    EventBus.getDefault().post(new SessionEvent(SessionEvent.ENV_CHANGED));
                    return;
                }
                // add returns false for a seq already held, so the second copy of a reply is
                // dropped; for example seq 42 from the local broker passes, and the same seq 42
                // arriving later from the server returns here.
                if (!recentSeqs.add(seq)) {
                    return;
                }
                // Only topics containing "/p" after their first character count as replies that
                // clear the pending deadline for this seq; every accepted message is then posted.
                setLastSeq(seq);
                // 异步确认
                if (topic.indexOf("/p") > 0) {
                    // 正常的设备信息
                    acknowledgePublish(seq);
                }
                // 正常的数据信息
                EventBus.getDefault().post(new MqttMessageEvent(topic, payloadObject));
            }
        });
        // 设置连接选项
        MqttConnectOptions connectionOptions = new MqttConnectOptions();
        // In Paho's constants version 4 is MQTT 3.1.1; the remote channel keeps the client's
        // default version choice.
        if (channel == 1) {
            // 本地通道指定协议版本 4
            connectionOptions.setMqttVersion(4);
        }
        // 重新连接标志 -> 我们手动管理，不能客户端管理
        connectionOptions.setAutomaticReconnect(false);
        // 清空会话确保消息都正确接收
        connectionOptions.setCleanSession(true);
        // 保活时间
        connectionOptions.setKeepAliveInterval(keepAlive);
        // Both values are in seconds: keepAlive comes from the caller (16 in both loops) and the
        // connect attempt gives up after 10.
        connectionOptions.setConnectionTimeout(10);
        // 设置用户名和密码
        connectionOptions.setUserName(username);
        // Username may be null, but password must not be, because toCharArray is called on it.
        connectionOptions.setPassword(password.toCharArray());
        // 检查是否为 ssl 加密连接
        if (url.contains("ssl://")) {
            SslSocketFactory.SslSocketFactoryBuilder sslBuilder = new SslSocketFactory.SslSocketFactoryBuilder();
            try {
                sslBuilder.loadCertificate(getResources().openRawResource(R.raw.ca));
                connectionOptions.setSocketFactory(new SslSocketFactory(sslBuilder));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 设置遗言
        if (lwillTopicte != null && will != null) {
            // The will is set only when both topic and text are non-null, at QoS 0 and not
            // retained; both loops in this class pass null for both.
            connectionOptions.setWill(lwillTopicte, will.getBytes(), 0, false);
        }
        // 异步连接
        try {
            // connect returns at once; the listener runs later on a client thread, after the loop
            // has already set state 1 and its retry time.
            client.connect(connectionOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    /**
                     * 连接成功回调
                     * 订阅相应的
                     */
                    subscribeViaService(MyMqttService.this, channel, client, topics);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    // closeClient with send false keeps the client object and sets the state to 0,
                    // so the loop skips the 16 s retry wait and tries again after one 2000 ms poll
                    // interval.
                    closeClient(client, false);
                }
            });
        } catch (MqttException exception) {
            exception.getMessage();
            closeClient(client, false);
        }
    }

    /**
     * 1. 连接本地线程
     */
    public final void startLocalThread() {
        // The state is reset before the thread starts; the loop runs until something sets it to 3.
        localState = 0;
        localThread = new Thread(() -> {
            // 连接本地
            long tryNext = 0;
            // Each round: sleep 2000 ms when backoff is set, skip while connected or off Wi-Fi,
            // skip while in state 1 before the retry time, otherwise discover the broker and
            // connect.
            while (localState != 3) {
                // 每轮先等待
                if (backoff) {
                    SystemClock.sleep(pollIntervalMs);
                }
                // The >= test also covers 3; that case leaves through the while condition on the
                // next check.
                if (localState >= 2 || !NetworkUtils.isWifiConnected()) {
                    continue;
                }
                if (localState == 1) {
                    if (tryNext > System.currentTimeMillis()) {
                        continue;
                    }
                }
                // Discovery needs the current place id, so with no place the round ends without
                // sending anything.
                PlaceInfoBean place = AppSession.getCurrentPlace();
                String currentPlace = place == null ? null : place.getId();
                if (TextUtils.isEmpty(currentPlace)) {
                    continue;
                }
                // onDestroy sets 3 under the same class lock, so this reset to 0 cannot overwrite
                // a stop that came in first.
                synchronized (MyMqttService.class) {
                    if (localState == 3) {
                        break;
                    }
                    localState = 0;
                }
                DatagramSocket socket = null;
                try {
                    // The request is {"act":1,"place":<place id>}; a valid reply must carry act 2.
                    JSONObject discoveryMessage = new JSONObject();
                    discoveryMessage.put("act", 1);
                    discoveryMessage.put("place", currentPlace);
                    String discovery = StorageUtil.getLocalCache().getString("setting.discovery", "255.255.255.255:9451");
                    String discoveryHost = discovery.substring(0, discovery.lastIndexOf(':'));
                    int discoveryPort = Integer.parseInt(discovery.substring(discovery.lastIndexOf(':') + 1));
                    InetAddress address = InetAddress.getByName(discoveryHost);
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    socket.setReuseAddress(true);
                    // receive waits at most 3 s; a timeout throws SocketTimeoutException, which is
                    // caught below as a round with no broker.
                    socket.setSoTimeout(3 * 1000);
                    byte[] sendData = discoveryMessage.toString().getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, discoveryPort);
                    //发送数据
                    socket.send(sendPacket);
                    //接收数据
                    byte[] buf = new byte[1024];
                    // One reply datagram of up to 1024 bytes is read; bytes beyond the buffer are
                    // cut off by the socket.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    socket.close();
                    // A reply is used only if it parses, has a host and username, has a protocol
                    // that is null, "tls" or "tcp", and has act 2; otherwise discoveryInfo is
                    // cleared and the round ends.
                    discoveryInfo = new Gson().fromJson(response, MqttDiscoveryBean.class);
                    if (discoveryInfo == null || discoveryInfo.host == null || discoveryInfo.username == null) {
                        discoveryInfo = null;
                        continue;
                    }
                    if (discoveryInfo.protocol != null && !discoveryInfo.protocol.equals("tls") && !discoveryInfo.protocol.equals("tcp")) {
                        discoveryInfo = null;
                        continue;
                    }
                    if (discoveryInfo.act != 2) {
                        discoveryInfo = null;
                        continue;
                    }
                    // Null and "tls" both become "ssl"; "tcp" is kept as is.
                    if (discoveryInfo.protocol == null || discoveryInfo.protocol.equals("tls")) {
                        discoveryInfo.protocol = "ssl";
                    }
                    // A missing port follows the protocol: a reply with act 2, host and username
                    // but no protocol or port ends up as ssl on 8883, and "tcp" gets 1883.
                    if (discoveryInfo.port == 0) {
                        if (discoveryInfo.protocol.equals("ssl")) {
                            discoveryInfo.port = 8883;
                        } else {
                            discoveryInfo.port = 1883;
                        }
                    }
                    // The service may have been destroyed while this round waited for the reply.
                    if (localState == 3) {
                        break;
                    }
                    // Drops the old callback and sets the state to 0 while keeping the client
                    // object, so it can be reused below.
                    closeClient(localClient, false);
                    // The client is reused only when its URI equals the newly discovered one;
                    // otherwise the old one is closed and released, and a new client is made with
                    // the user id as client id.
                    if (localClient == null || !localClient.getServerURI().equals(discoveryInfo.getServerUri())) {
                        if (localClient != null) {
                            localClient.close();
                            localClient.unregisterResources();
                        }
                        localClient = new MqttAndroidClient(getApplicationContext(), discoveryInfo.getServerUri(), "" + AppSession.getUserId(), new MemoryPersistence());
                    }
                    // State 1 with a retry time 16 s ahead: at now 100000 ms tryNext is 116000,
                    // and if neither subscription (2) nor a failure reset (0) happens by then, the
                    // next round discovers and connects again.
                    localState = 1;
                    tryNext = System.currentTimeMillis() + 1000L * keepAliveSeconds;
                    // Connects with the discovered username, the local topic list from
                    // resetSubscriptions, no will and a 16 s keep-alive.
                    connectClient(
                            1,
                            localClient,
                            discoveryInfo.getServerUri(),
                            discoveryInfo.username,
                            "YOUR_LOCAL_MQTT_PASSWORD",
                            localSubscribe,
                            null,
                            null,
                            16);
                } catch (SocketTimeoutException exception) {
                    // 没有本地服务器应答，进入下一轮
                } catch (IOException | JSONException exception) {
                    // Other I/O or JSON errors are printed; the state stays at the 0 set above, so
                    // the next round tries again.
                    exception.printStackTrace();
                } finally {
                    // Runs on every way out of the try, including the continue and break
                    // statements; closing the socket a second time after the close above has no
                    // effect.
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });
        localThread.start();
    }

    /**
     * 1. 连接服务器线程
     */
    public void startServerThread() {
        // Reset before the thread starts; the loop ends when the state becomes 3.
        serverState = 0;
        serverThread = new Thread(() -> {
            // 连接服务器
            long tryNext = 0;
            while (serverState != 3) {
                // 每轮先等待
                if (backoff) {
                    SystemClock.sleep(pollIntervalMs);
                }
                // Skipped while connected, while serverSubscribe has exactly one entry, or with no
                // network of any kind, whereas the local loop needs Wi-Fi.
                if (serverState >= 2
                        || serverSubscribe.length == 1
                        || !NetworkUtils.isConnected()) {
                    continue;
                }
                // 连接中且未到重试时间则跳过
                if (serverState == 1) {
                    if (tryNext > System.currentTimeMillis()) {
                        continue;
                    }
                }
                // The broker URI is read from the local cache each round, with a fixed ssl default
                // on port 8883.
                String serverUri = StorageUtil.getLocalCache().getString("setting.mqttServer", "ssl://mqtt.iot.example:8883");
                if (serverState == 3) {
                    break;
                }
                // Unlike the local loop, an existing serverClient is kept even if the configured
                // URI has changed; only a null client is rebuilt, with "android-" plus the user id
                // as client id.
                closeClient(serverClient, false);
                if (serverClient == null) {
                    serverClient = new MqttAndroidClient(getApplicationContext(), serverUri, "android-" + AppSession.getUserId(), new MemoryPersistence());
                }
                // Same retry scheme as the local loop: state 1 and a new attempt no sooner than 16
                // s later unless a failure resets the state to 0.
                serverState = 1;
                tryNext = System.currentTimeMillis() + 1000L * keepAliveSeconds;
                connectClient(
                        2,
                        serverClient,
                        serverUri,
                        "YOUR_MQTT_USERNAME",
                        "YOUR_MQTT_PASSWORD",
                        serverSubscribe,
                        null,
                        null,
                        16);
            }
        });
        serverThread.start();
    }

    public static void watchPublishTimeouts() {
        // Runs until either channel's state becomes 3.
        while (localState != 3 && serverState != 3) {
            int timeoutSeq = -1;
            // Each pass removes at most one expired entry and breaks right after the removal, so
            // the for-each iterator is never advanced past a change; the event is posted after the
            // lock is released.
            synchronized (pendingPublishes) {
                long now = System.currentTimeMillis();
                for (PendingPublish entry : pendingPublishes) {
                    timeoutSeq = entry.seq;
                    if (entry.deadlineMs <= now) {
                        pendingPublishes.remove(entry);
                        break;
                    } else {
                        timeoutSeq = -1;
                    }
                }
            }
            // timeoutSeq is -1 unless the loop broke on an expired entry, because every entry that
            // is not yet due resets it.
            if (timeoutSeq != -1) {
                EventBus.getDefault().post(new MqttPublishTimeoutEvent(timeoutSeq));
            } else {
                // Sleeps 678 ms only when nothing expired, so several expired entries are reported
                // back to back: with deadlines at 1000 and 1200 and now 1500, two events come out
                // of two passes with no sleep between.
                SystemClock.sleep(678);
            }
        }
    }

    public static void startTimeoutWatcher() {
        timeoutThread = new Thread(() -> {
            MyMqttService.watchPublishTimeouts();
        });
        timeoutThread.start();
    }

    /**
     * 通用版本
     */
    public static boolean publish(String topic, JSONObject payloadObject, long timeout) {
        // The local channel is tried first and the server second, each only in state 2, so a false
        // result from the local attempt falls through to the server.
        if (localState == 2) {
            if (publishOnChannel(topic, payloadObject, timeout, 1)) {
                return true;
            }
        }
        if (serverState == 2) {
            if (publishOnChannel(topic, payloadObject, timeout, 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定位置的版本
     */
    public static boolean publishToPlace(String place, String topic, JSONObject payloadObject, long timeout) {
        // The local path also needs Wi-Fi and a discovered place that is empty or equal to the
        // requested place; any mismatch goes straight to the server.
        if (localState == 2 && NetworkUtils.isWifiConnected()) {
            if (TextUtils.isEmpty(MyMqttService.getPlace()) || MyMqttService.getPlace().equals(place)) {
                if (publishOnChannel(topic, payloadObject, timeout, 1)) {
                    return true;
                }
            }
        }
        if (serverState == 2) {
            if (publishOnChannel(topic, payloadObject, timeout, 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 真实的发送步骤
     */
    public static boolean publishOnChannel(String topic, JSONObject payloadObject, long timeout, int channel) {
        // Channel 1 picks the local client and any other number picks the server client.
        MqttAndroidClient aclient;
        if (channel == 1) {
            aclient = localClient;
        } else {
            aclient = serverClient;
        }
        if (aclient == null) {
            return false;
        }
        // A missing or disconnected client returns false before any deadline is registered.
        if (!aclient.isConnected()) {
            return false;
        }
        boolean success = true;
        MqttMessage message = new MqttMessage();
        // At QoS 0 the broker sends no acknowledgment, so delivery is judged only by a reply with
        // the same seq arriving before the deadline.
        message.setQos(0);
        message.setRetained(false);
        // 设置消息内容
        message.setPayload(payloadObject.toString().getBytes());
        try {
            // The deadline is registered before publishing so a fast reply finds it: a timeout of
            // 5000 at now 10000 gives a deadline of 15000; a timeout of 0 or less registers
            // nothing.
            if (timeout > 0) {
                try {
                    int seq = payloadObject.getInt("seq");
                    addPendingPublish(seq, System.currentTimeMillis() + timeout);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 仍会发送消息，但返回失败
                    success = false;
                }
            }
            aclient.publish(topic, message);
        } catch (Exception e) {
            // Any exception from publish returns false; a deadline already registered stays in the
            // list, so the watcher later reports it as timed out.
            e.printStackTrace();
            success = false;
        }
        return success;
    }


    /**
     * 重置订阅
     */
    public static void resetSubscriptions() {
        // Server topics are the user's wildcard plus a place wildcard, which replaces the fixed
        // second entry when there is a current place; local topics are the user's wildcard only.
        serverSubscribe = new String[2];
        serverSubscribe[0] = "A/" + AppSession.getUserId() + "/#";
        serverSubscribe[1] = "s/1234567890";

        localSubscribe = new String[1];
        localSubscribe[0] = "A/" + AppSession.getUserId() + "/#";

        PlaceInfoBean placeObject = AppSession.getCurrentPlace();
        if (placeObject != null) {
            serverSubscribe[1] = "s/" + placeObject.getId() + "/#";
        }
        // Connected clients are closed with send true, which clears the field and sets the state
        // to 3, so their loop threads stop until one is started again.
        if (serverClient != null && serverClient.isConnected()) {
            closeClient(serverClient, true);
        }
        if (localClient != null && localClient.isConnected()) {
            closeClient(localClient, true);
        }
    }

    /**
     * 供回调调用的订阅入口
     */
    public static boolean subscribeViaService(MyMqttService service, int channel, MqttAndroidClient client, String[] topics) {
        // Static entry so the callback code can reach the instance method through the service
        // reference.
        return service.subscribeChannel(channel, client, topics);
    }


    public static int getLastSeq() {
        return lastSeq;
    }

    public static int setLastSeq(int lastSeq) {
        MyMqttService.lastSeq = lastSeq;
        return lastSeq;
    }

    /**
     * An arriving reply just removes its pending deadline, so the watcher never reports that seq.
     */
    public static void acknowledgePublish(int seq) {
        removePendingPublish(seq);
    }

    public static int setServerState(int serverState) {
        MyMqttService.serverState = serverState;
        return serverState;
    }

    public static int setLocalState(int localState) {
        MyMqttService.localState = localState;
        return localState;
    }

    // 静态工具方法集合


    /**
     * 增加异步队列
     */
    public static void addPendingPublish(int seq, long deadlineMs) {
        // No duplicate check: adding the same seq twice leaves two entries.
        synchronized (pendingPublishes) {
            pendingPublishes.add(new PendingPublish(seq, deadlineMs));
        }
    }


    /**
     * 关闭客户端
     */
    public static void closeClient(MqttAndroidClient client, boolean send) {
        if (client == null) {
            return;
        }
        try {
            // Removing the callback first stops connectionLost and messageArrived on this client
            // from changing states or posting events.
            client.setCallback(null);
            // clean memory
            if (send) {
                // With send true the client is disconnected if connected, otherwise closed, and
                // after a 50 ms pause its service resources are released.
                if (client.isConnected()) {
                    client.disconnect();
                } else {
                    client.close();
                }
                SystemClock.sleep(50);
                client.unregisterResources();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Identity checks against the static fields decide which state changes: send true clears
        // the field and sets 3 to stop the loop, send false sets 0 to retry; a client held by
        // neither field leaves both states alone.
        if (client == localClient) {
            if (send) {
                localClient = null;
                localState = 3;
            } else {
                localState = 0;
            }
        } else if (client == serverClient) {
            if (send) {
                serverClient = null;
                serverState = 3;
            } else {
                serverState = 0;
            }
        }
    }

    /**
     * 移除异步队列
     */
    public static void removePendingPublish(int seq) {
        // Only the first entry with this seq is removed.
        synchronized (pendingPublishes) {
            for (PendingPublish entry : pendingPublishes) {
                if (entry.seq == seq) {
                    pendingPublishes.remove(entry);
                    break;
                }
            }
        }
    }


    /**
     * 0 means no channel, 1 local only, 2 server only and 3 both, each counted only in state 2.
     */
    public static int getConnectionState() {
        if (localState == 2 && serverState == 2) {
            return 3;
        } else if (localState == 2) {
            return 1;
        } else if (serverState == 2) {
            return 2;
        } else {
            return 0;
        }
    }

    public static int getServerState() {
        return serverState;
    }


    public static MqttDiscoveryBean getDiscoveryInfo() {
        return discoveryInfo;
    }

    public static int getLocalState() {
        return localState;
    }


    public static String getPlace() {
        // The place comes from the last accepted discovery reply, or null before one arrives.
        String place = discoveryInfo == null?null:discoveryInfo.place;
        if (!TextUtils.isEmpty(place)) {

        }
        return place;
    }

    /**
     * 生成唯一的 seq
     * 线程安全
     */
    public static synchronized int nextSeq() {
        // Post-increment returns the old value, so the first call gives 1 and the next 2; being
        // static synchronized, it locks the class, the same lock used by the local loop and
        // onDestroy.
        return seqCounter++;
    }

    /**
     * 是否有外链接
     */
    public static boolean isServerConnected() {
        return serverState == 2;
    }

    /**
     * 外链或内链都行
     */
    public static boolean isConnected() {
        return localState == 2
                || serverState == 2;
    }

    /**
     * 是否接入内链
     */
    public static boolean isLocalConnected() {
        return localState == 2;
    }


    // --- 声明周期相关操作 ---

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: returning null means clients can only start and stop the service.
        return null;
    }

    @Override
    public void onCreate() {
        // Topic lists are built before the threads that read them start; backoff is set last, so
        // the first rounds run without the 2000 ms wait.
        super.onCreate();
        // 重置订阅内容
        MyMqttService.resetSubscriptions();
        // 2. 准备相关工作
        // 连接本地线程
        startLocalThread();
        // 连接服务器线程
        startServerThread();
        // 异步发送线程
        MyMqttService.startTimeoutWatcher();
        // 之后每轮连接前等待
        backoff = true;
    }

    @Override
    public void onDestroy() {
        // closeClient returns early on a null client without touching the state, so 3 is also set
        // directly, the local one under the class lock the local loop checks.
        closeClient(localClient, true);
        synchronized (MyMqttService.class) {
            localState = 3;
        }
        closeClient(serverClient, true);
        serverState = 3;
        // SystemClock.sleep ignores interrupts, so the threads end by seeing state 3 rather than
        // through the interrupt.
        if (localThread != null) {
            try {
                if (localThread.isAlive()) {
                    localThread.interrupt();
                }
            } catch (Exception e) {
            }
            localThread = null;
        }
        if (timeoutThread != null) {
            try {
                if (timeoutThread.isAlive()) {
                    timeoutThread.interrupt();
                }
            } catch (Exception e) {
            }
            timeoutThread = null;
        }
        if (serverThread != null) {
            try {
                if (serverThread.isAlive()) {
                    serverThread.interrupt();
                }
            } catch (Exception e) {
            }
            serverThread = null;
        }
        super.onDestroy();
        // Closing the service also finishes every open activity of the app.
        ActivityUtils.finishAllActivities();
    }
}
