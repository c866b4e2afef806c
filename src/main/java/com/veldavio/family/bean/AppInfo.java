package com.veldavio.family.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app store, filled in by GetAppInfo from the PackageManager; not read from JSON.
 */
public class AppInfo {
    public String appName;
    public String packageName;
    public String versionName;
    public int versionCode;
    public Drawable appIcon;

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
