/*
 * Stand-in for the umeng push SDK's PushAgent: one agent per application, keeping whether push is
 * on and the no-disturb hours as its state. No push service exists here, so no message arrives.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    private final Context appContext;
    private boolean enabled = true;
    private int noDisturbStartHour;
    private int noDisturbStartMinute;
    private int noDisturbEndHour;
    private int noDisturbEndMinute;

    private PushAgent(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    /** Registers this install for push on each start of the app (see UmengRegistrar). */
    public void onAppStart() {
        UmengRegistrar.register(appContext);
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** No notification is shown from start to end; all zeros means none is held back. */
    public synchronized void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
        noDisturbStartHour = startHour;
        noDisturbStartMinute = startMinute;
        noDisturbEndHour = endHour;
        noDisturbEndMinute = endMinute;
    }
}
