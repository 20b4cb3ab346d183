/*
 * Tests the push cycle and logging against the local server. tick writes a push reply, all-day
 * push hours, a role id and the PERSISTENT account file, then launches to the login screen and
 * fires the alarm. The app then posts command=1 and applies the reply to preferences, the alarm
 * interval and a notification. Other tests cover an unknown reply packet on a second server, boot
 * start and switch-off of AlertService, and crash and log dumps posted as command=6. They also
 * cover the once-only first-open log and the static rules in AlarmAction.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.notifiy.AlarmAction;
import com.prirotor.shenmo.notifiy.AlertService;
import com.prirotor.shenmo.packetExec.HttpConn;
import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.packetExec.ServerRequest;
import com.prirotor.shenmo.update.Api;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.AppHost;

/** The push cycle, crash and log reports, collect logs. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLogTest extends AppRun {

	/**
	 * requestTime 7, hours 0 to 23, next push id 42. openUrl comes from %s: "0" gives a
	 * notification that opens the game, while a URL gives one that opens that page.
	 */
	private static final String PUSH = "{\"requestTime\":7,\"pushStartTime\":0,\"pushEndTime\":23,\"nextPushId\":42,"
			+ "\"pushTitle\":\"活动\",\"pushMsg\":\"开始了\",\"openUrl\":\"%s\"}";

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	private Notification notification(int id) {
		// Notifications are posted under the push id, so 42 finds the one from PUSH.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private AlarmManager alarms() {
		return (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Starts the app with all-day push hours, the reply given, and fires the alarm it set. */
	private void tick(String reply) throws Exception {
		// A null reply leaves push.json unwritten for the first request.
		if (reply != null) {
			file("push.json", reply.getBytes(StandardCharsets.UTF_8));
		}
		// Push hours of 0 to 23 allow every hour, so the tick is never filtered by the clock.
		prefs().edit().putInt("modifyPushStartTime", 0).putInt("modifyPushEndTime", 23).putString("ROLEID", "r7").commit();
		File persistent = new File(Api.SDCARD_PATH + host.app.getApplicationInfo().dataDir, "PERSISTENT");
		persistent.getParentFile().mkdirs();
		// Account data that the request copies. The role name is stored under the account id plus
		// saveRoleName, here 1001saveRoleName, and is sent as saveRoleName.
		java.nio.file.Files.write(persistent.toPath(),
				"{\"username\":\"u1\",\"serverId\":\"3\",\"accountId\":\"1001\",\"1001saveRoleName\":\"hero\"}".getBytes(StandardCharsets.UTF_8));
		toLoginScreen();
		// The alarm set at launch triggers the push request, which the server prints as command=1.
		assertTrue(host.fireAlarm());
		assertTrue(host.runUntil(() -> served().contains("command=1 "), 5000));
	}

	@Test
	public void alarmTickPostsTheDeviceAndAppliesTheReply() throws Exception {
		tick(String.format(PUSH, "0"));
		// Both the stored next push id and the notification appear once the reply is applied.
		assertTrue(host.runUntil(() -> prefs().getInt("modifyRequestPushId", 0) == 42 && notification(42) != null, 5000));
		String request = served().substring(served().indexOf("command=1 "));
		assertTrue(request, request.contains("\"roleId\":\"r7\"") && request.contains("\"username\":\"u1\"")
				&& request.contains("\"saveRoleName\":\"hero\"") && request.contains("\"channelid\":\"1019\""));
		assertEquals(7, prefs().getInt("modifyRequestTime", 0));
		// requestTime is in minutes: 7 * 60 * 1000 = 420000 ms between alarms.
		assertEquals(7 * 60 * 1000, shadowOf(alarms()).peekNextScheduledAlarm().interval);
		assertEquals("活动", notification(42).tickerText.toString());
	}

	@Test
	public void aMobileNetworkWithoutAnApnNameStillReports() throws Exception {
		// A connected mobile network with subtype 0 and no APN name.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		tick(String.format(PUSH, "0"));
		// Such a network is reported as "wap" under the key nettpye, spelled exactly as the app
		// sends it.
		assertTrue(served(), served().contains("\"nettpye\":\"wap\""));
	}

	@Test
	public void eachNotificationOpensTheGameWithItsOwnPushId() throws Exception {
		tick(String.format(PUSH, "0"));
		assertTrue(host.runUntil(() -> notification(42) != null, 5000));
		// In PUSH only nextPushId contains 42, so this gives push id 43.
		file("push.json", String.format(PUSH, "0").replace("42", "43").getBytes(StandardCharsets.UTF_8));
		assertTrue(host.fireAlarm());
		assertTrue(host.runUntil(() -> notification(43) != null, 5000));
		// Each notification's intent keeps its own push id, not the latest one.
		assertEquals(43, shadowOf(notification(43).contentIntent).getSavedIntent().getIntExtra("nextPushId", 0));
	}

	@Test
	public void aReplyOfAnUnknownPacketTypeGivesNoPacket() throws Exception {
		// A separate server on 18091, so the shared one on 18090 stays untouched.
		HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18091), 0);
		odd.createContext("/", exchange -> {
			// The request body is read in full before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			// A frame whose packet type the client has no class for.
			byte[] frame = { (byte) 174, 0, 0, 0, 3, 0, 0, 5, (byte) 175 };
			exchange.sendResponseHeaders(200, frame.length);
			exchange.getResponseBody().write(frame);
			exchange.close();
		});
		odd.start();
		try {
			HttpConn conn = new HttpConn("http://127.0.0.1:18091/push");
			ServerRequest request = new ServerRequest();
			request.setCommand((byte) 1);
			request.setContent("{}");
			conn.sendRequest(request);
			// An unknown type yields a null packet, not an exception.
			assertNull(conn.getResponsePacket());
		} finally {
			odd.stop(0);
		}
	}

	@Test
	public void emptyOrIncompleteReplyChangesNothing() throws Exception {
		// The first tick has no push.json to serve.
		tick(null);
		// A reply without openUrl is incomplete.
		file("push.json", PUSH.replace(",\"openUrl\":\"%s\"", "").getBytes(StandardCharsets.UTF_8));
		assertTrue(host.fireAlarm());
		// Two different positions of command=1 mean a second request was sent.
		assertTrue(host.runUntil(() -> served().indexOf("command=1 ") != served().lastIndexOf("command=1 "), 5000));
		assertFalse(host.runUntil(() -> notification(42) != null, 1000));
		// Neither reply changes the stored request time, which stays at 5, and neither stores a
		// push id.
		assertEquals(5, prefs().getInt("modifyRequestTime", 0));
		assertEquals(0, prefs().getInt("modifyRequestPushId", 0));
	}

	@Test
	public void tappingTheNotificationReportsTheEntryAndTheScriptSendsTheFollowUp() throws Exception {
		tick(String.format(PUSH, "0"));
		assertTrue(host.runUntil(() -> notification(42) != null, 5000));
		// The intent the notification would start, launched as if the user had tapped it.
		Intent tap = shadowOf(notification(42).contentIntent).getSavedIntent();
		host.launch(tap);
		// An entry from a push reports command=3 with sub-channel 1029, push id 42 and EnterFlag
		// 1.
		assertTrue(host.runUntil(() -> served().contains("command=3 content={\"Channelid_sub\":\"1029\",\"currPushId\":42,\"EnterFlag\":1"), 5000));
		Cocos2dxActivity.sendMessageFromScript(Cocos2dxHandler.HANDLER_SHOW,
				new Cocos2dxHandler.ScriptInvokePlatformMessage(Cocos2dxHandler.SendEnterFlag, null, null));
		// The script's SendEnterFlag then sends the same push id with EnterFlag 0.
		assertTrue(host.runUntil(() -> served().contains("\"currPushId\":42,\"EnterFlag\":0"), 5000));
	}

	@Test
	public void notificationWithAUrlOpensIt() throws Exception {
		tick(String.format(PUSH, "http://127.0.0.1:18090/event"));
		assertTrue(host.runUntil(() -> notification(42) != null, 5000));
		Intent tap = shadowOf(notification(42).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://127.0.0.1:18090/event", tap.getDataString());
	}

	@Test
	public void bootCompletedStartsTheServiceUnlessSwitchedOff() throws Exception {
		host.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		host.pump();
		assertTrue(host.services.containsKey(AlertService.class));
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

		// Mode 1 switches the service off: it is stopped, its alarm is cancelled, and later boots
		// leave it off.
		AlarmAction.isCloseService(host.app, 1);
		host.pump();
		assertFalse(host.services.containsKey(AlertService.class));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		host.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		host.pump();
		assertFalse(host.services.containsKey(AlertService.class));
	}

	private File crashLog() {
		// The crash log lives on the shared storage path built from the data folder.
		File log = new File(Api.SDCARD_PATH + host.app.getApplicationInfo().dataDir, "shenmo_Crash_log.txt");
		log.getParentFile().mkdirs();
		return log;
	}

	@Test
	public void crashLogIsPostedAsCommand6AndDeletedWhenTheAppStartsTheLogService() throws Exception {
		java.nio.file.Files.write(crashLog().toPath(), "Fatal at line 1".getBytes(StandardCharsets.UTF_8));
		toLoginScreen();
		assertTrue(host.runUntil(() -> served().contains("command=6 content=postLogContent1="), 5000));
		String report = served().substring(served().indexOf("command=6"));
		// With no login yet, the path holds the literal names serverId, username and accountId
		// after sub-channel 1029, and the log text follows the END_FALG line.
		assertTrue(report, report.contains("/1029/serverId/username/accountId/")
				&& report.contains("END_FALG\r\nFatal at line 1"));
		// The file is deleted once posted, so it is not sent again.
		assertFalse(crashLog().exists());
	}

	@Test
	public void plainStartOfTheLogServicePostsTheCrashLogAndStops() throws Exception {
		java.nio.file.Files.write(crashLog().toPath(), "Fatal".getBytes(StandardCharsets.UTF_8));
		// Started without extras, the service posts the crash log and then stops itself.
		host.app.startService(new Intent(host.app, LogService.class));
		host.pump();
		assertTrue(host.runUntil(() -> served().contains("command=6") && !host.services.containsKey(LogService.class), 5000));
		assertFalse(crashLog().exists());
	}

	@Test
	public void logDumpIsPostedAsCommand6ByALogServiceTheCallerMakes() throws Exception {
		toLoginScreen();
		// postLog(false) on an instance the caller made still sends a dump with the END_FALG
		// marker.
		new LogService().postLog(false);
		assertTrue(host.runUntil(() -> served().contains("command=6"), 5000));
		assertTrue(served().contains("END_FALG"));
	}

	@Test
	public void firstOpenIsLoggedOncePerChannel() throws Exception {
		toLoginScreen();
		assertTrue(host.runUntil(() -> served().contains("step=1 "), 3000));
		// A new host starts the app again within the same test, and no second step=1 is sent.
		host = new AppHost();
		host.launch(null);
		awaitLogin();
		assertEquals(served().indexOf("step=1 "), served().lastIndexOf("step=1 "));
	}

	@Test
	public void pushRulesFilterTheHoursIntervalAndPushIdAndTheFrameEncodes() throws Exception {
		// A start and end at the current hour allow pushes; the next hour excludes them, with % 24
		// wrapping 23 to 0.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertTrue(AlarmAction.isPushMsg(host.app, hour, hour));
		assertFalse(AlarmAction.isPushMsg(host.app, (hour + 1) % 24, (hour + 1) % 24));
		// A start after the end, 12 to 10, is refused.
		assertFalse(AlarmAction.isModifyPushTime(host.app, 12, 10));
		// A request time of zero and a push id of zero are both refused.
		assertFalse(AlarmAction.isModifyRequestTime(host.app, 0));
		assertFalse(AlarmAction.isModifyRequestPushId(host.app, 0));
		// A zero push id in the intent is not stored and starts no service.
		AlarmAction.onModifyReqPushId(host.app, new Intent().putExtra("modifyRequestPushId", 0));
		assertFalse(prefs().contains("modifyRequestPushId"));
		assertNull(shadowOf(host.app).getNextStartedService());
		// The encoder's output for a five-byte input is fixed to this exact sequence.
		assertArrayEquals(new byte[] { 5, 2, 1, 2, 5 }, HttpConnGame.encode(new byte[5]));
	}
}
