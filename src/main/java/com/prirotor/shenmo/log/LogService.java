/*
 * Uploads crash and logcat text to a server from a background Android service. On creation it
 * reads and deletes a crash log file under the app's data-directory path, prefixes it with a
 * slash-separated device and account header, and sends it as a crash-push request; the upload
 * thread then stops the service. The static destroy_flag tells onDestroy whether that thread
 * requested the stop or whether it should start one more upload. The static context set in
 * onCreate is used by every path-building method, including writeToSdcard.
 */
package com.prirotor.shenmo.log;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.packetExec.HttpConn;
import com.prirotor.shenmo.packetExec.ServerRequest;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.PhoneInfoUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService extends Service {
	/**
	 * True means onDestroy treats the destruction as unrequested and starts a crash upload; the
	 * upload thread sets it false just before stopping the service itself.
	 */
	public static boolean destroy_flag = true;
	/**
	 * Chooses in onCreate between the once-only postCrashLog path and sendCrashLog, which has no
	 * counter and does not stop the service; onCreate resets it to true afterwards.
	 */
	public static boolean create_flag = true;
	/**
	 * Assigned in onCreate, before the threads that read the log file start. Every method that
	 * builds a path from it, including the static writeToSdcard, needs a LogService to have been
	 * created.
	 */
	private static Service context = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		context = this;
	}
	
	@Override
	public void onCreate() {
		LogUtil.LogDebug("LogService onCreate");
		context = this;
		if(create_flag)
		{
			LogUtil.LogDebug("LogService postLog when shenmo crash");
			postCrashLog(false);
		}	
		else {
			sendCrashLog();
		}
		create_flag = true;
		super.onCreate();
	}
	public void sendCrashLog(){
		LogUtil.LogDebug("sendCrashLog  ");
		// Runs on its own thread because reading the file and the HTTP post in postLog both block.
		new Thread(new Runnable() {
			public void run() {
				try
				{
					String logstr = readFileByLines("shenmo_Crash_log.txt");
					postLog(logstr);
				}catch(Exception e){
					e.printStackTrace();
					LogUtil.LogDebug("sendCrashLog xxx"+e.toString());
				} 
					
			}
		}).start();
	}
	public void onDestroy(){
		LogUtil.LogDebug("LogService onDestroy");
		if(destroy_flag)
		{
			postCrashLog(true);
			super.onDestroy();
		}
		else
		{
			LogUtil.LogDebug("LogService nomal exit");
			super.onDestroy();
		}
	}
	// Reads the whole file and deletes it afterwards
	public String readFileByLines(String fileName) {
		String fileData = "";
        // The path joins Api.SDCARD_PATH with the full dataDir string, so it needs context to be
        // set; a missing file yields an empty string, which postLog then ignores.
        String path = Api.SDCARD_PATH+context.getApplicationInfo().dataDir + "/" + fileName;
		File file = new File(path);
        if(!file.exists())
        	return fileData;
        BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            int line = 1;
            while ((tempString = reader.readLine()) != null) {
            	// Each line is re-terminated with CRLF, since readLine strips the original
            	// terminator.
            	fileData +=tempString+"\r\n";
                line++;
            }
            LogUtil.LogDebug("line   "+line);
            reader.close();
            // Deleting only after a full read keeps the file when reading fails, and stops the
            // same crash from being sent twice after a success.
            file.delete();
        } catch(IOException e) {
        	e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e1) {
                }
            }
        }
        return fileData;
    }
	
	/**
	 * Shared by postCrashLog and postLog(boolean), so only the first call to either one per
	 * service instance uploads; every later call returns at once.
	 */
	private int postLog_count=0;
	public void postCrashLog(final boolean flag){
		// only the first call posts
		postLog_count++;
		if(postLog_count>1)
			return;
		new Thread(new Runnable() {
			public void run() {
				try
				{
					String logstr = readFileByLines("shenmo_Crash_log.txt");
					postLog(logstr);
					
					// With flag true (the onDestroy path) the service stops itself; otherwise
					// destroy_flag is cleared first, so the onDestroy that stopService triggers
					// takes the normal-exit branch instead of posting again.
					if(flag)
						context.stopSelf();
					else
					{
						destroy_flag = false;
						Intent i = new Intent();  
			            i.setClass(context, LogService.class);  
						LogService.this.stopService(i);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.LogDebug("Exception  "+e.toString());
				}	
			}
		}).start();
	}
	public void postLog(final boolean flag){
		postLog_count++;
		if(postLog_count>1)
			return;
		new Thread(new Runnable() {
			public void run() {
				try
				{
					// Dumps logcat and then clears it, so the same lines are not sent on a later
					// call.
					String logstr = MyLog.getLog();
					postLog(logstr);
					if(flag)
						context.stopSelf();
					else
					{
						destroy_flag = false;
						Intent i = new Intent();  
			            i.setClass(context, LogService.class);  
						LogService.this.stopService(i);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}).start();
	}
	
	public void postLog(String logstr){
		// An empty log, for example when no crash file existed, sends nothing.
		if (logstr.equals(""))
			return;
		MainActivity.getPlatformInfo(context, 5);
		StringBuilder sb = new StringBuilder();
		sb.append(PhoneInfoUtil.getPhoneModel()).append("/");
		sb.append(PhoneInfoUtil.getVersion()).append("/");
		sb.append(PhoneInfoUtil.getSDK()).append("/");
		sb.append(PhoneInfoUtil.getMemoryTOLAL()).append("/");
		sb.append(PhoneInfoUtil.getMemoryUnUsed(context)).append("/");
		// These literal placeholders stay in the header when the PERSISTENT file is absent, is not
		// valid JSON, or lacks the key.
		String serverId = "serverId";
		String username = "username";
		String accountId = "accountId";
		String tPath =Api.SDCARD_PATH+context.getApplicationInfo().dataDir+File.separator+"PERSISTENT"; 
		File f = new File(tPath);
	    if(f.exists())
	    {
	    	try {
	    	     // The file's lines are joined without separators and parsed as one JSON object,
	    	     // and every value is read as a string.
	    	     BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	    	     StringBuffer sb2 = new StringBuffer();
	    	     while (true) {
	    	    	 String tStr = br.readLine();
	             if (tStr == null)
	                 break;
	             sb2.append(tStr);
	    	     }
	    	     br.close();
	    	     HashMap<String, String> map = new HashMap<String, String>();
	    	     JSONObject tj = new JSONObject(sb2.toString());
	    	     Iterator<String> iter = tj.keys();
	    		  while (iter.hasNext()) {
	    			  String key = iter.next(); 
	    		      String val = tj.getString(key); 
	    		      map.put(key, val);
	    		  }
	    		  if (map.containsKey("serverId"))
	    			  serverId = map.get("serverId");
	    		  if (map.containsKey("username"))
	    			  username = map.get("username");
	    		  if (map.containsKey("accountId"))
	    			  accountId = map.get("accountId");
	    	     
	    	} catch (JSONException e) {
	             e.printStackTrace();
	        } catch (FileNotFoundException e) {
	                 e.printStackTrace();
	        } catch (IOException e) {
	             e.printStackTrace();
	        } 
	    }
	    LogUtil.LogDebug("getRoleIdTo() path : "+PhoneInfoUtil.getRoleIdTo(context));
	    int myVersionCode = PhoneInfoUtil.getVersionCode(context);
		// After the memory fields the header holds the role id, sub-channel, serverId, username,
		// accountId, release version, SDK id, "vc" plus the version code, and the stored
		// currentversion name, all slash-separated.
		sb.append(PhoneInfoUtil.getRoleIdTo(context)).append("/");
		sb.append(Configs.getChannelid_sub()).append("/");
		sb.append(serverId).append("/");
		sb.append(username).append("/");
		sb.append(accountId).append("/");
		sb.append(Configs.getReleaseVersion()).append("/");
		sb.append(Configs.getSdkid()).append("/");
		sb.append("vc").append(myVersionCode).append("/");
		SharedPreferences sp = PreferenceUtil.getDefaultSharedPreferences(context);
        String myVersionName = sp.getString("currentversion", "").trim();
		sb.append(myVersionName);
		// The marker plus CRLF separates the header from the log body; the body keeps only its
		// last 64512 bytes, so a 70000-byte log keeps bytes 5488 through 69999.
		sb.append("END_FALG\r\n");
		// oversized logs are cut down to their tail
		if(logstr.getBytes().length>64512)
			sb.append(new String(Arrays.copyOfRange(logstr.getBytes(), logstr.getBytes().length-64512,logstr.getBytes().length)));
		else
			sb.append(logstr);
		postStr(Configs.getLogURL(),sb.toString());
	}
	
	public void postStr(String urlStr,String logstr) {	
		try {
			// The request goes to Configs.getPushurl() with command Command_CrashPushLog and the
			// text sent as postLogContent1; any failure is logged and dropped, so the log is not
			// retried.
			HttpConn httpConn = new HttpConn(Configs.getPushurl());
			ServerRequest serverRequest = new ServerRequest();
			serverRequest.setCommand(ServerRequest.Command_CrashPushLog);
			serverRequest.setContent("postLogContent1="+logstr);
			httpConn.sendRequest(serverRequest);
			httpConn.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.LogDebug("postStr xxx"+e.toString());
		} 
	} 

	/**
	 * Reads the whole stream through a 4 KB buffer, using the platform default charset when encode
	 * is null; line breaks are dropped, the result is trimmed and the stream is closed.
	 */
	public String getInputStr(InputStream in, String encode) throws IOException {
        BufferedReader in_str = null;
        if(encode != null) {
            in_str = new BufferedReader(new InputStreamReader(in, encode), 4 * 1024);
        } else {
            in_str = new BufferedReader(new InputStreamReader(in), 4 * 1024);
        }
        
        StringBuffer buf = new StringBuffer();
        String line = in_str.readLine();
        while(line != null) {
            buf.append(line);
            line = in_str.readLine();
        }
        in.close();
        String result = buf.toString().trim();
        return result;
    }
	/**
	 * Overwrites the named file under the same data-directory path that readFileByLines reads, so
	 * writing shenmo_Crash_log.txt stages a crash log for the next upload; null or empty text
	 * writes nothing, and a LogService must already have been created.
	 */
	public static void writeToSdcard(String path,String str) {
		if (null == str || str.equals("")) {
			return;
		}
		File file = new File(Api.DOWNLOADDIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		String realPath =  Api.SDCARD_PATH+context.getApplicationInfo().dataDir + "/" + path;
		LogUtil.LogDebug("writeToSdcard path : "+realPath);
		File f = new File(realPath);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			// Opening with append false replaces any earlier contents of the file.
			fos = new FileOutputStream(f.getPath(), false);
			fos.write(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
