/*
 * Downloads one resource package over HTTP on a background thread, resuming from a byte offset
 * kept in default preferences under the package's download URL, and shows progress in an ongoing
 * notification. onStart builds the notification and starts a thread running startDownload. That
 * method probes the size with getUrlFileSize, falling back to the backup URL, then opens a ranged
 * stream with openInputStream and appends the bytes to the file. Progress and results go to
 * handler as messages: what 1 updates the notification, what 2 carries a result code, and what 0
 * or -1 stops the service. The static softwareInfo must be set before the service starts, and the
 * static cancelled flag stops the copy loop.
 */
package com.prirotor.shenmo.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class DownloadLowResService extends Service {

    /**
     * One notification id is used by every notify and cancel call, so each progress update
     * replaces the same entry.
     */
    private static final int NOTIFY_ID = 1;

    /**
     * Read by startDownload, the handler and updateProgress without a null check, so it must be
     * assigned before the service is started. Its download URL is also the preferences key for the
     * saved byte offset.
     */
    public static SoftwareInfo softwareInfo;
    
    private NotificationManager mNotificationManager;
    
    private Notification mNotification;

    /**
     * Starts true. startDownload sets it false and onDestroy sets it true, and the copy loop
     * checks it after every written buffer, so setting it from outside stops a running download.
     * It is volatile so the download thread sees writes made on the main thread.
     */
    public static volatile boolean cancelled = true;
    /**
     * Bytes written so far, which is also the resume offset. It is saved on destroy, on cancel and
     * on a connect or file failure.
     */
    private long currentSize = 0;
    /**
     * Size probed from the server. It is the divisor for the progress rate, so updateProgress
     * skips the rate while it is 0.
     */
    private long updateTotalSize;

    private SharedPreferences defaultSharedPre;

    private Context mContext = this;
    
    /**
     * Created with the service on the main thread, so handleMessage runs there even though
     * messages are posted from the download thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 is posted when there is nothing to run (no main screen, no intent) and
                // again after a cancel. Both codes remove the notification and stop the service.
                case -1:
                case 0:
                    mNotificationManager.cancel(NOTIFY_ID);
                    stopSelf();
                    break;
                case 1://更新notification
                    int rate = msg.arg1;
                    // The rate is currentSize*100/total, so it reaches 100 only when all bytes are
                    // written. The entry then becomes a plain auto-cancelling notice without the
                    // custom layout.
                    if (rate >= 100) {
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.contentView = null;
                        // 下载完成 - 显示通知，通过intent携带Extra传给Activity
                        Intent notificationIntent = new Intent(mContext, MainActivity.class);
                        // The "completed" extra lets MainActivity tell that it was opened from the
                        // finished download.
                        notificationIntent.putExtra("completed", "yes");
                        PendingIntent contentItent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification.setLatestEventInfo(mContext,
                                mContext.getString(R.string.down_finish),
                                mContext.getString(R.string.down_tips), contentItent);
                    } else {
                        // Below 100, the RemoteViews set up in onStart are reused. For example, a
                        // rate of 37 shows "37%" and a bar filled to 37 of 100.
                        RemoteViews rView = mNotification.contentView;
                        rView.setTextViewText(R.id.rate, rate + "%");
                        rView.setProgressBar(R.id.progress, 100, rate, false);
                    }
                    mNotificationManager.notify(NOTIFY_ID, mNotification);
                    break;
                case 2://下载结束
                    // Result codes: 0 means complete, 1 means the stream ended short, 2 means no
                    // connection or no size, 3 means a file or read error, and -1 means cancelled.
                    // There is no branch for -1, so after a cancel only the what 0 message stops
                    // the service.
                    int result = msg.arg1;
                    LogUtil.LogDebug("result = " + result);
                    if (result == 0) {
                        if (defaultSharedPre == null) {
                            defaultSharedPre = PreferenceUtil.getDefaultSharedPreferences(DownloadLowResService.this);
                        }
                        // Storing the full size as the offset lets a later start with the same URL
                        // see offset, total and file length all equal, and report 0 without
                        // downloading.
                        defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), updateTotalSize).commit();
                        Toast.makeText(DownloadLowResService.this, softwareInfo.getName() + mContext.getString(R.string.down_finish), Toast.LENGTH_SHORT).show();
                        mNotificationManager.cancel(NOTIFY_ID);
                        String softPath = Api.getUpdateDir(DownloadLowResService.this) + softwareInfo.getName();
                        ArrayList<SoftwareInfo> list = new ArrayList<SoftwareInfo>();
                        list.add(softwareInfo);
                        
                        // These three asset folders are emptied synchronously on the main thread
                        // before DecompressingFile starts on a one-item list.
                        FileUtil.delFolder(Api.SDCARD_PATH + getApplicationInfo().dataDir + "/assets/image/anim");
                        FileUtil.delFolder(Api.SDCARD_PATH + getApplicationInfo().dataDir + "/assets/animate");
                        FileUtil.delFolder(Api.SDCARD_PATH + getApplicationInfo().dataDir + "/assets/map");
                        
                        new DecompressingFile(list, DownloadLowResService.this).start();
                        
                        // onDestroy runs after this and saves currentSize, which equals the total
                        // here.
                        stopSelf();
                    } else if (result == 2) {
                        Toast.makeText(DownloadLowResService.this, R.string.connect_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    } else if (result == 3) {
                        Toast.makeText(DownloadLowResService.this, R.string.data_read_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    } else if (result == 1) {
                        Toast.makeText(DownloadLowResService.this, R.string.data_read_error, Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                    break;
            }
        };
        
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.LogDebug("DownloadService onCreate");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without MainActivity.context, the service posts its own stop and leaves defaultSharedPre
        // null, which onStart then treats as the signal not to download.
        if(MainActivity.context == null){
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }else{
            defaultSharedPre = PreferenceUtil.getDefaultSharedPreferences(DownloadLowResService.this);
        }
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.LogDebug("DownloadService onStart");
        // Without preferences onCreate found no main screen and is stopping the service.
        if(intent == null || defaultSharedPre == null){
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }else{
            int icon = R.drawable.icon;
            CharSequence tickerText = mContext.getString(R.string.startDownload);
            long when = System.currentTimeMillis();
            mNotification = new Notification(icon, tickerText, when);
            
            // The ongoing flag keeps the entry in place until the handler switches it to
            // auto-cancel at 100 percent.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_layout);
            contentView.setTextViewText(R.id.fileName, mContext.getString(com.tencent.ysdk.library.R.string.app_name) + mContext.getString(R.string.download));
            mNotification.contentView = contentView;
            
            Intent intnt = new Intent(this, MainActivity.class);
            // Tapping during the download opens MainActivity without the "completed" extra.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intnt, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = contentIntent;
            
            mNotificationManager.notify(NOTIFY_ID, mNotification);
            
            //创建线程下载
            Thread t = new Thread() {
                public void run() {
                    startDownload();
                }
            };
            t.start();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.LogDebug("DownloadLowResService onDestroy");
        // Setting the flag makes a running loop stop at its next buffer. The offset is then saved
        // so a later start resumes from it.
        cancelled = true;
        if (defaultSharedPre != null && softwareInfo != null) {
            defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. It chooses a URL, checks the saved offset against the file,
     * copies the stream into the file and reports exactly one result through a what 2 message.
     */
    private void startDownload() {
        cancelled = false;
        LogUtil.LogDebug("DownloadService startDownload");
        InputStream in = null;
        boolean disconnectFlag = false;
        int result_flag = 0;
        byte[] buffer = new byte[4096];
        int readsize = 0;
        int reallocations = 0;
        
        //假如下载暂停了，则能续传
        currentSize = defaultSharedPre.getLong(softwareInfo.getDownloadUrl(), 0);
        File updateDir = new File(Api.getUpdateDir(this));
        String softwareName = softwareInfo.getName();
        File updateFile = new File(updateDir.getPath(), softwareName);
        String downloadUrl = softwareInfo.getDownloadUrl();
        // A size of 0 or less means the probe failed, so the backup URL is tried. If that also
        // fails, the method reports 2 and returns.
        long fileSize = getUrlFileSize(this, downloadUrl);
        if(fileSize<=0){
            downloadUrl = softwareInfo.getDownloadUrl_back();
            LogUtil.LogDebug("use backup url " + downloadUrl);
            fileSize = getUrlFileSize(this, downloadUrl);
            if(fileSize <= 0){
                result_flag = 2;
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.arg1 = result_flag;
                handler.sendMessage(msg);
                return;
            }
        }
        // The probed size is written into softwareInfo and read back as the total.
        softwareInfo.setSize(fileSize);
        updateTotalSize = softwareInfo.getSize();
        // When the saved offset, the file length and the total all match, nothing is fetched and
        // result 0 is reported at once.
        if(updateTotalSize == currentSize && updateFile.length() == updateTotalSize){
            result_flag = 0;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = result_flag;
            handler.sendMessage(msg);
            mNotificationManager.cancel(NOTIFY_ID);
         }else{
            if (updateFile.length() != currentSize || currentSize > updateTotalSize)// 断点大小不同，删除下载文件从新下
            {
                // Example: the saved offset is 4096 but the file has 3000 bytes, so the offset
                // becomes 0 and the file is deleted. The ranged request then starts at byte 0.
                currentSize = 0;
                updateFile.delete();// 删除下载文件
            }
            
            LogUtil.LogDebug("updateFile " + updateFile.toString());
            LogUtil.LogDebug("updateFile size " + updateFile.length());
            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }
            try {
                if (!updateFile.exists()) {
                    try {
                        updateFile.createNewFile();
                    } catch (IOException e) {
                        throw e;
                    }
                }
                LogUtil.LogDebug("downloadUrl = " + downloadUrl);
                HttpURLConnection httpConnection = null;
                in = openInputStream(httpConnection, in, currentSize, updateTotalSize, reallocations, downloadUrl);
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
    
                // "rwd" writes file content through to storage on each write. Seeking to the
                // offset appends after the kept bytes, or overwrites from byte 0 after a full
                // response.
                RandomAccessFile outputstream = new RandomAccessFile(updateFile, "rwd");
                outputstream.seek(currentSize);
                LogUtil.LogDebug("!isCancelled currentSize Start: " + currentSize + " updateTotalSize:" + updateTotalSize);
                long lasttime = System.currentTimeMillis();
                while ((readsize = (in.read(buffer))) > 0) {
                    outputstream.write(buffer, 0, readsize);
                    currentSize += readsize;
                    long currenttime = System.currentTimeMillis();
                    // Progress is sent at most once a second. Each send posts a what 1 message and
                    // a broadcast.
                    if(currenttime - lasttime >= 1000){
                        lasttime = currenttime;
                        updateProgress("",currentSize,"softwareName", "finish");
                    }
                    // On cancel, the method saves the offset, sends a final progress update,
                    // closes both streams, posts result -1 and leaves the loop. The common
                    // close-and-report code below then runs as well.
                    if (cancelled) {
                        defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
                        updateProgress("",currentSize,"softwareName", "finish");
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            outputstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (disconnectFlag) {
                            httpConnection.disconnect();
                        }
                        
                        result_flag = -1;
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.arg1 = result_flag;
                        handler.sendMessage(msg);
                        break;
                    }
                }
    
                // Example: 800 of 1000 bytes written with cancelled still false gives 1, meaning
                // the stream ended early.
                if (currentSize == updateTotalSize) {
                    result_flag = 0;
                } else if (cancelled) {
                    result_flag = -1;
                } else {
                    result_flag = 1;
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (disconnectFlag) {
                    httpConnection.disconnect();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result_flag = 3;
    
            } catch (IOException ex) {
                ex.printStackTrace();
                result_flag = 3;
            }
            // Only codes 2 and 3 save the offset here. For the other codes the offset is saved by
            // the cancel branch or by onDestroy.
            if(result_flag == 2 || result_flag == 3){
                defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
            }
            updateProgress("",currentSize,"softwareName", "finish");
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = result_flag;
            handler.sendMessage(msg);
            
            // After a cancel, this also removes the notification and stops the service.
            if(cancelled){
                Message msg2 = handler.obtainMessage();
                msg2.what = 0;
                handler.sendMessage(msg2);
            }
        }
    }

    /**
     * Opens a GET request for the bytes from the offset to the end and returns its body. It
     * returns null on any exception or on a status outside 200–302.
     */
    public InputStream openInputStream(HttpURLConnection httpConnection, InputStream in, long currentSize,
            long updateTotalSize, int connectCount,String downloadurl) {
        try {
            HttpURLConnection httpURLConnection = NetworkUtil.getHttpURLConnection(this, downloadurl, false, null);
            // The range end is inclusive. For example, offset 4096 and total 10000 give
            // "bytes=4096-9999".
            httpURLConnection.setRequestProperty("Range", "bytes=" + currentSize + "-" + (updateTotalSize - 1));
            LogUtil.LogInfo("httpConnection:" + currentSize);
            LogUtil.LogDebug("updateTotalSize " + updateTotalSize);
            InputStream inputStream = httpURLConnection.getInputStream();
            int code = httpURLConnection.getResponseCode();
            // 200 is the whole file, the range ignored: it is written from the start.
            if (code == HttpURLConnection.HTTP_OK) {
                this.currentSize = 0;
            }
            // A partial-content reply (206) falls inside this range, as does a full 200 reply.
            if (code >= HttpURLConnection.HTTP_OK && code <= HttpURLConnection.HTTP_MOVED_TEMP) {
                return inputStream;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取要下载文件的大小
     * 
     * @param context
     * @param url
     * @return 文件大小，失败时返回-1
     */
    public static long getUrlFileSize(final Context context, final String url) {
        // The size stays -1 when the status is outside 200–302, and any exception also returns -1.
        // Callers treat 0 or less as failure.
        long size = -1;

        HttpURLConnection connect = null;
        try {
            connect = NetworkUtil.getHttpURLConnection(context, url, false, null);
            if (connect == null) return -1;
            connect.connect();
            int responsecode = connect.getResponseCode();
            if (responsecode >= HttpURLConnection.HTTP_OK && responsecode <= HttpURLConnection.HTTP_MOVED_TEMP) {
                // A missing Content-Length header makes parseLong receive null and throw. The
                // catch turns that into -1.
                size = Long.parseLong(connect.getHeaderField("Content-Length"));
            }
            connect.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // The finally block disconnects on every path, including the early exception return.
            if (connect != null) {
                connect.disconnect();
            }
        }
        return size;
    }
    
    /**
     * Broadcasts a SoftwareInfo snapshot (index, package name, rate, info) on the
     * "shenmo.update.data.downloadLowRes" action. It also posts a what 1 message so the
     * notification follows the same rate.
     */
    public void updateProgress(String index,long currentSize, String name , String info) {
        LogUtil.LogDebug("updateProgress down lowRes");
        Intent intent = new Intent("shenmo.update.data.downloadLowRes");
        SoftwareInfo simpleInfo = new SoftwareInfo();
        simpleInfo.setIndex(index);
        simpleInfo.setName(softwareInfo.getName());
        if(updateTotalSize > 0) {
            // The product is computed in long before the division. For example, 2,500,000 of
            // 10,000,000 bytes gives 25.
            int rate = (int) (currentSize*100 / updateTotalSize);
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
