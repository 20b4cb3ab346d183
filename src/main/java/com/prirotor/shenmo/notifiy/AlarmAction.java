/*
 * Schedules a repeating wake-up alarm that polls a push server, and shows the server's message as
 * a status-bar notification when the current hour falls inside an allowed window. onServiceBoot
 * seeds default settings and arms the alarm. onTimeUp builds a JSON report of device, version and
 * saved account data, sends it, and passes the reply to doSomething. The reply can change the poll
 * interval, the hour window and the next push id; each change goes to AlertService as an intent,
 * and the matching on... methods read those extras into shared preferences. When a notification
 * opens the app, the two sendEnterFlag overloads report the entry in two steps, linked through the
 * static pushEnterFlag and currPushId.
 */
package com.prirotor.shenmo.notifiy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.packetExec.HttpConn;
import com.prirotor.shenmo.packetExec.Packet;
import com.prirotor.shenmo.packetExec.ResponseJsonStr;
import com.prirotor.shenmo.packetExec.ServerRequest;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAction {

	/**
	 * Poll interval in minutes, used until the server sends another; 5 gives an alarm period of
	 * 300000 ms.
	 */
	final static int REQUEST_TIME = 5;// 默认时间5分钟
	/**
	 * Inclusive hour-of-day bounds for pushing: with 9 and 23, any time from 09:00 to 23:59 passes
	 * isPushMsg.
	 */
	final static int REQUEST_START = 9;// 默认开始时间
	final static int REQUEST_END = 23;// 默认结束时间
	/**
	 * Push id sent with the first request, before the server has assigned one.
	 */
	final static int REQUEST_PushId = 0;// 默认pushid为0
	static String DEFAULT_TITLE = "神魔";

	/**
	 * Each KEY_ string names both a shared-preference entry and the intent extra that carries the
	 * same value to AlertService.
	 */
	static String KEY_MODIFY_PUSH_START_TIME = "modifyPushStartTime";// 服务端传过来修改的推送消息开始时间
	static String KEY_MODIFY_PUSH_END_TIME = "modifyPushEndTime";// 服务端传过来修改的推送消息结束时间

	static String KEY_MODIFY_REQ_TIME = "modifyRequestTime";// 服务端传过来修改的请求时间

	static String KEY_MODIFY_REQ_PUSHID = "modifyRequestPushId";// 服务端传过来的pushid

	static String KEY_MODIFY_PUSH_MSG = "modifyPushMessage";
	static String ACTION_TAG = AlarmAction.class.getSimpleName() + "-";

	/**
	 * Entry-report state: 0 when idle, 1 after the app was opened from a push notification, 2
	 * while the follow-up report is being started; only the two sendEnterFlag methods change it.
	 */
	public static byte pushEnterFlag = 0;
	/**
	 * Push id taken from the opening intent and sent in both entry reports.
	 */
	public static int currPushId = 0;

	/**
	 * Writes each default only when its key is absent, so values already stored from server
	 * replies survive a restart; commit writes synchronously before the next key is checked.
	 */
	public static void initData(Context context) {

		if (!PreferenceUtil.getDefaultSharedPreferences(context).contains(KEY_MODIFY_REQ_TIME)) {
			PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt(KEY_MODIFY_REQ_TIME, REQUEST_TIME).commit();
		}
		if (!PreferenceUtil.getDefaultSharedPreferences(context).contains(KEY_MODIFY_PUSH_START_TIME)) {
			PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt(KEY_MODIFY_PUSH_START_TIME, REQUEST_START).commit();
		}
		if (!PreferenceUtil.getDefaultSharedPreferences(context).contains(KEY_MODIFY_PUSH_END_TIME)) {
			PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt(KEY_MODIFY_PUSH_END_TIME, REQUEST_END).commit();
		}
		if (!PreferenceUtil.getDefaultSharedPreferences(context).contains(KEY_MODIFY_REQ_PUSHID)) {
			PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt(KEY_MODIFY_REQ_PUSHID, REQUEST_PushId).commit();
		}
	}

	public static void onServiceBoot(Context context) {
		LogUtil.LogDebug("onServiceBoot");
		initData(context);
		// The action string and request code 0 identify this alarm; isCloseService, onStopService
		// and onModifyReqTime build the same PendingIntent so they can cancel or replace it.
		Intent mIntent = new Intent("sm.service.alerm.action");
		PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int requestTime = PreferenceUtil.getDefaultSharedPreferences(context).getInt(KEY_MODIFY_REQ_TIME, REQUEST_TIME);
			// The first trigger is one interval from now, and later ones repeat at the same
			// interval: 5 minutes gives 5 * 60 * 1000 = 300000 ms.
			calendar.add(Calendar.MINUTE, requestTime);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), requestTime * 60 * 1000, pandingIntent);
		}
	}

	public static void onTimeUp(final Context context, Intent intent) {
		// The poll runs on its own thread so the caller returns at once; if the network is down or
		// the hour is outside the window, the tick does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both checks below must pass; passing -1 for both bounds makes isPushMsg use the
				// stored window.
				LogUtil.LogDebug("onTimeUp");
				/**
				 * 网络是否可用
				 */
				if (NetworkUtil.isNetworkAvailable(context)) {
					/**
					 * 是否在推送时间范围内
					 */

					if (isPushMsg(context, -1, -1)) {
						MainActivity.getPlatformInfo(context, 3);
						JSONObject reqJson = new JSONObject();
						try {
							// The id last stored by onModifyReqPushId, or 0 before the server has
							// set one, tells the server which push this request follows.
							int putid = PreferenceUtil.getDefaultSharedPreferences(context).getInt(AlarmAction.KEY_MODIFY_REQ_PUSHID, REQUEST_PushId);
							reqJson.put("currPushId", putid);// 本次PUSH消息请求的PUSH_ID（第一次为0）
							reqJson.put("memorytotal", PhoneInfoUtil.getMemoryTOLAL());// 总内存（MB）
							reqJson.put("memoryunused", PhoneInfoUtil.getMemoryUnUsed(context));// 剩余内存（MB）
							reqJson.put("nettpye", PhoneInfoUtil.getNetworkType(context));// 手机联网类型（cmwap，cmnet，gprs，wifi）
							reqJson.put("model", PhoneInfoUtil.getPhoneModel());// 手机型号(CoolPad
							// 8020#)
							reqJson.put("provider", PhoneInfoUtil.getProvidersName(context));// 手机运营商
							reqJson.put("resolution", PhoneInfoUtil.getWeithAndHeight(context));// 手机宽*高（1024*700）
							reqJson.put("cpucores", PhoneInfoUtil.getCpuNumCores());// CPU核数
							reqJson.put("releaseversion", Configs.getReleaseVersion());// 本地jar中带的版本号
							reqJson.put("IMEICode", PhoneInfoUtil.getIMEICode(context));// 手机IMEI号
							reqJson.put("roleId", PhoneInfoUtil.getRoleIdTo(context));

							// Optional saved account data; when the file is missing, the report
							// goes out with device and version fields only.
							String tPath = Api.SDCARD_PATH + context.getApplicationInfo().dataDir + File.separator + "PERSISTENT";
							File f = new File(tPath);
							if (f.exists()) {
								try {
									// Lines are joined without separators, so the whole file must
									// parse as one JSON object.
									BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
									StringBuffer sb = new StringBuffer();
									while (true) {
										String tStr = br.readLine();
										if (tStr == null) {
											break;
										}
										sb.append(tStr);
									}
									br.close();
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject tj = new JSONObject(sb.toString());
									Iterator<String> iter = tj.keys();
									while (iter.hasNext()) {
										String key = iter.next();
										map.put(key, tj.getString(key));
									}

									if (map.containsKey("username"))
										reqJson.put("username", map.get("username"));
									if (map.containsKey("serverName"))
										reqJson.put("serverName", map.get("serverName"));
									if (map.containsKey("serverId"))
										reqJson.put("serverId", map.get("serverId"));
									if (map.containsKey("lasetLoginTime"))
										reqJson.put("lasetLoginTime", map.get("lasetLoginTime"));
									if (map.containsKey("extend"))
										reqJson.put("extend", map.get("extend"));
									// 账号_角色昵称
									if (map.containsKey("accountId")) {
										// Role fields are stored under keys prefixed with the
										// account id, so account "a1" keeps its role name under
										// "a1saveRoleName"; only the current account's entries are
										// sent.
										String accountId = map.get("accountId");
										reqJson.put("accountId", accountId);
										String tmpKey = accountId + "saveRoleName";
										if (map.containsKey(tmpKey))
											reqJson.put("saveRoleName", map.get(tmpKey));
										tmpKey = accountId + "saveRoleId";
										if (map.containsKey(tmpKey))
											reqJson.put("saveRoleId", map.get(tmpKey));
										tmpKey = accountId + "saveRoleLvl";
										if (map.containsKey(tmpKey))
											reqJson.put("saveRoleLvl", map.get(tmpKey));
										tmpKey = accountId + "saveRoleVip";
										if (map.containsKey(tmpKey))
											reqJson.put("saveRoleVip", map.get(tmpKey));
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									// Not one JSON object: the fields below are still sent.
									e.printStackTrace();
								}
							}

							// Falls back to "0" when no version has been saved; trimmed so stray
							// whitespace does not reach the server.
							String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", "0").trim();
							int myVersionCode = PhoneInfoUtil.getVersionCode(context);
							reqJson.put("VersionName", myVersionName);// VersionName，当前游戏包版本号
							reqJson.put("VersionCode", myVersionCode);// VersionCode，当前游戏包版本值
							// 以下两个为打包信息
							reqJson.put("channelid_sub", Configs.getChannelid_sub());// 子渠道编号
							reqJson.put("channelid", Configs.getChannelid());// 渠道编号

						} catch (JSONException e) {
							// A failed put stops adding fields, but the request below is still
							// sent with whatever was added so far.
							e.printStackTrace();
						}
						LogUtil.LogDebug("alarm time up");
						// Sends the report to the configured push URL and waits for the reply on
						// this thread.
						HttpConn httpConn = new HttpConn(Configs.getPushurl());
						ServerRequest serverRequest = new ServerRequest();
						serverRequest.setCommand(ServerRequest.Command_RequestPush);
						serverRequest.setContent(reqJson.toString());
						httpConn.sendRequest(serverRequest);
						Packet packet = httpConn.getResponsePacket();
						// No packet or an empty reply means no settings change and no
						// notification; the reply is cast to ResponseJsonStr.
						if (packet != null) {
							ResponseJsonStr respPacket = (ResponseJsonStr) packet;
							if (!"".equals(respPacket.getResponse())) {
								doSomething(context, respPacket.getResponse());
							}
						}
						// The connection is closed whether or not a reply arrived.
						httpConn.close();
					}
				}
			}
		}).start();
	}

	/**
	 * Stores the current time in epoch milliseconds under "lastBootTime"; showNotification calls
	 * this after each notification.
	 */
	public static void setLastBootTime(Context context) {
		/**
		 * 记录上次启动时间
		 */
		Long lastBootTime = System.currentTimeMillis();
		PreferenceUtil.getDefaultEditor(context).putLong("lastBootTime", lastBootTime).commit();
	}

	/**
	 * Passing -1 for either bound keeps the stored value for that bound. Both bounds are inclusive
	 * hours on the 24-hour clock: with 9 and 23, 08:59 fails while 09:00 and 23:59 pass; a window
	 * whose start is above its end, such as 22 to 6, never passes.
	 */
	public static boolean isPushMsg(Context context, int newStartTime, int newEndTime) {
		boolean result = false;
		int startTime = PreferenceUtil.getDefaultSharedPreferences(context).getInt(KEY_MODIFY_PUSH_START_TIME, REQUEST_START);
		int endTime = PreferenceUtil.getDefaultSharedPreferences(context).getInt(KEY_MODIFY_PUSH_END_TIME, REQUEST_END);
		if (newStartTime != -1) {
			startTime = newStartTime;
		}
		if (newEndTime != -1) {
			endTime = newEndTime;
		}
		int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		/**
		 * 是否能推
		 */
		if (currHour >= startTime && currHour <= endTime) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Parses the push server's reply. Every key read here is required, so a reply missing any of
	 * them throws JSONException before any setting changes or any notification appears.
	 */
	public static void doSomething(Context context, String jsonStr) {
		JSONObject jo;
		try {
			jo = new JSONObject(jsonStr);
			int requestTime = jo.getInt("requestTime");
			int pushStartTime = jo.getInt("pushStartTime");
			int pushEndTime = jo.getInt("pushEndTime");
			// 服务端在响应的数据中修改下次nextPushId的值
			int nextPushId = jo.getInt("nextPushId");
			// 推送消息标题
			String pushTitle = jo.getString("pushTitle");
			// 推送消息内容
			String pushMsg = jo.getString("pushMsg");
			// 推送消息后要打开的URL
			String openUrl = jo.getString("openUrl");
			// 时间是否修改，如果修改就重新设置下次请求
			isModifyPushTime(context, pushStartTime, pushEndTime);
			// The three change requests are handed to AlertService and stored asynchronously; each
			// one skips itself when its value is out of range or unchanged.
			isModifyRequestTime(context, requestTime);
			isModifyRequestPushId(context, nextPushId);
			/**
			 * 是否推送消息，时间范围，消息是否为空
			 */
			if (AlarmAction.isPushMsg(context, pushStartTime, pushEndTime) && !"".equals(pushTitle) && !"".equals(pushMsg)) {
				// The window check uses this reply's hours directly rather than waiting for them
				// to be stored; an empty title or message suppresses the notification.
				showNotification(context, pushTitle, pushMsg, nextPushId, openUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a notification from the custom layout with the title, text and app icon;
	 * FLAG_AUTO_CANCEL dismisses it when tapped.
	 */
	public static void showNotification(Context context, String tipInTop, String msg, int nextPushId, String openUrl) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.shenmo_notification);
		if (contentView == null) {
			LogUtil.LogDebug("contentView == null");
		} else {
			contentView.setTextViewText(R.id.notification_title, tipInTop);
			contentView.setTextViewText(R.id.notification_text, msg);
			contentView.setImageViewResource(R.id.notification_img, R.drawable.icon);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.tickerText = tipInTop;
			notification.when = System.currentTimeMillis();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView = contentView;
			Intent intent = null;
			// "0" or an empty URL opens MainActivity with isPushEnter "1" and the push id, which
			// sendEnterFlag(Activity, Intent) reads; any other value is opened as a URI with
			// ACTION_VIEW.
			if ("0".equals(openUrl) || "".equals(openUrl)) {
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("isPushEnter", "1");
				intent.putExtra("nextPushId", nextPushId);
			} else {
				Uri uri = Uri.parse(openUrl);
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			// The push id is the request code, so each notification keeps its own extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, nextPushId, intent, 0);
			notification.contentIntent = pendingIntent;
			// The push id is also the notification id, so a later push with the same id replaces
			// the one on screen instead of adding another.
			nm.notify(nextPushId, notification);
			/**
			 * 记录上次启动时间
			 */
			AlarmAction.setLastBootTime(context);
		}
	}

	/**
	 * Flag 0 records the service as enabled and returns false. Flag 1 records it as disabled,
	 * cancels the polling alarm, sends AlertService its stop action and returns true. Any other
	 * flag changes nothing and returns false.
	 */
	public static boolean isCloseService(Context context, int flag) {
		boolean result = false;
		if (flag == 0) {
			PreferenceUtil.getDefaultEditor(context).putBoolean("IsStartService", true).commit();
		} else if (flag == 1) {
			PreferenceUtil.getDefaultEditor(context).putBoolean("IsStartService", false).commit();
			Intent temIntent = new Intent("sm.service.alerm.action");
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Matches the PendingIntent built in onServiceBoot, which cancel needs in order to
			// find the alarm.
			PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, temIntent, 0);
			alarmManager.cancel(pandingIntent);
			Intent intent = new Intent(context, AlertService.class);
			intent.setAction("sm.service.action.stop.alarm.service");
			context.startService(intent);
			result = true;
		}
		return result;
	}

	public static void onStopService(Context context, Intent intent) {
		// Cancels the polling alarm by rebuilding its PendingIntent, then stops AlertService.
		Intent temIntent = new Intent("sm.service.alerm.action");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, temIntent, 0);
		alarmManager.cancel(pandingIntent);
		context.stopService(new Intent(context, AlertService.class));
	}

	/**
	 * Accepts only windows whose end is greater than their start, such as 8 to 22; equal or
	 * reversed hours are ignored and false is returned. A negative bound that passes is replaced
	 * by its default, so -1 to 20 becomes 9 to 20.
	 */
	public static boolean isModifyPushTime(Context context, int startTime, int endTime) {
		boolean result = false;
		if (startTime != endTime && endTime >= startTime) {
			// Negative values fall back to the default hours
			int pushStart = (startTime < 0) ? REQUEST_START : startTime;
			int pushEnd = (endTime < 0) ? REQUEST_END : endTime;
			Intent intent = new Intent(context, AlertService.class);
			intent.setAction("sm.service.action.modifytime.push");
			intent.putExtra(KEY_MODIFY_PUSH_START_TIME, pushStart);
			intent.putExtra(KEY_MODIFY_PUSH_END_TIME, pushEnd);
			context.startService(intent);
			result = true;
		}
		return result;
	}

	/**
	 * -1 marks an absent extra, in which case the stored bound is left unchanged.
	 */
	public static void onModifyPushTime(Context context, Intent intent) {
		int startTime = intent.getIntExtra(KEY_MODIFY_PUSH_START_TIME, -1);
		if (startTime != -1) {
			PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_PUSH_START_TIME, startTime).commit();
		}
		int endTime = intent.getIntExtra(KEY_MODIFY_PUSH_END_TIME, -1);
		if (endTime != -1) {
			PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_PUSH_END_TIME, endTime).commit();
		}
	}

	/**
	 * Returns false and changes nothing for intervals under one minute; otherwise asks
	 * AlertService to reschedule and returns true.
	 */
	public static boolean isModifyRequestTime(Context context, int time) {
		boolean result = true;
		if (time < 1) {
			// Less than one minute: keep the current interval
			result = false;
		} else {
			Intent intent = new Intent(context, AlertService.class);
			intent.setAction("sm.service.action.modifytime.request");
			intent.putExtra(KEY_MODIFY_REQ_TIME, time);
			context.startService(intent);
		}
		return result;
	}

	public static void onModifyReqTime(Context context, Intent intent) {
		int time = intent.getIntExtra(KEY_MODIFY_REQ_TIME, -1);
		if (time != -1) {
			// Rebuilding the PendingIntent with the same action and request code makes
			// setRepeating replace the existing alarm rather than add a second one.
			Intent mIntent = new Intent("sm.service.alerm.action");
			PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.MINUTE, time);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), time * 60 * 1000, pandingIntent);
				// The new interval is stored only after the alarm is rescheduled, so a later
				// onServiceBoot arms the alarm with the same period.
				PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_REQ_TIME, time).commit();
			}
		}
	}

	/**
	 * Sends the id to AlertService only when it differs from the stored one, and returns whether
	 * it did.
	 */
	public static boolean isModifyRequestPushId(Context context, int pushId) {
		boolean result = false;
		int currentPushId = PreferenceUtil.getDefaultSharedPreferences(context).getInt(KEY_MODIFY_REQ_PUSHID, REQUEST_PushId);
		if (pushId != currentPushId) {
			Intent intent = new Intent(context, AlertService.class);
			intent.setAction("sm.service.action.modifytime.pushid");
			intent.putExtra(KEY_MODIFY_REQ_PUSHID, pushId);
			context.startService(intent);
			result = true;
		}
		return result;
	}

	public static void onModifyReqPushId(Context context, Intent intent) {
		int pushId = intent.getIntExtra(KEY_MODIFY_REQ_PUSHID, -1);
		// Both -1 (extra absent) and 0 are ignored, so a stored id is never reset to 0 here.
		if (pushId != -1 && pushId != 0) {
			PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_REQ_PUSHID, pushId).commit();
		}
	}

	/**
	 * First step of the entry report: when the launching intent carries isPushEnter "1", sets
	 * pushEnterFlag to 1, records the push id and sends an EnterFlag request on a new thread. Any
	 * exception while reading the extras is swallowed, so a bad intent just skips the report.
	 */
	public static void sendEnterFlag(Activity context, Intent intent) {
		if (intent != null) {
			try {
				Bundle b = intent.getExtras();
				if (b != null) {
					String isPushEnter = b.getString("isPushEnter");
					if (isPushEnter != null) {
						if ("1".equals(isPushEnter)) {
							pushEnterFlag = 1;
							// Bundle.getInt returns 0 when the extra is absent.
							currPushId = b.getInt("nextPushId");
							final Activity c = context;
							// Read now: the second report may change the flag before the thread runs.
							final int enterFlag = pushEnterFlag;
							new Thread(new Runnable() {
								@Override
								public void run() {
									JSONObject reqJson = new JSONObject();
									try {
										reqJson.put("Channelid_sub", Configs.getChannelid_sub());// 子渠道编号
										reqJson.put("currPushId", currPushId);
										reqJson.put("EnterFlag", enterFlag);

										// Only serverId and accountId are taken from the saved
										// data; if the file is not valid JSON, the outer
										// JSONException handler skips them and the request is
										// still sent.
										String tPath = Api.SDCARD_PATH + c.getApplicationInfo().dataDir + File.separator
												+ "PERSISTENT";
										File f = new File(tPath);
										if (f.exists()) {
											try {
												BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
														f)));
												StringBuffer sb = new StringBuffer();
												while (true) {
													String tStr = br.readLine();
													if (tStr == null) {
														break;
													}
													sb.append(tStr);
												}
												br.close();
												HashMap<String, String> map = new HashMap<String, String>();
												JSONObject tj = new JSONObject(sb.toString());
												Iterator<String> iter = tj.keys();
												while (iter.hasNext()) {
													String key = iter.next();
													map.put(key, tj.getString(key));
												}
												if (map.containsKey("serverId"))
													reqJson.put("serverId", map.get("serverId"));

												if (map.containsKey("accountId")) {
													String accountId = map.get("accountId");
													reqJson.put("accountId", accountId);
												}
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The reply is not read; the connection is closed right after
									// sending.
									HttpConn httpConn = new HttpConn(Configs.getPushurl());
									ServerRequest serverRequest = new ServerRequest();
									serverRequest.setCommand(ServerRequest.Command_EnterFlag);
									serverRequest.setContent(reqJson.toString());
									httpConn.sendRequest(serverRequest);
									httpConn.close();
								}
							}).start();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Second step of the entry report, which runs only after the first step has set the flag to 1.
	 * Setting it to 2 before the thread starts means a repeated call made while the thread is
	 * pending starts no second report.
	 */
	public static void sendEnterFlag(Activity context) {
		if (pushEnterFlag == 1) {
			pushEnterFlag = 2;
			final Activity c = context;
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						MainActivity.getPlatformInfo(c, 4);
						// Clearing the flag to 0 means no further report is sent until another
						// push entry sets it to 1 again.
						pushEnterFlag = 0;
						JSONObject reqJson = new JSONObject();
						try {
							reqJson.put("Channelid_sub", Configs.getChannelid_sub());// 子渠道编号
							reqJson.put("currPushId", currPushId);
							reqJson.put("EnterFlag", pushEnterFlag);

							// Same saved-data lookup as the first step, taking only serverId and
							// accountId.
							String tPath = Api.SDCARD_PATH + c.getApplicationInfo().dataDir + File.separator + "PERSISTENT";
							File f = new File(tPath);
							if (f.exists()) {
								try {
									BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
									StringBuffer sb = new StringBuffer();
									while (true) {
										String tStr = br.readLine();
										if (tStr == null) {
											break;
										}
										sb.append(tStr);
									}
									br.close();
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject tj = new JSONObject(sb.toString());
									Iterator<String> iter = tj.keys();
									while (iter.hasNext()) {
										String key = iter.next();
										map.put(key, tj.getString(key));
									}
									if (map.containsKey("serverId"))
										reqJson.put("serverId", map.get("serverId"));

									if (map.containsKey("accountId")) {
										String accountId = map.get("accountId");
										reqJson.put("accountId", accountId);
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Sent with Command_EnterFlag like the first step; no reply is read.
						HttpConn httpConn = new HttpConn(Configs.getPushurl());
						ServerRequest serverRequest = new ServerRequest();
						serverRequest.setCommand(ServerRequest.Command_EnterFlag);
						serverRequest.setContent(reqJson.toString());
						httpConn.sendRequest(serverRequest);
						httpConn.close();
					}
				}).start();
			} catch (Exception e) {
			}
		}
	}

}
