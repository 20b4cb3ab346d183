/*
 * Holds the broadcast action names, stored-version keys and storage paths that the update threads
 * share, and builds the address of the new-version configuration file. UPDATE_SERVICE,
 * UPDATE_SERVICE2 and LOG_SERVICE are copied from Configs once, when this class is first
 * initialized. The Configs setters must therefore run before any code touches Api, or these fields
 * keep the empty-string defaults.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.os.Environment;

import com.prirotor.shenmo.util.LogUtil;

public class Api
{
	// cmwap接入
	public static final String	CMWAP				= "10.0.0.172:80";

	// gl keys
	public static final String	GL_VENDOR			= "GL_VENDOR";
	public static final String	GL_RENDERER			= "GL_RENDERER";
	public static final String	GL_VERSION			= "GL_VERSION";
	public static final String	GL_EXTENSIONS		= "GL_EXTENSIONS";

	// SDCARD根目录
	public static final String	SDCARD_PATH			= "" + Environment.getExternalStorageDirectory();

	// 版本检测线程发的action
	public static final String	CHECKUPDATEACTION	= "shenmo.update.data.check";


	// 更新下载线程发的action(广播发送)
	public static final String	DOWNLOADDATAACTION	= "shenmo.update.data.download";

	//版本检测标志
	public static final String	SAVE_FLAG			= "save_flag";
	//更新下载线程发的action(更新低分辨率数据)
	public static final String	DOWNLOADDATAACTION_LowRes	= "shenmo.update.data.downloadLowRes";

	// 更新下载线程发的action(下载apk)
	public static final String	DOWNLOADDATAACTION_APK	= "shenmo.update.data.downloadapk";



	// 解压线程发的action
	public static final String	DECOMPRESSDATAACTION= "shenmo.update.data.decompress.patch";


	// 是否是调试模式
	public static final boolean	Debug				= true;

	// 内存最小要求
	public static final int		MEMORY_MINSIZE		= 40;

	// 升级目录
	public static final String	DOWNLOADDIR			= SDCARD_PATH + "/update/";

	// 版本记录的键值
	public static final String  TEMPVERSION         = "tempversion";
	/**
	 * Keys for the version numbers and update times recorded during an update, kept next to
	 * TEMPVERSION.
	 */
	public static final String  RELEASEVERSION		= "releaseversion";
	public static final String  CURRENTVERSION		= "currentversion";
	public static final String	LASTUPDATETIME		= "lastupdatetime";
	// 低分辨率数据的更新时间
	public static final String	LOWLASTUPDATETIME		= "lastlowupdatetime";
	public static final String	LASTSOURCEDIR		= "lastsourcedir";

	// 升级链接
	public static String	UPDATE_SERVICE		= Configs.getUpdateURL();
	/**
	 * Backup base address, chosen by getUpdateServerURL when isbackup is true. Like UPDATE_SERVICE
	 * it is not final, so it can be reassigned after initialization.
	 */
	public static String	UPDATE_SERVICE2		= Configs.getUpdateURL2();
	// 日志服务链接
	public static String	LOG_SERVICE			= Configs.getLogURL();

	//游戏日志TAG
	public static final String	TAG					= "Api.Debug";
	public static final String	EXITGAMEACTION		= "exitgame.action";// 退出游戏action
	public static final String POSTUSERMSG_FLAG 	= "POSTUSERMSG_FLAG";


	/**
	 * 获取升级目录
	 * 
	 * @param mContext
	 *            Context
	 * @return String
	 */
	public static String getUpdateDir( Context mContext )
	{
		// dataDir is itself an absolute path, so the result nests the app's data path under the
		// external storage root. DecompressingFile reads archives from here and deletes this
		// folder afterwards.
		String dir = SDCARD_PATH + mContext.getApplicationInfo().dataDir
				+ "/update/";
		return dir;
	}

	/**
	 * 获取新版本信息配置文件URL
	 *
	 * @param version
	 *            版本号
	 * @return String URL地址
	 */

	public static String getUpdateServerURL(String version, String subChannel, int releaseVersion, boolean isbackup)
	{
		LogUtil.LogDebug("Api.Debug version = " + version + ",sdkid = " + subChannel + ",releaseVersion =" + releaseVersion);
		// No separator is added after the base address, so the base must end with "/". Example:
		// base B, releaseVersion 3, subChannel "a", version "1.2" gives B +
		// "3/a/1.2/NewVersion.conf".
		String url = (isbackup?(UPDATE_SERVICE2):(UPDATE_SERVICE)) + releaseVersion + "/" + subChannel + "/" + version +"/NewVersion.conf";
		return url;
	}

}
