/*
 * Static wrappers that send a message to the Android log under the single tag "Api.Debug", print
 * it to standard output, or show a long toast reminding that the debug flag must be off in release
 * builds.
 */
package com.prirotor.shenmo.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * should set Api.Debug false if the package is real!!!
 * 
 */
public class LogUtil {
	public static void LogDebug(String log) {
		Log.d("Api.Debug", log);
	}

	public static void LogInfo(String log) {
		Log.i("Api.Debug", log);
	}

	public static void LogError(String log) {
		Log.e("Api.Debug", log);
	}

	public static void LogVerbose(String log) {
		Log.v("Api.Debug", log);
	}

	public static void LogWarn(String log) {
		Log.w("Api.Debug", log);
	}
	
	public static void Print(String log){
		System.out.println(log);
	}
	
	public static void CheckLogIsOpen(Activity activity){
		Toast.makeText(activity, "正式包请把Api.Debug设置为false！", Toast.LENGTH_LONG).show();
	}
}
