/*
 * Tests run under Robolectric, which supplies the Android Environment and org.json classes that
 * AudioCacheMap calls. They cover four things: the merge rule, the cached rule (downloaded plus a
 * non-empty path), file paths fixed by key, and the text form round trip. Each test builds small
 * maps through the public setters.
 */
package com.zenvitia.newdjoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * A one-key map whose status stays READY.
	 */
	private static AudioCacheMap map(final String key, final String path, final boolean downloaded) {
		final AudioCacheMap result = new AudioCacheMap(null);
		result.setFilePath(key, path);
		result.setDownloaded(key, downloaded);
		return result;
	}

	@Test
	public void mergeTakesWhatIsLackingOrDownloadedOnlyInTheOther() {
		// "kept" is downloaded in both maps, so the mine path stays. "replaced" is downloaded only
		// in other, so it is copied. "new" is missing here, so it is copied.
		final AudioCacheMap map = map("kept", "/mine", true);
		map.setFilePath("replaced", "/mine");
		final AudioCacheMap other = map("kept", "/other", true);
		other.setFilePath("replaced", "/other");
		other.setDownloaded("replaced", true);
		other.setStatus("replaced", CacheItem.CacheStatus.DOWNLOADED);
		other.setFilePath("new", "/new");
		map.mergeFrom(other);
		assertEquals("/mine", map.getFilePath("kept"));
		assertEquals("/other", map.getFilePath("replaced"));
		assertTrue(map.isDownloaded("replaced"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("replaced"));
		assertEquals("/new", map.getFilePath("new"));

		// Neither side is downloaded, so the existing item is left alone.
		final AudioCacheMap notDownloaded = map("kept", "/third", false);
		notDownloaded.mergeFrom(map("kept", "/fourth", false));
		assertEquals("/third", notDownloaded.getFilePath("kept"));
	}

	@Test
	public void cachedMeansDownloadedWithAPath() {
		assertTrue(map("k", "/file", true).isCached("k"));
		// An empty path fails the cached rule even when the item is downloaded.
		assertFalse(map("k", "", true).isCached("k"));
		assertFalse(map("k", "/file", false).isCached("k"));
		// An unknown key gets an empty item, which is never cached.
		assertFalse(map("k", "/file", true).isCached("unknown"));
	}

	@Test
	public void filePathIsFixedPerKeyAndInTheDirectory() {
		final AudioCacheMap map = new AudioCacheMap(null);
		// The same URL always yields the same hashed name, and the parent folder is
		// getDirectory().
		final String path = map.makeFilePath("http://host/a.mp3");
		assertEquals(path, map.makeFilePath("http://host/a.mp3"));
		assertNotEquals(path, map.makeFilePath("http://host/b.mp3"));
		assertEquals(map.getDirectory(), new File(path).getParent());
	}

	@Test
	public void textFormKeepsPathDownloadedAndStatus() throws Exception {
		final AudioCacheMap map = map("http://host/a", "/a", true);
		map.setStatus("http://host/a", CacheItem.CacheStatus.DOWNLOADED);
		// setStatus alone creates "b" with an empty path and downloaded false, and the text form
		// keeps all three fields.
		map.setStatus("http://host/b", CacheItem.CacheStatus.ERROR);
		final AudioCacheMap read = AudioCacheMap.fromText(map.toText());
		assertEquals("/a", read.getFilePath("http://host/a"));
		assertTrue(read.isDownloaded("http://host/a"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, read.getStatus("http://host/a"));
		assertFalse(read.isDownloaded("http://host/b"));
		assertEquals(CacheItem.CacheStatus.ERROR, read.getStatus("http://host/b"));
	}
}
