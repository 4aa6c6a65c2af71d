package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/**
 * The personal data this phone keeps: the remembered logins (accounts and passwords), the data
 * cached for the user's current place (devices, scenes, cards, location) and the user's room
 * photos. The login session, the current place, the agreement and the settings stay, so the app
 * goes on running.
 */
public class PrivacyData {

    public static void clearAll() {
        for (LoginRecord record : AppSession.getLoginRecords()) {
            AppSession.deleteLoginRecord(record.getUsername());
        }
        Context app = Utils.getApp();
        app.getSharedPreferences(AppSession.getCachePrefix() + ".cache", Context.MODE_PRIVATE).edit().clear().commit();
        File[] files = app.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(AppSession.getUserId() + ".background.room.")) {
                files[i].delete();
            }
        }
    }
}
