/*
 * Callback interface that is handed a string and a cache item's new status.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

public interface StatusListener
{
    void onStatusChanged(String from, CacheItem.Status value);
}
