/*
 * Tests AudioCacheService downloads against a local HttpServer. The server answers each path with
 * the bytes "body of " plus the path. It sends 404 for paths starting with /missing and text/html
 * for paths ending in .html. It blocks paths starting with /held on the release latch. Tests start
 * downloads by intent or by downloadFile and drive them with host.runUntil. They check item
 * statuses, files on disk, recorded broadcasts and the foreground state through Robolectric
 * shadows.
 */
package com.zenvitia.newdjoff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Downloads from an HTTP server on 127.0.0.1 that each test starts and stops.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final ServiceHost host = new ServiceHost();
	/**
	 * Held requests wait on this latch until a test or tearDown counts it down, for at most 10
	 * seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/held")) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (final InterruptedException exn) {
					// Restores the interrupt flag; the response is still sent afterwards.
					Thread.currentThread().interrupt();
				}
			}
			final byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A 404 still carries the body, with its length declared up front.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			} catch (final IOException exn) {
				// The client hung up.
			}
		});
		server.start();
		service = host.start(AudioCacheService.ACTION_START);
	}

	@After
	public void tearDown() {
		// Counting down first lets any handler still waiting on the latch return before the server
		// stops.
		release.countDown();
		server.stop(0);
		host.close();
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * True when any recorded DOWNLOADED broadcast carries the key as its EXTRA_FROM_URI, for
	 * example url("/a.mp3").
	 */
	private boolean downloaded(final String key) {
		for (final Intent intent : host.broadcasts) {
			if (AudioCacheService.ACTION_DOWNLOADED.equals(intent.getAction()) &&
					key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsTwoFilesThenSaves() throws Exception {
		service.changeFile("downloads");
		final Intent played = new Intent("test.PLAY");
		// The test expects this PendingIntent's action to be the first application broadcast once
		// the autoplay download finishes.
		final PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, played, PendingIntent.FLAG_IMMUTABLE);
		// One download arrives as an intent and the other through downloadFile, so both entry
		// points are covered.
		host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3"))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
		assertTrue(service.downloadFile(url("/b.mp3")));
		final ShadowService foreground = shadowOf(service);
		// While downloads run the service holds a foreground notification.
		assertNotNull(foreground.getLastForegroundNotification());
		assertFalse(foreground.isForegroundStopped());

		host.runUntil(() -> downloaded(url("/a.mp3")) && downloaded(url("/b.mp3")) &&
				host.broadcast(AudioCacheService.ACTION_SAVED) != null);
		assertNotNull(host.broadcast(AudioCacheService.ACTION_DOWNLOADING));
		for (final String path : new String[] {"/a.mp3", "/b.mp3"}) {
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url(path)).status);
			assertTrue(service.isCached(url(path)));
			assertArrayEquals(("body of " + path).getBytes(StandardCharsets.UTF_8),
					Files.readAllBytes(new File(service.getFilePath(url(path))).toPath()));
		}
		// Foreground ends only once both downloads and the save are done.
		assertTrue(foreground.isForegroundStopped());
		assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());

		// A URL already cached still returns true, and the service answers with ALREADY_IN_CACHE.
		assertTrue(service.downloadFile(url("/a.mp3")));
		host.runUntil(() -> host.broadcast(AudioCacheService.ACTION_ALREADY_IN_CACHE) != null);
		assertTrue(foreground.isForegroundStopped());
	}

	@Test
	public void errorsOfTheServerAndNoConnection() {
		service.changeFile("errors");
		assertTrue(service.downloadFile(url("/missing.mp3")));
		host.runUntil(() -> service.getItem(url("/missing.mp3")).status == CacheItem.CacheStatus.ERROR);
		assertTrue(host.broadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
		assertTrue(service.downloadFile(url("/page.html")));
		host.runUntil(() -> service.getItem(url("/page.html")).status == CacheItem.CacheStatus.ERROR);
		// The error text names the rejected content type, and no file is left at the item's path.
		assertTrue(host.broadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// With no active network, downloadFile returns false and queues no start.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(url("/c.mp3")));
		assertNull(shadowOf(host.application).peekNextStartedService());
	}

	@Test
	public void cancelStopsAHeldDownload() {
		service.changeFile("cancel");
		assertTrue(service.downloadFile(url("/held.mp3")));
		// The held request keeps the item DOWNLOADING, so the cancel hits a running download.
		host.runUntil(() -> service.getItem(url("/held.mp3")).status == CacheItem.CacheStatus.DOWNLOADING);
		service.cancelDownload(url("/held.mp3"));
		host.runUntil(() -> service.getItem(url("/held.mp3")).status == CacheItem.CacheStatus.CANCELLED);
		// The partly written file is removed on cancel.
		assertFalse(new File(service.getFilePath(url("/held.mp3"))).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
		service.changeFile("earlier");
		assertTrue(service.downloadFile(url("/held.mp3")));
		host.runUntil(() -> service.getItem(url("/held.mp3")).status == CacheItem.CacheStatus.DOWNLOADING);
		// The path is read while "earlier" is still current, for comparison with what gets written
		// into its file.
		final String path = service.getFilePath(url("/held.mp3"));
		service.changeFile("later");
		// The held download finishes only after the switch to "later".
		release.countDown();
		host.runUntil(() -> downloaded(url("/held.mp3")) && shadowOf(service).isForegroundStopped());
		final AudioCacheMap earlier = AudioCacheMap.fromText(AudioCacheLoader.readText(service.getFileStreamPath("earlier")));
		assertTrue(earlier.isCached(url("/held.mp3")));
		assertEquals(path, earlier.getFilePath(url("/held.mp3")));
		// The finished download is recorded in the earlier file, not in the current map.
		assertFalse(service.isDownloaded(url("/held.mp3")));
	}
}
