/*
 * Downloads a list of data files in the background using resumable HTTP range requests, saving
 * each under the update directory and recording the byte offset reached per file name in default
 * shared preferences so a later run can continue. doInBackground walks each SoftwareInfo and makes
 * up to four attempts, cycling through its download URLs. Each attempt opens a ranged stream
 * through openInputStream, appends to the file with RandomAccessFile and reports status through
 * updateProgress broadcasts. onPostExecute hands the list to DecompressingFile when every item
 * finished; otherwise it shows a dialog whose YES button runs a new task over the same list.
 */
package com.prirotor.shenmo.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.log.LogService;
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

/**
 * 下载数据库
 */
public class DownloadDataTask extends AsyncTask<ArrayList<SoftwareInfo>, Integer, Integer>
{
    /**
     * Item currently being downloaded; updateProgress takes the broadcast name from it rather than
     * from its name argument, so it must be switched before each item's broadcasts.
     */
    private SoftwareInfo softwareInfo;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Result codes returned by doInBackground and mapped to messages in onPostExecute;
     * WRITE_FILE_EXCEPTION is also reused as the per-attempt flag value inside doInBackground.
     */
    public static int UNKNOWN_EXCEPTION = -1; // 未知异常
    public static int DOWN_SUCCESS = 1; // 下载完成
    public static int SDCARD_UNABLE_READ_OR_WRITE = 2;
    public static int WRITE_FILE_EXCEPTION = 3;       //文件写入异常导致下载暂停
    public static int READ_OR_WRITE_EXCEPTION = 4;    //其他IO异常，读写失败
    private ArrayList<SoftwareInfo> infoList;
    /**
     * Overwritten by every constructor call, so it refers to the most recently created task,
     * including one started from the retry dialog.
     */
    public static DownloadDataTask instance = null;
    /**
     * Server-reported size of the current file, refreshed on each attempt; it is the denominator
     * for the percentages in updateProgress.
     */
    private long updateTotalSize;
    /**
     * Stores the downloaded byte offset of each file, keyed by file name, across runs.
     */
    private SharedPreferences defaultSharedPre;
    final String TAG="DownloadTaskUtil";
    /**
     * The first context is used for preferences, file paths, broadcasts and dialogs.
     */
    public DownloadDataTask(Context context, Context dialogcontex)
    {
        super();
        instance = this;
        this.context = context;
        this.defaultSharedPre = PreferenceUtil.getDefaultSharedPreferences(context);
        softwareInfo = new SoftwareInfo();
    }

    /**
     * Called from the background thread, so the toast is posted to MainActivity's UI thread
     * instead of being shown directly.
     */
    public static Boolean isSDCardUsed()
    {
        if (!MemoryStatusUtil.externalMemoryAvailable())
        {
            MainActivity.context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(MainActivity.context, "SD卡不可读写，请检查再重试", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    protected Integer doInBackground(ArrayList<SoftwareInfo>... params)
    {
        // Every failure path returns this value, including cancellation and any exception caught
        // at the end.
        Integer result = UNKNOWN_EXCEPTION;
        try
        {
            // Only the first list passed to execute is used.
            infoList = params[0];
            int length = infoList.size();
            if (!isSDCardUsed())
            {
                return result;
            }
            //如果每个都下载完成
            int sucess_count = 0; //完成下载的件数 ,用于判断是否全部下载完成
            // Attempt count per item; with cur_index = index_url % url count, two URLs are tried
            // in the order 0, 1, 0, 1. An empty URL list makes the modulo throw, ending the task
            // with UNKNOWN_EXCEPTION.
            int setException_Count = 4;    //每一个软件运行循环次数
            for ( int i = 0; i < length; ++i)
            {
                softwareInfo = infoList.get(i);
                for(int index_url=0; index_url < setException_Count; index_url++)
                {
                    InputStream inputStream = null;
                    RandomAccessFile randomFile = null;
                    HttpURLConnection httpConnection = null;

                    int cur_index = index_url%softwareInfo.downloadUrlList.size();
                    byte b[] = new byte[1024 * 4];
                    int times = 0;
                    
                    String downloadUrl = softwareInfo.getDownloadUrl(cur_index);
                    // The size is queried again on every attempt; a non-positive size skips
                    // straight to the next attempt without touching the file.
                    long filesize = DownloadApkService.getUrlFileSize(MainActivity.context, downloadUrl);
                    if (filesize <= 0)
                    {
                        continue;
                    }
                    else
                    {
                        softwareInfo.setSize(filesize);
                        updateTotalSize = softwareInfo.getSize();
                    }
                    if (null != progressDialog)
                    {
                        progressDialog.setMax((int)updateTotalSize);
                    }
                    File updateDir = new File(Api.getUpdateDir(context));
                    String softwareName = softwareInfo.getName();
                    File saveFile = new File(updateDir.getPath(), softwareName);
                    // Offset saved by an earlier run or attempt, or 0 when none is stored.
                    long savesize = defaultSharedPre.getLong(softwareName, 0);
                    LogUtil.LogDebug("currentSize   ="+savesize);
                    LogUtil.LogDebug("softwareName  ="+softwareName+" updateTotalSize  ="+updateTotalSize);
                    // Counts as done without any network transfer only when both the stored offset
                    // and the file length equal the server size.
                    if(updateTotalSize== savesize && saveFile.length()==updateTotalSize)
                    {
                        sucess_count++;
                        updateProgress((i + 1) + "/" + length, savesize, softwareName, "finish");
                        LogUtil.LogDebug("finish curURL---------------- ");
                        break;
                    }else
                    {
                        //文件与缓存大小不等时，删除文件重新下载
                        if((saveFile.length()!=savesize || savesize > updateTotalSize) )
                        {
                            LogUtil.LogDebug("不同  updateFile.length()=" + saveFile.length());
                            // The file on disk disagrees with the stored offset or is too large,
                            // so the download restarts from zero; e.g. stored 3000 but file length
                            // 2048 deletes the file.
                            savesize =0;
                            saveFile.delete();
                        }
                    }

                    if (!updateDir.exists())
                    {
                        updateDir.mkdirs();
                    }
                    if (!saveFile.exists())
                    {
                        try
                        {
                            // An IOException here is rethrown and caught by the outer handler,
                            // ending the whole task rather than just this attempt.
                            saveFile.createNewFile();// 新建文件
                        }
                        catch (IOException e1)
                        {
                            throw e1;
                        }
                    }


                    // 0 means the file is complete, 1 means the stream ended early,
                    // WRITE_FILE_EXCEPTION means an IO error occurred.
                    int setFlag = 0; //判断是否下载完成，与断点传输
                    boolean cancel = false;
                    try
                    {
                        inputStream = openInputStream(httpConnection, inputStream, savesize, updateTotalSize, times, downloadUrl);
                        if (null != progressDialog)
                        {
                            progressDialog.setMax((int)updateTotalSize);
                        }
                        // No usable stream: move to the next attempt without storing anything.
                        if (null == inputStream)
                        {
                            updateProgress((i + 1) + "/" + length, savesize, softwareName, "false");
                            LogUtil.LogDebug("!inputStream==null------nextconnet--");
                            continue;
                        }
                        // Mode "rwd" writes file content synchronously, so bytes counted in
                        // savesize are on the device before the offset is stored.
                        randomFile = new RandomAccessFile(saveFile, "rwd");
                        // Resuming at savesize matches the start of the Range header sent by
                        // openInputStream.
                        randomFile.seek(savesize);// 从文件的某个位置开始写文件，随机写入
                        LogUtil.LogDebug("currentSize Start: "+savesize+" updateTotalSize:"+updateTotalSize);

                        updateProgress((i + 1) + "/" + length, savesize, softwareName, "start");
                        // Progress broadcasts are throttled to one per 500 ms to avoid flooding
                        // receivers on every 4 KB chunk.
                        long lasttime = System.currentTimeMillis(); //每隔500ms更新一次进度显示

                        while (true)
                        {
                            int readsize = inputStream.read(b);
                            if (readsize > 0)
                            {
                                randomFile.write(b, 0, readsize);// 写到文件供读取
                                savesize += readsize; // 累计该url的下载量
                                long currenttime = System.currentTimeMillis();
                                if (currenttime - lasttime >= 500)
                                {
                                    updateProgress((i + 1) + "/" + length, savesize, softwareName, "doing");
                                    lasttime = currenttime;
                                }
                            }
                            else
                            {
                                // Complete only on an exact size match; e.g. size 10000 ending at
                                // 8192 sets 1. That state stores no offset, so unless no bytes
                                // arrived the next attempt finds the file longer than the stored
                                // offset and restarts from zero.
                                if(savesize == updateTotalSize)
                                {
                                    setFlag = 0;  // 正常下载结束
                                }else
                                {
                                    setFlag = 1;   //未下载完整
                                }
                                break;
                            }
                            /*
                             * 判断是否为强制关闭停止下载
                             * 点取消时文件是未下载完成的，记录已下载大小
                             */
                            if (isCancelled())
                            {
                                // Cancellation is checked after each chunk; storing the offset
                                // lets a later run resume from this point.
                                cancel = true;
                                defaultSharedPre.edit().putLong(softwareName, savesize).commit();
                                updateProgress((i + 1) + "/" + length, savesize, softwareName, "cancel");
                                LogUtil.LogDebug("isCancelled currentSize " + savesize);
                                break;
                            }
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        setFlag= WRITE_FILE_EXCEPTION;//写文件异常
                        LogUtil.LogDebug("FileNotFoundException="+e.toString());
                    }
                    catch (IOException io)
                    {
                        io.printStackTrace();
                        setFlag= WRITE_FILE_EXCEPTION;//写文件异常
                        LogUtil.LogDebug("IOException="+io.toString());
                    }
                    finally
                    {
                        try
                        {
                            // Streams are closed even when an exception interrupted the read loop.
                            if (null != inputStream)
                            {
                                inputStream.close();
                            }
                            if (null != randomFile)
                            {
                                randomFile.close();
                            }
                        }
                        catch (IOException io)
                        {
                            io.printStackTrace();
                        }
                        if (null != httpConnection)
                        {
                            httpConnection.disconnect();
                        }
                    }
                    if (cancel)
                    {
                        LogUtil.LogDebug("return-------------------------");
                        // Returning here stops all remaining items; AsyncTask then calls
                        // onCancelled instead of onPostExecute.
                        return result;
                    }
                    if (setFlag==WRITE_FILE_EXCEPTION)//IO异常，记录进度后重试下一个地址
                    {
                        LogUtil.LogDebug("downloadUrl="+downloadUrl+" savesize="+savesize);
                        // Stores the offset reached before the IO error so the next attempt, or a
                        // later run, resumes there.
                        defaultSharedPre.edit().putLong(softwareName, savesize).commit();

                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException io)
                        {
                            io.printStackTrace();
                        }
                        try
                        {
                            if (null != randomFile)
                            {
                                randomFile.close();
                            }
                        }
                        catch (IOException io)
                        {
                            io.printStackTrace();
                        }
                        if (null != httpConnection)
                        {
                            httpConnection.disconnect();
                        }
                        // After an IO error a log post is sent through LogService before the next
                        // attempt.
                        LogService logService=new LogService();
                        logService.postLog(false);
                    }
                    // Sent after every attempt that got this far, whatever its outcome.
                    updateProgress((i + 1) + "/" + length, savesize, softwareName, "start");
                    //如果已完成则记录此时进度，否则继续尝试下一个地址
                    if(setFlag==0)
                    {
                        // Success for this item ends its URL attempts and stores the final offset,
                        // so a later run takes the already-complete branch.
                        sucess_count++;
                        defaultSharedPre.edit().putLong(softwareName, savesize).commit();
                        break;
                    }

                }//for (int index_url...
            }
            // DOWN_SUCCESS only if every item in the list was counted as complete.
            if (sucess_count== infoList.size())
                return DOWN_SUCCESS;
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 连接服务器请求与其建立连接
     * 
     * @return 响应码在200到302之间时返回输入流，否则返回null
     */
    public InputStream openInputStream(HttpURLConnection httpConnection, InputStream inputStream,
        long currentSize, long softwareSize, int times, String downloadurl)
    {
        // Any exception while connecting, including a failed request, yields null so the caller
        // moves to its next attempt.
        try
        {
            httpConnection = NetworkUtil.getHttpURLConnection(this.context, downloadurl, false, null);
            // Requests from the saved offset to the last byte; e.g. currentSize 4096 and size
            // 10000 send "bytes=4096-9999".
            httpConnection.setRequestProperty("Range", "bytes=" + currentSize + "-" + (softwareSize - 1));
            LogUtil.LogInfo(TAG+" httpConnection:"+ currentSize);
            // Reading the response message sends the request, so the Range header must be set
            // before this line.
            LogUtil.LogInfo(TAG+" httpConnection response:"+ httpConnection.getResponseMessage());
            LogUtil.LogDebug("updateTotalSize " + softwareSize);
            inputStream = httpConnection.getInputStream();
            int code = httpConnection.getResponseCode();
            // Codes from 200 to 302 are accepted, which includes 206 Partial Content; others close
            // the stream and connection and return null.
            if (code < HttpURLConnection.HTTP_OK || code > HttpURLConnection.HTTP_MOVED_TEMP)
            {
                inputStream.close();
                httpConnection.disconnect();
                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return inputStream;
    }

    @Override
    protected void onCancelled()
    {
        // Only logs; offsets were already stored inside doInBackground when it noticed the
        // cancellation.
        LogUtil.LogDebug("onCancelled-------------------------");
        super.onCancelled();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        int msg = 0;
        // On success the list and context are passed to DecompressingFile, which is then started.
        if (result == DOWN_SUCCESS)
        {
            // 覆盖旧数据库
            updateProgress("", 100, "", "success");
            DecompressingFile decompressingFile=new DecompressingFile(infoList,context);
            decompressingFile.start();
        }
        else
        {
            // Maps each result code to a string resource; an unmatched code leaves msg at 0.
            if (result == UNKNOWN_EXCEPTION)
                msg = R.string.update_msg;
            else if (result == SDCARD_UNABLE_READ_OR_WRITE)
            {
                msg = R.string.downPatchTip1;
            }
            else if (result == WRITE_FILE_EXCEPTION)
                msg = R.string.downPatchTip2;
            else if (result == READ_OR_WRITE_EXCEPTION)
                msg = R.string.downPatchTip3;
            LogUtil.LogDebug("msg-------------------------" + msg);
            AlertDialog.Builder b = new AlertDialog.Builder(context)
                    .setTitle(R.string.update_title)
                    .setMessage(msg);
            b.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // A fresh task is needed because an AsyncTask runs only once; stored offsets
                    // let it resume partly downloaded files.
                    DownloadDataTask task = new DownloadDataTask(context, context);
                    task.execute(infoList);
                }
            }).setNeutralButton(R.string.NO, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // 下载失败时重置进度条
                    updateProgress("", 100, "", "fail");
                }
            }).show();
            // softwareInfo still holds the last item processed, which is the one logged here.
            LogUtil.LogVerbose("END Task " + softwareInfo.getName());
        }
    }

    /**
     * Broadcasts a status update carrying index as "item/count", the current item's name, a
     * percentage and a status string such as start, doing, cancel, finish or fail.
     */
    public void updateProgress(String index, long currentSize, String name, String info)
    {
        Intent intent=new Intent("shenmo.update.data.download");
        //Intent并不是一定传送数据的，它只是个触发器,去掉一些无关信息只从触发器触发,只需要定义pos,进度,以及部分状态
        SoftwareInfo simpleInfo=new SoftwareInfo();
        simpleInfo.setIndex(index);
        simpleInfo.setName(softwareInfo.getName());
        //进度百分比
        if(updateTotalSize>0){
            // Percentage of the current file; e.g. 2500 of 10000 bytes gives 25. When the size is
            // unknown (0), no percentage is set, avoiding division by zero.
            int progressSize= (int) (100L*currentSize/updateTotalSize);
            simpleInfo.setProgressSize(progressSize);
        }

        simpleInfo.setInfo(info);
        // Only a small SoftwareInfo is attached; putExtra requires that type to be Serializable or
        // Parcelable.
        intent.putExtra("software",simpleInfo);
        context.sendBroadcast(intent);

    }
}
