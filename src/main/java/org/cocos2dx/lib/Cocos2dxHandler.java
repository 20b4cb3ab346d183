/*
 * Runs platform actions requested by the game engine on the thread of this Handler's Looper.
 * handleMessage routes by Message.what. Two kinds open dialogs over the weakly held activity.
 * HANDLER_SHOW unpacks a ScriptInvokePlatformMessage whose type picks an action done through the
 * static MainActivity.context, such as opening a link, showing the payment, login or user-center
 * views, toggling the loading view, clipboard or share, or storing a role id. The exit
 * confirmation dialog is kept in alertDialog, so a repeated exit request replaces it rather than
 * stacking a second one.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.notifiy.AlarmAction;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.DownloadApkService;
import com.prirotor.shenmo.update.DownloadLowResService;
import com.prirotor.shenmo.update.VersionCheck;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;

import java.lang.ref.WeakReference;

public class Cocos2dxHandler extends Handler {

	/**
	 * The HANDLER_* values are matched against Message.what. The others are script types
	 * (ScriptInvokePlatformMessage.type, and CALLBACK_PAY for payCallBack's answer to the script), so
	 * equal numbers in the two groups do not clash.
	 */
	public static final int HANDLER_SHOW_DIALOG = 1;

	public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

	public static final int HANDLER_SHOW = 3;

	public static final int CALLBACK_PAY = 26;

	public static final int DELIVER_PAY = 27;
	/**
	 * A script type handled inside scriptInvokePlatform, though declared among the HANDLER values.
	 */
	public static final int DATA_COLLECT_ROLEID = 100; 
	// ===========================================================
	// Constants
	// ===========================================================

	public static final int SHOW_WEB = 1;
	public static final int SHOW_EXIT = 2;
	public static final int SHOW_PAY_VIEW = 3;
	public static final int SHOW_USER_CENTER = 4;
	public static final int SHOW_Load_RES = 5;
	public static final int close_Load_RES = 6;
	public static final int SHOW_LOGIN_VIEW = 7;
	/**
	 * System.gc only asks the JVM to collect; it does not force a collection.
	 */
	public static final int C2J_SYS_GC = 8;
	public static final int SendEnterFlag = 10;
	public static final int WXShareFriend = 22;
	public static final int WXShareFriendreNotify = 23;
	public static final int CopyDataToSavePath = 24;
	
	
	/**
	 * Held weakly so that a queued message does not keep a finished activity in memory.
	 */
	private WeakReference<Cocos2dxActivity> mActivity;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Cocos2dxHandler(final Cocos2dxActivity activity) {
		mActivity = new WeakReference<Cocos2dxActivity>(activity);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void handleMessage(final Message msg) {
		// Unknown what values are ignored.
		switch (msg.what) {
		case HANDLER_SHOW_DIALOG:
			this.showDialog(msg);
			break;

		case HANDLER_SHOW_EDITBOX_DIALOG:
			this.showEditBoxDialog(msg);
			break;

		case HANDLER_SHOW:
			this.scriptInvokePlatform(msg);
			break;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void scriptInvokePlatform(final Message msg) {
		Intent intent;
		Uri uri;
		final Cocos2dxActivity activity = this.mActivity.get();
		// For HANDLER_SHOW, msg.obj must be a ScriptInvokePlatformMessage, otherwise this cast
		// throws ClassCastException.
		final ScriptInvokePlatformMessage showMessage = (ScriptInvokePlatformMessage) msg.obj;

		switch (showMessage.type) {
		case SHOW_WEB:
			// arg1 is parsed as a URI and viewed with ACTION_VIEW, letting the system choose the
			// app that handles it.
			uri = Uri.parse(showMessage.arg1);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			MainActivity.context.startActivity(intent);
			break;
		case SHOW_EXIT:
			// Dismissing an exit dialog that is still showing keeps repeated exit requests from
			// stacking dialogs.
			if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
			builder.setTitle(R.string.quitTitle)
				   .setMessage(R.string.quitMsg)
				   .setPositiveButton(R.string.commit,  new DialogInterface.OnClickListener() {
					/* 提交事件 */
					public void onClick(DialogInterface dialog, int whichButton) {
						LogUtil.LogDebug("--正常退出游戏");
						// The exit runs in order: platform logout, the log service stopped with
						// destroy_flag cleared first, cancel flags raised for the download and
						// version-check tasks, the activity finished, then the process killed.
						OthersLogin.exitLogin(MainActivity.context);
						if (MainActivity.context != null) {
							LogService.destroy_flag = false;
							MainActivity.context.stopLogService();
						}
						DownloadApkService.cancelled = true;
						DownloadLowResService.cancelled = true;
						VersionCheck.canceled = true;

						if (MainActivity.context != null) {
							MainActivity.context.finish();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					/* 返回, 不做处理 */
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).create();
				// Kept in the field so the next SHOW_EXIT can dismiss it.
				alertDialog = builder.show();
				alertDialog.show();
				
			break;
		case SHOW_PAY_VIEW:
			// arg1 is passed unchanged to the platform pay view.
			OthersLogin.payView(MainActivity.context, showMessage.arg1);
			break;
		case SHOW_USER_CENTER:
			OthersLogin.userCenter(MainActivity.context);
			break;
		case SHOW_Load_RES:
			MainActivity.context.showLoadingView("");
			break;
		case close_Load_RES:
			MainActivity.context.closeLoadingView();
			break;
		case SHOW_LOGIN_VIEW:
			OthersLogin.login(MainActivity.context);
			break;
		case C2J_SYS_GC:
			System.gc();
			break;
		case SendEnterFlag:
		    AlarmAction.sendEnterFlag(MainActivity.context);
		    break;
		case WXShareFriend:
			// arg1 selects the mode: "1" copies arg2 to the clipboard, "2" passes arg2 to the
			// platform share-with-photo call, and any other value does nothing. Calling equals on
			// the literal avoids a NullPointerException when arg1 is null.
			if("1".equals(showMessage.arg1)){
				PhoneInfoUtil.setClipboard(MainActivity.context, showMessage.arg2);

			}else if("2".equals(showMessage.arg1)){
				OthersLogin.apiWGSendToWeixinWithPhoto(MainActivity.context,showMessage.arg2);

			}
		    break;
		case DATA_COLLECT_ROLEID:
			// Stores arg1 as the role id, then reads it back into the debug log.
			PhoneInfoUtil.setRoleIdTo(MainActivity.context, showMessage.arg1);
			LogUtil.LogDebug("LogService.roleid xx"+PhoneInfoUtil.getRoleIdTo(MainActivity.context));
			break;
		}
	}
	/**
	 * Shared across SHOW_EXIT requests; null until the first exit dialog is shown.
	 */
	public AlertDialog alertDialog = null;
	private void showDialog(final Message msg) {
		final Cocos2dxActivity theActivity = this.mActivity.get();
		final DialogMessage dialogMessage = (DialogMessage) msg.obj;
		// Has only an "Ok" button, whose empty listener just lets the dialog close.
		final AlertDialog dialog = new AlertDialog.Builder(theActivity)
				.setTitle(dialogMessage.titile).setMessage(dialogMessage.message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
					}
				}).create();

		dialog.show();
	}

	private void showEditBoxDialog(final Message msg) {
		final Cocos2dxActivity theActivity = this.mActivity.get();
		final EditBoxMessage editBoxMessage = (EditBoxMessage) msg.obj;

		// Builds the engine's edit-box dialog from the EditBoxMessage fields; the dialog handles
		// the input itself.
		final Cocos2dxEditBoxDialog dialog = new Cocos2dxEditBoxDialog(theActivity, editBoxMessage.title,
				editBoxMessage.content, editBoxMessage.inputMode, editBoxMessage.inputFlag, editBoxMessage.returnType,
				editBoxMessage.maxLength);

		dialog.show();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public static class DialogMessage {
		/**
		 * Read by showDialog as the dialog title.
		 */
		public String titile;
		public String message;

		public DialogMessage(final String pTitle, final String pMessage) {
			this.titile = pTitle;
			this.message = pMessage;
		}
	}

	/**
	 * Payload for HANDLER_SHOW: type picks the action in scriptInvokePlatform, and arg1 and arg2
	 * mean different things per type, such as a URI, a pay argument, or a share mode and its
	 * content.
	 */
	public static class ScriptInvokePlatformMessage {
		public int type;
		public String arg1;
		public String arg2;

		public ScriptInvokePlatformMessage(final int type, final String arg1, final String arg2) {
			this.type = type;
			this.arg1 = arg1;
			this.arg2 = arg2;
		}

	}

	/**
	 * Carries settings that showEditBoxDialog passes straight into Cocos2dxEditBoxDialog.
	 */
	public static class EditBoxMessage {
		public String content;
		public String title;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;

		public EditBoxMessage(final String title, final String content, final int inputMode, final int inputFlag, final int returnType,
				final int maxLength) {
			this.content = content;
			this.title = title;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
