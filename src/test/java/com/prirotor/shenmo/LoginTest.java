/*
 * Checks that QQ and WeChat login move the app from the login screen to the game and what login
 * JSON the game then receives. It also covers the toasts for failed logins and the missing WeChat
 * button for sub-channel 1030. Tests set static YSDKApi fields to choose the login outcome before
 * clicking. count tallies step=4 lines in served() to see how often the game start was logged.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.tencent.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** QQ and WeChat login through the YSDK stand-in into the game. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

	private void click(int button) {
		host.activity.findViewById(button).performClick();
		host.pump();
	}

	private int count(String text) {
		// split with -1 keeps trailing empty parts, so the count is the number of parts minus one.
		// For example, "step=4 x step=4 " splits into "", "x " and "", giving a count of 2.
		return served().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void qqLoginStartsTheGameOnce() throws Exception {
		toLoginScreen();
		android.view.View qq = host.activity.findViewById(R.id.login_by_qq_btn);
		qq.performClick();
		assertTrue(host.runUntil(() -> host.screen().equals("game"), 10000));
		assertTrue(MainActivity.isloadCLib);
		// A second QQ click while in the game must not start it again.
		qq.performClick();
		assertTrue(host.runUntil(() -> count("step=4 ") == 1, 5000));
		// Waits one more second to make sure no second step=4 arrives.
		assertFalse(host.runUntil(() -> count("step=4 ") > 1, 1000));
	}

	@Test
	public void weChatLoginGivesTheGameItsLoginJson() throws Exception {
		toLoginScreen();
		click(R.id.login_by_wx_btn);
		assertTrue(host.runUntil(() -> host.screen().equals("game"), 10000));
		JSONObject login = new JSONObject(OthersLogin.getSdkInfo(host.activity));
		assertEquals(OthersLogin.g_openId, login.getString("uid"));
		// sid begins with the openId, the access token and the login type ysdk_wx.
		assertTrue(login.getString("sid").startsWith(OthersLogin.g_openId + "," + OthersLogin.g_qqAccessToken + ",ysdk_wx,"));
		assertEquals(1029, login.getInt("channelid_sub"));
		assertEquals(1019, login.getInt("channelid"));
		assertEquals("100", login.getString("resversion"));
		// WeChat login carries ",weixin"; after a QQ login this is empty and the sid names
		// ysdk_qq.
		assertEquals(",weixin", login.getString("loginway"));

		YSDKApi.login(ePlatform.QQ);
		host.pump();
		login = new JSONObject(OthersLogin.getSdkInfo(host.activity));
		assertTrue(login.getString("sid"), login.getString("sid").contains(",ysdk_qq,"));
		assertEquals("", login.getString("loginway"));
	}

	@Test
	public void failedLoginGivesItsToastAndNoGame() throws Exception {
		toLoginScreen();
		// Login results 2001 and 1003 each show their own WeChat toast, and neither logs in.
		YSDKApi.loginFlag = 2001;
		click(R.id.login_by_wx_btn);
		assertEquals("请升级微信客户端到最新版本", ShadowToast.getTextOfLatestToast());
		YSDKApi.loginFlag = 1003;
		click(R.id.login_by_wx_btn);
		assertEquals("请安装最新微信客户端", ShadowToast.getTextOfLatestToast());
		assertTrue(host.loginScreenShown());
		assertFalse(OthersLogin.isLogined);
	}

	@Test
	public void subChannel1030HasNoWeChatButton() throws Exception {
		// Must run before toLoginScreen so that the app reads the changed config at launch.
		changedConfig(">1029<", ">1030<");
		toLoginScreen();
		assertNotNull(host.activity.findViewById(R.id.login_by_qq_btn));
		assertNull(host.activity.findViewById(R.id.login_by_wx_btn));
	}
}
