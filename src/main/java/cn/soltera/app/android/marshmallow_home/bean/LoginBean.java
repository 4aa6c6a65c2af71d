package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The "data" of a login reply.
 */
public class LoginBean {
    public String sessionId;
    public UserInfoBean userInfo;
    public long mqttId;
}
