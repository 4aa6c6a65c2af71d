package cn.soltera.app.android.marshmallow_home;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.PlaceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.DeviceActions;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.blankj.utilcode.util.Utils;
import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application object: builds the device action table at start, and ends the login session
 * on request or when the server reports that it has expired.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // utilcode's own start-up provider is not in this manifest, so it is given the application here.
        Utils.init(this);
        DeviceActions.initActions(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    /**
     * What the MQTT service reports about the session: the server ended this login, or the
     * current place was handed over or deleted elsewhere, which leaves the user to choose a place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        if (event.getType() == SessionEvent.LOGOUT) {
            logout(SessionEvent.LOGOUT);
        } else if (event.getType() == SessionEvent.ENV_CHANGED) {
            AppSession.setCurrentPlace(null);
            startActivity(new Intent(this, PlaceMgmtActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /**
     * Clears the stored session, stops the MQTT service and opens the launcher screen (the login)
     * as a new task. reason is the caller's cause: 0 for a user action, else the error code.
     */
    public void logout(int reason) {
        StorageUtil.putSession(null);
        StorageUtil.clearCache();
        stopService(new Intent(this, MyMqttService.class));
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * 401: the session has expired, so the user is told and logged out.
     */
    public void handleErrorCode(int code) {
        if (code == 401) {
            Toast.makeText(this, R.string.err_session_expired, Toast.LENGTH_LONG).show();
            logout(code);
        }
    }
}
