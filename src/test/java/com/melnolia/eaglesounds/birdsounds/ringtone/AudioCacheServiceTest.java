/*
 * Unit-tests AudioCacheService in two ways: through a Robolectric ServiceController, and through
 * the CacheManager its binder returns, which is how a bound client sees the cache. Each test
 * starts a fresh service. It checks item state through the manager and through the STATUS_CHANGE,
 * DELETED and ERROR local broadcasts that a TestHost records. The helpers make real files inside
 * the manager's cache path, either deletable or undeletable (a non-empty directory), and mark
 * items as cached at them. The last test covers AudioCacheMap on its own: its least-recently-used
 * bound, merging, and rejection of malformed input.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.extra;
import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.idle;
import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EAGLE = "http://sounds.invalid/eagle.mp3";
    private static final String LOON = "http://sounds.invalid/loon.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheManager cache;

    /**
     * An action is the package prefix plus "AudioCache.action." plus the name, sent explicitly to
     * AudioCacheService; AudioCacheFilesTest reuses this builder.
     */
    static Intent action(String name) {
        return new Intent(TestHost.PREFIX + "AudioCache.action." + name, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /**
     * The service starts with id 1 so that later startCommand calls can pass 2. The cast is
     * unchecked because onBind returns a plain IBinder.
     */
    @SuppressWarnings("unchecked")
    @Before
    public void startAndBind() {
        controller = Robolectric.buildService(AudioCacheService.class, action("START"))
                .create().startCommand(0, 1);
        service = controller.get();
        cache = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
    }

    /**
     * Makes the item cached at the given file, as a finished download leaves it.
     */
    private File cacheAt(String uri, File file) {
        // The path is set on the service's map directly, then flag and DOWNLOADED go through the
        // manager; after this, isItemCached reports true, as the delete tests rely on.
        service.cache.setPath(uri, file.getPath());
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    private File newFile(String name) throws IOException {
        // createNewFile must return true, so a file left over with the same name fails the test
        // here instead of later.
        File file = new File(cache.getCachePath(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * A non-empty directory, which File.delete() refuses.
     */
    private File undeletable(String name) {
        File directory = new File(cache.getCachePath(), name);
        // mkdirs creates the directory together with a child, and the child is what makes deleting
        // the directory fail.
        assertTrue(new File(directory, "inside").mkdirs());
        return directory;
    }

    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // START must already have created the "audio_cache" notification channel with this
        // user-visible name.
        assertEquals("Sound downloads", manager.getNotificationChannel("audio_cache").getName());

        cache.setItemStatus(EAGLE, CacheItem.Status.QUEUED);
        Intent downloading = new Intent(TestHost.PREFIX + "FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra(TestHost.PREFIX + "extra.FROM_URI", EAGLE);
        downloading.putExtra(TestHost.PREFIX + "extra.AUDIO_CACHE_FILENAME", "");
        // The service listens to the downloader's DOWNLOADING broadcast and moves the matching
        // QUEUED item to DOWNLOADING; idle delivers the local broadcast.
        LocalBroadcastManager.getInstance(service).sendBroadcast(downloading);
        idle();

        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(EAGLE).status);
    }

    @Test
    public void boundClientReadsAndChangesItems() {
        TestHost host = new TestHost("AudioCache.broadcast.STATUS_CHANGE");
        // For an unknown URI, getItem returns a READY item instead of null, and hasItem stays
        // false.
        assertFalse(cache.hasItem(EAGLE));
        assertEquals(CacheItem.Status.READY, cache.getItem(EAGLE).status);

        // setItemSizeAndStatus adds the item, but without the flag and DOWNLOADED it is not yet
        // cached.
        cache.setItemSizeAndStatus(EAGLE, 42, CacheItem.Status.DOWNLOADING);
        assertTrue(cache.hasItem(EAGLE));
        assertFalse(cache.isItemCached(EAGLE));
        cache.setItemSize(EAGLE, 4096);
        cache.setItemFlag(EAGLE, true);
        cache.setItemStatus(EAGLE, CacheItem.Status.DOWNLOADED);
        service.cache.setPath(EAGLE, cache.getCachePath() + "/eagle.mp3");
        // Only the two status changes send STATUS_CHANGE; the size, flag and path calls send none,
        // so exactly two broadcasts arrive.
        idle();

        assertTrue(cache.isItemCached(EAGLE));
        assertEquals(4096, cache.getItem(EAGLE).size);
        assertEquals(cache.getCachePath() + "/eagle.mp3", cache.getItemPath(EAGLE));
        // getItemFileName gives the last part of the stored path.
        assertEquals("eagle.mp3", cache.getItemFileName(EAGLE));
        assertEquals(2, host.broadcasts.size());
        assertEquals("DOWNLOADING", extra(host.broadcasts.get(0), "STATUS"));
        assertEquals("DOWNLOADED", extra(host.broadcasts.get(1), "STATUS"));
        assertEquals(EAGLE, extra(host.broadcasts.get(1), "FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.DELETED");
        File file = cacheAt(EAGLE, newFile("eagle.mp3"));

        // DELETE runs off the main thread, so idleUntil polls until DELETED arrives. By then the
        // file is gone, the item is back to READY, and the broadcast carries both the URI and the
        // path.
        controller.withIntent(action("DELETE").putExtra(TestHost.PREFIX + "extra.FROM_URI", EAGLE))
                .startCommand(0, 2);
        idleUntil(() -> host.last("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isItemCached(EAGLE));
        assertEquals(CacheItem.Status.READY, cache.getItem(EAGLE).status);
        Intent deleted = host.last("AudioCache.broadcast.DELETED");
        assertEquals(EAGLE, extra(deleted, "FROM_URI"));
        assertEquals(file.getPath(), extra(deleted, "TO_PATH"));
    }

    @Test
    public void deleteReportsAFileThatCannotBeDeleted() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
        File stuck = cacheAt(EAGLE, undeletable("eagle.mp3"));

        // deleteItem returns true for a cached item even when removing the file fails later. The
        // failure arrives as ERROR with the path, no DELETED is sent, and the item stays cached.
        // For LOON, which is not cached, deleteItem returns false.
        assertTrue(cache.deleteItem(EAGLE));
        idleUntil(() -> host.last("AudioCache.broadcast.ERROR") != null);

        assertEquals("Unable to delete file " + stuck.getPath(),
                extra(host.last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE"));
        assertNull(host.last("AudioCache.broadcast.DELETED"));
        assertTrue(cache.isItemCached(EAGLE));
        assertFalse(cache.deleteItem(LOON));
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedItemsAndTheirFiles() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
        File eagle = cacheAt(EAGLE, newFile("eagle.mp3"));
        File stuck = cacheAt(LOON, undeletable("loon.mp3"));

        // The map's bound is defaultCacheSize. EAGLE, LOON and size minus 2 queued items fill it
        // exactly, so nothing is evicted yet.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
            cache.setItemStatus("http://sounds.invalid/" + i, CacheItem.Status.QUEUED);
        }
        idle();
        assertTrue(cache.hasItem(EAGLE));
        assertNull(host.last("AudioCache.broadcast.DELETED"));

        // With size N the map holds N items. "next" makes N+1 and evicts EAGLE, the least recently
        // used; "last" then evicts LOON. EAGLE's file is deleted. LOON's stuck directory gives
        // ERROR with FILE, yet LOON still leaves the map.
        cache.setItemStatus("http://sounds.invalid/next", CacheItem.Status.QUEUED);
        cache.setItemStatus("http://sounds.invalid/last", CacheItem.Status.QUEUED);
        idle();

        assertFalse(cache.hasItem(EAGLE));
        assertFalse(eagle.exists());
        assertEquals(EAGLE, extra(host.last("AudioCache.broadcast.DELETED"), "FROM_URI"));
        assertFalse(cache.hasItem(LOON));
        Intent error = host.last("AudioCache.broadcast.ERROR");
        assertEquals(LOON, extra(error, "FILE"));
        assertEquals("Unable to delete file " + stuck.getPath(), extra(error, "ERROR_MESSAGE"));
    }

    @Test
    public void mapKeepsTheMostRecentlyUsedAndMergesCopies() throws IOException {
        // With a bound of 2, EAGLE and LOON are added, and getItem(EAGLE) then makes EAGLE the
        // most recent. Adding wren therefore evicts LOON, which shows that reads count as use.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus(EAGLE, CacheItem.Status.QUEUED);
        map.setStatus(LOON, CacheItem.Status.QUEUED);
        map.getItem(EAGLE);
        map.setStatus("http://sounds.invalid/wren.mp3", CacheItem.Status.QUEUED);
        assertTrue(map.contains(EAGLE));
        assertFalse(map.contains(LOON));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPath(EAGLE, "/sounds/eagle.mp3");
        other.setFlag(EAGLE, true);
        // mergeFrom copies EAGLE's path and flag. Clearing the flag in other afterwards leaves
        // map's EAGLE cached, so the two maps do not share item objects. wren, already in map,
        // survives the merge.
        map.mergeFrom(other);
        other.setFlag(EAGLE, false);
        assertTrue(map.isCached(EAGLE));
        assertEquals("/sounds/eagle.mp3", map.getFilePath(EAGLE));
        assertTrue(map.contains("http://sounds.invalid/wren.mp3"));

        try {
            // read must reject a line it cannot parse with an IOException that has a message; if
            // the next line runs, the bad input was accepted.
            map.read(new ByteArrayInputStream("not a cache line\n".getBytes("UTF-8")));
            throw new AssertionError("a bad cache file was read");
        } catch (IOException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
