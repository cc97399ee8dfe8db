package com.zenvitia.newdjoff;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Maps an audio URL (the key) to its CacheItem. Used on the main thread; the saver, loader and
// updater pass it on in its text form.
public class AudioCacheMap
{
	// Told of a cached file of the map that has been deleted, or could not be.
	public interface MapDeleteListener {
		void onDeleted(String key, String filePath, boolean ok);
	}

	// A shared map that holds nothing.
	public static final AudioCacheMap Empty = new AudioCacheMap(null);

	MapDeleteListener mapDeleteListener;
	AudioCacheListener.CacheStatusListener cacheStatusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(final MapDeleteListener mapDeleteListener) {
		this.mapDeleteListener = mapDeleteListener;
	}

	public boolean isDownloaded(final String key) {
		final boolean result = findItem(key).downloaded;
		return result;
	}

	// Cached means downloaded to a known file path.
	public boolean isCached(final String key) {
		final CacheItem item = findItem(key);
		// filePath starts as the empty string, so an item marked downloaded without a path isn't
		// cached.
		final boolean result = item.downloaded && item.filePath.length() > 0;
		return result;
	}

	public CacheItem.CacheStatus getStatus(final String key) {
		final CacheItem.CacheStatus result = findItem(key).status;
		return result;
	}

	public String getFilePath(final String key) {
		final String result = findItem(key).filePath;
		return result;
	}

	// The key's item, or an empty one for a key the map doesn't hold.
	public CacheItem findItem(final String key) {
		// The empty item is not stored, so setting its fields changes nothing in the map. Setters
		// go through makeItem.
		CacheItem result = items.get(key);
		if (result == null) {
			result = CacheItem.empty();
		}
		return result;
	}

	// The key's item, made for a new key.
	private CacheItem makeItem(final String key) {
		CacheItem result = items.get(key);
		if (result == null) {
			result = CacheItem.empty();
			items.put(key, result);
		}
		return result;
	}

	// cacheStatusListener is told only when the status changes.
	public void setStatus(final String key, final CacheItem.CacheStatus status) {
		final CacheItem item = makeItem(key);
		// A new item starts READY, so setting READY on an unknown key adds the item but tells no
		// one.
		if (item.status != status) {
			item.status = status;
			if (cacheStatusListener != null) {
				cacheStatusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setDownloaded(final String key, final boolean downloaded) {
		makeItem(key).downloaded = downloaded;
	}

	public void setProgress(final String key, final int progress) {
		makeItem(key).progress = progress;
	}

	public void setFilePath(final String key, final String filePath) {
		makeItem(key).filePath = filePath;
	}

	// The folder on the device's storage that downloaded files go to.
	public String getDirectory() {
		final String result = new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
		return result;
	}

	// A file in getDirectory() named by the SHA-256 of the key: the same key always gives the same
	// path, and two keys two paths.
	public String makeFilePath(final String key) {
		final StringBuilder name = new StringBuilder();
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			for (final byte value : digest) {
				// Two hex digits per byte, with negative bytes taken as unsigned. The 32 bytes of
				// a digest give a 64-character name.
				name.append(String.format("%02x", value));
			}
		} catch (final NoSuchAlgorithmException exn) {
			// Every Java platform has SHA-256.
			throw new IllegalStateException(exn);
		}
		final String result = new File(getDirectory(), name.toString()).getAbsolutePath();
		return result;
	}

	// Copies in the other map's items that this one lacks, or holds as not downloaded where the
	// other holds them downloaded.
	public void mergeFrom(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final CacheItem item = items.get(entry.getKey());
			final CacheItem otherItem = entry.getValue();
			// An item that is downloaded here is never replaced, even by a downloaded one with
			// another path.
			if (item == null || (!item.downloaded && otherItem.downloaded)) {
				final CacheItem copy = makeItem(entry.getKey());
				copy.filePath = otherItem.filePath;
				copy.downloaded = otherItem.downloaded;
				copy.status = otherItem.status;
				copy.progress = otherItem.progress;
			}
		}
	}

	// The text form of a cache file: a JSON object from each key to its item's file path,
	// downloaded flag and status.
	public String toText() throws JSONException {
		final JSONObject object = new JSONObject();
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final JSONObject item = new JSONObject();
			// progress is not written, so a map read back has progress 0 for every item.
			item.put("filePath", entry.getValue().filePath);
			item.put("downloaded", entry.getValue().downloaded);
			item.put("status", entry.getValue().status.name());
			object.put(entry.getKey(), item);
		}
		final String result = object.toString();
		return result;
	}

	// Reads the text form; text that isn't a map throws JSONException, an unknown status
	// IllegalArgumentException.
	public static AudioCacheMap fromText(final String text) throws JSONException {
		final AudioCacheMap result = new AudioCacheMap(null);
		final JSONObject object = new JSONObject(text);
		final Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			// Each value must be an object holding all three fields, or this throws JSONException.
			final JSONObject item = object.getJSONObject(key);
			final CacheItem cacheItem = result.makeItem(key);
			cacheItem.filePath = item.getString("filePath");
			cacheItem.downloaded = item.getBoolean("downloaded");
			// valueOf needs the exact constant name, as toText writes it with name().
			cacheItem.status = CacheItem.CacheStatus.valueOf(item.getString("status"));
		}
		return result;
	}
}
