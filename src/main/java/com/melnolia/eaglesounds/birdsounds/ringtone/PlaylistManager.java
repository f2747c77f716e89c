/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that carry the file name, the playlist id or
 * the status. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can query progress through the static readers without holding a
 * service instance. A playlist that loads or expands successfully becomes the process-wide current
 * playlist and is also handed to AudioService. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the service and marks the active loader or expander as cancelled while
 * the worker may still be busy.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background {@link IntentService} used to perform tasks related to
 * loading, expanding and saving the playlists.
 */
public class PlaylistManager extends IntentService {
    // Intent actions
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * Like the other action and broadcast names, this is built from getActionPrefix(), which a
     * static initializer may call because static methods are usable before the class's fields are
     * set.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    // Intent extras
    public static final String EXTRA_FILENAME =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.FILENAME";
    /**
     * Only ACTION_EXPAND reads this flag; expanding saves the result only when the flag is true
     * and the file name is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string arrays that are passed to the expander in the order
     * files, titles, descriptions, track types; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.melnolia.eaglesounds.birdsounds.ringtone.PlaylistManager.extra.STATUS";
    // Intent broadcasts
    public static final String BROADCAST_LOAD =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; its EXTRA_STATUS tells
     * why, for example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_NOT_LOAD =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    // The current playlist. This can be shared between activities and services
    // because all application components run in the same process (by default).
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel work in progress.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand and never cleared within this instance, so
     * every later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it without a null check.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a new {@link PlaylistManager} object.
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * @param context  {@link android.content.Context}
     * @param fileName the name of the file to load
     * @return an {@link android.content.Intent} for a playlist loading request
     * that can be passed to {@link #onHandleIntent(Intent)}
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        // Stays null unless the load succeeds and passes the age check, so a null return covers
        // cancelled, failed, stale, missing-file and I/O-error cases alike.
        Playlist playlist = null;
        // Keep the loader in a field so that it can be cancelled while loading
        this.playlistLoader = new Playlist.Loader();
        try {
            // The clock is read before loading so the file's time of loading does not count toward
            // its age.
            long timeBeforeLoading = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            // On a cancelled or FAILED loader no status is set here, so the status remains
            // LOADING, as set by onHandleIntent.
            if (!playlistLoader.isCancelled()
                    && playlistLoader.state != Playlist.Loader.State.FAILED) {
                long dateTimeDifference =
                        timeBeforeLoading - playlistLoader.timestamp;
                // Example with the default maximum age of 86,400,000 ms: a playlist stamped
                // 90,000,000 ms before loading gives a difference of 90,000,000, which is greater,
                // so it is STALE. A timestamp later than the start gives a negative difference and
                // is also treated as stale.
                if (maxAgeInMilliseconds > 0
                        && (dateTimeDifference < 0 ||
                        dateTimeDifference > maxAgeInMilliseconds
                )
                        ) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise never reach its own handler.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the background service status from the device's persistent storage,
     * and returns that status as a {@link PlaylistStatus}.
     *
     * @param context {@link ContextWrapper}
     * @return the status, as read from persistent storage
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the key has never been written, for example before the service
        // has handled its first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Obtain reference to the shared preferences
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.melnolia.eaglesounds.birdsounds.ringtone.Audioplayer_1588154063_9b7852380e.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            // valueOf accepts only exact enum constant names; saveStatus always stores
            // value.name(), so stored values round-trip.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * @return a string prefix for the intent actions and broadcasts
     */
    public static String getActionPrefix() {
        return "com.melnolia.eaglesounds.birdsounds.ringtone.Audioplayer_1588154063_9b7852380e.PlaylistManager.";
    }

    /**
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name is reported as ERROR_SAVING rather than attempted;
        // broadcastError leaves the file name extra out when it is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Keep the loader in a field so that it can be cancelled while
            // saving
            playlistLoader = new Playlist.Loader(playlist);
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast is sent only after save returns without an IOException.
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting so that a broadcast built right after this call
        // reports the new status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes/saves the background service status to the device's persistent
     * storage.
     *
     * @param key   The key to associate the status with. If the key does not
     *              exist, it is created; but if it already exists, its
     *              currently mapped value is overridden.
     * @param value The status
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.melnolia.eaglesounds.birdsounds.ringtone.Audioplayer_1588154063_9b7852380e.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously and blocks the worker thread until done, so a
                // status read from another component after this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * @param fileName   the name of the file
     * @param playlistId the unique id of the playlist
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the matching status first; for
        // example savePlaylist sets ERROR_SAVING before calling this.
        intent.putExtra(EXTRA_STATUS,
                status.name());
        // Each of the two identifiers is optional; expand errors pass only the playlist id, and
        // load and save errors pass only the file name.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME,
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context
     * @return true if the playlist is expanding, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return true if the playlist is loading, else false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return true if the playlist is saving, else false
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        // EXPANDING also counts as saving here, since an expand request may end with a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running when the service is destroyed; only a pending or
        // running load is marked cancelled, by writing its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == Playlist.Loader.State.PENDING ||
                        playlistLoader.state == Playlist.Loader.State.RUNNING)
                ) {
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING ||
                        playlistExpander.state == Playlist.Expander.State.RUNNING)
                ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch starts by setting a status, so readers of the shared preferences can see
            // that work has begun before it ends.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds =
                        intent.getLongExtra(
                                // Maximum age in milliseconds of the playlist
                                // that should get loaded. That is, as long as
                                // the playlist is not older than this value,
                                // the playlist will get loaded. Default is
                                // the number of milliseconds in 24 hours.
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS
                        );
                // A missing or empty file name fails at once with ERROR_LOADING and never creates
                // a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName,
                            maxAgeInMilliseconds);
                    // Report cancellation if the service, the loader or the
                    // expander has been cancelled
                    if (cancelled ||
                            (playlistLoader != null &&
                                    playlistLoader.isCancelled()) ||
                            (playlistExpander != null &&
                                    playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_NOT_LOAD);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                        notLoaded.putExtra(EXTRA_STATUS,
                                status.name());
                        notLoaded.putExtra(EXTRA_FILENAME,
                                fileName);
                        localBroadcastManager.sendBroadcast(notLoaded);
                    } else {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_LOAD);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME,
                                fileName);
                        loaded.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(loaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load must have succeeded first;
                // without one the request ends in ERROR_EXPANDING with no ids.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist != null) {
                    // The id is captured before expanding so that error broadcasts name the
                    // incomplete playlist even when no complete one is built.
                    String id = incompletePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this check, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)
                            &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false
                            )
                            ) {
                        saveAfterExpanding = true;
                    }
                    Playlist completePlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in a field before expanding so that
                            // onStartCommand and onDestroy can cancel it from the main thread.
                            this.playlistExpander = new Playlist.Expander(incompletePlaylist.id,
                                    incompletePlaylist.name);
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the incomplete playlist so that the built
                            // playlist keeps its description, dates and version.
                            playlistExpander.description = incompletePlaylist.description;
                            playlistExpander.modificationDate = incompletePlaylist.modificationDate;
                            playlistExpander.creationDate = incompletePlaylist.creationDate;
                            playlistExpander.version = incompletePlaylist.version;
                            completePlaylist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // Report cancellation if the expander has been cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (completePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(completePlaylist);
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the playlist becomes current before the expanded
                        // broadcast is sent, and AudioService is told first.
                        currentPlaylist = completePlaylist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID,
                                completePlaylist.id);
                        localBroadcastManager.sendBroadcast(expanded);
                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread after the broadcast, so
                            // receivers may learn of the expansion before the file is written.
                            savePlaylist(completePlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        // A cancelled service has already reported CANCELLED_EXPANDING above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or switches to ERROR_SAVING, so this first write
                // only marks the request as started.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued for the worker, which lets a cancel
     * take effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the service as cancelled and stop any running loader
                // or expander
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // exposes a cancel() method.
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service after flagging ends it once the worker is done; the cancel
                // intent is still handed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
