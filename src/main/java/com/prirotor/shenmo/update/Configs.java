/*
 * Process-wide static store for channel, SDK, game and server-address settings, written through
 * setters and read through getters with no synchronization. Numeric fields start at 0 or -1 and
 * strings at empty, except luntanURL, which stays null until it is set. Api copies updateURL,
 * updateURL2 and logURL when it is first loaded, so those setters take effect there only if they
 * run before that. The nested UCExtraConfig keeps its login address and mode apart from the other
 * settings.
 */
package com.prirotor.shenmo.update;

public class Configs {
	/**
	 * The int settings default to 0 until a setter runs; the string fields below default to "".
	 */
	private static int sdkid = 0;
	private static int releaseVersion = 0;
	private static String channelid = "";
	private static String channelid_sub = "";

	private static String gameid = "";
	private static String cpid = "";

	/**
	 * Starts at -1, apart from the 0 defaults above, until setIsToNetAPN is called.
	 */
	private static int isToNetAPN = -1;
	private static String sdkGameid = "";
	private static String sdkCPid = "";
	private static String updateURL = "";
	private static String updateURL2 = "";
	private static String logURL = "";

	/**
	 * Starts at -1 until setCheckcmapn is called.
	 */
	private static int checkcmapn = -1;
	private static String accountchannel = "";
	//推送地址
	private static String pushurl ="";
	//公告地址
	private static String noticeurl ="";
	//计费地址
	private static String deliverUrl ="";

	public static String getDeliverUrl() {
		return deliverUrl;
	}

	public static void setDeliverUrl(String deliverUrl) {
		Configs.deliverUrl = deliverUrl;
	}

	public static int getSdkid() {
		return sdkid;
	}

	public static void setSdkid(int sdkid) {
		Configs.sdkid = sdkid;
	}

	public static int getReleaseVersion() {
		return releaseVersion;
	}

	public static void setReleaseVersion(int releaseVersion) {
		Configs.releaseVersion = releaseVersion;
	}

	public static String getChannelid() {
		return channelid;
	}

	public static void setChannelid(String channelid) {
		Configs.channelid = channelid;
	}

	public static String getChannelid_sub() {
		return channelid_sub;
	}

	public static void setChannelid_sub(String channelid_sub) {
		Configs.channelid_sub = channelid_sub;
	}

	public static String getGameid() {
		return gameid;
	}

	public static void setGameid(String gameid) {
		Configs.gameid = gameid;
	}

	public static String getCpid() {
		return cpid;
	}

	public static void setCpid(String cpid) {
		Configs.cpid = cpid;
	}

	public static int getIsToNetAPN() {
		return isToNetAPN;
	}

	public static void setIsToNetAPN(int isToNetAPN) {
		Configs.isToNetAPN = isToNetAPN;
	}

	public static String getSdkGameid() {
		return sdkGameid;
	}

	public static void setSdkGameid(String sdkGameid) {
		Configs.sdkGameid = sdkGameid;
	}

	public static String getSdkCPid() {
		return sdkCPid;
	}

	public static void setSdkCPid(String sdkCPid) {
		Configs.sdkCPid = sdkCPid;
	}

	public static String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Once Api has been initialized, this changes only what getUpdateURL returns, not
	 * Api.UPDATE_SERVICE.
	 */
	public static void setUpdateURL(String updateURL) {
		Configs.updateURL = updateURL;
	}

	public static String getUpdateURL2() {
		return updateURL2;
	}

	/**
	 * The same timing rule applies to Api.UPDATE_SERVICE2.
	 */
	public static void setUpdateURL2(String updateURL2) {
		Configs.updateURL2 = updateURL2;
	}

	public static String getLogURL() {
		return logURL;
	}

	/**
	 * The same timing rule applies to Api.LOG_SERVICE.
	 */
	public static void setLogURL(String logURL) {
		Configs.logURL = logURL;
	}

	public static int getCheckcmapn() {
		return checkcmapn;
	}

	public static void setCheckcmapn(int checkcmapn) {
		Configs.checkcmapn = checkcmapn;
	}

	public static void setLuntanURL(String luntanurl) {
		luntanURL = luntanurl;
	}

	public static String getLuntanURL() {
		return luntanURL;
	}

	/**
	 * Declared after its accessors and has no initializer, so getLuntanURL returns null, not "",
	 * before the first set.
	 */
	private static String luntanURL;

	public static void setAccountchannel(String accountchannel) {
		Configs.accountchannel = accountchannel;
	}

	public static String getAccountchannel() {
		return accountchannel;
	}

	/**
	 * @return the pushurl
	 */
	public static String getPushurl() {
		return pushurl;
	}

	/**
	 * @param pushurl the pushurl to set
	 */
	public static void setPushurl(String pushurl) {
		Configs.pushurl = pushurl;
	}

	/**
	 * @return the noticeurl
	 */
	public static String getNoticeurl() {
		return noticeurl;
	}

	/**
	 * @param noticeurl the noticeurl to set
	 */
	public static void setNoticeurl(String noticeurl) {
		Configs.noticeurl = noticeurl;
	}

	/**
	 * Keeps login address and mode as separate statics, both starting as "" and changed only
	 * through their setters.
	 */
	public static class UCExtraConfig {
		private static String loginUrl = "";
		private static String loginMode = "";

		public static void setLoginUrl(String url) {
			UCExtraConfig.loginUrl = url;
		}

		public static String getLoginUrl() {
			return loginUrl;
		}

		public static void setLoginMode(String mode) {
			UCExtraConfig.loginMode = mode;
		}

		public static String getLoginMode() {
			return loginMode;
		}
	}
}
