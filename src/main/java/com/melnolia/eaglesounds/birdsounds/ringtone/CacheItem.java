package com.melnolia.eaglesounds.birdsounds.ringtone;

/**
 * The cache's record of one source URI: where its file lies, how big it is, whether it has been
 * downloaded, and its current status.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filePath = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * A new item each time, so a caller changing it cannot change what "no item" means.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public CacheItem copy()
    {
        final CacheItem item = new CacheItem();

        item.filePath = this.filePath;
        item.size = this.size;
        item.downloaded = this.downloaded;
        item.status = this.status;

        return item;
    }
}
