/*
 * Drives MainActivity's start-up through the host and a local test server, asserting on what the
 * user would see and what ends up on disk. Each test registers what the server answers for a
 * release number with conf and the files it serves with file. It then launches the activity,
 * presses dialog buttons found by their title, and waits for the login screen or for the activity
 * to finish. Results are read from saved preferences, unpacked files, the views and the server's
 * request log from served(). Most tests register their answers before launch, because the check
 * starts with the activity.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.update.SoftwareInfo;
import com.prirotor.shenmo.update.VersionCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** Storage and assets checks, the version check and every kind of update, the notice. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppRun {

	/**
	 * Announces 1.0.1 with the installed versioncode 1; the tests below treat a higher version
	 * with an unchanged versioncode as a zip patch, and versioncode 2 as a new APK. Tests append
	 * forceupdate, pushlow and the download URLs, each ended by ';'.
	 */
	private static final String NEW_PATCH = "version=1.0.1;versioncode=1;";
	/**
	 * Same version and versioncode as the installed build, no forced update and no low-resolution
	 * pack, so the check has nothing to offer.
	 */
	private static final String ALREADY_NEW = "version=1.0.0;versioncode=1;forceupdate=0;pushlow=0";

	/**
	 * The app's private data folder, where a patch's assets/ entries are unpacked.
	 */
	private String data() {
		return host.app.getApplicationInfo().dataDir;
	}

	@Test
	public void alreadyNewGoesOnToTheLoginScreen() throws Exception {
		conf(1, ALREADY_NEW);
		host.launch(null);
		awaitLogin();
		assertEquals("1.0.0", pref("currentversion"));
		// served() doubles as the failure message, so a failed assertion prints every request the
		// server saw.
		assertTrue(served(), served().contains("step=2 ") && served().contains("state=1.0.0 = 0"));
	}

	@Test
	public void patchYesDownloadsEveryPatchFromTheBackupWhereNeededAndUnzipsIt() throws Exception {
		// p1 is served at its own address, but p2 only under update2/, so the second download must
		// fall back to the backup address.
		conf(1, NEW_PATCH + "forceupdate=0;pushlow=0;" + URL + "update/p1.zip;" + URL + "update/p2.zip");
		file("update/p1.zip", zip("assets/a.txt", "A"));
		// An sdcard/ entry is unpacked under Api.SDCARD_PATH followed by the data folder's path,
		// not into the data folder itself, as the assertion on b.txt checks.
		file("update2/p2.zip", zip("sdcard/assets/b.txt", "B"));
		host.launch(null);
		press("补丁更新", DialogInterface.BUTTON_POSITIVE);
		awaitLogin();
		assertEquals("1.0.1", pref("currentversion"));
		assertEquals("A", new String(Files.readAllBytes(new File(data(), "assets/a.txt").toPath())));
		assertEquals("B", new String(Files.readAllBytes(new File(Api.SDCARD_PATH + data(), "assets/b.txt").toPath())));
		// The 206 status shows that the backup address was asked for a byte range.
		assertTrue(served(), served().contains("GET /update2/p2.zip -> 206"));
		// The update folder is removed once every patch has been unpacked.
		assertFalse(new File(Api.getUpdateDir(host.app)).exists());
	}

	@Test
	public void patchNoGoesOnToLoginWithTheOldVersion() throws Exception {
		conf(1, NEW_PATCH + "forceupdate=0;pushlow=0;" + URL + "update/p1.zip");
		host.launch(null);
		// The neutral button declines the patch, so the saved version stays at the installed
		// 1.0.0.
		press("补丁更新", DialogInterface.BUTTON_NEUTRAL);
		awaitLogin();
		assertEquals("1.0.0", pref("currentversion"));
	}

	@Test
	public void forcedPatchDownloadsWithoutAsking() throws Exception {
		// forceupdate=1 skips the question, so the test presses nothing and still sees 1.0.1
		// saved.
		conf(1, NEW_PATCH + "forceupdate=1;pushlow=0;" + URL + "update/p1.zip");
		file("update/p1.zip", zip("assets/a.txt", "A"));
		host.launch(null);
		awaitLogin();
		assertEquals("1.0.1", pref("currentversion"));
		assertTrue(new File(data(), "assets/a.txt").exists());
	}

	@Test
	public void apkYesDownloadsItAndOffersTheInstall() throws Exception {
		conf(1, "version=1.0.1;versioncode=2;forceupdate=0;pushlow=0;" + URL + "update/new.apk");
		file("update/new.apk", "APK!".getBytes(StandardCharsets.UTF_8));
		host.launch(null);
		press("版本更新", DialogInterface.BUTTON_POSITIVE);
		// A second dialog, shown once the download ends, asks whether to install; accepting it
		// starts an ACTION_VIEW intent for the package archive.
		press("安装提示", DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The APK is saved in the update folder under its version with the dots turned to
		// underscores: 1.0.1 becomes 1_0_1.apk.
		assertEquals(Api.getUpdateDir(host.app) + "1_0_1.apk", apk.getPath());
		assertEquals("APK!", new String(Files.readAllBytes(apk.toPath())));
		// The download screen's progress bar is left full.
		assertEquals(100, ((android.widget.ProgressBar) host.activity.findViewById(R.id.progressBar_download)).getProgress());
	}

	@Test
	public void apkYesWithTheFileOnNeitherAddressSaysSoAndOffersNoInstall() throws Exception {
		// Nothing is registered for new.apk, so neither the main nor the backup address serves it.
		conf(1, "version=1.0.1;versioncode=2;forceupdate=0;pushlow=0;" + URL + "update/new.apk");
		host.launch(null);
		press("版本更新", DialogInterface.BUTTON_POSITIVE);
		// The toast arrives only after both download attempts fail, so runUntil keeps pumping for
		// up to ten seconds.
		assertTrue(host.runUntil(() -> "网络连接错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// No dialog remains afterwards, so no install is offered.
		assertNull(host.dialog());
	}

	@Test
	public void apkNoGoesOnUnlessForced() throws Exception {
		conf(1, "version=1.0.1;versioncode=2;forceupdate=0;pushlow=0;" + URL + "update/new.apk");
		host.launch(null);
		// Declining an APK that is not forced goes on to login.
		press("版本更新", DialogInterface.BUTTON_NEUTRAL);
		awaitLogin();
	}

	@Test
	public void forcedApkNoQuits() throws Exception {
		conf(1, "version=1.0.1;versioncode=2;forceupdate=1;pushlow=0;" + URL + "update/new.apk");
		host.launch(null);
		// When the APK is forced, declining it finishes the activity.
		press("版本更新", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void lowResPackUnzipsThenTheCheckRunsAgainAsRelease2() throws Exception {
		// pushlow carries a pack URL instead of 0. Release 2 is registered too, because after
		// unpacking the pack the check is requested again as release 2.
		conf(1, "version=1.0.0;versioncode=1;forceupdate=0;pushlow=" + URL + "update/low.zip");
		conf(2, ALREADY_NEW);
		file("update/low.zip", zip("assets/low.txt", "L"));
		host.launch(null);
		press("系统提示", DialogInterface.BUTTON_POSITIVE);
		awaitLogin();
		// After the pack, the saved release number is 2.
		assertEquals("2", pref("releaseversion"));
		assertTrue(new File(data(), "assets/low.txt").exists());
		// The repeated check's path is built from the release number 2 and the still current
		// version 1.0.0.
		assertTrue(served(), served().contains("GET /update/2/1019/1.0.0/NewVersion.conf -> 200"));
	}

	@Test
	public void lowResServiceStartedWithoutTheMainScreenStopsWithoutACrash() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from any thread are collected rather than ending the run; the handler in
		// place before is restored in finally, so later tests see it again.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// The service is started straight on the application, with no MainActivity built
			// first.
			host.app.startService(new Intent(host.app, DownloadLowResService.class));
			host.pump();
			// False here means no crash was recorded within one second of pumping.
			assertFalse(host.runUntil(() -> !crashes.isEmpty(), 1000));
			// The service stopped itself, and the host's pump destroyed it and dropped it from
			// services.
			assertFalse(host.services.containsKey(DownloadLowResService.class));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void failedCheckOffersRetryWhichWorksOnceTheServerIsBack() throws Exception {
		// The server is down before launch, so the first check fails and a retry dialog appears.
		server.stop();
		host.launch(null);
		assertTrue(host.runUntil(() -> host.dialog() != null, 20000));
		assertEquals("检查更新失败", ((TextView) host.activity.findViewById(R.id.textView_updateinfo)).getText().toString());
		conf(1, ALREADY_NEW);
		// The server comes back on the same port 18090 that the app's configuration names.
		server.start(18090);
		// The dialog keeps the checking message as its title, so the retry button is found under
		// that title.
		press("正在检查更新…", DialogInterface.BUTTON_POSITIVE);
		awaitLogin();
	}

	/**
	 * Shared body of the two low-space tests. Free space is given in 4 KB blocks: 1000 blocks is
	 * about 4 MB, under the 40 MB the warnings name, and 100000 blocks is about 400 MB, over it.
	 * Accepting the warning goes on to login.
	 */
	private void lowSpaceWarnsAndGoesOn(int internalBlocks, int externalBlocks, String warning) throws Exception {
		conf(1, ALREADY_NEW);
		host.setFreeBlocks(internalBlocks, externalBlocks);
		host.launch(null);
		assertEquals(warning, shadowOf(host.dialog()).getMessage().toString());
		press("存储空间不足", DialogInterface.BUTTON_POSITIVE);
		awaitLogin();
	}

	@Test
	public void lowInternalSpaceWarnsAndGoesOn() throws Exception {
		lowSpaceWarnsAndGoesOn(1000, 100000, "手机内部存储空间不足40M，可能影响游戏运行，请及时清理。");
	}

	@Test
	public void lowExternalSpaceWarnsAndGoesOn() throws Exception {
		lowSpaceWarnsAndGoesOn(100000, 1000, "SD卡剩余空间不足40M，可能影响游戏更新，请及时清理。");
	}

	@Test
	public void noExternalStorageOffersOnlyQuit() throws Exception {
		// With no external storage the error dialog hides its neutral and negative buttons,
		// leaving only the positive one, which closes the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.launch(null);
		assertEquals(View.GONE, host.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press("错误提示", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activity.isFinishing());
	}

	/**
	 * Saves 1.0.1, newer than the installed build, with the install time as the last update time,
	 * while none of that version's assets exist on disk.
	 */
	private void savedNewerVersionWithoutAssets() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("currentversion", "1.0.1")
				.putLong("lastupdatetime", AppHost.INSTALL_TIME).commit();
	}

	@Test
	public void missingAssetsOkResetsTheVersionAndGoesOn() throws Exception {
		conf(1, ALREADY_NEW);
		savedNewerVersionWithoutAssets();
		host.launch(null);
		press("游戏资源丢失", DialogInterface.BUTTON_POSITIVE);
		awaitLogin();
		// Accepting the loss puts the saved version back to the installed 1.0.0.
		assertEquals("1.0.0", pref("currentversion"));
	}

	@Test
	public void missingAssetsBackCloses() throws Exception {
		savedNewerVersionWithoutAssets();
		host.launch(null);
		press("游戏资源丢失", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.activity.isFinishing());
		// Closing leaves no tempversion preference behind.
		assertNull(pref("tempversion"));
	}

	@Test
	public void patchDownloadWithoutACardOffersRetryAndNoCloses() throws Exception {
		// The activity first gets past the start-up check to login. Then the card is removed and
		// VersionCheck is asked directly to download one empty SoftwareInfo.
		toLoginScreen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ArrayList<SoftwareInfo> patches = new ArrayList<>();
		patches.add(new SoftwareInfo());
		new VersionCheck(host.activity).down(patches);
		// The download dialog offers a retry and a no button; no closes the activity.
		press("更新提示", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void noticeArrivingAfterTheCheckSaidAlreadyNewIsDropped() throws Exception {
		conf(1, ALREADY_NEW);
		// A socket on port 18091 that accepts the notice request but answers only when the test
		// chooses, so the notice arrives after the check has finished.
		try (ServerSocket slowNotice = new ServerSocket(18091, 1, InetAddress.getLoopbackAddress())) {
			// Moves the notice address to the slow socket by replacing the port in the app's
			// configuration.
			changedConfig(":18090<", ":18091<");
			host.launch(null);
			awaitLogin();
			try (Socket request = slowNotice.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.ISO_8859_1));
				// Reads past the request line and headers up to the blank line that ends them,
				// before answering.
				while (!in.readLine().isEmpty()) {
				}
				// The notice is sent as GB2312 bytes, as in the other notice test, with title and
				// body split by <;>.
				byte[] body = "公告<;>欢迎".getBytes("GB2312");
				OutputStream out = request.getOutputStream();
				// A Content-Length header tells the reader where the HTTP/1.0 body ends.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				// openNoticeState must reach 0 and stay there for another second, so the late
				// notice is not shown over the login screen.
				assertTrue(host.runUntil(() -> MainActivity.openNoticeState == 0, 5000));
				assertFalse(host.runUntil(() -> MainActivity.openNoticeState != 0, 1000));
			}
		}
	}

	@Test
	public void noticeShowsDuringTheDownloadAndItsButtonLeadsToLogin() throws Exception {
		// A forced patch keeps the app on the update screen, where the notice is shown during the
		// download.
		conf(1, NEW_PATCH + "forceupdate=1;pushlow=0;" + URL + "update/p1.zip");
		// Title, body and picture are split by <;>; the body uses WordUtil's segments, so
		// 1^20^欢迎<c>6^0^维护完毕 shows as 欢迎维护完毕, and <p> names the picture toppic.jpg.
		file("shenmo/android/notice/notice.conf",
				"公告<;>1^20^欢迎<c>6^0^维护完毕<;>图<p>toppic.jpg".getBytes("GB2312"));
		host.launch(null);
		View notice = host.activity.findViewById(R.id.RelativeLayout_notice);
		View button = host.activity.findViewById(R.id.login_btn);
		assertTrue(host.runUntil(() -> notice.getVisibility() == View.VISIBLE, 30000));
		// The notice's login button stays hidden while the update is running.
		assertEquals(View.GONE, button.getVisibility());
		// p1.zip is registered only now, so the first download attempt fails and the update dialog
		// offers the retry that the positive press takes.
		file("update/p1.zip", zip("assets/a.txt", "A"));
		press("更新提示", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> button.getVisibility() == View.VISIBLE, 30000));
		assertEquals("公告", ((TextView) host.activity.findViewById(R.id.TextView_noticeTitle)).getText().toString());
		assertEquals("欢迎维护完毕", ((TextView) host.activity.findViewById(R.id.TextView_noticeMsg)).getText().toString());
		assertTrue(((ImageView) host.activity.findViewById(R.id.showNoticeImage)).getDrawable() != null);
		// Even after the update ends, login waits for the notice's button.
		assertFalse(host.runUntil(host::loginScreenShown, 1000));
		button.performClick();
		awaitLogin();
		assertEquals("1.0.1", pref("currentversion"));
	}
}
