/*
 * Builds AppInfo records for installed packages by asking the PackageManager about each given
 * package name, and collects them in input order, skipping names it cannot resolve.
 */
package com.veldavio.family.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.veldavio.family.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class GetAppInfo {

	/**
	 * 根据包名获取应用详情
	 */
	public static List<AppInfo> getAppInfoList(Context ctx, String[] pkgNames) {
		// Stays null rather than empty when pkgNames is null or has no entries, so callers must
		// check for null.
		List<AppInfo> appList = null;
		if (pkgNames != null && pkgNames.length > 0) {
			PackageManager pm = ctx.getPackageManager();
			appList = new ArrayList<AppInfo>();

			for (String pkgName : pkgNames) {
				AppInfo appInfo;
				ApplicationInfo applicationInfo = null;
				// An unknown package is skipped, so the list can be shorter than pkgNames; e.g.
				// three names with one not installed yield two entries.
				try {
					applicationInfo = pm.getApplicationInfo(pkgName, 0);
					if (applicationInfo == null) {
						continue;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				appInfo = new AppInfo();
				appInfo.appName = applicationInfo.loadLabel(pm).toString();

				// A failure here still adds the entry, with only the label and icon filled in.
				try {
					PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
					appInfo.packageName = packageInfo.packageName;
					appInfo.versionName = packageInfo.versionName;
					appInfo.versionCode = packageInfo.versionCode;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				appInfo.appIcon = applicationInfo.loadIcon(ctx
						.getPackageManager());
				appList.add(appInfo);
			}
		}
		return appList;
	}

}
