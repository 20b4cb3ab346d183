/*
 * Serializable holder of one file's name, index, sizes, info text and download URLs.
 * setDownloadUrlList and getDownloadUrl_back both derive a backup URL in backupOf by swapping the
 * primary update server prefix for the second server's prefix.
 */
package com.prirotor.shenmo.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One file to download or unpack, and the progress report about it that the update broadcasts
 * carry.
 */
public class SoftwareInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String info = "";
	private String index = "";
	private String name = "";
	private int progressSize;
	private long size;
	private String downloadUrl = "";

	/** The URL and its backup, tried in turn. */
	public List<String> downloadUrlList = new ArrayList<String>();

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProgressSize() {
		return progressSize;
	}

	public void setProgressSize(int progressSize) {
		this.progressSize = progressSize;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Replaces any earlier pair: index 0 is the URL as given and index 1 is its backup. When the
	 * URL does not start with the primary prefix, both entries are equal.
	 */
	public void setDownloadUrlList(String url) {
		downloadUrlList.clear();
		downloadUrlList.add(url);
		downloadUrlList.add(backupOf(url));
	}

	/**
	 * Throws IndexOutOfBoundsException until setDownloadUrlList has filled the list.
	 */
	public String getDownloadUrl(int index) {
		return downloadUrlList.get(index);
	}

	/**
	 * The same file served from the backup update server (updateurl2) instead of updateurl.
	 */
	public String getDownloadUrl_back() {
		return backupOf(downloadUrl);
	}

	private static String backupOf(String url) {
		if (Api.UPDATE_SERVICE.length() > 0 && url.startsWith(Api.UPDATE_SERVICE)) {
			return Api.UPDATE_SERVICE2 + url.substring(Api.UPDATE_SERVICE.length());
		}
		return url;
	}
}
