/*
 * Static helpers that read device, network, carrier, CPU, memory and package facts through Android
 * system services, /proc and /sys. There are also helpers for the clipboard, shared preferences,
 * asset copying and background processes. Several lookups cache their first result in private
 * static fields, so later calls return it even if the device state has changed. A field still at
 * null or -1 makes the next call query again.
 */
package com.prirotor.shenmo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.prirotor.shenmo.update.Api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneInfoUtil {
	/**
	 * getNetworkType returns one of the NetType_* values, and getProvidersName returns
	 * NetProvider_CM, _CU or _CT. NetType_Disable and NetProvider_UnKnow hold the same text.
	 */
	public static final String NetType_Wap = "wap";
	public static final String NetType_Net = "net";
	public static final String NetType_Wifi = "wifi";
	public static final String NetType_Disable = "unknow";	
	public static final String NetProvider_CM = "cm";
	public static final String NetProvider_UnKnow = "unknow";
	public static final String NetProvider_CU = "cu";
	public static final String NetProvider_CT = "ct";

	/**
	 * Caches for the lookups below: null or -1 means the value has not been stored yet.
	 */
	private static String WidthHeight = null;
	private static String NetworkType = null;
	private static String ProvidersName = null;
	private static int MaxCupFreq = -1;
	private static int CpuNumCores = -1;
	private static String IMEICode = null;
	private static String VersionName = null;
	private static int VersionCode = -1;
		
	public static String getPhoneModel(){
	
		return Build.MODEL;
	}
	
	public static String getCPUModel(){
		return Build.CPU_ABI;
	}

	
	
	/**
	 * Builds "width*height" in pixels from the display metrics, for example "720*1280", and keeps
	 * it for all later calls.
	 */
	public static String getWeithAndHeight(Context context){
		if(WidthHeight == null){
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			WidthHeight = width+"*"+height;
		}
		
		return WidthHeight;
	}
	
	/**
	 * Stores the role id under the preference key "ROLEID". commit writes it synchronously.
	 */
	public static void setRoleIdTo(Context contexe,String name){
		PreferenceUtil.getDefaultEditor(contexe)
			.putString("ROLEID", name).commit();
	}
	/**
	 * Returns the stored value trimmed, or "0" when nothing has been saved.
	 */
	public static String getRoleIdTo(Context contexe){
		String roleId = PreferenceUtil.getDefaultSharedPreferences(contexe).getString("ROLEID", "0").trim();
		return roleId;
	}
	public static String getSDK(){	
		return ""+Build.VERSION.SDK_INT;
	}
	
	public static String getVersion(){
		return  Build.VERSION.RELEASE;
	}		
	
	

	
	/**
	 * The first result is cached, so a later change of connection is not reflected. No active
	 * network gives "unknow", a mobile network gives "net" or "wap", and WiFi gives "wifi". Any
	 * other type leaves the cache null, so null is returned and the next call checks again.
	 */
	public static String getNetworkType(Context context){
		
		if(NetworkType == null){
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo == null) {
				NetworkType = NetType_Disable;
			}else{			
				
				
				int nType = networkInfo.getType();

				if (nType == ConnectivityManager.TYPE_MOBILE) {
					// Mobile APNs whose extra info contains "net" count as net; all others count
					// as wap, a network without extra info too.
					if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase()
							.contains("net")) {
						NetworkType = NetType_Net;
					} else {
						NetworkType = NetType_Wap;
					}
				} else if (nType == ConnectivityManager.TYPE_WIFI) {
					NetworkType = NetType_Wifi;
				} 
			}	
		}
		return NetworkType;

	}
	
	/**
	 * availMem is in bytes, so dividing by 1024 gives KiB. For example, 524288000 bytes returns
	 * 512000.
	 */
	public static long getMemoryUnUsed(Context c) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);  
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
        am.getMemoryInfo(mi);  
        long MEM_UNUSED = mi.availMem / 1024;  
		return MEM_UNUSED;
	}

	/**
	 * Reads only the first line of /proc/meminfo and parses the digits between the first ':' and
	 * the first 'k', so "MemTotal:  2048000 kB" gives 2048000 (kB). Returns 0 if the file is
	 * absent. Returns 1 when reading or parsing fails, including an empty file, because the null
	 * content then throws inside the try.
	 */
	public static long getMemoryTOLAL() {
		long mTotal = 1;
		// 系统内存信息文件
		String path = "/proc/meminfo";
		String content = null;
		BufferedReader br = null;
		try {
			File f = new File(path);
			if (!f.exists())
				return 0;
			br = new BufferedReader(new FileReader(path), 8);
			String line = br.readLine();
			if (line != null) {
				content = line;
			}
			int begin = content.indexOf(':');
			int end = content.indexOf('k');
			content = content.substring(begin + 1, end).trim();
			mTotal = Integer.parseInt(content);
		} catch (FileNotFoundException e) {

		} catch (Exception e) {

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return mTotal;
	}


	
	/**
	 * Sorts the carrier by IMSI prefix: 46000, 46002 and 46007 give "cm", 46001 gives "cu", 46003
	 * gives "ct", and a missing IMSI gives "未知". Any other prefix leaves the cache null, so null
	 * is returned and the next call reads the IMSI again.
	 */
	public static String getProvidersName(Context context) {
		if(ProvidersName == null){
		   TelephonyManager tm = (TelephonyManager) context.getSystemService(
		   Context.TELEPHONY_SERVICE);String IMSI = tm.getSubscriberId();
		   if(IMSI==null){
		     ProvidersName = "未知";
		   }else if(IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")){
		     ProvidersName = NetProvider_CM;
		   }else if(IMSI.startsWith("46001")){
		     ProvidersName = NetProvider_CU;
		   }else if(IMSI.startsWith("46003")){
		     ProvidersName = NetProvider_CT;
		    }
		  } 
		  return ProvidersName;
		}

	
	/**
	 * Runs cat on /proc/cpuinfo and takes the text after the first ':' on the second line. Empty
	 * text gives 800. A value of 10 or less is multiplied by 1024, so "1.2" gives 1228, while
	 * "38.40" gives 38. A missing file, or any failure including text that is not a number,
	 * returns 0. Nothing is cached.
	 */
	public static int getCPUInfo() {
		int cpuFreq = 0;
		String args[] = { "/system/bin/cat", "/proc/cpuinfo" };
		ProcessBuilder cmd = new ProcessBuilder(args);
		try {
			File f = new File(args[1]);
    		if(f.exists()){
    			Process process = cmd.start();
    			InputStream in = process.getInputStream();
    			ByteArrayOutputStream bs = new ByteArrayOutputStream();
    			int ch = -1;
    			while ((ch = in.read()) != -1) {
    				bs.write(ch);
    			}
    			in.close();
    			process.destroy();
    			byte result[] = bs.toByteArray();
    			String rs = new String(result);
    			try{
    				// Without both a newline and a colon, the whole output is kept and must itself
    				// parse as a number.
    				if(rs.contains("\n") && rs.contains(":"))
    					rs = rs.split("\n")[1].split(":")[1].trim();
    			}catch(Exception e){
    				return 0;
    			}
				if (rs.equals("")) {
					return 800;
				} else {
					float freq_f = Float.valueOf(rs);
					if (freq_f <= 10) {
						freq_f = freq_f * 1024;
					}
					cpuFreq = (int) freq_f;
				}
    		}
			
		} catch (Exception ex) {
			return 0;
		}
		return cpuFreq;
	}
	
	/**
	 * Reads cpu0's cpuinfo_max_freq through cat, strips every non-digit and divides by 1000, so
	 * "1512000" returns 1512. A missing file or output with no digits caches 0. Past the early
	 * return the cache is still -1, so an exception returns -1 and the next call tries again.
	 */
	public static int getMaxCpuFreq() {
		if (MaxCupFreq != -1) {
			return MaxCupFreq;
		}

		String result = "";
		ProcessBuilder cmd;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			File file = new File(args[1]);
			if (file.exists()) {

				cmd = new ProcessBuilder(args);
				LogUtil.LogDebug("start getMaxCpuFreq() 2");
				// Error output is merged into the read stream, so any digits in an error message
				// would be parsed as well.
				cmd.redirectErrorStream(true);// 合并系统已有的错误输出
				LogUtil.LogDebug("start getMaxCpuFreq() 2-1");
				Process process = cmd.start();
				LogUtil.LogDebug("start getMaxCpuFreq() 3");

				BufferedReader br = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				String tmp;
				while ((tmp = br.readLine()) != null) {
					result += tmp;
				}
				br.close();
				process.destroy();

				Pattern p = Pattern.compile("[^0-9]");
				Matcher m = p.matcher(result);
				result = m.replaceAll("").trim();
				if (result.equals("")) {
					MaxCupFreq = 0;
					return MaxCupFreq;
				} else {
					// 千赫 -> 兆赫
					MaxCupFreq = Integer.parseInt(result.replaceAll(" ", "")
							.trim()) / 1000;
					return MaxCupFreq;
				}
			} else {
				MaxCupFreq = 0;
				return MaxCupFreq;
			}
		} catch (IOException ex) {
			LogUtil.LogDebug("getMaxCpuFreq IOException :" + ex.getMessage());
			return MaxCupFreq;
		} catch (Exception ex) {
			LogUtil.LogDebug("getMaxCpuFreq Exception :" + ex.getMessage());
			return MaxCupFreq;
		}
	}	
	
	/**
	 * Counts entries in /sys/devices/system/cpu whose name is "cpu" plus exactly one digit. So
	 * cpu0 to cpu9 count, at most 10 are found, and names like cpufreq or cpu10 are not counted. A
	 * missing directory caches 0. Any exception, such as listFiles returning null, caches 1.
	 */
	public static int getCpuNumCores() {
		if (CpuNumCores != -1) {
			return CpuNumCores;
		}
		try {
			File dir = new File("/sys/devices/system/cpu/");
			if (dir.exists()) {
				class CpuFilter implements FileFilter {
					public boolean accept(File pathname) {
						// Check if filename is "cpu", followed by a single
						// digit number
						if (Pattern.matches("cpu[0-9]", pathname.getName())) {
							return true;
						}
						return false;
					}
				}

				File[] files = dir.listFiles(new CpuFilter());
				CpuNumCores = files.length;
				return CpuNumCores;
			} else {
				CpuNumCores = 0;
				return CpuNumCores;
			}
		} catch (Exception e) {
			CpuNumCores = 1;
			return CpuNumCores;
		}
	}	
	
	/**
	 * Formats the local time as yyyy-MM-dd HH:mm:ss with a new formatter on each call, so
	 * concurrent callers never share one SimpleDateFormat.
	 */
	public static String getCurrentTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);		
		return time;
	}
	
	
	/**
	 * Returns "1" only when the storage state equals MEDIA_MOUNTED. A read-only mount or any
	 * exception gives "0".
	 */
	public static String hasSDcard(){
		try {
			String sdCardFlag = null;
			sdCardFlag = Environment.getExternalStorageState();
			if (sdCardFlag.equals(Environment.MEDIA_MOUNTED)) {
				return "1";
			} else {
				return "0";
			}

		} catch (Exception e) {
			LogUtil.LogDebug("Exception when execute hasSDcard function");
			return "0";
		}
	}
	
	/**
	 * A missing telephony service or a null device id caches "", so later calls never query again.
	 */
	public static String getIMEICode (Context context){
		if(IMEICode == null){
			TelephonyManager mTm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = null;
			
			if (mTm != null)
	        {
	            deviceId = mTm.getDeviceId();
	        }
	        
	        if (deviceId == null)
	        {
	            deviceId = "";
	        }
	        IMEICode = deviceId;
		}
		
        return IMEICode;
	}
	
	/**
	 * A failed lookup caches "" and is not retried. A null versionName leaves the cache null, so
	 * the next call looks it up again.
	 */
	public static String getVersionName(Activity activity){
		if(VersionName == null){
			try {
				PackageInfo mypackinfo = activity.getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(),0);		
				VersionName = mypackinfo.versionName;				
			} catch (Exception e) {
				LogUtil.LogDebug("Exception when execute getVersionName function");
				VersionName = "";
			}	
		}		
		return VersionName;
		
	}
	
	/**
	 * A failed lookup caches 0 and is not retried.
	 */
	public static int getVersionCode(Context context){
		if(VersionCode == -1){
			try {				
				PackageInfo mypackinfo =context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),0);
				
				VersionCode = mypackinfo.versionCode;
				
			} catch (Exception e) {
				LogUtil.LogDebug("Exception when execute getVersionCode function");
				VersionCode = 0;
			}
		}
		
		return VersionCode;		
	}
	/**
	 * Maps each running process name to its app label, skipping processes whose name matches no
	 * installed app's processName. With isfilterSystem, an app whose FLAG_SYSTEM bit (value 1) is
	 * set is left out. Any exception returns the entries collected so far.
	 */
	public static Map<String,String>getRunningProcess(Activity activity,boolean isfilterSystem){
		
		Map<String,String> list = new HashMap<String,String>();
		try {
			
			PackagesInfo pi = new PackagesInfo(activity);
			ActivityManager am=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> run = am. getRunningAppProcesses();
			PackageManager pm =  activity.getPackageManager();
			for (ActivityManager.RunningAppProcessInfo ra : run) {					
				ApplicationInfo appInfo=pi.getInfo(ra.processName);
				if(pi==null||ra==null||pm==null||appInfo==null){	
					
				}else{
					
					if(isfilterSystem){//过滤系统应用
						if((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=1)
							list.put(ra.processName,appInfo.loadLabel(pm).toString() );
					}else{//全部应用
							list.put(ra.processName,appInfo.loadLabel(pm).toString() );
					}
				}
			}
		} catch (Exception e) {	
			
		}		
		return list;
	}
	
	/**
	 * Uses the text methods of android.content.ClipboardManager and replaces whatever the
	 * clipboard held.
	 */
	public static void setClipboard(Context context, String textData) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(textData);
	}
	
	public static String getClipboard(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty clipboard has no text and gives "".
		CharSequence text = clipboard.getText();
		return text == null ? "" : text.toString();
	}
	
	/**
	 * First looks for Api.SDCARD_PATH + dataDir + "/assets/" (or "/" when isAddAssets is false) +
	 * filePath, and falls back to the packaged assets if that file is missing. The decoded bitmap
	 * is scaled to 80%, so 100x50 becomes 80x40. Any failure, including a missing asset or an
	 * image that cannot be decoded, returns null. The stream is closed on every path.
	 */
	public static Bitmap getImageFormAssetsFile(Context context, String filePath,
			boolean isAddAssets) {
		InputStream is = null;
		AssetManager manager = context.getAssets();
		String dataDir = context.getApplicationInfo().dataDir;
		String assetsStr = isAddAssets ? "/assets/" : "/";
		String firstLoadingDir = Api.SDCARD_PATH + dataDir+ assetsStr;
		LogUtil.LogDebug("getImageFormAssetsFile filePath = " + firstLoadingDir);
		Bitmap image = null;
		try {
			String configsPath = firstLoadingDir + filePath;
			LogUtil.LogDebug("configsPath= " + configsPath);
			File file = new File(configsPath);
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				LogUtil.LogDebug("file not exists");
				is = manager.open(filePath);
			}
			if (is == null) {
				LogUtil.LogDebug("is = null");
				return null;
			}
			image = BitmapFactory.decodeStream(is);
			Matrix matrix = new Matrix();
			matrix.postScale(0.8f,0.8f);
			Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			return resizedBitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**复制文件*/
	public static void copyFileFormAssets(Context context, String path,
			String savePath) {
		// Copies an asset or an asset tree by recursion. A path that lists children is treated as
		// a directory: dataDir + "/" + path is created and each child is copied in turn. Any other
		// path is opened as a file and written straight into dataDir + savePath under its own
		// name, so files from subfolders land in one folder and equal names overwrite each other.
		// IOExceptions are logged, not thrown.
		InputStream is = null;
		try {
			String[] fileNames = context.getAssets().list(path);
			// An empty asset directory also lists no children, so it takes the file branch and is
			// opened as a file.
			if (fileNames.length > 0) {
				File file = new File(context.getApplicationInfo().dataDir
						+ "/" + path);
				file.mkdirs();
				for (String string : fileNames) {
					// Appends the child for the recursive call, then strips it again so the next
					// child is added to the original path.
					path = path + "/" + string;
					copyFileFormAssets(context, path, savePath);
					path = path.substring(0, path.lastIndexOf('/'));
				}
			} else {
				LogUtil.LogDebug("InputStream filePath = " + path);
				is = context.getAssets().open(path);
				if (is != null) {

					String fileName = path.substring(path.lastIndexOf('/') + 1,
							path.length());
					String dir = context.getApplicationInfo().dataDir
							+ savePath;

					File updateDir = new File(dir);
					File updateFile = new File(updateDir.getPath(), fileName);
					if (!updateDir.exists()) {
						updateDir.mkdirs();
					}
					if (!updateFile.exists()) {
						try {
							// 在指定的文件夹中创建文件
							updateFile.createNewFile();
						} catch (IOException e) {
							throw e;
						}
					}
					// Mode "rwd" writes the file's content synchronously to the device on each
					// write.
					RandomAccessFile fos = new RandomAccessFile(updateFile,
							"rwd");
					// An older, longer file is cut first, so none of its bytes stay behind.
					fos.setLength(0);
					int count = 0;
					byte[] buffer = new byte[1024 * 10];
					int len = 0;
					while (true) {
						count++;
						len = is.read(buffer);
						if (len == -1) {
							break;
						}
						fos.write(buffer, 0, len);

					}
					is.close();
					fos.close();
				} else {
					LogUtil.LogDebug("为空  : =" + path);
				}
			}
		} catch (IOException e) {
			LogUtil.LogDebug("copyDataToPath 异常 = " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Kills background processes of every package whose name does not contain "com.prirotor.shenmo"
	 * or "qq". This is a substring match, so any name containing "qq" is spared.
	 */
	public static void clearOtherApp(Context context) {
		ActivityManager activityManger = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = activityManger
				.getRunningAppProcesses();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				RunningAppProcessInfo apinfo = list.get(i);
				String[] pkgList = apinfo.pkgList;
				// Every package of every process is checked. killBackgroundProcesses takes a
				// package name, so the match decides for the whole package.
				for (int j = 0; j < pkgList.length; j++) {// pkgList 得到该进程下运行的包名
					if (pkgList[j].contains("com.prirotor.shenmo")
							|| pkgList[j].contains("qq")) {
					} else {
						activityManger.killBackgroundProcesses(pkgList[j]);
					}
				}
			}
		}
	}

}
