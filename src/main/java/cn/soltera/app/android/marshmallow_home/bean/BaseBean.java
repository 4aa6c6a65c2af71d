package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The envelope of every HTTP API reply: code 200 is success, msg is shown to the user.
 */
public class BaseBean {
    public int code;
    public String msg;

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMessage() {
        return msg;
    }
}
