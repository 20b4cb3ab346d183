/*
 * Downloads an update APK described by the static softwareInfo and resumes from the byte offset
 * stored in shared preferences under the primary download URL. onStart posts an ongoing
 * notification and starts a worker thread that runs startDownload. That method probes the file
 * size, falling back to the backup URL, opens a ranged stream through openInputStream and writes
 * into the file with a RandomAccessFile. Progress and results reach the main thread as handler
 * messages: what=1 carries a percentage, what=2 a result code and what=0 stops the service.
 * softwareInfo must be set before the service starts, and MainActivity.context must be non-null.
 */
package com.prirotor.shenmo.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.util.APKUtil;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * 下载更新APK并显示通知
 */
public class DownloadApkService extends Service {
	/**
	 * Holds the per-URL resume offset; it stays null when onCreate found no MainActivity.context,
	 * and onStart treats that as a reason to stop.
	 */
	private SharedPreferences defaultSharedPre;
	/** 生成Notification */
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private static final int NOTIFY_ID = 0;
	/**
	 * Static and volatile so the worker thread sees the write made in onDestroy; startDownload
	 * resets it to false each time it runs.
	 */
	public static volatile boolean cancelled;
	/**
	 * Bytes already in the file; the worker thread writes it, onDestroy saves it, and
	 * openInputStream resets it to 0 on a 200 response.
	 */
	private long currentSize = 0;
	/**
	 * Server-reported length; it is the divisor for progress percentages, which are skipped while
	 * it is 0.
	 */
	private long updateTotalSize;
	private Context mContext = this;
	public static SoftwareInfo softwareInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.LogDebug("DownloadService onCreate");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With no main screen, message what=0 cancels the notification and stops the service, and
		// the preferences stay null.
		if (MainActivity.context == null) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
		} else {
			defaultSharedPre = PreferenceUtil
					.getDefaultSharedPreferences(this);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtil.LogDebug("DownloadService onStart");

		// Without preferences onCreate found no main screen and is stopping the service.
		if (intent == null || defaultSharedPre == null) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
			return;
		} else {
			// 定义Notification的各种属性
			int icon = R.drawable.icon;
			CharSequence tickerText = mContext
					.getString(R.string.startDownload);
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);
			// The ongoing flag keeps the user from clearing the notification until the handler
			// switches it to auto-cancel at 100%.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
					R.layout.download_notification_layout);
			contentView.setTextViewText(R.id.fileName, mContext
					.getString(com.tencent.ysdk.library.R.string.app_name)
					+ mContext.getString(R.string.download));
			mNotification.contentView = contentView;
			Intent intnt = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, intnt, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;

			// Every notify and cancel uses NOTIFY_ID, so progress updates replace this one
			// notification.
			mNotificationManager.notify(NOTIFY_ID, mNotification);

			new Thread() {
				public void run() {
					startDownload();
				}
			}.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtil.LogDebug("DownloadService onDestroy");
		// A running read loop stops at its next chunk; the offset is saved so a later start
		// resumes from it.
		cancelled = true;
		if (defaultSharedPre != null && softwareInfo != null) {
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(),
					currentSize).commit();
		}
		super.onDestroy();
		
	}

	private void startDownload() {
		cancelled = false;
		LogUtil.LogDebug("DownloadService startDownload");
		InputStream in = null;
		HttpURLConnection httpConnection = null;
		RandomAccessFile fos;
		int disconnectFlag = 0;
		int result_flag = 0;
		byte[] buffer = new byte[1024 * 4];
		int readsize = 0;
		int connectCount = 0;
		// The offset is always keyed by the primary URL, even when the backup URL serves the
		// bytes.
		currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(),
				0L);
		File updateDir = new File(Api.getUpdateDir(this));
		String softwareName = softwareInfo.getName();
		File updateFile = new File(updateDir.getPath(), softwareName + ".apk");
		// Canonical paths stop a name such as one holding "../" from writing outside the update
		// directory; this is reported as result 3.
		if (!isInsideDir(updateDir, updateFile)) {
			LogUtil.LogDebug("invalid update file " + updateFile.toString());
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = 3;
			handler.sendMessage(msg);
			return;
		}
		String downloadUrl = softwareInfo.getDownloadUrl();

		// 判断文件是否能下载
		long fileSize = getUrlFileSize(this, downloadUrl);
		// getUrlFileSize returns -1 on any failure, and a size of 0 is also treated as unusable.
		if (fileSize <= 0) {
			downloadUrl = softwareInfo.getDownloadUrl_back();
			LogUtil.LogDebug("use backup url " + downloadUrl);
			fileSize = getUrlFileSize(this, downloadUrl);
			if (fileSize <= 0) {
				result_flag = 2;
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.arg1 = result_flag;
				handler.sendMessage(msg);
				return;
			}
		}

		softwareInfo.setSize(fileSize);
		updateTotalSize = softwareInfo.getSize();
		// The download is already complete when the stored offset and the file length both equal
		// the server size, e.g. 5000000, 5000000 and 5000000; success is reported without any
		// transfer.
		if (updateTotalSize == currentSize
				&& updateFile.length() == updateTotalSize) {
			result_flag = 0;
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = result_flag;
			handler.sendMessage(msg);
			mNotificationManager.cancel(NOTIFY_ID);
			return;
		}

		// The partial file is distrusted when it disagrees with the stored offset or exceeds the
		// server size, e.g. offset 3000 with a file of 2048 bytes: it is deleted and the download
		// starts at 0.
		if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
			currentSize = 0;
			updateFile.delete();
		}
		LogUtil.LogDebug("updateFile " + updateFile.toString());
		LogUtil.LogDebug("updateFile size " + updateFile.length());

		try {
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					throw e;
				}
			}

			LogUtil.LogDebug("downloadUrl = " + downloadUrl);
			in = openInputStream(httpConnection, in, currentSize,
					updateTotalSize, connectCount, downloadUrl);
			updateTotalSize = softwareInfo.getSize();
			LogUtil.LogDebug("sp-down currentSize " + currentSize);
			if (in == null) {
				result_flag = 2;
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.arg1 = result_flag;
				handler.sendMessage(msg);
				return;
			}

			// "rwd" writes file content to storage synchronously, and the seek places new bytes
			// after the part already kept.
			fos = new RandomAccessFile(updateFile, "rwd");
			fos.seek(currentSize);
			LogUtil.LogDebug("!isCancelled currentSize Start: " + currentSize
					+ " updateTotalSize:" + updateTotalSize);

			long lasttime = System.currentTimeMillis();
			while ((readsize = in.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				currentSize += readsize;

				long curenttime = System.currentTimeMillis();
				// Progress is sent at most once per second to limit broadcasts and notification
				// redraws.
				if (curenttime - lasttime >= 1 * 1000) {
					updateProgress("", currentSize, "softwareName", "finish");
					lasttime = curenttime;
				}

				// On cancel the offset is saved, the streams are closed, -1 is sent and the loop
				// ends; after the loop a result is computed and sent again.
				if (cancelled) {
					defaultSharedPre.edit()
							.putLong(softwareInfo.getDownloadUrl(), currentSize)
							.commit();
					updateProgress("", currentSize, "softwareName", "finish");
					try {
						in.close();
					} catch (IOException ex1) {
						ex1.printStackTrace();
					}
					try {
						fos.close();
					} catch (IOException ex2) {
						ex2.printStackTrace();
					}
					if (disconnectFlag != 0)
						httpConnection.disconnect();
					result_flag = -1;
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg1 = result_flag;
					handler.sendMessage(msg);
					break;
				}
			}

			// Completion is judged by byte count alone; a shorter file without a cancel counts as
			// incomplete, result 1.
			if (currentSize == updateTotalSize) {
				result_flag = 0;
			} else {
				if (cancelled) {
					result_flag = -1;
				} else {
					result_flag = 1;
				}
			}
			try {
				in.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}

			try {
				fos.close();
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}

			if (disconnectFlag != 0)
				httpConnection.disconnect();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result_flag = 3;
		} catch (IOException ex) {
			ex.printStackTrace();
			result_flag = 3;
		}
		// On connection or I/O errors the offset is saved so the next attempt resumes; on success
		// the handler stores the full size instead.
		if (result_flag == 2 || result_flag == 3) {
			defaultSharedPre.edit()
					.putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
		}
		// The percentage reaches 100 only when currentSize equals the total, which switches the
		// notification to its finished form.
		updateProgress("", currentSize, "softwareName", "finish");
		// 下载结束 发送结果消息通知
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = result_flag;
		handler.sendMessage(msg);

		// After a cancel, what=0 cancels the notification and stops the service.
		if (cancelled) {
			Message msg1 = handler.obtainMessage();
			msg1.what = 0;
			handler.sendMessage(msg1);
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the trailing separator keeps "/a/update" from
	 * matching "/a/update2/x"; a failure to resolve counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Requests bytes currentSize to updateTotalSize-1, e.g. currentSize 1000 and total 5000 give
	 * "bytes=1000-4999". It returns only the stream, and any exception gives null.
	 */
	public InputStream openInputStream(HttpURLConnection httpConnection,
			InputStream in, long currentSize, long updateTotalSize,
			int connectCount, String downloadurl) {
		try {
			HttpURLConnection httpURLConnection = NetworkUtil
					.getHttpURLConnection(this, downloadurl,false,null);
			httpURLConnection.setRequestProperty("Range", "bytes="
					+ currentSize + "-" + (updateTotalSize - 1));
			LogUtil.LogInfo("httpConnection:" + currentSize);
			LogUtil.LogDebug("updateTotalSize " + updateTotalSize);
			InputStream inputStream = httpURLConnection.getInputStream();

			int code = httpURLConnection.getResponseCode();
			// 200 is the whole file, the range ignored: it is written from the start.
			if (code == HttpURLConnection.HTTP_OK) {
				this.currentSize = 0;
			}
			// A 206 partial response falls in 200–302 and keeps the offset; any other code gives
			// null, which startDownload reports as result 2.
			if(code >= HttpURLConnection.HTTP_OK && code <= HttpURLConnection.HTTP_MOVED_TEMP){
				return inputStream;
			}else{
				return null;
			}
			} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Messages are handled on the looper of the thread that builds the service, so the
	 * notification, toasts and dialog run there rather than on the worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				final int rate = msg.arg1;
				// Below 100 only the bar and its text change; at 100 the notification becomes an
				// auto-cancel entry that opens MainActivity with completed=yes.
				if (rate < 100) {
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.rate, rate + "%");
					contentView.setProgressBar(R.id.progress, 100, rate, false);
				} else {
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					Intent intent = new Intent(mContext,
							MainActivity.class);
					intent.putExtra("completed", "yes");
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification
							.setLatestEventInfo(
									mContext,
									mContext
											.getString(R.string.down_finish),
									mContext
											.getString(R.string.down_tips),
									contentIntent);
				}
				mNotificationManager.notify(NOTIFY_ID,
						mNotification);
				break;
			// Result -1 does nothing here; the what=0 message that startDownload sends after a
			// cancel stops the service.
			case 2:
				// 0: 完成, 1: 下载不完整, 2: 连接错误, 3: 读写错误, -1: 取消
				int result = msg.arg1;
				LogUtil.LogDebug("result = " + result);
				if (result == 0) {
					if (defaultSharedPre == null) {
						defaultSharedPre = PreferenceUtil
								.getDefaultSharedPreferences(MainActivity.context);
					}
					// Storing the full size as the offset makes the next start take the
					// already-complete path and skip the transfer.
					defaultSharedPre.edit()
							.putLong(softwareInfo.getDownloadUrl(),
							updateTotalSize).commit();
					Toast.makeText(
							MainActivity.context,
							softwareInfo.getName()
									+ mContext
											.getString(R.string.down_finish),
							Toast.LENGTH_SHORT).show();
					mNotificationManager.cancel(NOTIFY_ID);

					
					// If building or showing the dialog throws, the error is printed and the
					// service is not stopped.
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.context).setTitle(R.string.down_title).setMessage(R.string.down_msg);
								builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// YES starts the installer for the file name startDownload
										// wrote, then stops the service.
										Intent intent = APKUtil
												.startInstall(Api.getUpdateDir(MainActivity.context)
														+ softwareInfo.getName()
														+ ".apk");
										MainActivity.context.startActivity(intent);
										stopSelf();
									}
								})
								.setNeutralButton(R.string.NO,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// NO broadcasts a check intent whose SoftwareInfo
												// carries only the cancel text, then stops the
												// service.
												Intent intent = new Intent(
														"shenmo.update.data.check");
												SoftwareInfo simpleInfo = new SoftwareInfo();
												simpleInfo
														.setInfo(mContext
																.getString(R.string.cancel_installAPK));
												intent.putExtra("software",
														simpleInfo);
												MainActivity.context
														.sendBroadcast(intent);
												stopSelf();
											}
										}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (result == 2) {
					Toast.makeText(MainActivity.context,
							R.string.connect_error, Toast.LENGTH_SHORT).show();
					stopSelf();
				} else if (result == 3) {
					Toast.makeText(MainActivity.context,
							R.string.data_read_error, Toast.LENGTH_SHORT)
							.show();
					stopSelf();
				} else if (result == 1) {
					// An incomplete download shows the same read-error message as result 3.
					Toast.makeText(MainActivity.context,
							R.string.data_read_error, Toast.LENGTH_SHORT)
							.show();
					stopSelf();
				}
				break;
			// Sent from onCreate, from onStart when there are no preferences, and after a cancel.
			case 0:
				mNotificationManager.cancel(NOTIFY_ID);
				stopSelf();
				break;
			case -1:
				mNotificationManager.cancel(NOTIFY_ID);
				stopSelf();
				break;
			}
		}
	};

	/**
	 * Connects and reads Content-Length; a missing header makes parseLong throw, which returns -1,
	 * as does any code outside 200–302. The connection is disconnected in finally on every path.
	 */
	public static long getUrlFileSize(Context context, String url) {
		HttpURLConnection connect = null;
		try {
			connect = NetworkUtil.getHttpURLConnection(context, url, false,null);
			if (connect == null) {
				return -1;
			}
			connect.connect();
			int responsecode = connect.getResponseCode();
			if (responsecode >= HttpURLConnection.HTTP_OK && responsecode <= HttpURLConnection.HTTP_MOVED_TEMP) {
				String contentLength = connect.getHeaderField("Content-Length");
				long size = Long.parseLong(contentLength);
				connect.disconnect();
				return size;
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (connect != null) {
				connect.disconnect();
			}
		}
	}

	/**
	 * Broadcasts the name from softwareInfo with a percentage and info text. The percentage is
	 * computed in long arithmetic, e.g. 2500000*100/5000000 gives 50, so large files do not
	 * overflow; it is also posted as what=1 for the notification.
	 */
	public void updateProgress(String index, long currentSize, String name,
			String info) {
		LogUtil.LogDebug("updateProgress down apk");

		Intent intent = new Intent("shenmo.update.data.downloadapk");
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setIndex(index);
		simpleInfo.setName(softwareInfo.getName());
		if (updateTotalSize > 0) {
			int rate = (int) ((currentSize * 100) / updateTotalSize);
			simpleInfo.setProgressSize(rate);

			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = rate;
			handler.sendMessage(msg);
		}
		simpleInfo.setInfo(info);
		intent.putExtra("software", simpleInfo);
		sendBroadcast(intent);
	}
}
