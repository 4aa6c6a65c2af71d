package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The logged-in user, as the login reply's "userInfo" gives it.
 */
public class UserInfoBean {
    private long id;
    private String username;
    /** The user's key, which the web scene editor takes (userKey). */
    public String userKey;
    /** The host of the user's environment, as the login reply gives it. */
    private String envHost;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEnvHost() {
        return envHost;
    }
}
