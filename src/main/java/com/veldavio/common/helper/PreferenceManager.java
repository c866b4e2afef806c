package com.veldavio.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavio.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings and logged-in state, in one SharedPreferences file. Objects are kept
 * as JSON text. The application calls {@link #init(Context)} once at start; screens then use
 * {@link #getInstance()}.
 */
public class PreferenceManager {
    private static final String PREFS_NAME = "family_preferences";

    private static PreferenceManager instance;

    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Opens the preferences file with the application context; called by the Application's onCreate. */
    public static synchronized void init(Context context) {
        instance = new PreferenceManager(context.getApplicationContext());
    }

    public static synchronized PreferenceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PreferenceManager.init(context) has not been called");
        }
        return instance;
    }

    /** Stores the object as JSON text under key. */
    public void put(String key, Object value) {
        preferences.edit().putString(key, JsonUtils.obj2json(value)).apply();
    }

    /** The object stored by put under key, or null when there is none. */
    public <T> T get(String key, Class<T> clazz) {
        return JsonUtils.json2obj(preferences.getString(key, null), clazz);
    }

    /** The JSON array stored as text under key, as a list that may be changed (empty if none). */
    public <T> List<T> getList(String key, Class<T> clazz) {
        List<T> list = JsonUtils.json2list(preferences.getString(key, null), clazz);
        return list != null ? list : new ArrayList<T>();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
