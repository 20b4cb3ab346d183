/*
 * Connects the game's Android activity to Tencent YSDK for login and payment, keeping all login
 * state in static fields that every method reads and writes. initSDK registers one callback class
 * with YSDK and wires the login buttons. A successful login callback copies the openId, pf and
 * tokens into the statics and starts the native Cocos2d-x game once. payView parses a
 * comma-separated payment string and either pays from the existing balance or starts a YSDK
 * recharge; both paths end in deliverMeney, which posts a signed request on a background thread.
 * getSdkInfo and deliverMeney only carry valid tokens after a login callback has succeeded.
 */
package com.prirotor.shenmo.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.log.MyLog;
import com.prirotor.shenmo.packetExec.HttpConnGame;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.Md5Util;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class OthersLogin {

	/**
	 * Set to false at the start of initSDK and to true only after initTencentSDK returns, so it
	 * stays false if SDK setup throws.
	 */
	public static boolean INIT_FLAG = false;
	/* 账户是否已登录 */
	public static boolean isLogined = false;
	/* QQ登录账户名 */
	public static String lastLoginName = "";
	/* QQ登录密码 */
	public static String lastLoginPwd = "";
	/* 登录用户的openId */
	public static String g_openId = "";
	/* 用户登录凭证 */
	public static String g_qqAccessToken = "";
	/* 支付Token */
	public static String g_qqPayToken = "";
	/* 渠道号 */
	public static String g_channelId = "";
	private static String sessionType = "";
	static String zoneId = "";
	private static ProgressDialog pd;
	/** 是否是平台拉起的唤醒 */
	private static Boolean isPlatformWakeup = false;
	private static ListView function_list_qq = null;
	private static ListView function_list_wx = null;
	private static Button login_by_qq_btn = null;
	private static Button login_by_wx_btn = null;
	private static Button logout_clear_btn = null;
	private static Button get_login_record_btn = null;

	private static final int RQF_PAY = 11;

	/* 腾讯sdk 申请分配的appid */
	public static String g_appid = "YOUR_APP_ID";
	/* 平台标识 pf */
	public static String g_pf = "";
	/* pfKey */
	public static String g_pfKey = "";
	/* 登录渠道标志，拼接在sid中 */
	private static String g_value = "";
	/* 登录方式标志 */
	private static String g_loginway = "";
	/* 分享结束的标题 */
	private static String title = "";
	/* 分享结束的说明 */
	private static String descript = "";
	/* 传递的图片地址 */
	private static String imgaeUrl = "";
	/* 分享后跳转界面 */
	private static int shareWhere = 0;
	/* 消息扩展属性 */
	private static String messageExt = "";
	/* 音乐链接地址 */
	private static String musicUrl = "";
	/* 音乐数据链接地址 */
	private static String musicDataUrl = "";
	/* 分享的本地文件 */
	private static String localFilePath = "";
	/* 微信分享标题 */
	private static String sharetitle = "";
	/* 微信分享描述 */
	private static String sharedes = "";
	/* 微信分享链接 */
	private static String shareurl = "";
	/* 微信分享图标链接 */
	private static String shareimageurl = "";

	private static int jumpType = -1;
	private static int shareType = -1;
	private static int shareOrigin = -1;
	private static int IsWantToShare = -1;
	/* 图片文件地址 */
	private static String imagePath = "";
	private static String FilePath = "";
	private static String savePath = "";
	/* 全局上下文对象 */
	public static Context g_context = null;
	/** 自动登录等待框 */
	public static ProgressDialog mAutoLoginWaitingDlg;
	public static int platform;
	/* 登录方式：1-QQ，2-微信 */
	static int loginWay = 1;
	/**
	 * Starts with the QQ form; OnLoginNotify replaces it with the QQ or WeChat form on each
	 * successful login, and deliverMeney appends the token fields to it.
	 */
	private static String extend = "session_id=openid&session_type=kp_actoken";
	
	
	public static void initSDK(Activity context) {
		INIT_FLAG = false;

		// Sends the collect log for MainActivity.openSDK with "0" here; the login button clicks
		// send "1".
		MainActivity.sendcollectLog(MainActivity.openSDK, "0");

		initTencentSDK(context);
		INIT_FLAG = true;
		System.gc();
		MyLog.clearLog();
		// Message.obtain takes a message from the pool; only arg1 is set, so the activity's
		// handler has to dispatch on arg1 alone.
		Message msg = Message.obtain();
		msg.arg1 = 5;
		MainActivity.context.handler.sendMessage(msg);// 打开SDK

	}

	
	/**
	 * 初始化腾讯sdk
	 * 
	 * @param context
	 */
	public static void initTencentSDK(Activity context) {
		/**初始化*/
		YSDKApi.onCreate(context);
		
		// Two separate YSDKCallback instances are registered, but the class has no instance
		// fields, so both act on the same static state.
		YSDKApi.setUserListener(new YSDKCallback());// 设置监听
		YSDKApi.setBuglyListener(new YSDKCallback());
		
		// Passes the launch intent to YSDK so that a platform launch can be reported through
		// OnWakeupNotify.
		YSDKApi.handleIntent(context.getIntent());
	}

	
	
	public static void startWaiting() {
		// Dismisses any dialog still showing before the reference is replaced, so repeated calls
		// never leave an earlier dialog on screen.
		stopWaiting();
		mAutoLoginWaitingDlg = new ProgressDialog(MainActivity.context);
		mAutoLoginWaitingDlg.setTitle("自动登录中...");
		mAutoLoginWaitingDlg.show();
	}

	public static void stopWaiting() {
		// The null check covers stopWaiting being called before startWaiting has ever run.
		if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
			mAutoLoginWaitingDlg.dismiss();
		}
	}

	
	public static void initListener(Activity context) {
		// The activity's current layout must contain these button ids; otherwise findViewById
		// returns null and setOnClickListener throws.
		login_by_qq_btn = (Button) context.findViewById(R.id.login_by_qq_btn);
		login_by_qq_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				MainActivity.sendcollectLog(MainActivity.openSDK, "1");
				
				YSDKApi.login(ePlatform.QQ);
				// loginWay is read later by the pay listener, which uses it to log in again on the
				// same platform when the pay session has expired (flag 3100).
				loginWay = 1;

			}

		});
		// With sub-channel "1030" the WeChat button gets no click listener, so only QQ login is
		// wired.
		if (!"1030".equals(Configs.getChannelid_sub())) {
			login_by_wx_btn = (Button) context.findViewById(R.id.login_by_wx_btn);
			login_by_wx_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					MainActivity.sendcollectLog(MainActivity.openSDK, "1");
					
					YSDKApi.login(ePlatform.WX);
					LogUtil.LogDebug("ePlatform_Weixin--------------登陆---");
					loginWay = 2;

				}
			});
		}
	}

	/**
	 * 初始化sdk 设置数据
	 * 
	 * @param ret
	 * @param context
	 */
	public static void initSDKInfo(final UserLoginRet ret,final Context context) {
		// These statics are read later by getSdkInfo when building the login JSON and by
		// deliverMeney when building the extend string.
		g_openId = ret.open_id;
		g_pf = ret.pf;
		g_pfKey = ret.pf_key;
		platform = ret.platform;
		
		// The tokens are cleared first, so a stale value from an earlier login does not survive
		// this step.
		g_qqAccessToken = "";
		g_qqPayToken = "";
		LogUtil.LogDebug("g_openId-----------------"+g_openId);
		LogUtil.LogDebug("bg_pf----------------"+g_pf);
		
		g_qqAccessToken = ret.getAccessToken();
		g_qqPayToken = ret.getPayToken();
		LogUtil.LogDebug("login ok-----------------");
		initCocos2dxActivity();
	}

	/** 后续逻辑 */
	public static void initCocos2dxActivity() {
		// The guard makes repeated successful login callbacks load and initialise the native
		// library only once; nothing in this class sets isLogined back to false.
		if (!isLogined) {
			MainActivity.sendcollectLog(MainActivity.loginGame, "0");// 0-登录游戏
			// The native library is loaded before MainActivity.context.init(), and isloadCLib is
			// only set once both calls have returned without throwing.
			MainActivity.loadCLib(MainActivity.context);
			MainActivity.context.init();
			MainActivity.isloadCLib = true;
			isLogined = true;
			MainActivity.toLoginView = false;
		}
	}

	
	/**
	 * 登陆
	 */
	public static void login(final Context context) {
		Runtime.getRuntime().gc();
		System.gc();
		MyLog.clearLog();
		// OnLoginNotify shows its toasts with g_context, so login(context) has to run before a
		// login callback arrives.
		g_context = context;
	}

	public static void exitLogin(Context context) {
		releaseObjects(context);
		YSDKApi.logout();
		LogUtil.LogDebug("exitLogin-------------");
	}

	/**
	 * 支付后返回给C++函数
	 */
	public static void payCallBack(Context context, String num, String state,
			String order, String extern) {
		// Builds roleId,num,state,order,extern; for example a role "r1" with "60","0","o9","x"
		// gives "r1,60,0,o9,x".
		String back = PhoneInfoUtil.getRoleIdTo(context) + "," + num + ","
				+ state + "," + order + "," + extern;
		LogUtil.LogDebug("back-------------  := " + back);
		Cocos2dxHelper.nativePlatformInvokeScript(Cocos2dxHandler.CALLBACK_PAY, back, "");
	}

	/**
	 * 向SDK服务器提交发货请求（在子线程中执行）
	 */
	public static void deliverMeney(final String[] info, final int money) {
		// Runs on a new thread because the HTTPS POST blocks, and Android does not allow network
		// calls on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 从POST请求获取的数据
				String executePost = null;
				// 提交的金额为传入金额的10倍
				final int value = money * 10;
				// The extend string is built at call time, so it carries whatever openId, tokens
				// and pf the most recent login stored.
				final String setextend = extend + "&openid=" + g_openId
						+ "&openkey=" + g_qqAccessToken + "&pay_token="
						+ g_qqPayToken + "&pf=" + g_pf + "&pfkey=" + g_pfKey
						+ "&zoneid=1";
				// Reads indices 5 to 12 of payView's split array, so info needs at least 13
				// fields. These reads happen before the try block, so a shorter array ends the
				// thread with an uncaught exception.
				final String gameId = info[5];
				final String userId = info[6];
				final String roleId = info[7];
				final String serverId = info[8];
				final String channel = info[9];
				final String srcType = info[10];
				final String signKey = info[11];
				final String privateField = info[12];
				// The signed text joins the fields with "|" and ends with signKey; for example
				// "g|u|r|s|c|t|60|k" is hashed by Md5Util.calcMD5.
				String str = gameId + "|" + userId + "|" + roleId + "|" + serverId
						+ "|" + channel + "|" + srcType + "|" + value + "|" + signKey;
				String signStr = Md5Util.calcMD5(str.getBytes());
				LogUtil.LogDebug("signStr------------  := " + signStr);
				try {
					// The JSON is built by string concatenation, so each field value is inserted
					// exactly as received, between quotes.
					StringBuilder parambuilder = new StringBuilder("");
					parambuilder.append("{");
					parambuilder.append("\"gameId\":\"" + gameId + "\"" + ",");
					parambuilder.append("\"userId\":\"" + userId + "\"" + ",");
					parambuilder.append("\"roleId\":\"" + roleId + "\"" + ",");
					parambuilder.append("\"serverId\":\"" + serverId + "\"" + ",");
					parambuilder.append("\"channel\":\"" + channel + "\"" + ",");
					parambuilder.append("\"srcType\":\"" + srcType + "\"" + ",");
					parambuilder.append("\"money\":\"" + value + "\"" + ",");
					parambuilder.append("\"itemSubject\":\"神魔金币\",");
					parambuilder.append("\"itemBody\":\"\",");
					parambuilder.append("\"giftId\":\"\",");

					parambuilder.append("\"extend\":\"" + setextend + "\"" + ",");
					parambuilder.append("\"sign\":\"" + signStr + "\"" + ",");
					parambuilder.append("\"privateField\":\"" + privateField + "\"");
					parambuilder.append("}");

					String deliverUrl = Configs.getDeliverUrl();

					LogUtil.LogDebug("deliverUrl:= " + deliverUrl);
					HttpConnGame httpConnGame = new HttpConnGame(deliverUrl,
							parambuilder.toString());

					executePost = httpConnGame.sendHttpsPost();
					LogUtil.LogDebug("executePost :=" + executePost);
					if (executePost != null && executePost.length() > 0) {
						LogUtil.LogDebug("executePost :=" + executePost);

						// The reply is parsed only to confirm it is JSON and the object is then
						// discarded. A reply that cannot be parsed throws, and the exception is
						// caught and printed below.
						new JSONObject(executePost);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 支付调用YSDKApi.recharge()
	 * 
	 * @param context
	 * @param paymentInfo
	 *            (充值的金额，余额，等)
	 */
	public static void payView(final Context context, final String paymentInfo) {
		LogUtil.LogDebug("Information of payment is " + paymentInfo);
		// new Handler() binds to the calling thread's Looper, so payView must be called on a
		// thread that has one, and the dialogs below are then created on that thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			// Kept as a field of the Runnable so that the recharge click listener created later
			// can still read the icon bytes.
			byte[] appResData = null;

			@Override
			public void run() {
				// Index 11 (signKey) is used only in deliverMeney and is deliberately not logged
				// here.
				final String[] info = paymentInfo.split(",");
				LogUtil.LogDebug("status :" + info[0]);
				LogUtil.LogDebug("balance :" + info[1]);
				LogUtil.LogDebug("msg :" + info[2]);
				LogUtil.LogDebug("money :" + info[3]);
				LogUtil.LogDebug("zoneId :" + info[4]);
				LogUtil.LogDebug("gameId :" + info[5]);
				LogUtil.LogDebug("userId :" + info[6]);
				LogUtil.LogDebug("roleId :" + info[7]);
				LogUtil.LogDebug("serverId :" + info[8]);
				LogUtil.LogDebug("channel :" + info[9]);
				LogUtil.LogDebug("srcType :" + info[10]);
				LogUtil.LogDebug("privateField :" + info[12]);
				// 游戏自定义的图标
				final int resId = R.drawable.gold;
				// The gold drawable is compressed to PNG and passed to YSDKApi.recharge as
				// appResData.
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);  
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				appResData = baos.toByteArray();
				
				String status = info[0];
				// Any status other than TNQB_000 is only logged, and no dialog is shown.
				if (status.equals("TNQB_000")) {
					// 将String字符串转换为int
					String balance = info[1];

					// parseInt throws NumberFormatException if the amount or the balance is not
					// plain integer text.
					final int value = Integer.parseInt(info[3]);
					final int ibalance = Integer.parseInt(balance);
					LogUtil.LogDebug("value:=  "+ value+"   ibalance :=  "+ ibalance);
					// For example, value 100 with balance 120 takes this branch: the user
					// confirms, and deliverMeney is called with no recharge.
					if (ibalance >= value) {
						String tips = "您要充值%d金币,您的余额为%d金币,本次充值将直接从余额中扣取";
						String money = String.format(tips, value, ibalance);

						AlertDialog.Builder b = new AlertDialog.Builder(context)
								.setTitle(R.string.payTip).setMessage(
										money);
						// The dialog cannot be dismissed with the back key, so the user must press
						// one of its buttons.
						b.setCancelable(false);

						b.setPositiveButton(R.string.commit,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										try {
											// deliverMeney only starts a thread; this catch sees
											// thread-start failures, not errors raised inside run.
											deliverMeney(info, value);
										} catch (Exception e) {
											LogUtil.LogDebug("调用deliverMeney接口异常： "
															+ e.getMessage());
										}
									}
								}).create().show();

					} else {
						// For example, value 100 with balance 30 gives the string "70", which is
						// passed to recharge as the amount to top up.
						String saveValue = (value - ibalance) + "";
						LogUtil.LogDebug("request.saveValue:=  "+saveValue);

						final String setMoney = saveValue;
						// zoneId is static and is read only when the user confirms, so a second
						// payView call before that click would change the zone that is charged.
						zoneId = info[4];
						final PayListener payListener = new PayListener() {
							@Override
							public void OnPayNotify(PayRet ret) {
								// 支付回调
								if (ret.ret == 0) {
									// A payState of -1 (result unknown) and a payState of 0
									// (success) both call deliverMeney with the full value, not
									// the shortfall. States 1 and 2 are only logged.
									switch (ret.payState) {
									case -1:
										LogUtil.LogDebug("用户支付结果未知，建议查询余额：" + ret.toString());
										try {
											deliverMeney(info, value);
										} catch (Exception e) {
											LogUtil.LogDebug("调用deliverMeney接口异常： "
															+ e.getMessage());
										}
										return;
									case 0:
										// 用户支付成功
										LogUtil.LogDebug("用户支付成功，支付金额:"
												+ ret.realSaveNum
												+ ";使用渠道："
												+ ret.payChannel
												+ ";发货状态："
												+ ret.provideState
												+ ";业务类型："
												+ ret.extendInfo
												+ ";建议查询余额："
												+ ret.toString());

										try {
											deliverMeney(info, value);
										} catch (Exception e) {
											LogUtil.LogDebug("调用deliverMeney接口异常： "
															+ e.getMessage());
										}
										return;
									case 1:
										LogUtil.LogDebug("用户取消支付：" + ret.toString());
										return;
									case 2:
										LogUtil.LogDebug("支付异常" + ret.toString());
										return;
									}
								} else {
									// 支付出错，打印错误信息和错误码
									switch (ret.flag) {
									case 4002:
										LogUtil.LogDebug("支付失败，参数错误" + ret.toString());
										return;
									case 4001:
										LogUtil.LogDebug("用户取消支付：" + ret.toString());
										return;
									case 3100:

										LogUtil.LogDebug("登陆态过期，请重新登陆：" + ret.toString());
										if (loginWay == 1) {
											YSDKApi.login(ePlatform.QQ);
										} else if (loginWay == 2) {
											YSDKApi.login(ePlatform.WX);
										}
										return;
									default:
										LogUtil.LogDebug("支付异常" + ret.toString());
										return;
									}
								}
							}

						};

						LogUtil.LogDebug("appResData :" + appResData.length);
						LogUtil.LogDebug("saveValue :" + setMoney);

						String tips = "您要充值%d金币,您的余额为%d金币,您还需充值%s金币";
						String money = String.format(tips, value, ibalance, setMoney);

						AlertDialog.Builder b = new AlertDialog.Builder(context)
								.setTitle(R.string.payTip).setMessage(
										money);
						b.setCancelable(false);

						b.setPositiveButton(R.string.commit,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										
										// Starts the YSDK recharge with the shortfall and the icon
										// bytes; the outcome is reported through
										// payListener.OnPayNotify.
										YSDKApi.recharge(zoneId, setMoney,
												false, appResData, "",
												payListener);

									}

								}).setNegativeButton(R.string.back,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Cancelling only shows a toast; nothing is delivered and
										// no callback to the game is made.
										Toast.makeText(context, "取消支付",
												Toast.LENGTH_LONG).show();
									}
								}).create().show();
					}
				} else {
					LogUtil.LogDebug("status := " + status);
				}
			}
		});
	}

	/**
	 * 进入用户中心
	 */
	public static void userCenter(Context context) {
	}

	/**
	 * 邀请好友
	 */
	public static void inviteFriends(Context context) {
	}

	public static void releaseObjects(Context context) {
	}

	/**
	 * 组装传给游戏的登录信息
	 */
	public static String getSdkInfo(Context context) {
		// 获取本地的版本号
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("currentversion", "0").trim();
		// The version code is read from the package, while resversion comes from the
		// "currentversion" preference, which defaults to "0".
		int myVersionCode = PhoneInfoUtil.getVersionCode(context);

		// An empty or null sub-channel first triggers MainActivity.getPlatformInfo with 2, and sid
		// and channelid_sub are read only after that call.
		if (Configs.getChannelid_sub() == null
				|| "".equals(Configs.getChannelid_sub())) {
			MainActivity.getPlatformInfo(MainActivity.context, 2);
		}
		String uid = g_openId;
		// For example, openId "A", token "T", a QQ login and sub-channel "1030" give
		// "A,T,ysdk_qq,1030", because g_value already carries the commas around it.
		String sid = g_openId.toString() + "," + g_qqAccessToken
				+ g_value + Configs.getChannelid_sub();
		LogUtil.LogDebug("传递的uid息：" + uid);

		String QQchannelId = YSDKApi.getChannelId();
		StringBuilder parambuilder = new StringBuilder("");
		parambuilder.append("{");
		parambuilder.append("\"uid\":\"" + uid + "\",");
		parambuilder.append("\"sid\":\"" + sid + "\",");
		// sdkid, cpid, gameid, channelid_sub and channelid are written without quotes, so they
		// must be numeric text to form valid JSON numbers.
		parambuilder.append("\"sdkid\":" + Configs.getSdkid() + ",");
		parambuilder.append("\"cpid\":" + Configs.getCpid() + ",");
		parambuilder.append("\"gameid\":" + Configs.getGameid() + ",");
		parambuilder.append("\"channelid_sub\":"+ Configs.getChannelid_sub() + ","); // 子渠道id
		parambuilder.append("\"channelid\":"+ Configs.getChannelid() + ",");// 母渠道id
		parambuilder.append("\"logintype\":3,");// 登陆类型
		parambuilder.append("\"cpkey\":\"YOUR_CP_KEY\",");
		// Dots are removed from the version, so "1.2.3" becomes "123".
		parambuilder.append("\"resversion\":\""+ myVersionName.replace(".", "") + "\",");// 资源版本号
		parambuilder.append("\"versioncode\":\""+ myVersionCode + "\",");// 版本号
		parambuilder.append("\"releaseversion\":\""+ Configs.getReleaseVersion() + "\",");// 发布版本
		parambuilder.append("\"openkey\":\"" + g_qqAccessToken + "\",");
		parambuilder.append("\"payToken\":\"" + g_qqPayToken + "\",");
		parambuilder.append("\"pf\":\"" + g_pf + "\",");// 平台
		parambuilder.append("\"isNewResClient\":\"1\",");
		parambuilder.append("\"pfkey\":\"" + g_pfKey + "\",");
		parambuilder.append("\"QQchannelId\":\"" + QQchannelId + "\",");
		parambuilder.append("\"appID\":\"" + g_appid + "\",");
		parambuilder.append("\"IMEICode\":\""+ PhoneInfoUtil.getIMEICode(context) + "\",");
		parambuilder.append("\"value\":\"" + g_value + "\",");

		parambuilder.append("\"loginway\":\""+ g_loginway + "\",");
		parambuilder.append("\"3rdSDKInfo\":\"\"");
		parambuilder.append("}");
		return parambuilder.toString();
	}

	public static void apiWGSendToWeixinWithPhoto(Activity context,
			String ShareInfo) {
	}

	/**
	 * Receives the YSDK login, relation, wakeup and crash-extra callbacks; it keeps nothing in
	 * itself and writes only the enclosing class's statics.
	 */
	static class YSDKCallback implements UserListener, BuglyListener {

		@Override
		public byte[] OnCrashExtDataNotify() {
			// Returning null means no extra data or message is attached to crash reports.
			return null;
		}

		@Override
		public String OnCrashExtMessageNotify() {
			return null;
		}

		@Override
		public void OnLoginNotify(UserLoginRet ret) {
			LogUtil.LogDebug("登陆回调----OnLoginNotify-------ret.flag== "  + ret.flag);
			// Only flag 0 changes any state. The failure flags are only logged, and the WeChat
			// install and upgrade flags only show toasts.
			switch (ret.flag) {
			case 1002:
			case 2004:
			case 3100:
				LogUtil.LogDebug("登陆失败----OnLoginNotify-------ret.flag== " + ret.flag);
				break;
			case 1003:
			case 2000:
			case 2002:
				Toast.makeText(g_context, "请安装最新微信客户端", Toast.LENGTH_LONG)
						.show();
				break;
			case 2001:
				Toast.makeText(g_context, "请升级微信客户端到最新版本", Toast.LENGTH_LONG)
						.show();
				break;
			case 0:
				// 腾讯登录成功
				if (ret.platform == 1) {
					// 登录平台
					g_value = ",ysdk_qq,";
					g_loginway = "";
					extend = "session_id=openid&session_type=kp_actoken";
				} else if (ret.platform == 2) {
					g_value = ",ysdk_wx,";
					g_loginway = ",weixin"; // 添加微信统计字段
					extend="session_id=hy_gameid&session_type=wc_actoken";
				}
				// Runs on every successful login; initCocos2dxActivity's isLogined guard keeps the
				// game from being started a second time.
				initSDKInfo(ret, g_context);
				break;
			default:
				break;
			}
		}

		@Override
		public void OnRelationNotify(UserRelationRet relationRet) {

		}

		@Override
		public void OnWakeupNotify(WakeupRet ret) {
			LogUtil.LogDebug("OnWakeupNotify called");
			LogUtil.LogDebug(ret.toString());
			// Overwrites the platform value stored by the last login with the one from the wakeup.
			platform = ret.platform;
			if(platform == 1){
				isPlatformWakeup = true;
			}
		}

	}

	/**
	 * The lifecycle methods below forward the activity's callbacks to YSDK unchanged, so the
	 * activity must call each of them from its matching lifecycle method.
	 */
	public static void onPause(Activity activity){
		YSDKApi.onPause(activity);
	}
	
	public static void onDestroy(Activity activity){
		YSDKApi.onDestroy(activity);
	}
	
	public static void onRestart(Activity activity){
		YSDKApi.onRestart(activity);
	}
	
	public static void onResume(Activity activity){
		YSDKApi.onResume(activity);
	}
	
	public static void onStop(Activity activity){
		YSDKApi.onStop(activity);
	}
}
