/*
 * Holds the session id, user and MQTT id of one login, set once in the constructor and read only
 * through getters; getUser returns the userInfo field.
 */
package cn.soltera.app.android.marshmallow_home.bean;

/**
 * What a login leaves behind: kept by StorageUtil as JSON.
 */
public class LoginSession {
    private String sessionId;
    private UserInfoBean userInfo;
    private long mqttId;

    public LoginSession(String sessionId, UserInfoBean userInfo, long mqttId) {
        this.sessionId = sessionId;
        this.userInfo = userInfo;
        this.mqttId = mqttId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserInfoBean getUser() {
        return userInfo;
    }

    public long getMqttId() {
        return mqttId;
    }
}
