// The app's host: Android itself, played by Robolectric. It builds MainActivity on a device with
// external storage mounted, free space on both stores, Wi-Fi, a phone id and the app installed;
// runs the main looper while the app's threads work; creates and starts the services the app
// starts (Robolectric only records them) and destroys the ones it stops; fires the alarms it sets;
// and prints what the screen shows as it changes. Robolectric delivers the app's broadcasts. The
// host presses nothing.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.tencent.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class AppHost {

	/** The app's classes whose static fields a new process starts from afresh. */
	private static final String[] PROCESS_CLASSES = { "com.prirotor.shenmo.MainActivity",
			"com.prirotor.shenmo.platform.OthersLogin", "com.prirotor.shenmo.update.VersionCheck",
			"com.prirotor.shenmo.update.DownloadDataTask", "com.prirotor.shenmo.update.DownloadApkService",
			"com.prirotor.shenmo.update.DownloadLowResService", "com.prirotor.shenmo.log.LogService",
			"com.prirotor.shenmo.notifiy.AlarmAction", "com.prirotor.shenmo.update.Configs",
			"com.prirotor.shenmo.update.Api", "com.prirotor.shenmo.util.PhoneInfoUtil",
			"com.tencent.ysdk.api.YSDKApi" };
	private static Map<Field, Object> firstValues;
	/** When the app was installed on this device. */
	public static final long INSTALL_TIME = 1765000000000L;

	public final Application app = RuntimeEnvironment.getApplication();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	/** Whether screen changes are printed. */
	public boolean echo;
	private String lastScreen = "";
	private CharSequence lastToast;
	private long startTime = System.currentTimeMillis();
	private int startId;

	public AppHost() {
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeBlocks(100000, 100000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = INSTALL_TIME;
	}

	/** Free 4 KB blocks on the internal and the external store. */
	public void setFreeBlocks(int internal, int external) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, internal, internal);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, external, external);
	}

	/** The app's static state as a newly started process has it. */
	private static void newProcess() {
		// A real new process runs each class's static initialisers again. Here the classes stay
		// loaded, so the non-final static fields of the listed classes are set back to the values
		// recorded when the first AppHost was built, while final fields and classes not listed
		// keep what they hold.
		try {
			if (firstValues == null) {
				firstValues = new HashMap<>();
				for (String name : PROCESS_CLASSES) {
					for (Field f : Class.forName(name).getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							firstValues.put(f, f.get(null));
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : firstValues.entrySet()) {
				e.getKey().set(null, e.getValue());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts MainActivity as the launcher does, or with the given intent. */
	public MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		pump();
		return activity;
	}

	/** One turn of the host: the main looper's work, then the services started and stopped. */
	public void pump() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			idle();
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stopService(intent.getComponent() == null ? null : intent.getComponent().getClassName());
		}
		for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
			if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
				stopService(cls.getName());
			}
		}
	}

	/** Runs the main looper's queue; with echo, a task at a time, printing what each changed. */
	private void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		if (!echo) {
			looper.idle();
			return;
		}
		print();
		while (!looper.isIdle()) {
			looper.runOneTask();
			print();
		}
	}

	private void startService(Intent intent) {
		if (intent.getComponent() == null) {
			return;
		}
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
				services.put(cls, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopService(String className) {
		for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
			if (cls.getName().equals(className)) {
				services.remove(cls).destroy();
			}
		}
	}

	/** Sends the next alarm the app set, as the alarm manager does when it is due. */
	public boolean fireAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Unlike the alarm manager, this sends the next alarm whatever its trigger time. Peeking
		// also leaves the alarm scheduled, so a second call sends the same alarm again.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		alarm.operation.send();
		pump();
		return true;
	}

	/** Pumps until the condition holds or the time is up; whether it holds. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			pump();
		}
		return true;
	}

	public boolean loginScreenShown() {
		return activity.findViewById(R.id.login_by_qq_btn) != null;
	}

	/** The dialog in front, or null. */
	public AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** What the screen shows: the layout in front, the update text, the notice and the dialog. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper);
		if (activity.isFinishing()) {
			sb.append("closed");
		} else if (loginScreenShown()) {
			sb.append(activity.findViewById(R.id.login_by_wx_btn) != null ? "login screen (QQ, WeChat)" : "login screen (QQ)");
		} else if (flipper != null) {
			int child = flipper.getDisplayedChild();
			sb.append(child == 2 ? "update screen" : "splash " + child);
			TextView info = activity.findViewById(R.id.textView_updateinfo);
			if (child == 2 && info.getVisibility() == View.VISIBLE) {
				sb.append(": ").append(info.getText());
			}
			if (activity.findViewById(R.id.RelativeLayout_notice).getVisibility() == View.VISIBLE) {
				sb.append(" | notice: ").append(((TextView) activity.findViewById(R.id.TextView_noticeTitle)).getText())
						.append(" / ").append(((TextView) activity.findViewById(R.id.TextView_noticeMsg)).getText());
			}
		} else {
			sb.append("game");
		}
		AlertDialog dialog = dialog();
		if (dialog != null) {
			sb.append(" | dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
		}
		return sb.toString();
	}

	private void print() {
		String screen = screen();
		if (!screen.equals(lastScreen)) {
			System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - startTime) / 1000.0, screen);
			lastScreen = screen;
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.printf("[%5.1fs] toast: %s%n", (System.currentTimeMillis() - startTime) / 1000.0, toast);
			lastToast = toast;
		}
	}
}
