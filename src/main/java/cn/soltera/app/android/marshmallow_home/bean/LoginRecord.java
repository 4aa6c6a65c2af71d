package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A remembered login of the login form: account and password, kept by AppSession as JSON.
 */
public class LoginRecord {
    private String username;
    private String password;

    public LoginRecord(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
