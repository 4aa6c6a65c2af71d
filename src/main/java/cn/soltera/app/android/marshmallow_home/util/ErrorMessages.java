/*
 * Chooses the error text shown to the user. A lost network connection takes priority, then a lost
 * MQTT connection, and only when both are up is the caller's own status text returned.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import com.blankj.utilcode.util.NetworkUtils;
import com.lczmlc.marshmallow_home.R;

public class ErrorMessages {

    public static String getStatusMessage(Context context, int resId) {
        // The resource text is loaded up front, but it is returned only when both network and MQTT
        // report connected.
        String status = context.getResources().getString(resId);
        return resolveMessage(context, status);
    }

    public static String resolveMessage(Context context, String s) {
        if (!NetworkUtils.isConnected()) {
            return context.getString(R.string.err_network);
        } else if (!(MyMqttService.isConnected())) {
            return context.getString(R.string.err_mqtt);
        } else {
            return s;
        }
    }
}
