// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves. login() signs the user in
// on the chosen platform with fresh ids; recharge() always answers unpaid unless a test sets paid.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.util.UUID;

public class YSDKApi {

	/** The flag the next login answers with; only a test sets it to an error code. */
	public static int loginFlag = 0;
	/** Whether a top-up is paid; only a test sets it. */
	public static boolean paid = false;

	private static Activity activity;
	private static UserListener userListener;
	private static UserLoginRet loginRet;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void onCreate(Activity context) {
		activity = context;
	}

	public static void setUserListener(UserListener listener) {
		userListener = listener;
	}

	/** Crash reports are not collected here, so the listener is never asked for extra data. */
	public static void setBuglyListener(BuglyListener listener) {
	}

	/**
	 * A launch by the QQ or WeChat app carries the platform as an extra; it is told to the game as
	 * a wake-up.
	 */
	public static void handleIntent(Intent intent) {
		if (intent == null || !intent.hasExtra("platform") || userListener == null) {
			return;
		}
		final WakeupRet ret = new WakeupRet();
		ret.platform = intent.getIntExtra("platform", 0);
		mainHandler.post(new Runnable() {
			public void run() {
				userListener.OnWakeupNotify(ret);
			}
		});
	}

	/**
	 * Answers at once with random ids and never leaves the app, whereas the real SDK signs the
	 * user in through the QQ or WeChat app.
	 */
	public static void login(ePlatform platform) {
		final UserLoginRet ret = new UserLoginRet();
		ret.flag = loginFlag;
		ret.platform = platform.val;
		if (loginFlag == 0) {
			ret.open_id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			ret.pf = (platform == ePlatform.QQ ? "desktop_m_qq" : "desktop_m_wx") + "-android";
			ret.pf_key = UUID.randomUUID().toString().replace("-", "");
			ret.accessToken = UUID.randomUUID().toString().replace("-", "");
			ret.payToken = UUID.randomUUID().toString().replace("-", "");
			loginRet = ret;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (userListener != null) {
					userListener.OnLoginNotify(ret);
				}
			}
		});
	}

	public static void logout() {
		loginRet = null;
	}

	/**
	 * Answers the listener on the main thread: paid with the amount asked for when a test set
	 * paid, otherwise cancelled by the user.
	 */
	public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
			String ysdkExt, final PayListener listener) {
		final PayRet ret = new PayRet();
		if (loginRet == null) {
			ret.ret = 1;
			ret.flag = 3100;
		} else if (paid) {
			ret.payState = 0;
			ret.realSaveNum = Integer.parseInt(saveValue);
		} else {
			ret.payState = 1;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				listener.OnPayNotify(ret);
			}
		});
	}

	/**
	 * The channel the app was installed through: its installer, or "" when none is known.
	 */
	public static String getChannelId() {
		if (activity == null) {
			return "";
		}
		String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		return installer == null ? "" : installer;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void onResume(Activity context) {
		activity = context;
	}

	public static void onPause(Activity context) {
	}

	public static void onStop(Activity context) {
	}

	public static void onRestart(Activity context) {
	}

	public static void onDestroy(Activity context) {
	}
}
