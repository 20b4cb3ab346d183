/*
 * Launches MainActivity without the shared test server and checks the loading layout, strings and
 * values read from configs.xml. It also checks three config rules: a configs.xml in the shared
 * folder on external storage does not override the packaged one, a config text split by an XML
 * entity is read in full, and copying an asset over a longer file truncates it.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.util.AndroidSaxXml;
import com.prirotor.shenmo.util.PhoneInfoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheLoadingScreenWithTheConfigsRead() {
		// No server is started here; these checks need only the layout and the config.
		MainActivity activity = new AppHost().launch(null);

		ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper);
		assertEquals(3, flipper.getChildCount());
		for (int id : new int[] { R.id.checkupdatImageView, R.id.progressBar_updatecheck, R.id.textView_updateinfo,
				R.id.textView_filemember, R.id.RelativeLayout_notice, R.id.TextView_noticeTitle,
				R.id.TextView_noticeMsg, R.id.showNoticeImage, R.id.login_btn }) {
			assertNotNull(activity.findViewById(id));
		}
		// The download bar has a maximum of 100, so progress is set in percent.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar_download)).getMax());
		assertEquals("退出游戏", activity.getString(R.string.quitTitle));
		assertEquals("取消补丁更新", activity.getString(R.string.cancelUpdatePatch));
		assertEquals("1029", Configs.getChannelid_sub());
		// The log URL read from the config is the one Api uses, and it points at the local server.
		assertEquals(Configs.getLogURL(), Api.LOG_SERVICE);
		assertEquals("http://127.0.0.1:18090/log", Api.LOG_SERVICE);
	}

	@Test
	public void aConfigInTheSharedFolderIsIgnoredAndEachTextIsReadWhole() throws Exception {
		AppHost host = new AppHost();
		// The same relative path as the data-folder copy, but placed under Api.SDCARD_PATH.
		File shared = new File(Api.SDCARD_PATH + host.app.getApplicationInfo().dataDir + "/assets/configs.xml");
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), AppRun.packagedConfig().replace(">1029<", ">1077<").getBytes(StandardCharsets.UTF_8));
		// Marks the install as not fresh, the setting under which a data-folder copy would be
		// kept, yet the value must still come out as 1029.
		android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putLong("lastupdatetime", AppHost.INSTALL_TIME).commit();
		host.launch(null);
		assertEquals("1029", Configs.getChannelid_sub());

		// The &amp; can split the text across several SAX characters callbacks; the expected URL
		// shows the pieces are joined and not just the last one kept.
		AndroidSaxXml.readXML(new ByteArrayInputStream(
				"<config><logurl>http://127.0.0.1:18090/log?a=1&amp;b=2</logurl></config>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("http://127.0.0.1:18090/log?a=1&b=2", Configs.getLogURL());
	}

	@Test
	public void copyingAnAssetOverALongerFileLeavesJustTheAsset() throws Exception {
		AppHost host = new AppHost();
		File target = new File(host.app.getApplicationInfo().dataDir + "/copy/configs.xml");
		target.getParentFile().mkdirs();
		// The old file is longer than the asset, so a copy that did not truncate would leave its
		// tail behind.
		Files.write(target.toPath(), (AppRun.packagedConfig() + "<!-- older and longer -->").getBytes(StandardCharsets.UTF_8));
		PhoneInfoUtil.copyFileFormAssets(host.app, "configs.xml", "/copy");
		assertEquals(AppRun.packagedConfig(), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}
}
