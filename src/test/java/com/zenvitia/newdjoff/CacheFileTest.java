/*
 * Tests how AudioCacheService saves, loads, switches and preloads its cache files. Each test
 * drives the service through a ServiceHost: it changes files, sends intents or calls methods, then
 * runs runUntil until a broadcast or file state appears. It then reads the written file back with
 * AudioCacheLoader.readText and AudioCacheMap.fromText. tearDown closes the host after each test.
 */
package com.zenvitia.newdjoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// Saving, loading, switching and preloading cache files. The map registry is static, so each
// test uses names of its own.
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Gives each key a file path of "/cache/" plus the key's hashCode and marks it downloaded, so
	 * a load can be checked against an exact path.
	 */
	private void writeMap(final String filename, final String... keys) throws Exception {
		final AudioCacheMap map = new AudioCacheMap(null);
		for (final String key : keys) {
			map.setFilePath(key, "/cache/" + key.hashCode());
			map.setDownloaded(key, true);
		}
		// writeText reports success as a boolean, so a failed write stops the test here.
		assertTrue(AudioCacheSaver.writeText(host.application.getFileStreamPath(filename), map.toText()));
	}

	// Starts the service with a current cache file that has no file yet: its load answers ERROR.
	private AudioCacheService startWithMissingFile(final String filename) {
		final AudioCacheService result = host.start(AudioCacheService.ACTION_START);
		result.changeFile(filename);
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_ERROR) != null);
		return result;
	}

	private boolean saved(final String filename) {
		final Intent saved = host.broadcast(AudioCacheService.ACTION_SAVED);
		// Matching the filename extra keeps a SAVED broadcast for another file from satisfying the
		// wait.
		return saved != null && filename.equals(saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void saveWritesTheMapOnlyIfChanged() throws Exception {
		final AudioCacheService service = host.start(AudioCacheService.ACTION_START);
		service.setItemStatus("http://host/a", CacheItem.CacheStatus.QUEUED);
		// Without EXTRA_ONLY_IF_CHANGED the save writes even though nothing changed since the last
		// one.
		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "save"));
		host.runUntil(() -> saved("save"));
		final File file = service.getFileStreamPath("save");
		assertEquals(CacheItem.CacheStatus.QUEUED,
				AudioCacheMap.fromText(AudioCacheLoader.readText(file)).getStatus("http://host/a"));

		// With the file deleted, its reappearance would show that the next save wrote it.
		assertTrue(file.delete());
		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "save")
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		// The service queued no further start, and the file is still absent, so an unchanged map
		// is not written.
		assertNull(shadowOf(host.application).peekNextStartedService());
		assertFalse(file.exists());

		// A file other than the current one is not overwritten with the current map.
		service.changeFile("saveCurrent");
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_ERROR) != null);
		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saveOther"));
		assertNull(shadowOf(host.application).peekNextStartedService());
	}

	@Test
	public void loadGivesTheItemsBackOrAnError() throws Exception {
		// The current file is now "load", so the LOAD_CACHE intent below names the current file.
		final AudioCacheService service = startWithMissingFile("load");

		writeMap("load", "http://host/a", "http://host/b");
		host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "load"));
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_LOADED) != null);
		assertEquals("load", host.broadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached("http://host/a"));
		// The loaded path is the one writeMap stored for that key.
		assertEquals("/cache/" + "http://host/b".hashCode(), service.getItem("http://host/b").filePath);

		// Clearing removes the ERROR from startWithMissingFile, so the wait below can only be met
		// by the failed parse.
		host.broadcasts.clear();
		assertTrue(AudioCacheSaver.writeText(service.getFileStreamPath("load"), "not a map"));
		host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "load"));
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_ERROR) != null);
	}

	@Test
	public void changeFileSavesTheOldMapAndSwitches() throws Exception {
		final AudioCacheService service = startWithMissingFile("switchA");
		service.setItemStatus("http://host/a", CacheItem.CacheStatus.QUEUED);
		// Switching away from switchA writes its map, which holds the QUEUED item, to switchA.
		service.changeFile("switchB");
		host.runUntil(() -> saved("switchA"));
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.fromText(
				AudioCacheLoader.readText(service.getFileStreamPath("switchA"))).getStatus("http://host/a"));
		// After the switch the item still resolves, but its status reads READY, not QUEUED.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://host/a").status);

		// Switching back restores QUEUED from switchA's file, and the check runs with no runUntil
		// between.
		service.changeFile("switchA");
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://host/a").status);
	}

	@Test
	public void preloadMergesAndDeletesTheFileOrMarksItMissing() throws Exception {
		final AudioCacheService service = startWithMissingFile("preloadCurrent");
		service.setItemStatus("http://host/current", CacheItem.CacheStatus.QUEUED);
		writeMap("preloadOther", "http://host/other");
		final File other = service.getFileStreamPath("preloadOther");
		service.preloadFile("preloadOther");
		// The wait needs both the LOADED broadcast and the deletion of preloadOther, since the two
		// may finish in either order.
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_LOADED) != null && !other.exists());
		assertEquals("preloadOther",
				host.broadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached("http://host/other"));
		// Merging leaves the current map's own item at QUEUED.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://host/current").status);
		// The not-found flag is set for the preloaded file even though it loaded, after which the
		// file is gone.
		assertTrue(service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_preloadOther", false));

		service.preloadFile("preloadMissing");
		host.runUntil(() -> service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_preloadMissing", false));
		// A second preload of a file already flagged queues no start.
		service.preloadFile("preloadMissing");
		assertNull(shadowOf(host.application).peekNextStartedService());
	}
}
