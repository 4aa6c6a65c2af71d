/*
 * Checks MqttRequests' helpers against the session and place held in StorageUtil; setUp stores a
 * session for user 7, named alice, with session id s-1. The first test clears and then sets the
 * current place to see how topics and request bodies are built. The second feeds event topics and
 * bodies to the filters that decide when a place or the login ends.
 */
package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttRequestsTest {

    @Before
    public void setUp() {
        StorageUtil.putSession(new Gson().fromJson("{sessionId:'s-1',userInfo:{id:7,username:'alice'},mqttId:99}", LoginSession.class));
    }

    @Test
    public void requestsGoToTheCurrentPlaceAndAskForRepliesOnTheUsersTopic() throws Exception {
        // With no place stored, no topic can be built: buildTopic gives an empty string and
        // registerCurrentPlace gives -1.
        StorageUtil.putPlace(null);
        assertEquals("", MqttRequests.buildTopic("/center/q16"));
        assertEquals(-1, MqttRequests.registerCurrentPlace());

        StorageUtil.putPlace(new Gson().fromJson("{id:'p-12',addr:12,name:'Home'}", PlaceInfoBean.class));
        // Place addr 12 gives the prefix "P/12" in front of the given suffix.
        assertEquals("P/12/center/q16", MqttRequests.buildTopic("/center/q16"));
        JSONObject request = MqttRequests.newRequest();
        assertEquals("A/7", request.getString("rspTo"));
        assertEquals("alice", request.getString("usr"));
        // Each newRequest takes a larger seq than the one before it.
        assertTrue(MqttRequests.newRequest().getInt("seq") > request.getInt("seq"));
        // No channel is connected, so nothing is published.
        assertEquals(-1, MqttRequests.queryGatewayInfo());
    }

    @Test
    public void onlyAnotherSessionsHandoverOrDeletionEndsThePlace() throws Exception {
        String topic = "s/p-12/event/env";
        // Only a transfer or delete sent by a session other than the stored s-1, on a topic
        // starting with "s/", counts.
        assertTrue(MqttRequests.isTransferOrDelete(topic, new JSONObject("{seq:5,data:{type:'transfer',sessionId:'s-2'}}")));
        assertTrue(MqttRequests.isTransferOrDelete(topic, new JSONObject("{seq:5,data:{type:'delete',sessionId:'s-2'}}")));
        assertFalse(MqttRequests.isTransferOrDelete(topic, new JSONObject("{seq:5,data:{type:'delete',sessionId:'s-1'}}")));
        assertFalse(MqttRequests.isTransferOrDelete(topic, new JSONObject("{seq:5,data:{type:'rename',sessionId:'s-2'}}")));
        assertFalse(MqttRequests.isTransferOrDelete(topic, new JSONObject("{seq:5}")));
        assertFalse(MqttRequests.isTransferOrDelete("A/7/event/env", new JSONObject("{seq:5,data:{type:'delete',sessionId:'s-2'}}")));
        // Logout is recognised only on the user's "A/" topic.
        assertTrue(MqttRequests.isLogoutEvent("A/7/center/logout"));
        assertFalse(MqttRequests.isLogoutEvent("s/p-12/center/logout"));
    }
}
