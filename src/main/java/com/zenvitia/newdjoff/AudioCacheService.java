package com.zenvitia.newdjoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This keeps track of various cache maps
//  - main audio map for the current cache file
//  - preloaded maps for other cache files
// In addition to that it also keeps track of the maps saving and loading files.
public class AudioCacheService extends Service implements AudioCacheListener
{
	// Listens to the broadcasts of the AudioCacheSaver.
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// The saver has just saved a file
				final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the save this service started is acted on; results for any other file are
				// ignored. The queued load starts only after the save finishes, so a load never
				// overlaps a save in progress.
				if (savedFilename != null && savedFilename.equals(savingFileName)) {
					// Now let the world know that we've saved a file.
					lastSaveTime = System.currentTimeMillis();
					final Intent updateIntent = new Intent();
					updateIntent.setAction(ACTION_SAVED);
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra(EXTRA_FILENAME, savedFilename);
					broadcastManager.sendBroadcast(updateIntent);
					// Don't have a save in progress!
					savingFileName = "";
					// Process another file that the user wants to cache?
					// Do it now that we've saved any old one
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// loadFile already clears queuedFileName when it matches, so the next line
						// only matters if loadFile skipped the request because that file was
						// already loading.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Hmmm returned with cancelled
				final String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (cancelledFilename != null && cancelledFilename.equals(savingFileName)) {
					// Pretty poor but nothing much we can do about it
					broadcastCancelled(cancelledFilename);
					// Don't have a save in progress
					savingFileName = "";
					// Process another file that the user wants to cache?
					// Do it now that we've cancelled
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFilename != null && savedFilename.equals(savingFileName)) {
					// Pretty poor but nothing much we can do about it
					broadcastError();
					// Don't have a save in progress
					savingFileName = "";
					// Process another file that the user wants to cache?
					// Do it now that we've errored
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// The loader has just loaded a complete file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Is it supposed to be merged into the current cache and deleted?
				final boolean shouldMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
						false);
				// Merge loads come from preloadFile, which never sets loadingFileName. They are
				// handled here without checking it, and a failed merge is not broadcast.
				if (shouldMergeAndDelete) {
					// Yes, merge and delete the file.
					if (mergeAndDelete(filename)) {
						// Deleted, broadcast then exit.
						lastChangeTime = System.currentTimeMillis();
						// lastChangeTime moves past lastSaveTime, so the next saveCurrentIfChanged
						// writes the merged map.
						broadcastLoaded(filename);
					} // if
				} else if (filename != null && filename.equals(currentFileName)) {
					// Reset the current cache map from what was loaded
					selectCacheFile(filename, true);
					// Arrived - is it the one the user has just asked for?
					if (filename.equals(queuedFileName)) {
						// Yes - now it's no longer needed
						queuedFileName = "";
					}
					// Notify listeners
					lastChangeTime = System.currentTimeMillis();
					// Listeners are notified before loadingFileName is cleared. A loadFile for the
					// same name made from a listener is therefore still ignored as a duplicate.
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			} else if ("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Hmmm returned with cancelled
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A cancel for a file that is not the one loading, such as a merge load, is
				// dropped.
				if (filename != null && filename.equals(loadingFileName)) {
					// Let the world know
					broadcastCancelled(filename);
					// This file was cancelled, so stop it
					loadingFileName = "";
				}
			} else if ("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Hmmm returned with file not found
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Is it supposed to be merged into the current cache and deleted?
				final boolean shouldMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
						false);
				// The missing file is recorded in preferences so that preloadFile skips it from
				// now on. No error is broadcast for a preload.
				if (shouldMergeAndDelete) {
					// Yes, flag it as not found.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Hmmm returned with error
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Is it supposed to be merged into the current cache and deleted?
				final boolean shouldMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
						false);
				// Errors from merge loads are dropped without notice. Only the tracked foreground
				// load reports an error.
				if (!shouldMergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						// Pretty poor but nothing much we can do about it
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	// This broadcast is from an actual file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Is this intent supposed to affect the current map?
			String intentFilename = intent.getStringExtra("com.zenvitia.newdjoff.extra.AUDIO_CACHE_FILENAME");
			// This is true only when the download was started for the cache file that is current
			// now. After a changeFile, downloads still running report under their old file name.
			boolean currentFile = false;
			if (intentFilename != null && intentFilename.equals(currentFileName)) {
				// Yes.
				currentFile = true;
			}
			// Broadcasting to say that I am now downloading..
			if ("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// The event is accepted when it belongs to the current file, or when the current
				// map already knows the key as downloaded, which happens when maps were merged.
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
					// Got a FROM_URI (as key), set item and map state to downloading
					final String toName = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Add FROM_URI key to list of downloading items
					addPendingUrl(fromUri);
					// Notify UI
					final Intent forwardBroadcast = new Intent();
					forwardBroadcast.setAction(ACTION_DOWNLOADING);
					forwardBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					forwardBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
					forwardBroadcast.putExtra(EXTRA_TO_PATH, toName);
					broadcastManager.sendBroadcast(forwardBroadcast);
				}
			} // downloading
			// Broadcasting to say that I have downloaded
			if ("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
					// Got a FROM_URI and it is downloaded, set item and map state to downloaded
					final String toName = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					//
					// Is there an autoplay intent?
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// If the PendingIntent was cancelled, the autoplay request is dropped and
					// nothing else happens.
					if (autoplay) {
						// There is, then broadcast the autoplay intent
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exn) {
								// Send failed
							}
						}
					} // autoplay
					// If we got here having downloaded for the first time
					boolean lastDownload = false;
					// isPending must be read before the key is removed from pendingUrls below.
					// Otherwise lastDownload would be false and activeDownloads would never reach
					// zero.
					if (currentFile || isPending(fromUri)) {
						// Need to zap off the last bit of status information
						// and broadcast that we made a complete download
						lastDownload = true;
					}
					// First zap the pending state
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							// An empty set is dropped to null, and isPending treats null as
							// "nothing pending".
							pendingUrls = null;
						}
					}
					// Notify UI
					broadcastDownloaded(fromUri, toName);
					// Any more pending?
					if (lastDownload) {
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				} // fromUri
				// Now let the AudioCacheUpdater record the download in the other cache file.
				if (!currentFile) {
					// The download belongs to another cache file. AudioCacheUpdater records it in
					// that file instead of in cacheMap.
					final String toName = intent.getStringExtra(EXTRA_TO_PATH);
					if (intentFilename != null && intentFilename.length() > 0 && toName != null && toName.length() > 0 && fromUri != null && fromUri.length() > 0) {
						final Intent updateIntent = new Intent("com.zenvitia.newdjoff.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(), AudioCacheUpdater.class);
						// All the downloader's extras are copied, including any autoplay
						// extras. The three puts below then set the filename, key and path
						// explicitly.
						updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.zenvitia.newdjoff.extra.AUDIO_CACHE_FILENAME", intentFilename);
						updateIntent.putExtra("com.zenvitia.newdjoff.extra.KEY", fromUri);
						updateIntent.putExtra("com.zenvitia.newdjoff.extra.PATH", toName);
						// From API 26, a service started from the background must be started as a
						// foreground service.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(updateIntent);
						} else {
							startService(updateIntent);
						}
					}
				} // not current
			} // downloaded
			if ("com.zenvitia.newdjoff.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
					final long progressBytes = intent.getLongExtra("com.zenvitia.newdjoff.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.zenvitia.newdjoff.extra.TOTAL_BYTES", 0);
					String toName = intent.getStringExtra(EXTRA_TO_PATH);
					if (toName == null) {
						toName = "";
					} else {
						// Only the file name is shown. For example, "/cache/a/song.mp3" becomes
						// "song.mp3". A backslash is searched for only when there is no '/'.
						final int slashIndex = toName.lastIndexOf('/');
						final int separatorIndex = (slashIndex < 0 ? toName.lastIndexOf('\\') : slashIndex);
						if (separatorIndex >= 0) {
							toName = toName.substring(separatorIndex + 1);
						}
					}
					// Update the progress notification.
					final Notification notification = getNotificationBuilder()
							.setContentText(toName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					// This uses the same notification id as startForeground in download, so it
					// updates the foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} // progress
			if ("com.zenvitia.newdjoff.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					//
					// If we got here for the first time
					boolean lastDownload = false;
					// isPending is checked before removal, for the same reason as in the
					// DOWNLOADED branch.
					if (currentFile || isPending(fromUri)) {
						// Need to zap off the last bit of status information
						lastDownload = true;
					}
					// First zap the pending state (was put there by reception of the DOWNLOADING intent)
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Any more pending?
					if (lastDownload) {
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				} // fromUri
			} // cancelled
			if ("com.zenvitia.newdjoff.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A non-empty error message is broadcast under EXTRA_FILE. Otherwise a generic
				// error with an empty EXTRA_FILE is sent.
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent updateIntent = new Intent();
						updateIntent.setAction(ACTION_ERROR);
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						updateIntent.putExtra(EXTRA_FILE, errorMessage);
						broadcastManager.sendBroadcast(updateIntent);
					} else {
						// Pretty poor but nothing much we can do about it
						broadcastError();
					}
					//
					// If we got here for the first time
					boolean lastDownload = false;
					if (currentFile || isPending(fromUri)) {
						// Need to zap off the last bit of status information
						lastDownload = true;
					}
					// First zap the pending state (was put there by reception of the DOWNLOADING intent)
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Any more pending?
					if (lastDownload) {
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				} // fromUri
			} // error
		} //onReceive
	}

	// Listens to the broadcasts of the AudioCacheUpdater.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Got a file recently downloaded?
			if ("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Updater events are matched by key alone, not by cache file name.
				final String fromUri = intent.getStringExtra("com.zenvitia.newdjoff.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toName = intent.getStringExtra("com.zenvitia.newdjoff.extra.PATH");
					//
					// Is there an autoplay intent?
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						// There is, then broadcast the autoplay intent
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exn) {
								// Send failed
							}
						}
					} // autoplay
					// If we got here for the first time then need to zap off the last bit
					// of status information and broadcast that we made a complete download
					if (isPending(fromUri)) {
						// First zap the pending state (was put there by reception of the DOWNLOADING intent)
						if (pendingUrls != null) {
							// The key is removed only after isPending has returned true, so each
							// pending key decrements activeDownloads once.
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// Notify UI
						broadcastDownloaded(fromUri, toName);
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						// If the key was not pending, the UI is still told about the download, but
						// the counters are left untouched.
						broadcastDownloaded(fromUri, toName);
					} // Status change to DOWNLOADED
				} // fromUri
				// Was it cancelled somewhere?
			} else if ("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.zenvitia.newdjoff.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						// First zap the pending state (was put there by reception of the DOWNLOADING intent)
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} // Status change to CANCELLED
				} // fromUri
			} // cancelled
			if ("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.zenvitia.newdjoff.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						// First zap the pending state (was put there by reception of the DOWNLOADING intent)
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// Go through the pending status processing
						activeDownloads--;
						// Have we hit zero?
						if (activeDownloads <= 0) {
							// Yes, then make sure we've got it to zero
							activeDownloads = 0;
							// Now save and stop
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				} // fromUri
			}
		}
	}
	public static final String ACTION_START = "com.zenvitia.newdjoff.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.zenvitia.newdjoff.AudioCache.action.SAVE_CACHE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.zenvitia.newdjoff.extra.ONLY_IF_CHANGED";

	public static final String ACTION_LOAD_CACHE = "com.zenvitia.newdjoff.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.zenvitia.newdjoff.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SET_ITEM = "com.zenvitia.newdjoff.AudioCache.action.SET_ITEM";

	public static final String ACTION_LOADED = "com.zenvitia.newdjoff.AudioCache.broadcast.LOADED";

	public static final String ACTION_SAVED = "com.zenvitia.newdjoff.AudioCache.broadcast.SAVED";
	public static final String ACTION_DOWNLOADING = "com.zenvitia.newdjoff.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.zenvitia.newdjoff.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DELETED = "com.zenvitia.newdjoff.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.zenvitia.newdjoff.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_STATUS_CHANGE = "com.zenvitia.newdjoff.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_ERROR = "com.zenvitia.newdjoff.AudioCache.broadcast.ERROR";
	public static final String ACTION_CANCELLED = "com.zenvitia.newdjoff.AudioCache.broadcast.CANCELLED";

	public static final String ACTION_DELETE = "com.zenvitia.newdjoff.AudioCache.action.DELETE";

	public static final String EXTRA_FILE = "com.zenvitia.newdjoff.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.zenvitia.newdjoff.extra.ERROR_MESSAGE";

	public static final String EXTRA_FROM_URI = "com.zenvitia.newdjoff.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.zenvitia.newdjoff.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.zenvitia.newdjoff.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.zenvitia.newdjoff.extra.STATUS";
	public static final String EXTRA_OVERWRITE = "com.zenvitia.newdjoff.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.zenvitia.newdjoff.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT =
			"com.zenvitia.newdjoff.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_ACCEPT_HEADER = "com.zenvitia.newdjoff.extra.ACCEPT_HEADER";

	public static final String EXTRA_MERGE_AND_DELETE =
			"com.zenvitia.newdjoff.extra.MERGE_AND_DELETE";

	private String savingFileName;
	private String loadingFileName;
	private String currentFileName = "";
	private String queuedFileName = "";
	private long lastChangeTime;
	private long lastSaveTime;
	private Set<String> pendingUrls;
	private int activeDownloads;

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheListener.CacheStatusListener listener;

	// A map registry is used to remember map pointers for each file - this allows easy switching
	//  between different caches
	private static Map<String, AudioCacheMap> mapRegistry;

	/**
	 * An empty or null filename is ignored. A null map removes the filename's entry. The registry
	 * is static, so it outlives any one service instance.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap map) {
		// Don't have a null filename either, or an empty one
		if (filename != null && filename.length() > 0) {
			if (mapRegistry == null) {
				mapRegistry = new ConcurrentHashMap<>();
			}
			if (map != null) {
				// This is so we can reuse maps for a filename
				mapRegistry.put(filename, map);
			} else {
				// No map, then remove existing
				mapRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty or null name, for an unknown name, or when nothing has been
	 * registered yet.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		AudioCacheMap map = null;
		// Don't have a null filename either, or an empty one
		if (filename != null && filename.length() > 0 && mapRegistry != null) {
			map = mapRegistry.get(filename);
		}
		return map;
	}

	/**
	 * This saves only the current file. Another save for the same file already in progress makes
	 * startSaver do nothing.
	 */
	private void saveCurrentIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	// Records in preferences that a cache file was not found, so that it isn't
	//  tried again when preloading.
	private static void markNotFound(final Context context, final String filename) {
		// The preferences name and key prefix here must match the ones preloadFile reads.
		if (filename != null && filename.length() > 0) {
			final String preferencesName = "AudioCacheService";
			final SharedPreferences preferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The call is skipped while this same file is still saving. savingFileName is set here so that
	 * the saver receiver can match the result. Only one save is tracked at a time: starting a
	 * second file replaces the first.
	 */
	private void startSaver(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null &&
				!filename.equals(savingFileName)) {
			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// Register the map under the filename before saving it.
			putCacheMap(filename, map);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(saverIntent);
			} else {
				startService(saverIntent);
			}
		}
	}

	/**
	 * With no registered map, a fresh empty map becomes current and a load is started to fill it.
	 * With a registered map and createSeparate true, the old current map's state is merged into it
	 * before it takes over. Either way, the listeners are attached to the new current map.
	 */
	private void selectCacheFile(final String filename, final boolean createSeparate) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(this.mapListener);
			cacheMap.cacheStatusListener = this.statusListener;
			// If it doesn't already exist, create an entry in the map registry
			putCacheMap(filename, cacheMap);
			// Asynchronously load - if it isn't found it's a no further action.
			loadFile(filename);
		} else {
			map.mapDeleteListener = this.mapListener;
			map.cacheStatusListener = this.statusListener;
			// Copy to current map?
			if (createSeparate && cacheMap != null && map != cacheMap) {
				// Yes - merge the current map's state into it.
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Point to this as the current cache.
		currentFileName = filename;
	}

	private boolean hasChangedSinceSave() {
		// This is a strict comparison. A change and a save in the same millisecond counts as
		// saved.
		final boolean result = lastChangeTime > lastSaveTime;
		return result;
	}

	/**
	 * The current file is never merged away. Returns false if no map is registered for the
	 * filename. On success, the other map absorbs the current state and becomes current under
	 * currentFileName, its file is deleted in the background, the name is marked not found, and
	 * its registry entry is removed.
	 */
	private boolean mergeAndDelete(final String filename) {
		boolean result = false; // presume failed
		// Don't have a null filename either, or an empty one
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			final AudioCacheMap otherMap = getCacheMap(filename);
			if (otherMap != null) {
				otherMap.mapDeleteListener = this.mapListener;
				otherMap.cacheStatusListener = this.statusListener;
				// Copy current map to this?
				if (otherMap != cacheMap && cacheMap != null) {
					// Yes, then merge current into other
					otherMap.mergeFrom(cacheMap);
				}
				// Use the merged map as the current one
				cacheMap = otherMap;
				// Replace in map registry
				putCacheMap(this.currentFileName, cacheMap);
				// Delete existing file
				final File existingFile = getFileStreamPath(filename);
				final String existingFilePath = existingFile.getAbsolutePath();
				if (existingFile.exists()) {
					// The delete result is not checked. The map and registry have already been
					// updated.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										   @Override
										   public void onFileDeleted(final boolean ok) {
										   }
									   }
					).execute(existingFilePath);
				}
				// Flag filename as not found
				markNotFound(this, filename);
				// Finally zap from the map registry
				if (filename != null && filename.length() > 0 && mapRegistry != null) {
					mapRegistry.remove(filename);
				} // filename
				result = true; // success
			}// otherMap
		} // filename
		return result;
	} // mergeAndDelete

	private final AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onDeleted(final String key, final String filePath, final boolean ok) {
			// Notify any other interested parties
			if (ok) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	// This is the current cache map - it relates to currentFileName
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	private final CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
			// Any status change marks the map as changed since the last save.
			lastChangeTime = System.currentTimeMillis();
			// Notify UI
			final Intent updateIntent = new Intent();
			updateIntent.setAction(ACTION_STATUS_CHANGE);
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra(EXTRA_STATUS, status.name());
			updateIntent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(updateIntent);
			// Forward to any 3rd party listener
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(key, status);
			}
		}
	};

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The builder is created once and reused, so settings made by earlier callers, such as
			// the progress, carry over. The channel id must match the one created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		} // null notification
		return notificationBuilder;
	}

	private void saveFile(final String filename) {
		// Another file is saved from its own registered map, so it never takes on the current one.
		// With no current file, the current map is saved under the given name.
		final boolean isCurrent = currentFileName == null || currentFileName.length() == 0 ||
				currentFileName.equals(filename);
		startSaver(filename, isCurrent ? cacheMap : getCacheMap(filename));
	}

	private void addPendingUrl(final String fromUrl) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(fromUrl);
	}

	final void broadcastError() {
		final Intent forwardBroadcast = new Intent();
		forwardBroadcast.setAction(ACTION_ERROR);
		forwardBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		forwardBroadcast.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(forwardBroadcast);
	}

	final void loadFile(final String filename) {
		// A request for the file already loading is ignored. Only one load is tracked at a time.
		if (filename != null && filename.length() > 0 && !filename.equals(
				loadingFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(loaderIntent);
			// The queued file is now loading, so it no longer needs to be queued.
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	// Sets progress of item with given URI
	public final void setItemProgress(final String key, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	// Sets status of item with given URI
	public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(final String fromUrl, final String filePath) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(ACTION_DOWNLOADED);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_FROM_URI, fromUrl);
		updateIntent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(updateIntent);
	}

	// Set item downloaded state
	public final void setItemDownloaded(final String key, final boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		boolean result = false;
		// Already pending this download - silently ignore
		if (isPending(key)) {
			result = true;
		} else {
			if (cacheMap == null) {
				result = false;
			} else if (key != null && key.length() > 0) {
				// A download happens when overwrite is requested, when the key is not cached, or
				// when the cached file is missing on disk. Otherwise the existing file is reported
				// as already in the cache.
				if (overwrite || !cacheMap.isCached(key) || !new File(
						cacheMap.getFilePath(key)).exists()) {
					// When there is no connection, the result is false and the item's status is
					// left unchanged.
					if (ConnectivityChecker.isConnected()) {
						cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
						// Ensure directory exists ...
						new File(cacheMap.getDirectory()).mkdirs();
						// Generate the cache file name from the key name first
						final String toPath = cacheMap.makeFilePath(key);
						// The path is stored in the map before the downloader starts, so the map
						// and the download intent name the same file.
						cacheMap.setFilePath(key, toPath);
						final Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, key);
						downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(
								key));
						downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
						downloadIntent.putExtra("com.zenvitia.newdjoff.extra.AUDIO_CACHE_FILENAME",
								currentFileName);
						downloadIntent.putExtra("com.zenvitia.newdjoff.extra.TIMESTAMP",
								System.currentTimeMillis());
						if (autoplayIntent != null) {
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
									autoplayIntent);
						}
						// Never overwrite an existing file.
						downloadIntent.putExtra(EXTRA_OVERWRITE, false);
						final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						// An HTML response usually means an error or login page rather than audio,
						// so it is rejected.
						unacceptableMimeTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.zenvitia.newdjoff.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableMimeTypes);
						startService(downloadIntent);
						// Make sure service is marked foreground; the counter and the foreground
						// state are set only when a download starts, as only its end takes them back.
						final Notification notification = getNotificationBuilder()
								.setContentText("").build();
						activeDownloads++;
						startForeground(R.id.audio_download_notification, notification);
						// Remember this one is now downloading
						addPendingUrl(key);
						//
						result = true;
					}// online
				} else // overwrite
				{
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
					// Already cached, so just tell the world
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					final String filePath = cacheMap.getFilePath(key);
					broadcastIntent.putExtra(EXTRA_FROM_URI, key);
					broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
					//
					result = true;
				}
			}// valid key
		}
		return result;
	}

	// Broadcast that a user selected cache item has been deleted
	final void broadcastDeleted(final String key, final String filePath) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(ACTION_DELETED);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_FROM_URI, key);
		updateIntent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(updateIntent);
	}

	public final void preloadFile(final String filename) {
		// A null filename throws here. Only callers that pass a non-empty name are handled.
		if (filename.length() > 0) {
			// Was this file already found missing?
			boolean notFound = false;
			final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				final String key = "notfound_" + filename;
				notFound = preferences.getBoolean(key, false);
			}
			if (!notFound) {
				// No so OK, but avoid changing the current one ...
				if (!filename.equals(currentFileName)) {
					final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra(EXTRA_FILENAME, filename);
					loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(loaderIntent);
				}
			}
		}
	}

	final void broadcastErrorMessage(final String key, final String errorMessage) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(ACTION_ERROR);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		updateIntent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(updateIntent);
	}

	// Changes the current cache file.
	// If there is a current cache file, it is remembered and saved first, then the new one is selected.
	public final void changeFile(final String filename) {
		// A null filename throws here. Switching to the file that is already current does nothing.
		if (filename.length() > 0) {
			boolean ok = cacheMap != null;
			if (ok) {
				// Don't switch to current, it's already current
				if (filename.equals(currentFileName)) {
					return;
				}
				ok = currentFileName != null && currentFileName.length() > 0;
				if (!ok) {
					// Have it set up with merged downloaded state, don't follow
					// up with a load of this instance.
					selectCacheFile(filename, true);
					return;
				}
				// Remember current before switching
				putCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}// has existing
			// Switch current and load instead
			selectCacheFile(filename, false);
		}
	}

	final boolean isPending(final String fromUrl) {
		boolean result = false;
		if (pendingUrls != null && fromUrl != null) {
			result = pendingUrls.contains(fromUrl);
		}
		return result;
	}

	// Attempts simply to download using the given URI (nothing else)
	public final boolean downloadFile(final String fromUri) {
		final boolean result = download(fromUri, false, false, null);
		return result;
	}

	// Cancels any pending download with matching URI
	public final void cancelDownload(final String fromUrl) {
		if (cacheMap != null) {
			if (fromUrl != null && fromUrl.length() > 0) {
				// Has it got a download procedure pending?
				final CacheItem.CacheStatus status = cacheMap.getStatus(fromUrl);
				// A cancel is sent only for items still queued or downloading. The outcome comes
				// back as a CANCELLED broadcast.
				if (status == CacheItem.CacheStatus.QUEUED ||
						status == CacheItem.CacheStatus.DOWNLOADING) {
					final Intent cancelIntent = new Intent("com.zenvitia.newdjoff.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra(EXTRA_FROM_URI, fromUrl);
					cancelIntent.putExtra("com.zenvitia.newdjoff.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.zenvitia.newdjoff.extra.AUDIO_CACHE_FILENAME",
							currentFileName);
					startService(cancelIntent);
				}// pending to cancel
			}// URI string
		}
	}

	public final boolean deleteCached(final String fromUrl) {
		// Enter with a present map, a non-empty key and a cached file.
		boolean ok = cacheMap != null && fromUrl != null && fromUrl.length() > 0 && cacheMap.isCached(
				fromUrl);
		if (ok) {
			final String filePath = cacheMap.getFilePath(fromUrl);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// Delete the file but keep the map entry
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										   @Override
										   public void onFileDeleted(final boolean ok) {
											   if (ok) {
												   cacheMap.setDownloaded(fromUrl,
														   false);
												   cacheMap.setStatus(fromUrl,
														   CacheItem.CacheStatus.READY);
												   broadcastDeleted(fromUrl, filePath);
											   } else {
												   // Pretty poor but nothing much we can do about it
												   broadcastErrorMessage(fromUrl,
														   getString(R.string.unable_to_delete_file,
																   filePath));
											   }
										   }
									   }
					).execute(filePath);
				} else {
					// Map says cached, but the file is gone.
					// Just mark as not downloaded.
					cacheMap.setDownloaded(fromUrl, false);
					cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
				}
			}
		}
		return ok;
	}

	// A bound client's listener, told of every status change
	public final void setCacheStatusListener(final AudioCacheListener.CacheStatusListener listener) {
		this.listener = listener;
	}

	public final CacheItem getItem(final String fromUrl) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.findItem(fromUrl);
		} else {
			// Callers always get an item back, never null.
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean isDownloaded(final String fromUrl) {
		boolean result = false; // deny all
		if (cacheMap != null) {
			result = cacheMap.isDownloaded(fromUrl);
		}
		return result;
	}

	public final boolean isCached(final String fromUrl) {
		boolean result = false; // deny everything
		if (cacheMap != null) {
			result = cacheMap.isCached(fromUrl);
		}
		return result;
	}

	public final String getFilePath(final String fromUrl) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFilePath(fromUrl);
		}
		return result;
	}

	final void broadcastLoaded(final String filename) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(ACTION_LOADED);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(updateIntent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(ACTION_CANCELLED);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(updateIntent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		final ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(getApplicationContext());
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		} // Android 8+
		// The shared Empty map is never used as the working map. A fresh one replaces it.
		if (cacheMap == null || cacheMap == AudioCacheMap.Empty) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.cacheStatusListener = statusListener;
		// Register downloader intents
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.zenvitia.newdjoff.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.zenvitia.newdjoff.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.zenvitia.newdjoff.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		// Register saver intents
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// No save result can arrive before the receiver is registered, so the saving state
			// is reset here.
			savingFileName = "";
		}
		// Register loader intents
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.zenvitia.newdjoff.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}
		// Register updater intents
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The receivers are already unregistered, so the saver's result for this save is never
		// handled by this instance.
		saveCurrentIfChanged();
		// Break circular references
		if (cacheMap != null) {
			cacheMap.cacheStatusListener = null;
			// The listeners are detached because the map may stay in the static registry after the
			// service is gone.
			cacheMap.mapDeleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or a null action throws here. START_NOT_STICKY below means the system does
		// not restart the service with a null intent.
		final String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename means the current cache file.
				if (filename == null || filename.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						filename = currentFileName;
					}
				}
				// May only save if changes have been made to the map.
				final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				final boolean canSave = !onlyIfChanged || hasChangedSinceSave();
				if (canSave) {
					saveFile(filename);
				}
			} else // SAVE_CACHE
			{
				if (action.equals(ACTION_LOAD_CACHE)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename means the current cache file.
					if (filename == null || filename.length() == 0) {
						// With no current file either, the name stays empty, and loadFile ignores
						// it.
						if (currentFileName != null && currentFileName.length() > 0) {
							filename = currentFileName;
						}
					}
					loadFile(filename);
				} else // LOAD_CACHE
				{
					// SET_ITEM is accepted but does nothing.
					if (!action.equals(ACTION_SET_ITEM)) {
						if (action.equals(ACTION_DOWNLOAD)) {
							final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
							final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
							final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
							final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							download(fromUri, overwrite, autoplay, autoplayIntent);
						} else {
							if (action.equals(ACTION_DELETE)) {
								final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
								deleteCached(fromUri);
							} // delete action
						}// download action
					}// set item action
				}// load cache action
			}// save cache action
		} // start/downloads action
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Allow rebinding
		return true;
	}
}
