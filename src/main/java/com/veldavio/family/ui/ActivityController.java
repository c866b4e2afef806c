/*
 * Keeps a static list of open activities so the app can close them all at once: BaseActivity adds
 * each instance in onCreate and removes it in onDestroy.
 */
package com.veldavio.family.ui;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 与关闭所有的页面有关
 */
public class ActivityController {
    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * 向集合中添加Activity
     * @param activity
     */
    public static void addActivity(Activity activity) {
        Log.e("ActivityController", "activity add");
        activities.add(activity);
    }

    /**
     * 向集合中删除Activity
     * @param activity
     */
    public static void removeActivity(Activity activity) {
        Log.e("ActivityController", "activity remove");
        activities.remove(activity);
    }

    /**
     * 关闭所有的Activity
     */
    public static void finishAll() {
        // finish() only schedules destruction, so the removal in onDestroy comes after this loop
        // and does not disturb the iteration.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                Log.e("ActivityController", "activity finish");
                activity.finish();
            }
        }

    }
}
