/*
 * Declares the cache operations keyed by a source URI string, the same key AudioCacheMap uses:
 * starting downloads, deleting items, and reading or setting an item's path, size, downloaded flag
 * and status. The query and setter names mirror AudioCacheMap's methods.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.PendingIntent;

/**
 * The cache calls that a client bound to {@link AudioCacheService} makes.
 */
public interface CacheManager
{
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String from);

    boolean deleteItem(String from);

    CacheItem getItem(String from);

    boolean hasItem(String from);

    boolean isItemCached(String from);

    String getItemPath(String from);

    String getItemFileName(String from);

    String getCachePath();

    void setItemFlag(String from, boolean value);

    void setItemSize(String from, int value);

    void setItemStatus(String from, CacheItem.Status value);

    void setItemSizeAndStatus(String from, int size, CacheItem.Status value);
}
