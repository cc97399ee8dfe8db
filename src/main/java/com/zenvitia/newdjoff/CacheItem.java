package com.zenvitia.newdjoff;

// One cached URL: where its file lies, whether it is downloaded, its status and its progress.
public class CacheItem
{
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filePath = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;
	/**
	 * Not kept in the text form, so it is 0 after a load.
	 */
	public int progress;

	// A new item: no file path, not downloaded, READY.
	public static CacheItem empty() {
		final CacheItem result = new CacheItem();
		return result;
	}
}
