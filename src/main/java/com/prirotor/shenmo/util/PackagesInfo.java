/*
 * Takes a snapshot of the installed-application list when constructed and looks entries up by
 * process name. An existing instance never sees later installs or removals.
 */
package com.prirotor.shenmo.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

class PackagesInfo {
	private List<ApplicationInfo> appList; // 系统中安装的包集合
	
	public PackagesInfo(Activity context) {
		// GET_UNINSTALLED_PACKAGES also returns apps that were removed but whose data was kept.
		appList = context.getApplicationContext().getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}
	/**
	 * A linear scan that returns the first entry whose processName equals the argument. It returns
	 * null for null input or when nothing matches.
	 */
	public ApplicationInfo getInfo(String processname) {
		if (processname == null) {
			return null;
		}
		for (Iterator<ApplicationInfo> iterator = appList.iterator(); iterator.hasNext();) {
			ApplicationInfo appinfo = iterator.next();
			if (processname.equals(appinfo.processName)) {
				return appinfo;
			}
		}
		return null;
	}
	
}
