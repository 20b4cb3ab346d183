/*
 * Drives the game screen by posting, through Cocos2dxActivity.sendMessageFromScript, the same
 * handler messages the game script sends. It then checks what reaches the local server, system
 * services, dialogs and views. inGame reaches the game by QQ login, and script pumps the host
 * after each message so its handler has run before the checks. Top-up tests cut the order out of
 * served() and check its money and MD5 sign. The key tests dispatch key events straight to the
 * activity.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.VersionCheck;
import com.prirotor.shenmo.util.Md5Util;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.tencent.ysdk.api.YSDKApi;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Top-up, the game script's requests, the keys. */
@RunWith(RobolectricTestRunner.class)
public class GameScriptTest extends AppRun {

	/**
	 * Comma-separated payment request. %d is the player's balance and the fourth field, 50, is the
	 * amount needed, so a balance of 1000 pays at once while 20 leaves 50 - 20 = 30 to recharge.
	 */
	private static final String PAYMENT = "TNQB_000,%d,msg,50,1,10,u1,r1,s1,c1,src,key,priv";

	private void inGame() throws Exception {
		toLoginScreen();
		host.activity.findViewById(R.id.login_by_qq_btn).performClick();
		// Waits up to 10 s for the game screen after the QQ button.
		assertTrue(host.runUntil(() -> host.screen().equals("game"), 10000));
	}

	private void script(int type, String arg1, String arg2) {
		Cocos2dxActivity.sendMessageFromScript(Cocos2dxHandler.HANDLER_SHOW,
				new Cocos2dxHandler.ScriptInvokePlatformMessage(type, arg1, arg2));
		// Pumping lets the handler process the message before the test checks its effects.
		host.pump();
	}

	private boolean delivered() {
		// Returns false after 3 s without the server printing an order, which is how the
		// short-balance case shows that nothing was sent.
		return host.runUntil(() -> served().contains("top-up order"), 3000);
	}

	@Test
	public void topUpWithEnoughBalanceDeliversTheSignedOrder() throws Exception {
		inGame();
		script(Cocos2dxHandler.SHOW_PAY_VIEW, String.format(PAYMENT, 1000), null);
		// Confirms the top-up prompt; the order is checked only after that.
		press("充值提示", DialogInterface.BUTTON_POSITIVE);
		assertTrue(delivered());
		// Cuts the first {...} out of the server output, which works only while the order JSON has
		// no nested braces.
		String order = served().substring(served().indexOf('{'), served().indexOf('}', served().indexOf('{')) + 1);
		JSONObject json = new JSONObject(order);
		assertEquals("500", json.getString("money"));
		// The sign is the lower-case hex MD5 of 10, u1, r1, s1, c1, src, the money and key, joined
		// by | in that order.
		assertEquals(Md5Util.calcMD5("10|u1|r1|s1|c1|src|500|key".getBytes()), json.getString("sign"));
	}

	@Test
	public void topUpShortOfBalanceGoesThroughRechargeAndDeliversOnlyWhenPaid() throws Exception {
		inGame();
		script(Cocos2dxHandler.SHOW_PAY_VIEW, String.format(PAYMENT, 20), null);
		// A balance of 20 against 50 leaves 30 to recharge, shown at the end of the prompt.
		assertTrue(shadowOf(host.dialog()).getMessage().toString().endsWith("您还需充值30金币"));
		press("充值提示", DialogInterface.BUTTON_POSITIVE);
		// Without payment, no order is delivered within 3 s.
		assertFalse(delivered());

		// Marks the recharge as paid, so the same request now ends in a delivered order.
		YSDKApi.paid = true;
		script(Cocos2dxHandler.SHOW_PAY_VIEW, String.format(PAYMENT, 20), null);
		press("充值提示", DialogInterface.BUTTON_POSITIVE);
		assertTrue(delivered());
	}

	@Test
	public void scriptRequestsReachThePlatform() throws Exception {
		inGame();
		script(Cocos2dxHandler.SHOW_WEB, "http://127.0.0.1:18090/page", null);
		// The web request becomes an ACTION_VIEW intent for the given URL.
		Intent web = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:18090/page", web.getDataString());

		// The clipboard starts empty, so the next check shows that the copy happened.
		assertEquals("", PhoneInfoUtil.getClipboard(host.app));
		// With a first argument of "1", the second argument is copied to the clipboard.
		script(Cocos2dxHandler.WXShareFriend, "1", "copied");
		assertEquals("copied", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// Stores the role id, which the payment callback then puts first in the script call
		// 26|role9,50,0,o1,e|.
		script(Cocos2dxHandler.DATA_COLLECT_ROLEID, "role9", null);
		com.prirotor.shenmo.platform.OthersLogin.payCallBack(host.activity, "50", "0", "o1", "e");
		assertTrue(Cocos2dxHelper.scriptCalls.contains("26|role9,50,0,o1,e|"));

		ViewGroup content = host.activity.findViewById(android.R.id.content);
		// SHOW_Load_RES adds exactly one view to the content frame, and close_Load_RES removes it
		// again.
		int views = content.getChildCount();
		script(Cocos2dxHandler.SHOW_Load_RES, "", null);
		assertEquals(views + 1, content.getChildCount());
		script(Cocos2dxHandler.close_Load_RES, "", null);
		assertEquals(views, content.getChildCount());

		// Dialog messages bypass script(), so the host is pumped by hand.
		Cocos2dxActivity.sendMessageFromScript(Cocos2dxHandler.HANDLER_SHOW_DIALOG, new Cocos2dxHandler.DialogMessage("T", "M"));
		host.pump();
		assertEquals("M", shadowOf(host.dialog()).getMessage().toString());
		Cocos2dxActivity.sendMessageFromScript(Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG,
				new Cocos2dxHandler.EditBoxMessage("name", "abc", 0, 0, 0, 8));
		host.pump();
		// The edit box request opens a Cocos2dxEditBoxDialog and shows it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof Cocos2dxEditBoxDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scriptExitLogsOutCancelsTheDownloadsAndCloses() throws Exception {
		inGame();
		script(Cocos2dxHandler.SHOW_EXIT, null, null);
		press("退出游戏", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activity.isFinishing());
		// Exit also sets the static cancel flags of the update check and of the APK download.
		assertTrue(VersionCheck.canceled);
		assertTrue(DownloadApkService.cancelled);
	}

	@Test
	public void backKeyAsksAndConfirmSendsTheExitLog() throws Exception {
		toLoginScreen();
		// A back key press opens the same exit prompt that the script's request opens.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press("退出游戏", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activity.isFinishing());
		// step=5 is the exit log line; the trailing space keeps it from matching a longer step
		// number.
		assertTrue(host.runUntil(() -> served().contains("step=5 "), 3000));
	}

	@Test
	public void volumeKeysMoveTheMusicVolumeOneStep() throws Exception {
		toLoginScreen();
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5, one step up reads 6 and one step down reads 5 again. dispatchKeyEvent
		// returning true shows that the keys were consumed.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void resumeAfterPauseAsksToTouchToLogInAndATapClearsIt() throws Exception {
		conf(1, "version=1.0.0;versioncode=1;forceupdate=0;pushlow=0");
		host.launch(null);
		TextView info = host.activity.findViewById(R.id.textView_updateinfo);
		// The flipper's parent is the view whose tap clears the prompt.
		android.view.View mainView = (android.view.View) host.activity.findViewById(R.id.ViewFlipper).getParent();
		awaitLogin();
		// A pause and resume on the login screen sets both the touch-to-login text and the static
		// toLoginView flag.
		host.controller.pause().resume();
		assertEquals("点击屏幕登录", info.getText().toString());
		assertTrue(MainActivity.toLoginView);
		mainView.performClick();
		assertFalse(MainActivity.toLoginView);
	}
}
