package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The local gateway's answer to the UDP discovery broadcast: where its MQTT broker listens.
 */
public class MqttDiscoveryBean {
    public int act;
    public String host;
    public int port;
    public String protocol;
    public String username;
    public String place;

    public String getServerUri() {
        return protocol + "://" + host + ":" + port;
    }
}
