/*
 * Checks that AudioCacheService writes a cache map to an app-private file and reads it back. The
 * service is driven with START, SAVE_CACHE and LOAD_CACHE intents on a Robolectric controller, and
 * TestHost.runStartedServices runs the services that the code starts. Results are read from the
 * SAVED, LOADED and ERROR local broadcasts, which the TestHost records. The map registry behind
 * registerCacheMap and getCacheMap is static and shared by all tests, so setup clears the "sounds"
 * entry first. saveSounds is the shared fixture: it fills a map with one downloaded item and one
 * queued item, then saves it.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.extra;
import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * These URIs use the reserved .invalid domain and serve only as item keys here.
     */
    private static final String EAGLE = "http://sounds.invalid/eagle.mp3";
    private static final String LOON = "http://sounds.invalid/loon.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;

    /**
     * The TestHost is built after the registry is cleared and before any service starts, so it
     * records every broadcast of the test.
     */
    @Before
    public void forgetRegisteredMaps() {
        // The registry is static and outlives a test, as it outlives a service in the app
        AudioCacheService.registerCacheMap("sounds", null);
        host = new TestHost("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.ERROR");
    }

    /**
     * Runs create and then startCommand with start id 1, so later commands on the same controller
     * pass ids 2 and 3.
     */
    private static ServiceController<AudioCacheService> start() {
        return Robolectric.buildService(AudioCacheService.class,
                AudioCacheServiceTest.action("START")).create().startCommand(0, 1);
    }

    /**
     * The FILENAME extra names both the registered map and the private file under
     * getFileStreamPath, as the load test checks.
     */
    private static Intent request(String action, String fileName) {
        return AudioCacheServiceTest.action(action)
                .putExtra(TestHost.PREFIX + "extra.FILENAME", fileName);
    }

    /**
     * Saves EAGLE, downloaded at /sounds/eagle.mp3, and LOON, queued, to the file "sounds".
     */
    private void saveSounds() throws Exception {
        ServiceController<AudioCacheService> controller = start();
        AudioCacheService service = controller.get();
        service.switchCache("sounds", true);
        // Path, flag, size and DOWNLOADED status together describe a finished download; each of
        // them is checked again after loading.
        service.cache.setPath(EAGLE, "/sounds/eagle.mp3");
        service.setItemFlag(EAGLE, true);
        service.setItemSizeAndStatus(EAGLE, 20000, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(LOON, CacheItem.Status.QUEUED);

        // The command starts a worker service, and runStartedServices hands that intent to its
        // IntentService and delivers the SAVED broadcast.
        controller.withIntent(request("SAVE_CACHE", "sounds")).startCommand(0, 2);
        runStartedServices();
        assertEquals("sounds", extra(host.last("AudioCache.broadcast.SAVED"), "FILENAME"));

        // The list is cleared first so that the earlier SAVED cannot satisfy the null check; a
        // save with ONLY_IF_CHANGED and no edits in between must start no service at all.
        host.broadcasts.clear();
        controller.withIntent(request("SAVE_CACHE", "sounds")
                .putExtra(TestHost.PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertTrue(runStartedServices().isEmpty());
        assertNull(host.last("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void saveWritesThePrivateFileThatLoadReads() throws Exception {
        saveSounds();
        assertTrue(app.getFileStreamPath("sounds").exists());
        AudioCacheMap saved = AudioCacheService.getCacheMap("sounds");

        // A freshly started service does the load, so the data has to come from the file that
        // saveSounds wrote.
        start().withIntent(request("LOAD_CACHE", "sounds")).startCommand(0, 2);
        runStartedServices();

        AudioCacheMap loaded = AudioCacheService.getCacheMap("sounds");
        // assertNotSame shows that the map was rebuilt from the file and registered in place of
        // the saved instance.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(EAGLE));
        assertEquals("/sounds/eagle.mp3", loaded.getFilePath(EAGLE));
        assertEquals(20000, loaded.getItem(EAGLE).size);
        assertEquals(CacheItem.Status.QUEUED, loaded.getItem(LOON).status);
    }

    @Test
    public void switchingInAFreshAppBringsTheSavedItemsBackLive() throws Exception {
        saveSounds();
        // Clearing the registry after saving acts like a new process, so switchCache has to read
        // the file.
        AudioCacheService.registerCacheMap("sounds", null);
        AudioCacheService service = start().get();

        service.switchCache("sounds", true);
        // Items changed before the load finishes must survive it: wren is added and LOON moves to
        // DOWNLOADING, and the checks below expect these live values to win while EAGLE comes from
        // the file.
        service.setItemStatus("http://sounds.invalid/wren.mp3", CacheItem.Status.QUEUED);
        service.setItemStatus(LOON, CacheItem.Status.DOWNLOADING);
        // EAGLE is not cached until the started loader runs, which shows that switchCache loads in
        // the background.
        assertFalse(service.isItemCached(EAGLE));
        runStartedServices();

        assertEquals("sounds", extra(host.last("AudioCache.broadcast.LOADED"), "FILENAME"));
        assertTrue(service.isItemCached(EAGLE));
        assertEquals("/sounds/eagle.mp3", service.getItemPath(EAGLE));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(EAGLE).status);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(LOON).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://sounds.invalid/wren.mp3").status);
        assertEquals(service.cache, AudioCacheService.getCacheMap("sounds"));
    }

    @Test
    public void missingAndUnreadableFilesAreErrors() throws Exception {
        AudioCacheService service = start().get();
        service.switchCache("sounds", true);
        runStartedServices();
        assertNotNull(host.last("AudioCache.broadcast.ERROR"));
        assertNull(host.last("AudioCache.broadcast.LOADED"));
        assertFalse(service.hasItem(EAGLE));

        host.broadcasts.clear();
        // Plain text under a new name must fail too; mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = app.openFileOutput("broken", 0)) {
            out.write("not a cache file".getBytes());
        }
        service.loadCache("broken");
        runStartedServices();
        assertNotNull(host.last("AudioCache.broadcast.ERROR"));
        // A failed load registers nothing under the file's name.
        assertNull(AudioCacheService.getCacheMap("broken"));
    }

    @Test
    public void loaderEchoesAMergeAndDeleteRequest() throws Exception {
        saveSounds();
        TestHost loader = new TestHost("AudioCacheLoader.broadcast.LOADED");
        // The loader is started directly with MERGE_AND_DELETE, and its own LOADED broadcast must
        // carry that flag back unchanged.
        Intent intent = new Intent(app, AudioCacheLoader.class)
                .putExtra(TestHost.PREFIX + "extra.FILENAME", "sounds")
                .putExtra(TestHost.PREFIX + "extra.MERGE_AND_DELETE", true);

        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        // handleIntent runs synchronously, and idle then delivers the local broadcast posted to
        // the main looper.
        TestHost.idle();

        assertTrue(loader.last("AudioCacheLoader.broadcast.LOADED")
                .getBooleanExtra(TestHost.PREFIX + "extra.MERGE_AND_DELETE", false));
    }
}
