/*
 * Drives PlaylistManager, an IntentService, through its SAVE, LOAD, EXPAND and CANCEL actions.
 * Each test checks the local broadcasts sent, the current playlist set, and the status kept in
 * shared preferences. setUp installs a small playlist built by Playlist.Expander as the current
 * one, so SAVE always has something to write. handle runs one intent to completion and then idles
 * the main looper so the broadcasts reach the TestHost. readStatus and the isLoading, isSaving and
 * isExpanding checks read the status that the last operation stored.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import static com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;

    @Before
    public void setUp() {
        // The constants come from the static import of PlaylistManager, and TestHost accepts them
        // with or without its package prefix.
        host = new TestHost(BROADCAST_LOAD, BROADCAST_NOT_LOAD, BROADCAST_EXPANDED, BROADCAST_SAVED,
                BROADCAST_ERROR);
        Playlist.Expander expander = new Playlist.Expander("birds", "Bird calls");
        expander.description = "Calls of the wild";
        expander.version = 3;
        // The current playlist is static state, so each test resets it here, whatever the previous
        // test left.
        setCurrentPlaylist(expander.build());
    }

    private static Intent request(String action, String fileName) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(),
                PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName);
    }

    /**
     * create, handleIntent and destroy run the whole service lifecycle on the test thread, and
     * idle then delivers the broadcasts it posted.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        TestHost.idle();
    }

    private String status(String broadcast) {
        return host.last(broadcast).getStringExtra(EXTRA_STATUS);
    }

    /**
     * EXPAND takes the ids of four parallel string arrays with one entry per track; the test reads
     * titles and types back from the same arrays.
     */
    private static Intent expand(String fileName) {
        return request(ACTION_EXPAND, fileName)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void saveThenLoadReadsThePlaylistBack() {
        handle(request(ACTION_SAVE, "birds.playlist"));
        assertEquals("birds.playlist", host.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // After a save the stored status is SAVED; after the load below it is FRESH.
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        // With the current playlist cleared, every loaded value must come from the file.
        setCurrentPlaylist(null);

        handle(createLoadIntent(app, "birds.playlist"));

        assertEquals("birds", host.last(BROADCAST_LOAD).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Bird calls", loaded.name);
        assertEquals("Calls of the wild", loaded.description);
        assertEquals(3, loaded.version);
        // Loading also hands the same playlist object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesIt() {
        // SAVE_AFTER_EXPANDING writes the expansion to birds.playlist, and the load below reads
        // back the same track count. The description from setUp survives the expansion.
        handle(expand("birds.playlist").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("birds", host.last(BROADCAST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // One track per title: the count equals the titles array length, and track 2's type is
        // entry 2 of the types array.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[2],
                expanded.tracks.get(2).type);
        assertEquals("Calls of the wild", expanded.description);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "birds.playlist"));
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
        assertEquals(titles[0], getCurrentPlaylist().tracks.get(0).title);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A missing file is reported as NOT_FOUND on NOT_LOAD.
        handle(createLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", status(BROADCAST_NOT_LOAD));

        handle(request(ACTION_SAVE, "old.playlist"));
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE, so the load reports
        // STALE.
        Thread.sleep(20);
        handle(request(ACTION_LOAD, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(BROADCAST_NOT_LOAD));

        // An empty name fails as ERROR_LOADING on the ERROR broadcast.
        handle(request(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void statusFollowsWhatWasPersisted() throws Exception {
        // Writes a private file that exists but does not parse as a playlist.
        try (OutputStream out = app.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(createLoadIntent(app, "notes.txt"));

        // A file that is not a playlist fails the load, which leaves the status at LOADING
        assertEquals("LOADING", status(BROADCAST_NOT_LOAD));
        assertTrue(isLoading(app));
        assertFalse(isSaving(app));
        assertFalse(isExpanding(app));

        // The preferences file is named by the action prefix without its last character, and its
        // STATUS key holds the status by name.
        app.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // A hand-written EXPANDING makes all three checks true, so the checks are not exclusive:
        // EXPANDING counts as loading and saving as well.
        assertTrue(isExpanding(app) && isLoading(app) && isSaving(app));
    }

    @Test
    public void saveReportsNoNameOrNoPlaylist() {
        // SAVE fails with ERROR_SAVING for an empty name, and again when no playlist is current;
        // that second case writes no file and sends no SAVED.
        handle(request(ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));

        host.broadcasts.clear();
        setCurrentPlaylist(null);
        handle(request(ACTION_SAVE, "birds.playlist"));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));
        assertNull(host.last(BROADCAST_SAVED));
        assertFalse(app.getFileStreamPath("birds.playlist").exists());
    }

    @Test
    public void cancelFlagsLoadingAndExpanding() {
        handle(request(ACTION_SAVE, "birds.playlist"));
        // CANCEL goes through onStartCommand on the created service, not through handleIntent, and
        // flags that one manager instance.
        Intent cancel = request(ACTION_CANCEL, null);
        PlaylistManager manager = Robolectric
                .buildIntentService(PlaylistManager.class, cancel)
                .create().get();
        manager.onStartCommand(cancel, 0, 1);

        // onHandleIntent is called directly on the same instance, so the cancel flag applies: LOAD
        // and then EXPAND report CANCELLED_LOADING and CANCELLED_EXPANDING instead of their
        // results.
        manager.onHandleIntent(createLoadIntent(app, "birds.playlist"));
        TestHost.idle();
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        assertNull(host.last(BROADCAST_LOAD));

        manager.onHandleIntent(expand(null));
        TestHost.idle();
        assertEquals("CANCELLED_EXPANDING", status(BROADCAST_ERROR));
        assertNull(host.last(BROADCAST_EXPANDED));
    }
}
