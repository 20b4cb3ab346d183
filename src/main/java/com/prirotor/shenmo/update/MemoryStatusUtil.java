/*
 * Reports internal and external storage state and free or total space for the update code. The
 * availability checks read Environment's external storage state, and the size getters multiply
 * StatFs block counts by block size. The isXxxSizeEnough checks compare those byte counts with a
 * requirement in megabytes. The external getters return ERROR when the card is not mounted, so
 * callers must treat a negative size as unknown. The format helpers turn byte counts into display
 * strings, and checkSDcard maps each non-mounted state to a Toast for the given Activity.
 */
package com.prirotor.shenmo.update;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.prirotor.shenmo.util.LogUtil;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 存储卡空间管理
 * 
 * <br/>
 * <b>功能</b>: MemoryStatusUtil<br>
 */
public class MemoryStatusUtil
{
	/**
	 * Sentinel returned by the external size getters when the card is not mounted; being negative,
	 * it fails every comparison with a non-negative requirement.
	 */
	static final int ERROR = -1;
	private static final String TAB = "MemoryStatusUtil";
	/**
	 * 检测SD卡是否可用
	 * 
	 * @return
	 */
	public static boolean externalMemoryAvailable()
	{
		boolean bavailable = false;
		// If reading the state throws, the result stays false, so any failure reads as not
		// available.
		try
		{
			bavailable= android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		}
		catch (Exception e)
		{
			LogUtil.LogDebug("Exception when execute externalMemoryAvailable function");
		}
		return bavailable;
	}
	
	
	/**
	 * 检测SD卡是否存在
	 * 
	 * @return
	 */
	public static boolean externalExist()
	{
		// True only in the MEDIA_SHARED state, so a normally mounted card gives false here.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_SHARED);
	}

	/**
	 * 获取手机内部剩余存储空间
	 * 
	 * @return
	 */
	public static long getAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both values are held in long, so the product is computed in 64 bits: 4096-byte blocks
		// times 1,000,000 free blocks gives 4,096,000,000, which would not fit an int.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		LogUtil.LogVerbose(TAB +"getAvailableInternalMemorySize="+ availableBlocks * blockSize);
		return availableBlocks * blockSize;
	}

	/**
	 * 获取手机内部总的存储空间
	 * 
	 * @return
	 */
	public static long getTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		LogUtil.LogVerbose(TAB +"getTotalInternalMemorySize="+  totalBlocks * blockSize);
		return totalBlocks * blockSize;
	}
	
	/**
	 * 获取可用的存储卡空间
	 * 
	 * @return
	 */
	public static long getAvailableExternalMemorySize()
	{
		long size = ERROR;
		// StatFs is read only when the state is MEDIA_MOUNTED; otherwise ERROR is returned
		// unchanged.
		if(externalMemoryAvailable()){
			File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        LogUtil.LogVerbose(TAB +"getAvailableExternalMemorySize="+  availableBlocks * blockSize);
	        size = availableBlocks * blockSize;
		}
		return size;
	}
	
	
	/**
	 * 检测是否存储卡容量是否够用
	 * @param needMB 需要的空间大小，以兆为单位
	 * @return
	 */
	public static boolean isExternalMemorySizeEnough(int needMB)
	{
		boolean isEnough = false;
		long size = getAvailableExternalMemorySize();
		// The 1024L makes the product long, so 3000 MB becomes 3,145,728,000 bytes without int
		// overflow; an unmounted card yields -1 and fails even a need of 0.
		if(size >= needMB * 1024L * 1024)
			isEnough = true;
		return isEnough;
	}
	/**
	 * 检测手机存储容量是否够用
	 * @param needMB 需要的空间大小，以兆为单位
	 * @return
	 */
	public static boolean isInternalSizeEnough(int needMB)
	{
		boolean isEnough = false;
		long size = getAvailableInternalMemorySize();
		if(size >= needMB * 1024L * 1024)
			isEnough = true;
		return isEnough;
	}
	
	/**
	 * 获取sd卡总的存储空间
	 * 
	 * @return
	 */
	public static long getTotalExternalMemorySize()
	{
		long size = ERROR;
		if(externalMemoryAvailable()){
			File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long totalBlocks = stat.getBlockCount();
	        LogUtil.LogVerbose(TAB +"getTotalExternalMemorySize="+ totalBlocks * blockSize);
	        size = totalBlocks * blockSize;
		}
		return size;
	}

	/**
	 * 格式化文件大小显示
	 * @param size
	 * @return
	 */
	public static String formatSize(long size)
	{
		String suffix = null;
        // Divides at most twice, so large values still end in MiB: 1,500,000,000 bytes becomes
        // 1,464,843 KiB, then 1430 MiB, printed as 1,430MiB; division truncates and values under
        // 1024 get no suffix.
        if (size >= 1024) {
            suffix = "KiB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MiB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right so earlier offsets stay valid: 1234567 gets one at 4, then
        // at 1, giving 1,234,567.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
	
	private static String formatFileSize(long filesize)
	{
		DecimalFormat df = new DecimalFormat("#.##");
		String fileSizeString = "";
		// Each unit starts at 0.8 of its size, so 900,000 bytes already shows as 0.86M; the #.##
		// pattern keeps at most two decimals.
		if (filesize >= 1024 * 1024 * 0.8)
		{
			fileSizeString = df.format(filesize / (1024.0 * 1024)) + "M";
		}
		else if (filesize >= 1024 * 0.8)
		{
			fileSizeString = df.format(filesize / 1024.0) + "K";
		}
		else if (filesize == 0)
		{
			fileSizeString = df.format(filesize) + "Byte";
		}
		else
		{
			fileSizeString = df.format(filesize) + "Bytes";
		}
		return fileSizeString;
	}

	/**
	 * 检查SD状态
	 * @param activity
	 */
	public static void checkSDcard(Activity activity)
	{
		try
		{
			String sdStatus = Environment.getExternalStorageState();
			// A Toast is shown only when the state is not MEDIA_MOUNTED.
			if (!Environment.MEDIA_MOUNTED.equals(sdStatus))
			{
				if (Environment.MEDIA_SHARED.equals(sdStatus))
				{ // 在机内为USB设备情况，提示关闭USB，再玩游戏
					Toast.makeText(activity, "请关闭USB存储再进行游戏", Toast.LENGTH_LONG).show();
				}
				else if (Environment.MEDIA_REMOVED.equals(sdStatus))
				{ // 机内没有sd卡的情况，提示检查SD卡
					Toast.makeText(activity, "请检查SD卡是否正常再进行游戏", Toast.LENGTH_LONG).show();
				}
				else if (Environment.MEDIA_UNMOUNTED.equals(sdStatus))
				{ // 机内sd卡未挂载的情况，提示检查SD卡
					Toast.makeText(activity, "请检查SD卡是否已安装再进行游戏", Toast.LENGTH_LONG).show();
				}
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus))
				{ // sd卡访问只读，
					Toast.makeText(activity, "请检查SD卡是否可读写再进行游戏", Toast.LENGTH_LONG).show();
				}
				else if (Environment.MEDIA_UNMOUNTABLE.equals(sdStatus))
				{ // " 机内sd卡不可挂载的情况，
					Toast.makeText(activity, "请检查SD卡正常再进行游戏", Toast.LENGTH_LONG).show();
				}
				else
				{ // 还遇到的其他情况，提示用户，检查SD卡是否可读写！
					Toast.makeText(activity, "请检查SD卡是否正常可读写状态", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception e)
		{
			// A failure reading the state or showing a Toast is only printed; the caller gets no
			// signal.
			e.printStackTrace();
		}
	}

}
