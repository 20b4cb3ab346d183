/*
 * Checks a remote server for a newer client and drives the resulting APK, patch or low-resolution
 * download and unpack steps. startVersionCheck spawns a worker thread with its own looper. On that
 * thread, upDateClient clears leftovers from a previous install, fetches a semicolon-separated
 * version record, waits briefly for the game to finish loading, and passes the record through
 * doUpdate to checkAndDownload. Dialogs are posted to handler. downloadData queues a
 * DownloadDataTask, while down fetches patch files with resume offsets and then calls
 * decompressingFile. Results go out only as broadcasts carrying a SoftwareInfo extra named
 * "software", and cross-step state lives in default preferences, the static CURRENT_STATUS and
 * canceled, and the instance fields for the current file.
 */
package com.prirotor.shenmo.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VersionCheck {
	private Activity context = null;
	/**
	 * Created with the looper of the thread that constructs this object, so every Runnable posted
	 * here, including the dialogs and the DownloadDataTask start, runs on that thread and not on
	 * the worker.
	 */
	private Handler handler = new Handler(); 
	/**
	 * Stays null until the worker thread in startVersionCheck prepares its looper. The patch
	 * dialog's YES button posts downloadData to it, so checkAndDownload must only run after that
	 * point.
	 */
	private Handler workHandler = null;
	/**
	 * Written as 1 by downloadLowRes, 2 by downloadData and 3 by downloadApk. Nothing in this
	 * class resets it.
	 */
	public static byte CURRENT_STATUS = 0; // 0：没有，1：降低分辨率更新包，2：补丁更新，3：整包更新
	/**
	 * The patch entry down is working on. down's final progress and retry broadcasts read it after
	 * the loop, so it ends up holding the last entry reached.
	 */
	private SoftwareInfo softwareInfo = null;
	/**
	 * Size in bytes of the single file down is fetching, not of the whole set. Progress
	 * percentages are relative to it.
	 */
	private long updateTotalSize = 0;
	private int myVersionCode = 0;
	private String myVersionName = "";

	/**
	 * Polled after every 4096-byte read in down. When true, the bytes written so far are saved
	 * under the file's URL, and down returns with a cancel broadcast and no retry dialog. Nothing
	 * here clears it.
	 */
	public static boolean canceled = false;
	/**
	 * 构造函数
	 * @param context 接受一个Activity对象
	 */
	 public VersionCheck(Activity context) {
	  this.context = context;
	 }
	 
	/**
	 * Runs the whole check off the calling thread. The worker prepares a looper before calling
	 * upDateClient so that workHandler exists before any patch dialog can post to it, and
	 * Looper.loop keeps the thread serving those posted downloads.
	 */
	public void startVersionCheck() {

		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				workHandler = new Handler();
				upDateClient();
				// 处理补丁对话框投递给workHandler的下载任务
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. When deleOldFiles returns false nothing more happens here,
	 * because it has already posted its own quit dialog.
	 */
	public void upDateClient() {
		try {

			if (deleOldFiles()) {
			 // Fetched before the wait below, so the network round trip overlaps the game's
			 // loading.
			 String versionInfo = getVersionInfo();
			 int sleep_count=0;
				// Polls every 200 ms and gives up after 31 sleeps, about 6.2 seconds, then
				// continues whether or not loading finished.
				while (!MainActivity.loanding_finish_flag) {// 等待游戏初始化完成后
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sleep_count++;
						if(sleep_count>30)
						{
							break;
						}
					}
					// A null or blank record means no server answered usefully. The UI is told
					// through a check broadcast carrying the failure text, not through a dialog.
					if (versionInfo != null
							&& !("").equals(versionInfo.trim())) {
						doUpdate(versionInfo);
					} else {
						Intent intent = new Intent("shenmo.update.data.check");
						SoftwareInfo simpleInfo = new SoftwareInfo();
						simpleInfo.setInfo(MainActivity.context
								.getString(R.string.checkUpdateVersion_fail));
						intent.putExtra("software", simpleInfo);
						context.sendBroadcast(intent);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from cleanup, record parsing or dispatch, such as a record with too
			// few fields, ends in a dialog whose only outcomes, quit or cancel, finish the
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(MainActivity.context
					.getString(com.tencent.ysdk.library.R.string.app_name));
			builder.setMessage(MainActivity.context
					.getString(R.string.please_check_network)); 
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					context.finish();
				}
			});
			builder.setNegativeButton(
					MainActivity.context.getString(R.string.quitTitle),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							context.finish();
						}
					}).show();
		}
	}

	/**
	 * 安装新版本后 删除无用文件及lib文件
	 * 
	 * @throws NameNotFoundException
	 * 
	 */
	public boolean deleOldFiles() throws PackageManager.NameNotFoundException {
		// Cleanup runs only when the stored install time is 0 (first launch) or differs from the
		// package's lastUpdateTime, so it happens once after each install or upgrade. Otherwise
		// the method returns true straight away.
		long saveupdatetime = PreferenceUtil.getDefaultSharedPreferences(
				context).getLong("lastupdatetime", 0);

		PackageManager pm = context.getPackageManager();
		PackageInfo packinfo = pm.getPackageInfo(context.getPackageName(), 0);

		long lastUpdateTime = packinfo.lastUpdateTime;
		if ((saveupdatetime == 0)
				|| (saveupdatetime != 0 && (saveupdatetime != lastUpdateTime))) {

			// Without external storage the update cannot proceed. A quit dialog is posted to the
			// UI thread, false stops upDateClient, and lastupdatetime stays unchanged, so the
			// cleanup is tried again on the next launch.
			if (!MemoryStatusUtil.externalMemoryAvailable()) {
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.app.AlertDialog.Builder b = new AlertDialog.Builder(context)
						.setTitle(R.string.error_tips)
						.setMessage(R.string.SDCARD_tips3);
				b.setPositiveButton(R.string.quitTitle,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								context.finish();
							}
						}).show();
					}
				});
				return false;
			}
			// 删除旧版本记录版本信息的文件
			if(PreferenceUtil.getDefaultSharedPreferences(context).contains("currentversion"))
			{
				LogUtil.LogDebug("remove CURRENTVERSION");
				PreferenceUtil.getDefaultEditor(context).remove("currentversion").commit();// 删除该文件
			}
			
			if(PreferenceUtil.getDefaultSharedPreferences(context).contains("releaseversion"))
			{
				LogUtil.LogDebug("remove RELEASEVERSION");
			    PreferenceUtil.getDefaultEditor(context).remove("releaseversion").commit();// 删除该文件
			}


			// Unpacked libraries and assets under the app data dir are removed, together with
			// their copies under Api.SDCARD_PATH followed by the same path, so nothing unpacked
			// for the previous install survives.
			String libspath = context.getApplicationInfo().dataDir + "/mylibs/";
			String sdcard_libspath = Api.SDCARD_PATH + libspath;
			String respath = context.getApplicationInfo().dataDir + "/assets/";
			String sdcard_respath = Api.SDCARD_PATH + respath;

			boolean flag1 = FileUtil.delFolder(libspath);// 删除lib
			boolean flag2 = FileUtil.delFolder(sdcard_libspath); // 删除解压过的zip
			boolean flag3 = FileUtil.delFolder(respath);// 删除assets
			boolean flag4 = FileUtil.delFolder(sdcard_respath); // 删除解压过的zip

			// 删掉补丁时解压的文件夹
			boolean flag5 = FileUtil.delFolder(Api.getUpdateDir(context));

			// The install time is recorded only when all five deletions succeed. Any failure
			// leaves it stale, so after the quit dialog the whole cleanup runs again on the next
			// start.
			if (flag1 && flag2 && flag3 && flag4 && flag5) {
				// 记录本次升级时间
				PreferenceUtil.getDefaultSharedPreferences(context).edit()
						.putLong("lastupdatetime", lastUpdateTime).commit();
			} else {// 如果不能删除，程序就不能运行了。
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(MainActivity.context
								.getString(com.tencent.ysdk.library.R.string.app_name));
						builder.setMessage(MainActivity.context
								.getString(R.string.deleteOldFilesTip)); 
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								context.finish();
							}
						});
						builder.setNegativeButton(
								MainActivity.context.getString(R.string.quitTitle),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										context.finish();
									}
								}).show();
					}
				});
				

				return false;
			}
		}
		LogUtil.LogVerbose("deleOldFiles end!");
		return true;
	}

	/**
	 * 
	 * 获取版本信息
	 * 
	 * @return 版本信息，获取失败时为null
	 */
	public String getVersionInfo() {
		// Local shadow of the field. Only the name chosen here goes into the request URLs.
		String result = null;
		// A missing key gives "0", so on a fresh install the comparison below picks up the
		// package's version name.
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("currentversion", "0").trim();
		try {
			LogUtil.LogDebug("getVersionInfo() myVersionName = " + myVersionName);
			String mypackinfo = PhoneInfoUtil.getVersionName(context);
			LogUtil.LogDebug("getVersionInfo() mypackinfo = " + mypackinfo.replace(".", ""));
			
			// 保证本地存储的客户端版本号
			// 不会小于APK包中解析到的当前版本号
			
			if(Integer.valueOf(myVersionName.replace(".", ""))<Integer.valueOf(mypackinfo.replace(".", "")))
			{
				LogUtil.LogDebug("flag....");
				myVersionName = mypackinfo;
				PreferenceUtil.getDefaultEditor(context)
				.putString("currentversion", mypackinfo).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String checkupdate_url = "";
		// Two candidate URLs that differ only in the last flag passed to Api.getUpdateServerURL
		// are tried in order. The second is used only when the first fails.
		List<String> checkupdate_urls = new ArrayList<String>();
		checkupdate_url = Api.getUpdateServerURL(myVersionName,
				"1019", Configs.getReleaseVersion(), false);
		checkupdate_urls.add(checkupdate_url);
		checkupdate_url = Api.getUpdateServerURL(myVersionName,
				"1019", Configs.getReleaseVersion(), true);
		checkupdate_urls.add(checkupdate_url);
		for (String url : checkupdate_urls) {
			checkupdate_url = url;
			LogUtil.LogDebug("checkupdate_url = " + checkupdate_url);
			HttpURLConnection httpConnection = null;
			try {
				httpConnection = NetworkUtil
						.getHttpURLConnection(context, checkupdate_url, false,
								null);
				// Any status outside 200 to 302 counts as failure and moves on to the next URL.
				// This means 301 and 302 are accepted as success.
				int responseCode = httpConnection.getResponseCode();
				if ((responseCode < HttpURLConnection.HTTP_OK)
						|| (responseCode > HttpURLConnection.HTTP_MOVED_TEMP)) {
					httpConnection.disconnect();
					continue;
				}
				result = NetworkUtil.read(httpConnection.getInputStream(), null).trim();
				httpConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				continue;
			}
			// The first URL that answers is final. Its trimmed body is returned even when it is
			// empty, which upDateClient then treats as a failed check.
			return result;
		}
		// Reached only when every URL failed, giving null.
		return result;

	}

	/**
	 * 
	 * 执行升级
	 * 
	 * @param versionInfo
	 * @throws Exception
	 */

	public void doUpdate(String versionInfo) throws Exception {
		// The record is split on semicolons into key=value fields read by position: 0 is the
		// version name, 1 the version code, 2 the force flag, 3 the low-resolution value, and 4
		// onward the download URLs. For example "n=1.0.6;c=12;f=0;l=0;A;B" gives six fields, code
		// 12, and URLs A and B.
		String[] spitInfo = versionInfo.split(";");
		int newversicode = Integer.valueOf(spitInfo[1].split("=")[1].trim());
		// 获得当前版本信息
		myVersionCode = PhoneInfoUtil.getVersionCode(context);

		// The value after the equals sign in field 3. "0" means no low-resolution offer; any other
		// value is handed to downloadLowRes as the download URL.
		String pushLow = spitInfo[3].split("=")[1].trim();
		String releaseStr=PreferenceUtil.getDefaultSharedPreferences(MainActivity.context)
			.getString("releaseversion", "0").trim();
		// The low-resolution offer is considered only for release versions 1 and 3. Even then it
		// applies only when the value is not "0", no APK upgrade is due, and releaseversion is
		// still at its default "0". Every other case goes straight to checkAndDownload.
		if(Configs.getReleaseVersion() == 1  
			|| Configs.getReleaseVersion() == 3 )
		{
			// 分辨率不超过800的手机，提示下载低分辨率资源包
			// 为0时跳过本次提示
			
			if("0".equals(pushLow)){
				checkAndDownload(spitInfo);
			}else if(myVersionCode<newversicode){
				checkAndDownload(spitInfo);
			}else if(!"0".equals(releaseStr)){
				checkAndDownload(spitInfo);
			}else{

				// Resolution arrives as "width*height" and the longer side decides. "480*854"
				// gives 854 and no offer, while "480*800" gives 800 and an offer.
				String resolution = PhoneInfoUtil.getWeithAndHeight(MainActivity.context);
				String widthHeight[] =resolution.split("\\*");
				int wWidth = Integer.parseInt(widthHeight[0]);
				int wHeight = Integer.parseInt(widthHeight[1]);
				
				int longerSide=0;
				if(wHeight>wWidth){
					longerSide=wHeight;
				}else{
					longerSide=wWidth;
				}
				// Only the day of the month is stored, so a second check on the same day skips the
				// offer and proceeds to checkAndDownload.
				int lastPushLowDay=PreferenceUtil.getDefaultSharedPreferences(MainActivity.context).getInt("lastPushLowDay", 0);;
				int nowDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				
				if(longerSide<=800 && (lastPushLowDay==0 || lastPushLowDay!=nowDay)){

					// 同一天不重复提示
					PreferenceUtil.getDefaultSharedPreferences(context).edit().putInt("lastPushLowDay", nowDay).commit();					


					// Posted to handler because this code runs on the worker thread. YES starts
					// the low-resolution service and skips checkAndDownload for this run. NO
					// continues with checkAndDownload from the dialog's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {

							android.app.AlertDialog.Builder b = new AlertDialog.Builder(context)
							.setTitle("系统提示")
							.setMessage("针对当前手机性能，下载此游戏补丁可以获得更顺畅的游戏体验！");
							b.setPositiveButton(MainActivity.context.getString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent("shenmo.update.data.check"); 
									SoftwareInfo simpleInfo = new SoftwareInfo(); 
									simpleInfo.setInfo("下载极速版资源"); 
									intent.putExtra("software", simpleInfo);
									context.sendBroadcast(intent); 
									
									downloadLowRes(pushLow);
									
								}
							}).setNeutralButton(MainActivity.context.getString(R.string.NO),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
										

											checkAndDownload(spitInfo);
										
										}
									}).show();
							
						}
					});
				}
				else{
					checkAndDownload(spitInfo);
				}
				
			}
		}else{
			checkAndDownload(spitInfo);
		}
	}
	/**
	 * Decides between an APK upgrade, a patch download or nothing. The installed version code
	 * decides the APK case. Only when that code is current do the version names, compared as
	 * dot-stripped integers, decide whether a patch is due.
	 */
	private void checkAndDownload(String[] spitInfo){
		int newversicode = Integer.valueOf(spitInfo[1].split("=")[1].trim());
		String newVersionName = spitInfo[0].split("=")[1].trim();
		// 获得当前版本信息
		myVersionName = PreferenceUtil.getDefaultSharedPreferences(context)
				.getString("currentversion", "0").trim();
		myVersionCode = PhoneInfoUtil.getVersionCode(context);
		LogUtil.LogVerbose("myVersionName=" + myVersionName);
		LogUtil.LogVerbose("newVersionName=" + newVersionName);
		LogUtil.LogVerbose("myVersionCode=" + myVersionCode);
		LogUtil.LogVerbose("newVersionCode=" + newversicode);
		// A value of 1 means forced. For patches it skips the prompt; for the APK it only changes
		// the text broadcast when the user declines.
		final int forceupdate = Integer.valueOf(spitInfo[2].split("=")[1]
				.trim());
		// 将新版本写入preferences
		PreferenceUtil.getDefaultEditor(context)
				.putString("tempversion", newVersionName).commit();
	 
		if (myVersionCode < newversicode) {// 需要下载更新应用
			// 下载服务已在运行时只通知界面
			if(isServiceRunning(MainActivity.context,
					DownloadApkService.class.getName()))
			{
				Intent intent = new Intent("shenmo.update.data.check");
			SoftwareInfo simpleInfo = new SoftwareInfo(); 
			simpleInfo.setInfo(MainActivity.context.getString(R.string.start_downAPK)); 
			intent.putExtra("software", simpleInfo);
			context.sendBroadcast(intent); 
			}else if(spitInfo.length <= 4) {
				Toast.makeText(MainActivity.context, "检查更新出错1001", Toast.LENGTH_LONG).show();
			}else{
				// Only field 4 is used as the APK URL. The version name with dots turned into
				// underscores names the file, so "1.0.6" becomes "1_0_6".
				final String downloadApkUrls=spitInfo[4];
			handler.post(new Runnable() {
				@Override
				public void run() {

					android.app.AlertDialog.Builder b = new AlertDialog.Builder(context)
					.setTitle(MainActivity.context.getString(R.string.checkUpdate))
					.setMessage(MainActivity.context.getString(R.string.findNewVersion));
					b.setPositiveButton(MainActivity.context.getString(R.string.YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent("shenmo.update.data.check"); 
							SoftwareInfo simpleInfo = new SoftwareInfo(); 
							simpleInfo.setInfo(MainActivity.context.getString(R.string.start_downAPK)); 
							intent.putExtra("software", simpleInfo);
							context.sendBroadcast(intent); 

							downloadApk(downloadApkUrls,newVersionName.replace(".", "_"));

						}
					}).setNeutralButton(MainActivity.context.getString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining starts nothing here. The broadcast text is the
									// cancel text when forceupdate is 0 and the quit text for a
									// forced update.
									Intent intent = new Intent("shenmo.update.data.check"); 
									SoftwareInfo simpleInfo = new SoftwareInfo(); 
									//强制更新0:非强制1:强制
									if(forceupdate==0)
									{
										simpleInfo.setInfo(MainActivity.context.getString(R.string.cancel_downAPK));
									}else
									{
										simpleInfo.setInfo(MainActivity.context.getString(R.string.quitTitle));
									}
									
									intent.putExtra("software", simpleInfo);
									context.sendBroadcast(intent); 
								}
							}).show();
						
				}
			});
			}
		} else {
			// 此版本正常 不需要更新apk

			// 判断是否需要对空间的文件进行解压
			if (Integer.valueOf(myVersionName.replace(".", "")) < Integer
					.valueOf(newVersionName.replace(".", ""))) {// 需要更新apk空间资料
				LogUtil.LogDebug("start update patch");

				// 将get到的字符串转成urls
				final String[] downloadUrls = new String[spitInfo.length - 4];
				for (int i = 0; i < (spitInfo.length - 4); i++) {
					downloadUrls[i] = spitInfo[i + 4];
				}
				// 强制更新直接更新 不检测
				if (forceupdate == 0 && downloadUrls.length > 0) {
					// A non-forced update with URLs asks first. On YES the download is posted to
					// workHandler, so it runs on the worker thread rather than on the dialog's
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {

							// 执行下载任务
							android.app.AlertDialog.Builder b = new AlertDialog.Builder(context)
							.setTitle(MainActivity.context.getString(R.string.checkUpdate2))
							.setMessage(MainActivity.context.getString(R.string.findNewPatch));
							b.setPositiveButton(MainActivity.context.getString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
										Intent intent = new Intent("shenmo.update.data.check"); 
										SoftwareInfo simpleInfo = new SoftwareInfo(); 
										simpleInfo.setInfo(MainActivity.context.getString(R.string.start_downUpdate)); 
										intent.putExtra("software", simpleInfo);
										context.sendBroadcast(intent); 

										workHandler.post(new Runnable() {
											@Override
											public void run() {
												downloadData(downloadUrls,newVersionName);
											}
										});
								}
							}).setNeutralButton(MainActivity.context.getString(R.string.NO),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent("shenmo.update.data.check"); 
											SoftwareInfo simpleInfo = new SoftwareInfo(); 
											simpleInfo.setInfo(MainActivity.context.getString(R.string.cancelUpdatePatch)); 
											intent.putExtra("software", simpleInfo);
											context.sendBroadcast(intent); 
										}
									}).show();
						}
					});

				} else {
					// Forced updates, and records with no patch URLs, start downloading at once on
					// the calling thread without asking.
					Intent intent = new Intent("shenmo.update.data.check"); 
					SoftwareInfo simpleInfo = new SoftwareInfo(); 
					simpleInfo.setInfo(MainActivity.context.getString(R.string.start_downUpdate)); 
					intent.putExtra("software", simpleInfo);
					context.sendBroadcast(intent); 
					downloadData(downloadUrls,newVersionName);
				}
			} else {
						// Both the version code and the version name are current, so the UI only
						// gets the already-new message.
						Intent intent = new Intent("shenmo.update.data.check"); 
						SoftwareInfo simpleInfo = new SoftwareInfo(); 
						simpleInfo.setInfo(MainActivity.context.getString(R.string.alreadyNew)); 
						intent.putExtra("software", simpleInfo);
						context.sendBroadcast(intent); 
						LogUtil.LogDebug("will send sendBroadcast NO UPDATE ");

			}
		}
	}
	/**
	 * 
	 * 根据下载地址生成补丁列表并启动下载任务
	 * 
	 * @param downloadUrls
	 *            下载地址
	 */

	public void downloadData(String[] downloadUrls,String name) {

		// Each URL becomes one entry named after its last path segment, so a URL ending in
		// "/res_2.zip" gives "res_2.zip". down uses that name as the file name inside
		// Api.getUpdateDir.
		ArrayList<SoftwareInfo> infolist = new ArrayList<SoftwareInfo>();
		CURRENT_STATUS = 2;
		for (String downloadurl : downloadUrls) {
			SoftwareInfo softinfo = new SoftwareInfo();
			softinfo.setDownloadUrl(downloadurl);
			softinfo.setDownloadUrlList(downloadurl);
			String[] parts = downloadurl.split("/");
			String current_patch = parts[parts.length - 1];
			softinfo.setName(current_patch);
			infolist.add(softinfo); 
		} 
		// 在主线程启动异步任务进行真正的下载操作
		 handler.post(new Runnable() {
			@Override
			public void run() {
				// DownloadDataTask is built and executed from handler's thread, not from the
				// thread that called downloadData.
				DownloadDataTask task = new DownloadDataTask(context, context);
				task.execute(infolist);
			}
		});  

	}

	/**
	 * 从网络中把文件下载到sd卡
	 * 
	 */

	public void down(final ArrayList<SoftwareInfo> infolist) {
		// Stays false unless every entry completes. At the end it decides between the retry dialog
		// and unzipping.
		boolean flag = false;
		LogUtil.LogDebug("down----------xxxxxxxx---------------");

		try { 
			int sucess_count=0;
			// With no external storage nothing is downloaded and sucess_count stays 0. A non-empty
			// list therefore falls through to the retry dialog, while an empty list still counts
			// as success.
			if (!MemoryStatusUtil.externalMemoryAvailable()) {
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.context,
								"SD卡不可读写，请检查再重试",
								Toast.LENGTH_SHORT).show();
					}
				});
				
			} else {
				
		    	
				SharedPreferences sp = PreferenceUtil
						.getDefaultSharedPreferences(context);

				int arraysize = infolist.size();
				for (int count = 0; count < arraysize; count++) {
					// The shared field is updated for each entry, so later progress calls and the
					// retry path see the current file.
					softwareInfo = infolist.get(count);
					//上次已下载的
					long currentsize = sp.getLong(
							softwareInfo.getDownloadUrl(),
							0);
					// Bytes already saved for this file are keyed by its primary URL, even when
					// the backup URL is the one used.
					String downloadurl = softwareInfo.getDownloadUrl();
					long urlsize = DownloadApkService.getUrlFileSize(
							MainActivity.context, downloadurl);
					// A size of 0 or less from the primary URL switches to the backup URL. If that
					// also fails the loop stops, and the short count leads to the retry dialog.
					if (urlsize <= 0) {
						// 主路径没获取到文件大小就切副路径
						downloadurl = softwareInfo.getDownloadUrl_back();
						LogUtil.LogDebug("use backup url "
								+ downloadurl);
						urlsize = DownloadApkService.getUrlFileSize(
								MainActivity.context, downloadurl);
						if (urlsize <= 0) {
							break;
						}
					}
					
					softwareInfo.setSize(urlsize);
					updateTotalSize = softwareInfo.getSize();

					LogUtil.Print("sp-down currentsize " + currentsize);

					// 创建新版客户端目录
					File dir = new File(Api.getUpdateDir(context));
					InputStream in = null;
					HttpURLConnection httpConnection = null;
					RandomAccessFile raf = null;
					byte data[] = new byte[4096];
					int size = 0;
					int rs=0;
					String softwareName = softwareInfo.getName();
					
					File file = new File(dir.getPath(), softwareName);
					// The canonical parent must be the update dir itself. A name that carries path
					// parts, such as "../x" or "a/b", stops the loop instead of writing elsewhere.
					File fileParent = file.getCanonicalFile().getParentFile();
					if (fileParent == null
							|| !fileParent.equals(dir.getCanonicalFile())) {
						break;
					}
					
					//如果大小一样，就不进行下载操作
					if (updateTotalSize == currentsize
							&& file.length() == updateTotalSize) {
						// Both the saved offset and the file length already equal the server size,
						// so this file is counted as done without any request.
						sucess_count++;
						updateProgress(softwareInfo, updateTotalSize,
								(count + 1) + "/" + arraysize,
								currentsize, softwareName, "finish");
					} else {
						
						// A file whose length disagrees with the saved offset, or an offset beyond
						// the server size, cannot be resumed. The offset resets to 0 and the file
						// is deleted.
						if (file.length() != currentsize
								|| currentsize > updateTotalSize) {
							currentsize = 0;
							file.delete();
						}
						if(!dir.exists())
						{
							dir.mkdirs();
						}
						
						// 创建文件．
						if (!file.exists()) { // 如果文件存在不覆盖。
							try {
								file.createNewFile();
							} catch (IOException e) {
								throw e; 
							}
						}
						// 在开始和结束处各通知一次． status = -1 代表错误 status = 0
						// 未下载完整 status = 1 下载完成
						int status = 1;

						// openInputStream requests only the bytes from currentsize to the end of
						// the file.
						try {
							in = openInputStream(httpConnection, in,
									currentsize, updateTotalSize,
									rs, downloadurl);
							if (in != null) {
								// 从已下载位置继续写入，防止网络中断后重新下载
								raf = new RandomAccessFile(file, "rwd");
								raf.seek(currentsize);

								LogUtil.LogDebug("!isCancelled currentsize Start: "+currentsize+" updateTotalSize:"+updateTotalSize);
								
								
									updateProgress(softwareInfo, updateTotalSize,
											(count + 1) + "/" + arraysize,
											currentsize,
											softwareName, "start");
								
								
								
								
								// Progress broadcasts are throttled to at most one per 500 ms of
								// transfer, plus the ones at start and end.
								long lasttime=System.currentTimeMillis();
								while ((size = in.read(data)) > 0) {
									// 将数据写入到文件中
									raf.write(data, 0, size);
									currentsize += size;
									long currenttime=System.currentTimeMillis();
									if(currenttime-lasttime>=500){
										updateProgress(softwareInfo, updateTotalSize,
												(count + 1) + "/" + arraysize,
												currentsize,
												softwareName, "doing");
										lasttime=currenttime;
									}
									
									if (canceled) {
										sp.edit()
												.putLong(
														softwareInfo
																.getDownloadUrl(),
														currentsize)
												.commit();
										updateProgress(softwareInfo, updateTotalSize,
												(count + 1) + "/" + arraysize,
												currentsize,
												softwareName, "cancel");
										LogUtil.LogDebug("isCancelled currentsize "
												+ currentsize);
										return;
									}
								}
								// A stream that ends before the server size leaves status 0. The
								// file is then neither counted nor has its offset saved.
								if (currentsize != updateTotalSize) {
									status = 0;
								}
							} else { 
								updateProgress(softwareInfo, updateTotalSize,
										(count + 1) + "/" + arraysize,
										currentsize,
										softwareName, "false");
								// When neither range request yields a stream, a false broadcast is
								// sent and the loop stops. The short count then leads to the retry
								// dialog.
								break;
							}
						} catch (FileNotFoundException ffe) {
							status = -1;
							ffe.printStackTrace();
						} catch (IOException ie) {
							status = -1;
							ie.printStackTrace();
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException ie) {
									ie.printStackTrace();
								}
							}
							if (raf != null) {
								try {
									raf.close();
								} catch (IOException ie) {
									ie.printStackTrace();
								}
							}
							if (httpConnection != null) {
								httpConnection.disconnect();
							}
							// On an I/O error the bytes written so far are saved under the URL, so
							// the next attempt resumes from that offset.
							if (status == -1) {
								sp.edit()
										.putLong(softwareInfo.getDownloadUrl(), currentsize)
										.commit();
								LogUtil.LogDebug("isCancelled（ERROR）savesize "
										+ currentsize);
							}
						}
						
						
						updateProgress(softwareInfo, updateTotalSize,
								(count + 1) + "/" + arraysize,
								currentsize, softwareName, "start");
						
						// Only a complete download is counted. Its final size is saved so that a
						// later run can skip the file.
						if (status == 1) {// 下载完
							sucess_count++;
							sp.edit().putLong(
									softwareInfo.getDownloadUrl(),
									currentsize).commit();
						}
					}

				}
			}
			// Every entry must complete; a break or any incomplete file leaves the count short.
			// For three files with one failing, 2 != 3 and flag stays false.
			if(sucess_count==infolist.size())
			{
				updateProgress(softwareInfo,
						updateTotalSize, "", updateTotalSize,
						"", "success");
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure the user may retry, which reruns down on a new thread with the same list and
		// resumes from the saved offsets. NO broadcasts fail.
		if (!flag) {
			// 下载出现异常，提示重新下载
			handler.post(new Runnable() {
				@Override
				public void run() {
					android.app.AlertDialog.Builder b = new AlertDialog.Builder(context)
					.setTitle(R.string.update_title)
					.setMessage(R.string.update_msg);
					b.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The download goes to a worker thread, off the UI thread.
									new Thread(new Runnable() {
										public void run() {
											down(infolist);
										}
									}).start();
								}
							}).setNeutralButton(R.string.NO,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											
											updateProgress(softwareInfo, updateTotalSize,
													"", 100,
													"", "fail");
										}
									}).show();
				}
			});
		} else {
			// 更新下载包进度
			updateProgress(softwareInfo, updateTotalSize,
					"", updateTotalSize, "", "success");
			// 开始进行解压操作
			decompressingFile(infolist);
		}
	}

	/**
	 * 开始解压文件
	 */
	public void decompressingFile(final ArrayList<SoftwareInfo> infolist) {
		// Unzips each archive from the update dir into the app data dir in list order. The first
		// nonzero unZip code stops the loop and picks the follow-up: 1 offers a retry, 2 (file
		// missing) deletes the update dir and restarts the whole check, and 3 (low storage)
		// restarts the check after acknowledgement.
		try {
			// Missing external storage is sent through the catch block, which offers a retry
			// through DecompressingFile.
			if (!MemoryStatusUtil.externalMemoryAvailable()) {
				throw new Exception();
			}
			MainActivity.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.context,
							"正在解压文件，请勿操作SD卡",
							Toast.LENGTH_SHORT).show();
				}
			});
			
			ApplicationInfo appInfo = context.getApplicationInfo();
			LogUtil.LogDebug("appInfo.dataDir = " + appInfo.dataDir);
			String datapath = appInfo.dataDir;
			
			ZipUtils ziputil = new ZipUtils(context); 
			byte run_flag = 0;
			int arraysize = infolist.size();
			for (int count = 0; count < arraysize; count++) {
				String zipfile = infolist.get(count).getName();
				updateProgressDecompress((count + 1) + "/"
						+ arraysize, zipfile, "start");
				// The archive path is Api.getUpdateDir(context) with the entry name appended
				// directly.
				run_flag = ziputil.unZip(Api
						.getUpdateDir(context)
						+ zipfile, datapath);
				 
				// Every code other than 1, 2 and 3, including the 0 of a full run, ends in the
				// final else, which deletes the archives and reports success.
				if (run_flag != 0) {
					updateProgressDecompress((count + 1) + "/"
							+ arraysize, infolist.get(count)
							.getName(), "false");
					break;
				}else{
					updateProgressDecompress((count + 1) + "/"
							+ arraysize, infolist.get(count)
							.getName(), "true");
				}
				

				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 解压失败，提示重新解压
			if (run_flag == 1) {
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.app.AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.context)
						.setTitle(R.string.decompress_title)
						.setMessage(R.string.decompress_msg);
						b.setPositiveButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The unzip goes to a worker thread, off the UI thread.
										new Thread(new Runnable() {
											public void run() {
												decompressingFile(infolist);
											}
										}).start();
									}
								}).setNeutralButton(R.string.NO,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {

												updateProgressDecompress("", "", "fail");
											}
										}).show();
					}
				});
			}
			else if (run_flag == 2) {
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.app.AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.context)
						.setTitle(R.string.decompress_title)
						.setMessage("文件不存在，请重新下载！");
						b.setPositiveButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										deleUpdateFiles();
										// A fresh VersionCheck starts a new worker thread and
										// repeats the check from the beginning. Because the
										// archives were just deleted, the patches are downloaded
										// again.
										new VersionCheck(MainActivity.context).startVersionCheck();
									}
								}).setNeutralButton(R.string.NO,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
												
												updateProgressDecompress("", "", "fail");
											}
										}).show();
					}
				});
			}
			else if (run_flag == 3) {
				MainActivity.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.app.AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context)
								.setTitle(R.string.SDCARD_tips_title)
								.setMessage(
										"存储空间剩余不足，请及时清理，以保证正常安装补丁");
						builder.setPositiveButton(R.string.commit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Only one button is offered. Acknowledging it reruns the
										// whole check on a new worker thread.
										new VersionCheck(MainActivity.context).startVersionCheck();
									}
								}).show();
						
					}
				});

				
			} else{
				// 删除压缩文件
				deleUpdateFiles();
				// 设置解压成功
				updateProgressDecompress("", "", "success");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					android.app.AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.context)
					.setTitle(R.string.decompress_title)
					.setMessage(R.string.decompress_msg);
					b.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									new DecompressingFile(infolist,
											MainActivity.context)
											.start();
								}
							}).setNeutralButton(R.string.NO,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											
											updateProgressDecompress("", "", "fail");
										}
									}).show();
				}
			});
		}
	}

	/**
	 * 重新获取文件读取流
	 * 
	 * @param httpConnection
	 * @param in
	 * @param currentsize
	 * @param updateTotalSize
	 * @param rs
	 * @param downloadurl
	 * @return 输入流，失败时为null
	 */
	public InputStream openInputStream(HttpURLConnection httpConnection,
			InputStream in, long currentsize, long updateTotalSize, int rs,
			String downloadurl) {
		try {
			HttpURLConnection tempconn = NetworkUtil.getHttpURLConnection(
					context, downloadurl, false, null);
			// The range covers currentsize to the last byte, so 4096 bytes done of 10000 asks for
			// "bytes=4096-9999".
			tempconn.setRequestProperty("Range", "bytes=" + currentsize + "-"
					+ (updateTotalSize - 1));
			LogUtil.LogInfo(" httpConnection:" + (currentsize));
			LogUtil.LogInfo(" httpConnection response:"
					+ tempconn.getResponseMessage());
			LogUtil.LogDebug("updateTotalSize " + (updateTotalSize));
			// 得到输入流
			in = tempconn.getInputStream();
			// Any code from 200 to 302 is accepted. Otherwise the stream is closed, and null tells
			// down to stop its loop.
			int responseCode = tempconn.getResponseCode();
			if ((responseCode >= HttpURLConnection.HTTP_OK)
					&& (responseCode <= HttpURLConnection.HTTP_MOVED_TEMP)) {
				return in;
			}
			in.close();
			tempconn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also returned when opening the connection or reading the response throws.
		return null;

	}

	/**
	 * 删除解压缩文件夹所有内容
	 */
	public void deleUpdateFiles() {
		LogUtil.LogVerbose("deleUpdateFiles= start!");
		// Called after a successful unpack and before the restart when an archive is missing.
		String updatepath = Api.getUpdateDir(context);
		// 删除lib文件(包括解压过的zip)
		FileUtil.delFolder(updatepath);
		LogUtil.LogVerbose("deleUpdateFiles= end!");
	}

	/**
	 * 发送广播，更新解压补丁进度条
	 * 
	 * @param index
	 *            文件序号
	 * @param info
	 *            信息
	 */
	public void updateProgressDecompress(String index, String name, String info) {
		// Decompression progress goes out on its own action. index is "k/n" text, and info is
		// start, true, false, fail or success.
		Intent intent = new Intent("shenmo.update.data.decompress.patch"); 
		SoftwareInfo simpleInfo = new SoftwareInfo(); 
		simpleInfo.setIndex(index);
		simpleInfo.setName(name); 
		simpleInfo.setInfo(info); 
		intent.putExtra("software", simpleInfo);
		context.sendBroadcast(intent); 
	}

	/**
	 * 发送广播，更新进度条
	 * 
	 * @param index
	 *            文件序号
	 * @param updateTotalSize
	 * 			  文件整个大小
	 * @param currentsize
	 *            当前内容大小
	 * @param name
	 *            文件名
	 */
	public void updateProgress(SoftwareInfo softwareInfo,
			long updateTotalSize, String index, long currentsize, String name,String info) {
		// Carries the same SoftwareInfo extra as the check broadcast, but on the download action.
		// info names the phase: start, doing, finish, cancel, false, fail or success.
		Intent intent = new Intent("shenmo.update.data.download"); 
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setIndex(index);
		// No file reached yet (the card was unreadable): the name given.
		simpleInfo.setName(softwareInfo != null ? softwareInfo.getName() : name);
		// The percentage is integer arithmetic on bytes, so 1500 of 6000 gives 25. A total of 0
		// skips the calculation, avoiding division by zero.
		if(updateTotalSize>0){
			simpleInfo.setProgressSize((int) (currentsize * 100 / updateTotalSize));
		}
		simpleInfo.setInfo(info); 
		intent.putExtra("software", simpleInfo);
		context.sendBroadcast(intent); 
	}

	/**
	 * 启动服务下载安装包
	 */
	
	public void downloadApk(String downloadApkUrls,String name)
	{

		// The APK path records status 3 and places the entry on the service's static field before
		// startService is called.
		CURRENT_STATUS = 3;
		SoftwareInfo softinfo = new SoftwareInfo();
		softinfo.setDownloadUrl(downloadApkUrls.trim());
		softinfo.setName(name);
		DownloadApkService.softwareInfo=softinfo;
		Intent downIntent = new Intent(context,
				DownloadApkService.class);
		MainActivity.context.startService(downIntent);
	}
	
	/**
	 * 启动服务下载低分辨资源包
	 */
	public void downloadLowRes(String downloadUrl){
		
		// Same hand-off for the low-resolution pack, with status 1. The name is the URL's last
		// path segment, and the trimmed URL is the one stored.
		CURRENT_STATUS = 1;
		SoftwareInfo softinfo = new SoftwareInfo();
		softinfo.setDownloadUrl(downloadUrl.trim());
		String[] parts = downloadUrl.split("/");
		String current_patch = parts[parts.length - 1];
		softinfo.setName(current_patch);
		DownloadLowResService.softwareInfo=softinfo;
		Intent downIntent = new Intent(context,
				DownloadLowResService.class);
		MainActivity.context.startService(downIntent);
	
	}

	/**
	 * Reads save_flag from default preferences, giving 0 when the key is absent.
	 */
	public int getSaveFlag()
	{
		int save_flag=PreferenceUtil.getDefaultSharedPreferences(context).getInt(
				"save_flag", 0);
		return save_flag;
	}
	
	/** 
     * 判断服务是否开启 
     * @return 服务是否正在运行
     */  
    public static boolean isServiceRunning(Context mContext,String className) {  
        // Compares the given class name with every running service the system reports. An empty
        // list gives false.
        boolean isRunning = false;  
        ActivityManager activityManager = (ActivityManager)  
                mContext.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);  
        if (!(serviceList.size()>0)) {  
            return false;  
        }  
        for (int i=0; i<serviceList.size(); i++) {  
            if (serviceList.get(i).service.getClassName().equals(className)) {  
                isRunning = true;  
                break;  
            }  
        }  
        return isRunning;  
    }  
}
