/*
 * Wraps one named SharedPreferences file behind typed getters and setters, so callers pass only
 * keys and defaults. Each getter hands back its default when the key is absent. Each setter opens
 * its own editor, stores one value and finishes through save, which writes now or in the
 * background.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * A key/value store: the SharedPreferences file of the given name, opened through the application
 * context.
 */
public class CacheStore {
    private final SharedPreferences preferences;

    private CacheStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * A new wrapper is made on every call, but Android returns the same SharedPreferences object
     * for a given name within one process, so all wrappers of one name see each other's writes.
     */
    public static CacheStore getInstance(String name) {
        return new CacheStore(Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * "" when the key was never written.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * commit writes the file before returning; otherwise it is written in the background.
     */
    public void putInt(String key, int value, boolean commit) {
        save(preferences.edit().putInt(key, value), commit);
    }

    public void putString(String key, String value, boolean commit) {
        save(preferences.edit().putString(key, value), commit);
    }

    public void putString(String key, String value) {
        putString(key, value, false);
    }

    /**
     * Always applied: other readers see the new value at once, but the file is written later in
     * the background.
     */
    public void putLong(String key, long value) {
        save(preferences.edit().putLong(key, value), false);
    }

    public void putBoolean(String key, boolean value) {
        save(preferences.edit().putBoolean(key, value), false);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
