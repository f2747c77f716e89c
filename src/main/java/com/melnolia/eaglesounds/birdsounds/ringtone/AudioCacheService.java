/*
 * Keeps an in-memory map of audio cache items keyed by source URI, starts downloads into it, and
 * shows a foreground progress notification while any download is running. Results come back as
 * local broadcasts from the downloader, saver, loader and updater services. Four inner receivers
 * turn those results into item status changes and the service's own AudioCache.* broadcasts. Maps
 * are shared with those services through a static registry keyed by cache file name.
 * savingFileName, loadingFileName and pendingLoadFileName keep saves and loads of the same file
 * from overlapping. onCreate must run first, since it sets up the broadcast manager, the channel
 * and the receivers that all other paths use.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance, and started clients send action intents.
 * CacheManager calls such as download and deleteItem run against whichever map is current.
 */
public class AudioCacheService extends Service implements CacheManager
{
    /**
     * Static registry of cache maps by file name, shared by every instance and kept after the
     * service is destroyed. It stays null until the first registerCacheMap call, so getCacheMap
     * checks for null before each lookup.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Never left below zero: every handler that lowers it resets it to 0 once it reaches zero or
     * less.
     */
    private int activeDownloads;
    /**
     * A save counts as current when lastSaveTime is later than lastUpdateTime. Both start at 0, so
     * a new instance reports no changes until the first status change.
     */
    private long lastSaveTime;
    private long lastUpdateTime;

    /**
     * Set in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so every progress update edits one notification instead of
     * making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source keys whose download this service started or saw reported as DOWNLOADING. It is set
     * back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Name of the cache file the current map belongs to. It is empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and download sends it to the downloader so
     * results can be matched to it later.
     */
    String currentFileName = "";
    /**
     * Name of the load in flight. loadCache will not start the same name twice. It is null until
     * onCreate sets it to an empty string.
     */
    private String loadingFileName;
    /**
     * A load to run after the save in flight ends. Each saver outcome starts it and then clears
     * it.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the save in flight. Only saver broadcasts carrying this exact name are handled, and
     * startSave will not start this name again until it is cleared.
     */
    private String savingFileName;

    /**
     * Obtained in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them work before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is registered in onCreate only while null and unregistered and nulled in
     * onDestroy, which keeps it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called when a map drops an item and reports whether deleting its file worked. Success sends
     * DELETED. Failure sends ERROR with a message built from the file path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String from, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, filePath);
            }
            else {
                String msg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(from, msg);
            }
        }
    };

    /**
     * Current map, created with the eviction listener at construction. onCreate attaches the
     * status listener to it. switchCache and the loader's merge path replace it, and onDestroy
     * nulls it, which is why the public accessors check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.evictionListener);

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Every call passes the same notification id, so repeated starts replace one foreground
     * notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Raised once per download started. Each DOWNLOADED, CANCELLED or ERROR for a current or
        // pending key lowers it. When it reaches zero the cache is saved and foreground mode ends.
        ++this.activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null map removes the entry, and any other map replaces the
     * one already stored under that name. The ConcurrentHashMap is created on first use.
     */
    public static void registerCacheMap(String filePath, AudioCacheMap map)
    {
        if (filePath != null && filePath.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                AudioCacheService.cacheMaps.put(filePath, map);
            }
            else {
                AudioCacheService.cacheMaps.remove(filePath);
            }
        }
    }

    /**
     * Writes true under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences. For example "a.cache" becomes "notfound_a.cache". apply() writes to disk
     * asynchronously, and an empty name writes nothing.
     */
    private static void markNotFound(Context context, String filePath)
    {
        if (filePath != null && filePath.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filePath, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, whatever file the map was loaded from.
     */
    final void saveCache(String filePath)
    {
        startSave(filePath, this.cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * Starting a save of a different name overwrites savingFileName, so broadcasts from the
     * earlier save no longer match and are ignored.
     */
    private void startSave(String filePath, AudioCacheMap map)
    {
        if (filePath != null && filePath.length() > 0) {
            if (map != null) {
                if (!filePath.equals(this.savingFileName)) {
                    final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                    // The map is registered under the name before the saver starts, so
                    // getCacheMap(filePath) returns it from then on.
                    AudioCacheService.registerCacheMap(filePath, map);

                    saverIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", filePath);

                    this.savingFileName = filePath;

                    // ContextCompat starts a foreground service on API 26 and above and a plain
                    // service below that.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Makes the map registered under filePath current. If none is registered, a fresh empty map is
     * registered and a load is started, and the old map's entries are left behind, because merge
     * is only used in the other branch. In both cases currentFileName becomes filePath.
     */
    final void switchCache(String filePath, boolean merge)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(filePath);

        if (map == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.evictionListener);
            this.cache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCacheMap(filePath, this.cache);
            loadCache(filePath);
        }
        else {
            // A map registered by the loader may lack this service's listeners, so they are
            // attached before it becomes current.
            map.evictionListener = this.evictionListener;
            map.statusListener = this.cacheStatusListener;

            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if (merge && this.cache != null && map != this.cache) {
                map.mergeFrom(this.cache);
            }

            this.cache = map;
        }

        this.currentFileName = filePath;
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filePath)
    {
        if (filePath != null && filePath.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filePath);
        }

        return null;
    }

    /**
     * Saves under currentFileName only when a status change is newer than the last save. While
     * currentFileName is empty, startSave does nothing.
     */
    private void saveIfChanged()
    {
        if (this.hasChangesSinceSave()) {
            this.startSave(this.currentFileName, this.cache);
        }
    }

    /**
     * Skips an empty name or one already loading. The loader reports back through
     * AudioCacheLoaderReceiver, which clears loadingFileName when the load ends.
     */
    final void loadCache(String filePath)
    {
        if (filePath != null  && filePath.length() > 0 && !filePath.equals(this.loadingFileName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", filePath);

            this.loadingFileName = filePath;

            // Unlike saves, a load is started as a plain service, not a foreground one.
            startService(loaderIntent);

            // A load deferred until after a save is dropped here, because it has now started.
            if (filePath.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * Sent by download when the item is already cached and its file still exists, so no download
     * is started.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        final Intent completed = new Intent();
        completed.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        completed.addCategory(Intent.CATEGORY_DEFAULT);
        completed.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI", from);
        completed.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH", to);
        this.localBroadcastManager.sendBroadcast(completed);
    }

    /**
     * Sent for each finished download that applies to this service, whether reported directly by
     * the downloader or through the updater.
     */
    final void broadcastDownloaded(String from, String to)
    {
        final Intent completed = new Intent();
        completed.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.DOWNLOADED");
        completed.addCategory(Intent.CATEGORY_DEFAULT);
        completed.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI", from);
        completed.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH", to);
        this.localBroadcastManager.sendBroadcast(completed);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a failure has no text of
     * its own.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message and the key or file it concerns. The eviction and delete
     * paths use it.
     */
    final void broadcastErrorMessage(String file, String msg)
    {
        final Intent intent = new Intent();
        intent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and above.
     * setOnlyAlertOnce keeps progress updates from alerting again, and setOngoing keeps the user
     * from dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            final Context context = getApplicationContext();
            final String title = getString(R.string.status_downloading);

            this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                                           .setContentTitle(title)
                                           .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                           .setSmallIcon(android.R.drawable.stat_sys_download)
                                           .setTicker("")
                                           .setOnlyAlertOnce(true)
                                           .setOngoing(true)
                                           .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Strictly later only. For example, an update at 1000 and a save at 1200 gives false, and a
     * later update at 1300 gives true.
     */
    private boolean hasChangesSinceSave()
    {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Returns false for a null key or while no download is pending.
     */
    final boolean isPending(String from)
    {
        return this.pendingDownloads != null
                && from != null
                && this.pendingDownloads.contains(from);
    }

    /**
     * Used by both the eviction listener and deleteItem once a cached file has been removed.
     */
    final void broadcastDeleted(String from, String to)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI", from);
        deletedIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH", to);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent once a loaded map has been adopted, either by switching to it or by merging it.
     */
    final void broadcastLoaded(String file)
    {
        final Intent intent = new Intent();
        intent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String file)
    {
        final Intent intent = new Intent();
        intent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change in the attached map marks the cache as changed for saveIfChanged,
     * broadcasts the change, and forwards it to statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.Status value) {
            lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(from, value);

            if (statusListener != null) {
                statusListener.onStatusChanged(from, value);
            }
        }
    };

    /**
     * The status travels as its enum name, so receivers must compare it against CacheItem.Status
     * names.
     */
    private void broadcastStatusChange(String from, CacheItem.Status value) {
        final Intent intent = new Intent();
        intent.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.STATUS", value.name());
        intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use. A key added twice, by download and then by DOWNLOADING, is
     * stored once.
     */
    private void addPendingDownload(String from)
    {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(from);
    }

    /**
     * Returns true once the checks pass: key present, device connected, and item cached. That
     * means the request was accepted, not that the file is already gone. A present file is deleted
     * asynchronously. A missing file has its flag and status reset at once.
     */
    public final boolean deleteItem(final String from) {
        boolean deleted = false;

        if (this.cache != null
                && from != null
                && from.length() > 0
                && ConnectivityChecker.isConnected()
                && this.cache.isCached(from)) {
            final String to = this.cache.getFilePath(from);

            if (to != null && to.length() > 0) {
                final File file = new File(to);

                if (file.exists()) {
                    // When the deletion succeeds, the callback clears the cached flag, sets the
                    // item back to READY, and sends DELETED. When it fails, the item stays cached
                    // and an error message is sent.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                cache.setFlag(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, to);
                            }
                            else {
                                String msg = getString(R.string.unable_to_delete_file, to);
                                broadcastErrorMessage(from, msg);
                            }
                        }
                    });

                    task.execute(to);
                }
                else {
                    this.cache.setFlag(from, false);
                    this.cache.setStatus(from, CacheItem.Status.READY);
                }
            }

            // Also reached when the stored path is empty, in which case nothing is changed.
            deleted = true;
        }

        return deleted;
    }

    /**
     * Handles downloader broadcasts. Each event is applied to the current map and to the
     * foreground counter depending on whether it matches the current file, the current map or the
     * pending set.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast belongs to the cache file now in use. Otherwise an event is
            // still applied if the key already exists in the current map, and ignored if it does
            // not. A CANCELLED or ERROR for a key still pending here also ends its download.
            final boolean fromCurrent = (filePath != null && filePath.equals(AudioCacheService.this.currentFileName));

            if ("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

                // Also marks the key pending, so a download started elsewhere still keeps the
                // counter logic and the later result matched to this service.
                if (from != null && from.length() > 0 && (fromCurrent || AudioCacheService.this.cache.contains(from))) {
                    final String to = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH");

                    // setStatus fires the status listener, so a STATUS_CHANGE broadcast goes out
                    // in addition to the DOWNLOADING broadcast below.
                    AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                    AudioCacheService.this.addPendingDownload(from);

                    final Intent downloading = new Intent();
                    downloading.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI", from);
                    downloading.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH", to);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (fromCurrent || AudioCacheService.this.cache.contains(from)) {
                        final String to = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH");

                        AudioCacheService.this.cache.setFlag(from, true);
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is fired only when the AUTOPLAY flag is set.
                        // A cancelled PendingIntent is ignored and processing continues.
                        if (intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from the pending set, because
                        // isPending would be false after removal.
                        final boolean shouldDecrement = fromCurrent || AudioCacheService.this.isPending(from);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(from, to);

                        // Once the last active download finishes, any changes are saved and
                        // foreground mode ends. stopForeground(true) also removes the
                        // notification.
                        if (shouldDecrement) {
                            --AudioCacheService.this.activeDownloads;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!fromCurrent) {
                        // A key found in the current map but downloaded for another file runs both
                        // branches: it is updated here and also forwarded to the updater.
                        final String to = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH");

                        if (filePath != null && !filePath.isEmpty()
                                && to != null && !to.isEmpty()) {
                            final Intent updateIntent = new Intent("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras are copied, including the autoplay ones, and
                            // the updater's own key, path and file name extras are then added on
                            // top.
                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME", filePath);
                            updateIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY", from);
                            updateIntent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.PATH", to);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

                if (from != null && from.length() > 0 && (fromCurrent || AudioCacheService.this.cache.contains(from))) {
                    // Missing extras default to 0. Both values are cast to int for the progress
                    // bar.
                    final long progress = intent.getLongExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TOTAL_BYTES", 0);
                    final String to = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH");
                    String filename = "";

                    // Show only the file name, without its directory
                    if (to != null) {
                        // For example, "/x/birds/eagle.mp3" becomes "eagle.mp3", "c:\\a\\b.mp3"
                        // with only backslashes becomes "b.mp3", and a name with no separator is
                        // kept whole.
                        filename = to;
                        int pos1 = filename.lastIndexOf('/');

                        if (pos1 < 0) {
                            pos1 = filename.lastIndexOf('\\');
                        }

                        if (pos1 >= 0) {
                            filename = filename.substring(pos1 + 1);
                        }
                    }

                    final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                                          .setContentText(filename)
                                                          .setProgress((int)total, (int)progress, false)
                                                          .build();

                    // Posted under the foreground notification's id, so the running notification
                    // is updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

                // A pending key is accepted even when its download belonged to another file and
                // the key is not in the current map. In that case only the counter is adjusted.
                if (from != null && from.length() > 0 && (fromCurrent || AudioCacheService.this.cache.contains(from) || AudioCacheService.this.isPending(from))) {
                    if (fromCurrent || AudioCacheService.this.cache.contains(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }

                    // A cancel for a key that is only in the current map, came from another file
                    // and is not pending does not lower the counter.
                    final boolean shouldDecrement = fromCurrent || AudioCacheService.this.isPending(from);

                    if (shouldDecrement) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

                if (from != null && from.length() > 0 && (fromCurrent || AudioCacheService.this.cache.contains(from) || AudioCacheService.this.isPending(from))) {
                    if (fromCurrent || AudioCacheService.this.cache.contains(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.ERROR);
                    }

                    // The downloader's own message is forwarded when present, without a FILE
                    // extra. Otherwise the generic error with an empty FILE extra is sent.
                    final String errorMessage = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(error);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same rule as for CANCELLED: only current-file or pending downloads lower the
                    // active count.
                    final boolean shouldDecrement = fromCurrent || AudioCacheService.this.isPending(from);

                    if (shouldDecrement) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save in flight. Each outcome clears savingFileName and then runs any load
     * that was deferred until the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                if (filePath != null && filePath.equals(AudioCacheService.this.savingFileName)) {
                    // Marks the cache clean: hasChangesSinceSave stays false until the next status
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    final Intent saved = new Intent();
                    saved.setAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", filePath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(saved);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        // loadCache clears the deferred name only when it actually starts a load,
                        // so it is cleared here as well in case a load of that name was already
                        // running.
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                if (filePath != null && filePath.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filePath);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                if (filePath != null && filePath.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Adopts maps the loader has registered. A normal load of the current file is switched to. A
     * MERGE_AND_DELETE load of another file absorbs the current map and takes its place, after
     * which the other file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                if (filePath != null && filePath.length() > 0) {
                    if (intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop the loaded file
                        if (!filePath.equals(AudioCacheService.this.currentFileName)) {
                            // If no map is registered for the loaded name, or the name is the
                            // current file, nothing happens and loadingFileName is left as it was.
                            final AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filePath);

                            if (loadedMap != null) {
                                loadedMap.evictionListener = AudioCacheService.this.evictionListener;
                                loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;

                                // Entries of the current map are merged into the loaded map, and
                                // the loaded map then becomes current.
                                if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    loadedMap.mergeFrom(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = loadedMap;

                                // The merged map now stands under the current file name, and the
                                // loaded name's registry entry is removed below.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is not checked.
                                final File file = AudioCacheService.this.getFileStreamPath(filePath);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    });

                                    task.execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filePath);

                                AudioCacheService.cacheMaps.remove(filePath);

                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under currentFileName.
                                AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

                                AudioCacheService.this.broadcastLoaded(filePath);

                                return;
                            }
                        }
                    }
                    else if (filePath.equals(AudioCacheService.this.currentFileName)) {
                        // loadingFileName is cleared only after this call. If the loader
                        // registered no map and switchCache calls loadCache, the same name is
                        // still recorded as loading while that name is in flight, so no second
                        // load starts.
                        AudioCacheService.this.switchCache(filePath, true);

                        if (filePath.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }

                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filePath);

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                // Only the load in flight is reported and cleared. Broadcasts for other names are
                // ignored.
                if (filePath != null && filePath.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filePath);

                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                // For a merge load, a missing file is recorded in preferences and no error is
                // broadcast. loadingFileName is not touched.
                if (intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filePath);
                }
                else if (filePath != null && filePath.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

                // Errors from merge loads are ignored. Only an error for the load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE", false) && filePath != null && filePath.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads that finished for a cache
     * file other than the current one. Only keys still pending here affect the active-download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY");

                if (from != null && from.length() > 0) {
                    final String to = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.PATH");

                    // Reads the same autoplay extras as the downloader's DOWNLOADED handler and
                    // ignores a cancelled PendingIntent.
                    if (intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending key also lowers the
                    // count and may end foreground mode.
                    if (AudioCacheService.this.isPending(from)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(from, to);

                        --AudioCacheService.this.activeDownloads;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(from, to);
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY");

                // A cancel from the updater sends no broadcast. It only releases the pending key
                // and the active count.
                if (from != null && from.length() > 0 && AudioCacheService.this.isPending(from)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(from);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY");

                // An updater error likewise sends no broadcast and only releases the pending key
                // and the count.
                if (from != null && from.length() > 0 && AudioCacheService.this.isPending(from)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(from);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Prepares the broadcast manager, the connectivity checker's context, the notification channel
     * and the current map, then registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, no badge, lights or vibration. The id
            // must match the one used by getNotificationBuilder.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY_MAP is replaced with a new map, so the status listener
        // below is never attached to the shared empty instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.evictionListener);
        }

        this.cache.statusListener = this.cacheStatusListener;

        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);

            // Starts with no save in flight.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);

            // Starts with no load in flight.
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.START")) {
        }
        else if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.SAVE_CACHE")) {
            String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

            // An empty FILENAME falls back to the current file. If both are empty, startSave
            // ignores the request.
            if (filePath == null || filePath.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filePath = this.currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last save. Without it, the save always runs.
            final boolean isChangedOnly = intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ONLY_IF_CHANGED", false);

            if (!isChangedOnly || this.hasChangesSinceSave()) {
                this.saveCache(filePath);
            }
        }
        else if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");

            if (filePath == null || filePath.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filePath = this.currentFileName;
                }
            }

            // An empty name is ignored by loadCache, as is a name that is already loading.
            this.loadCache(filePath);
        }
        else if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY_INTENT");

            this.download(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI");

            // The returned acceptance flag is not used by the start-command path.
            this.deleteItem(from);
        }

        // If the process is killed, the service is not recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returns true if the key is already pending (the count is unchanged), if it is cached and its
     * file exists (status READY and ALREADY_IN_CACHE), or if a download was started. Returns false
     * with no map, an empty key, or no connection. A cached entry whose file is missing is
     * downloaded again.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        if (this.isPending(from)) {
            return true;
        }

        // Built before the checks below, so every call, even one that starts nothing, resets the
        // notification text to empty.
        final Notification notification = this.getNotificationBuilder()
                                              .setContentText("")
                                              .build();

        if (this.cache != null && from != null && from.length() > 0) {
            // overwrite only skips this shortcut. The downloader itself is always told not to
            // overwrite.
            if (!overwrite && this.cache.isCached(from)) {
                final String path = this.cache.getFilePath(from);
                final File file = new File(path);

                if (file.exists()) {
                    this.cache.setStatus(from, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(from, path);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // setStatus fires the status listener, so QUEUED is broadcast and marks the cache
                // as changed.
                this.cache.setStatus(from, CacheItem.Status.QUEUED);

                final File toDir = new File(this.cache.getDirectory());

                // Ensures the cache directory exists. The result of mkdirs is not checked.
                toDir.mkdirs();

                final String to = this.cache.generateFileName(from);

                this.cache.setPath(from, to);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI", from);
                // TO_PATH is read back from the map after setPath, not taken from the generated
                // name.
                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH", this.cache.getFilePath(from));
                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY", autoplay);
                // The downloader echoes this back, and FileDownloaderReceiver compares it with
                // currentFileName. If the current file changes before the download ends, the
                // result goes through the updater instead.
                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The count is raised and the service goes to the foreground before the downloader
                // starts. The key is marked pending only afterwards, so isPending stays false for
                // it until then.
                this.showForegroundNotification(notification);
                this.startService(intent);

                this.addPendingDownload(from);

                result = true;
            }
        }

        return result;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadItem(String from) {
        return this.download(from, false, false, null);
    }

    /**
     * Returns the map's directory, or an empty string once the map is gone after onDestroy.
     */
    public final String getCachePath() {
        String path = "";

        if (this.cache != null) {
            path = this.cache.getDirectory();
        }

        return path;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers always get an item.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;

        if (this.cache != null) {
            item = this.cache.getItem(from);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean hasItem(String from) {
        boolean result = false;

        if (this.cache != null) {
            result = this.cache.contains(from);
        }

        return result;
    }

    /**
     * Returns false when there is no map, whatever files exist on disk.
     */
    public final boolean isItemCached(String from) {
        boolean result = false;

        if (this.cache != null) {
            result = this.cache.isCached(from);
        }

        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getItemPath(String from) {
        String path = "";

        if (this.cache != null) {
            path = this.cache.getFilePath(from);
        }

        return path;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getItemFileName(String from) {
        String file = "";

        if (this.cache != null) {
            file = this.cache.getFileName(from);
        }

        return file;
    }

    /**
     * The setters below do nothing when there is no map. The status setters also fire the status
     * listener through the map.
     */
    public final void setItemFlag(String from, boolean value) {
        if (this.cache != null) {
            this.cache.setFlag(from, value);
        }
    }

    public final void setItemSize(String from, int value) {
        if (this.cache != null) {
            this.cache.setSize(from, value);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status value) {
        if (this.cache != null) {
            this.cache.setStatus(from, value);
        }
    }

    public final void setItemSizeAndStatus(String from, int size, CacheItem.Status value) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(from, size, value);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers, saves pending changes, then detaches the map's listeners, because
     * the map may live on in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs while the map is still set. The saver receiver is already unregistered, so this
        // instance never sees the result of this save.
        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.evictionListener = null;
        }

        // From here on the public accessors return their empty defaults.
        this.cache = null;

        super.onDestroy();
    }
}
