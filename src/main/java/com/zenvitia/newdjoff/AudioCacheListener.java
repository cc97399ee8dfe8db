package com.zenvitia.newdjoff;

// Implemented by AudioCacheService; its nested listener is told of each status change.
public interface AudioCacheListener
{
	interface CacheStatusListener {
		/**
		 * Called only when an item's status actually changes, with the new status.
		 */
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
