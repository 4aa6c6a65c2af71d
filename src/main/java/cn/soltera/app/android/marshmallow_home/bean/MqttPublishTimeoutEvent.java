package cn.soltera.app.android.marshmallow_home.bean;

/**
 * Posted when no reply came for the request with this seq within its timeout.
 */
public class MqttPublishTimeoutEvent {
    private final int seq;

    public MqttPublishTimeoutEvent(int seq) {
        this.seq = seq;
    }

    public int getRequestId() {
        return seq;
    }
}
