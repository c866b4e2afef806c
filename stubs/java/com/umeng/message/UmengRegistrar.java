/*
 * Stand-in for the umeng push SDK's UmengRegistrar: the push registration id of this install,
 * made when the install registers (PushAgent.onAppStart) and kept in the app's preferences.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

    private static final String PREFS = "umeng_push";
    private static final String KEY_ID = "registration_id";

    /** The registration id, or "" when this install has not registered yet. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    static void register(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_ID, "").isEmpty()) {
            prefs.edit().putString(KEY_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
