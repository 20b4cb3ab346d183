/*
 * Builds an ACTION_VIEW intent for an APK file so the system installer opens it; the caller still
 * starts it.
 */
package com.prirotor.shenmo.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class APKUtil {

	/**
	 * The intent that asks the system installer to install the APK file at this path.
	 */
	public static Intent startInstall(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Needed to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
