/*
 * Robolectric tests of the app's MQTT service against an embedded broker and a stub gateway. Each
 * test builds an MqttTestSupport, starts the service and waits on the events it posts in
 * mqtt.events: connection events, replies matched by request id, publish timeouts and session
 * events. They cover gateway discovery and the two channels, replies computed from the gateway's
 * state, the timeout of an unanswered request, env and logout notices, and posting a message only
 * once when it arrives on both channels. tearDown stops whatever support a test created.
 */
package cn.soltera.app.android.marshmallow_home.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class MqttJobsTest {
    /**
     * Assigned inside each test, so tearDown can find it null if the constructor or startService
     * throws first.
     */
    private MqttTestSupport mqtt;

    @After
    public void tearDown() throws Exception {
        if (mqtt != null) {
            mqtt.stop();
        }
    }

    @Test
    public void findsTheGatewayByDiscoveryAndConnectsBothChannels() {
        // With discovery turned on, the app learns the gateway's address from the stub before
        // connecting.
        mqtt = new MqttTestSupport(true, false).startService();

        // Two connection events, one for the local channel and one for the server channel.
        MqttTestSupport.await(() -> count(MqttConnectionEvent.class) == 2, "a connection event for each channel");

        assertTrue(MyMqttService.isLocalConnected() && MyMqttService.isServerConnected());
        // the gateway answered "tls", which the app connects to as ssl:// with the certificate of raw/ca
        assertEquals(mqtt.broker.uri(true), MyMqttService.localClient.getServerURI());
        assertEquals(mqtt.broker.uri(false), MyMqttService.serverClient.getServerURI());
        assertEquals(MqttTestSupport.PLACE_ID, MyMqttService.getPlace());
    }

    @Test
    public void requestsAreAnsweredFromTheGatewayState() throws Exception {
        mqtt = new MqttTestSupport(false, true).startService().awaitConnected();
        // putRoom and putDevice return the gateway, so the calls chain; rooms 1 "Living" and 2
        // "Kitchen", with three devices all in room 1.
        mqtt.gateway.putRoom(1, "Living", 3).putRoom(2, "Kitchen", 4);
        mqtt.gateway.putDevice(new JSONObject("{sn:'L1',name:'Lamp',devType:1,room:1}"))
                .putDevice(new JSONObject("{sn:'C1',name:'Curtain',devType:3,room:1}"))
                .putDevice(new JSONObject("{sn:'L2',name:'Spot',devType:1,room:1}"));

        // The request methods return the request id, which reply() uses to wait for the matching
        // answer; the settings list rooms in order, so index 1 is "Kitchen".
        MqttMessageEvent settings = reply(MqttRequests.registerCurrentPlace());
        assertEquals("Kitchen", settings.getData().getJSONArray("rooms").getJSONObject(1).getString("name"));

        // A page of size one starting at 0 holds only L1, and next = 1 says where the following
        // page starts.
        MqttMessageEvent page = reply(MqttRequests.queryDevicesPage(0, 1, null, Arrays.asList(1), null, MqttRequests.emptyIntList));
        assertEquals("L1", page.getData().getJSONArray("list").getJSONObject(0).getString("sn"));
        assertEquals(1, page.getInt("next", -1));

        // Result code 0 is the gateway's success, and its stored device now sits in room 2.
        assertEquals(0, reply(MqttRequests.updateDeviceRoom("L1", 2)).getResultCode());
        assertEquals(2, mqtt.gateway.getDevice("L1").getInt("room"));
    }

    @Test
    public void aRequestWithoutAnswerEndsInATimeout() {
        mqtt = new MqttTestSupport(false, true).startService().awaitConnected();
        int answered = MqttRequests.registerCurrentPlace();
        // Waiting for this reply before stopping the gateway makes sure it is answered and not
        // timed out.
        reply(answered);
        mqtt.gateway.stop();

        // With the gateway stopped, nothing answers this request, so only a timeout event can end
        // it.
        int unanswered = MqttRequests.queryDeviceInfo("L1");

        mqtt.await(MqttPublishTimeoutEvent.class, e -> e.getRequestId() == unanswered);
        // the reply to the answered request took it off the pending list
        assertFalse(mqtt.events.stream().anyMatch(e -> e instanceof MqttPublishTimeoutEvent
                && ((MqttPublishTimeoutEvent) e).getRequestId() == answered));
    }

    @Test
    public void envAndLogoutEventsPostSessionEvents() throws Exception {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        // Topic on which the gateway sends env notices for the test place.
        String env = "s/" + MqttTestSupport.PLACE_ID + "/event/env";

        // this session's own hand-over is no news to it: it comes as a plain message
        mqtt.gateway.push(env, new JSONObject().put("type", "transfer").put("sessionId", MqttTestSupport.SESSION_ID));
        mqtt.await(MqttMessageEvent.class, e -> env.equals(e.getTopic()));
        assertEquals(0, count(SessionEvent.class));
        // A transfer and a delete naming another session each post ENV_CHANGED, hence the count of
        // two.
        mqtt.gateway.push(env, new JSONObject().put("type", "transfer").put("sessionId", "another"));
        mqtt.gateway.push(env, new JSONObject().put("type", "delete").put("sessionId", "another"));
        MqttTestSupport.await(() -> mqtt.events.stream().filter(e -> e instanceof SessionEvent
                && ((SessionEvent) e).getType() == SessionEvent.ENV_CHANGED).count() == 2, "two env events");

        // A logout notice on the user's center topic turns into a LOGOUT session event.
        mqtt.gateway.push("A/" + MqttTestSupport.USER_ID + "/center/logout", new JSONObject());
        mqtt.await(SessionEvent.class, e -> e.getType() == SessionEvent.LOGOUT);
    }

    @Test
    public void aMessageBothChannelsHandOnIsPostedOnceThoughOthersCameBetween() throws Exception {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        // A separate plain client publishes straight to the broker, so the messages come in on the
        // server channel's URI as well as on the local channel.
        MqttClient sender = new MqttClient(mqtt.broker.uri(false), "sender", new MemoryPersistence());
        sender.connect();
        String topic = "A/" + MqttTestSupport.USER_ID + "/p5";
        // each message reaches both channels, so the repeated 900001's copies come after 900002's
        for (int seq : new int[] {900_001, 900_002, 900_001, 900_003}) {
            sender.publish(topic, new MqttMessage(new JSONObject().put("seq", seq).toString().getBytes()));
        }
        // 900003 is published last, so waiting for its reply gives the earlier messages, and the
        // late copies of 900001, time to be posted.
        reply(900_003);
        sender.disconnect();
        sender.close();
        // Although 900001 was published twice and each copy reached both channels, only one
        // MqttMessageEvent for it is posted.
        assertEquals(1, mqtt.events.stream().filter(e -> e instanceof MqttMessageEvent
                && ((MqttMessageEvent) e).getRequestId() == 900_001).count());
    }

    /** Waits for the MqttMessageEvent that answers seq. */
    private MqttMessageEvent reply(int seq) {
        // The request methods return -1 when nothing was published, so waiting on it would only
        // end in a timeout.
        assertFalse("not published", seq == -1);
        return mqtt.await(MqttMessageEvent.class, e -> e.getRequestId() == seq);
    }

    private long count(Class<?> type) {
        return mqtt.events.stream().filter(type::isInstance).count();
    }
}
