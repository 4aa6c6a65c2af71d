package cn.soltera.app.android.marshmallow_home.bean;

/**
 * Posted when an MQTT channel (1 local, 2 server) is connected and subscribed (state 2) or lost (0).
 */
public class MqttConnectionEvent {
    private final int channel;
    private final int state;
    private final String serverUri;

    public MqttConnectionEvent(int channel, int state, String serverUri) {
        this.channel = channel;
        this.state = state;
        this.serverUri = serverUri;
    }

    public boolean isConnected() {
        return state == 2;
    }
}
