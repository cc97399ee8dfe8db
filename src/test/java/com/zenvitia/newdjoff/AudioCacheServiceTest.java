/*
 * The tests start AudioCacheService through the host and check its effects from outside. They look
 * at the notification channel and the receivers registered with LocalBroadcastManager. They check
 * that deleting a cached file sends a broadcast and resets its item, and that a failed delete
 * reports an error. They also check a bound client's setters and status listener. Results that
 * arrive later are awaited with host.runUntil until the matching local broadcast shows up.
 */
package com.zenvitia.newdjoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * One host per test, closed in tearDown.
	 */
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void startCreatesTheChannelAndRegistersTheFourReceivers() throws Exception {
		final AudioCacheService service = host.start(AudioCacheService.ACTION_START);
		final NotificationChannel channel = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel("audio_cache");
		assertEquals(service.getString(R.string.audio_manager_notification_channel), channel.getName());
		// LocalBroadcastManager has no public way to list its receivers, so its private mReceivers
		// map is read by reflection; its keys are the receiver objects.
		final Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		final Set<String> names = new HashSet<>();
		for (final Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(service))).keySet()) {
			names.add(receiver.getClass().getSimpleName());
		}
		// containsAll allows other receivers to be registered as well.
		assertTrue(names.containsAll(List.of("AudioCacheSaverReceiver", "AudioCacheLoaderReceiver",
				"FileDownloaderReceiver", "AudioCacheUpdaterReceiver")));
	}

	private AudioCacheService serviceWithCachedFile(final String key, final File file) {
		final AudioCacheService service = host.start(AudioCacheService.ACTION_START);
		// The path goes straight into cacheMap; the downloaded flag and status go through the
		// service, so the key counts as cached.
		service.cacheMap.setFilePath(key, file.getAbsolutePath());
		service.setItemDownloaded(key, true);
		service.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		return service;
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final File file = new File(host.application.getFilesDir(), "song.mp3");
		assertTrue(file.createNewFile());
		final AudioCacheService service = serviceWithCachedFile("http://host/song.mp3", file);
		host.start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/song.mp3"));
		// The delete ends later, so the test waits for its DELETED broadcast.
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_DELETED) != null);
		final Intent deleted = host.broadcast(AudioCacheService.ACTION_DELETED);
		assertEquals("http://host/song.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getAbsolutePath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		// After the delete the item is back to not downloaded and READY.
		assertFalse(service.isDownloaded("http://host/song.mp3"));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://host/song.mp3").status);
	}

	@Test
	public void deleteRefusesAnUncachedKeyAndReportsAFileThatStays() throws Exception {
		// File.delete fails on a folder that still holds a file, so this cached path can never be
		// removed.
		final File folder = new File(host.application.getFilesDir(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		final AudioCacheService service = serviceWithCachedFile("http://host/folder", folder);
		// An unknown key and a key that is not downloaded are both refused with false, and the
		// folder is left as it was.
		assertFalse(service.deleteCached("http://host/other"));
		service.setItemDownloaded("http://host/folder", false);
		assertFalse(service.deleteCached("http://host/folder"));
		assertTrue(folder.exists());

		service.setItemDownloaded("http://host/folder", true);
		// true only means the delete was started; the failure arrives as an ERROR broadcast naming
		// the path, and the item stays downloaded.
		assertTrue(service.deleteCached("http://host/folder"));
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_ERROR) != null);
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
				host.broadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isDownloaded("http://host/folder"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSetsAndReadsItems() {
		final AudioCacheService started = host.start(AudioCacheService.ACTION_START);
		// The binder hands back the service itself; the cast is unchecked because of the generic
		// type.
		final AudioCacheService service = ((ServiceBinder<AudioCacheService>) started.onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<>();
		service.setCacheStatusListener((key, status) -> heard.add(key + " " + status));

		service.setItemStatus("http://host/a", CacheItem.CacheStatus.QUEUED);
		service.setItemProgress("http://host/a", 40);
		service.setItemDownloaded("http://host/a", true);
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_STATUS_CHANGE) != null);
		final Intent change = host.broadcast(AudioCacheService.ACTION_STATUS_CHANGE);
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals("http://host/a", change.getStringExtra(AudioCacheService.EXTRA_FILE));
		// Only the status change reaches the listener; setting progress and the downloaded flag
		// reports nothing.
		assertEquals(List.of("http://host/a QUEUED"), heard);
		assertEquals(40, service.getItem("http://host/a").progress);
		assertTrue(service.isDownloaded("http://host/a"));
		// Downloaded without a file path does not count as cached.
		assertFalse(service.isCached("http://host/a"));

		// An unknown key reads as an empty item: READY, not downloaded, with an empty path.
		final CacheItem unknown = service.getItem("http://host/unknown");
		assertEquals(CacheItem.CacheStatus.READY, unknown.status);
		assertFalse(unknown.downloaded);
		assertEquals("", service.getFilePath("http://host/unknown"));
	}
}
