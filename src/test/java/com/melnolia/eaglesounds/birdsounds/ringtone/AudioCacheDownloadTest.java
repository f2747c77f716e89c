/*
 * Robolectric tests for downloads made through AudioCacheService. Before each test, a loopback
 * HTTP server is set up with fixed byte bodies and a started service is built. Each test requests
 * downloads through the service's intent or method API. It then runs the started services queued
 * by TestHost and checks the results: item statuses, the bytes written under the cache path, local
 * broadcasts, foreground state and the cache map persisted to app files. The last two tests switch
 * caches while a download is pending, and check where its outcome lands.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.extra;
import static com.melnolia.eaglesounds.birdsounds.ringtone.TestHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Static, so it is refilled before every test. Index 300 holds (byte) 300, which is 44, so the
     * body is a repeating byte pattern rather than zeros.
     */
    private static final byte[] EAGLE = new byte[20000];
    private static final byte[] LOON = "loon call".getBytes();

    private HttpServer server;
    private AudioCacheService service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveAndStart() throws Exception {
        for (int i = 0; i < EAGLE.length; i++) {
            EAGLE[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and uri() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/eagle.mp3", "audio/mpeg", EAGLE);
        serve("/loon.mp3", "audio/mpeg", LOON);
        // Returned with status 200 like the audio routes, so only its content type and body set it
        // apart; the tests still expect this download to end in ERROR.
        serve("/error.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        // The service is created and started once with startId 1, and later direct onStartCommand
        // calls continue from startId 2.
        service = Robolectric.buildService(AudioCacheService.class,
                AudioCacheServiceTest.action("START")).create().startCommand(0, 1).get();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is fixed and known, so the client gets a Content-Length; no body here is
            // empty, which HttpServer would treat as chunked.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE");
        List<Integer> progressShown = new ArrayList<>();
        // Each progress broadcast records the maximum of the download notification's progress bar
        // at that moment.
        IntentFilter progress = new IntentFilter(TestHost.PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The name given here is the app file that the cache map is persisted to, read back below.
        service.switchCache("downloads", true);

        service.onStartCommand(AudioCacheServiceTest.action("DOWNLOAD")
                .putExtra(TestHost.PREFIX + "extra.FROM_URI", uri("/eagle.mp3"))
                .putExtra(TestHost.PREFIX + "extra.AUTOPLAY", true)
                .putExtra(TestHost.PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        // Nothing has run yet, so the intent request is only queued.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri("/eagle.mp3")).status);
        assertTrue(service.downloadItem(uri("/loon.mp3")));
        // Both downloads run here, eagle first because it was queued first.
        runStartedServices();

        for (String path : new String[] {"/eagle.mp3", "/loon.mp3"}) {
            assertTrue(service.isItemCached(uri(path)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri(path)).status);
            assertEquals(service.getCachePath(), new File(service.getItemPath(uri(path))).getParent());
        }
        assertArrayEquals(EAGLE, Files.readAllBytes(new File(service.getItemPath(uri("/eagle.mp3"))).toPath()));
        assertArrayEquals(LOON, Files.readAllBytes(new File(service.getItemPath(uri("/loon.mp3"))).toPath()));
        // Loon was queued second, so its DOWNLOADED broadcast is the last one.
        assertEquals(uri("/loon.mp3"), extra(host.last("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
        assertEquals(service.getItemPath(uri("/loon.mp3")),
                extra(host.last("AudioCache.broadcast.DOWNLOADED"), "TO_PATH"));
        // Only the eagle request carried an autoplay intent, and it is the first broadcast sent to
        // the app.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The bar's maximum equals the 20000-byte length the server announced for eagle.
        assertEquals(EAGLE.length, (int) progressShown.get(0));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reading the saved file into a fresh map shows both entries were persisted, not only held
        // in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput("downloads")) {
            saved.read(in);
        }
        assertTrue(saved.isCached(uri("/eagle.mp3")) && saved.isCached(uri("/loon.mp3")));

        // A repeat request is still accepted, but it is answered with ALREADY_IN_CACHE instead of
        // a new download, so idling is enough.
        assertTrue(service.downloadItem(uri("/loon.mp3")));
        TestHost.idle();
        assertEquals(uri("/loon.mp3"),
                extra(host.last("AudioCache.broadcast.ALREADY_IN_CACHE"), "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedFailedAndCancelledDownloads() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.ERROR");
        // An empty URI is refused before any foreground notification is posted.
        assertFalse(service.downloadItem(""));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // One route returns 200 with HTML and the other has no context, so the server answers 404;
        // both must end as ERROR with nothing cached.
        for (String path : new String[] {"/error.html", "/missing.mp3"}) {
            // Cleared so that last() sees only this iteration's broadcast.
            host.broadcasts.clear();
            assertTrue(service.downloadItem(uri(path)));
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(path)).status);
            assertNotNull(host.last("AudioCache.broadcast.ERROR"));
            assertFalse(service.isItemCached(uri(path)));
        }

        assertTrue(service.downloadItem(uri("/loon.mp3")));
        // The downloader is destroyed before its intent is handled, which makes this download end
        // as CANCELLED.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader stopped = Robolectric.buildIntentService(FileDownloader.class, request)
                .create().destroy().get();
        stopped.onHandleIntent(request);
        TestHost.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri("/loon.mp3")).status);
        // A cancelled download leaves no partial file in the cache directory.
        assertEquals(0, new File(service.getCachePath()).list().length);

        // With no active network, the request is refused and the service drops out of the
        // foreground.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(uri("/eagle.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        TestHost host = new TestHost("AudioCache.broadcast.DOWNLOADED");
        service.switchCache("first", true);
        assertTrue(service.downloadItem(uri("/eagle.mp3")));
        // The switch happens while the eagle download is still pending in the first cache.
        service.switchCache("second", false);

        List<Intent> handled = runStartedServices();

        // The second-to-last handled intent targets AudioCacheUpdater, which is where the finished
        // download is expected to be recorded.
        assertEquals(AudioCacheUpdater.class.getName(),
                handled.get(handled.size() - 2).getComponent().getClassName());
        // The item belongs to the first cache, so the now-active second cache does not hold it.
        assertFalse(service.hasItem(uri("/eagle.mp3")));
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput("first")) {
            first.read(in);
        }
        assertTrue(first.isCached(uri("/eagle.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri("/eagle.mp3")).status);
        assertArrayEquals(EAGLE, Files.readAllBytes(new File(first.getFilePath(uri("/eagle.mp3"))).toPath()));
        assertEquals(uri("/eagle.mp3"), extra(host.last("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
    }

    @Test
    public void downloadEndingAfterASwitchWithAnErrorOrCancelIsNoLongerPending() throws Exception {
        service.switchCache("first", true);
        // Cleared so that the next two started services are the two downloads, in request order.
        shadowOf(app).clearStartedServices();
        assertTrue(service.downloadItem(uri("/error.html")));
        assertTrue(service.downloadItem(uri("/loon.mp3")));
        service.switchCache("second", false);

        Intent failing = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, failing).create().get().onHandleIntent(failing);
        Intent cancelled = shadowOf(app).getNextStartedService();
        // Destroyed before handling, so this one is cancelled while the first one fails.
        Robolectric.buildIntentService(FileDownloader.class, cancelled).create().destroy().get()
                .onHandleIntent(cancelled);
        TestHost.idle();

        assertTrue(shadowOf(service).isForegroundStopped());
        // Neither old request is still pending, so each URI can be requested again and is queued
        // afresh.
        for (String path : new String[] {"/error.html", "/loon.mp3"}) {
            assertTrue(service.downloadItem(uri(path)));
            assertEquals(CacheItem.Status.QUEUED, service.getItem(uri(path)).status);
        }
    }
}
