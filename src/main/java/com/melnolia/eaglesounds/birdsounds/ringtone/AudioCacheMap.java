package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a map from source URI to {@link CacheItem}, holding at most its capacity. The
 * least recently used entry goes first: its file is deleted and the eviction listener is told.
 *
 * Every method is synchronized, because the saver, loader and updater services read maps from
 * their worker threads.
 *
 * The cache file written by {@link #write} and read by {@link #read} is plain UTF-8 text, one item
 * a line, least recently used first: URI, file path, size, downloaded flag and status, separated by
 * tabs.
 */
public class AudioCacheMap
{
    public interface EvictionListener
    {
        void onEvicted(String from, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener)
    {
        this.evictionListener = evictionListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    evict(eldest.getKey(), eldest.getValue().filePath);
                    return true;
                }

                return false;
            }
        };
    }

    private void evict(String from, String filePath)
    {
        final File file = new File(filePath);
        final boolean deleted = !file.exists() || file.delete();

        if (this.evictionListener != null) {
            this.evictionListener.onEvicted(from, filePath, deleted);
        }
    }

    /**
     * The item for the key, created when there is none yet.
     */
    private CacheItem obtain(String from)
    {
        CacheItem item = this.items.get(from);

        if (item == null) {
            item = new CacheItem();
            this.items.put(from, item);
        }

        return item;
    }

    public synchronized boolean contains(String from)
    {
        return this.items.containsKey(from);
    }

    public synchronized boolean isCached(String from)
    {
        final CacheItem item = this.items.get(from);

        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String from)
    {
        final CacheItem item = this.items.get(from);

        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String from)
    {
        return getItem(from).filePath;
    }

    public synchronized String getFileName(String from)
    {
        final String path = getFilePath(from);

        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The app's own folder on external storage, which needs no Context to name.
     */
    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
    }

    /**
     * The URI's hash keeps two sounds with the same last path segment apart.
     */
    public String generateFileName(String from)
    {
        final String name = from.substring(from.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return getDirectory() + "/" + Integer.toHexString(from.hashCode()) + "_" + name;
    }

    public synchronized void setPath(String from, String path)
    {
        obtain(from).filePath = path;
    }

    public synchronized void setFlag(String from, boolean value)
    {
        obtain(from).downloaded = value;
    }

    public synchronized void setSize(String from, int value)
    {
        obtain(from).size = value;
    }

    /**
     * The status listener hears of changes only, not of a status set again.
     */
    public synchronized void setStatus(String from, CacheItem.Status value)
    {
        final CacheItem item = obtain(from);

        if (item.status != value) {
            item.status = value;

            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(from, value);
            }
        }
    }

    public synchronized void setSizeAndStatus(String from, int size, CacheItem.Status value)
    {
        setSize(from, size);
        setStatus(from, value);
    }

    /**
     * Copies the other map's items into this one, least recently used first, so that they end up
     * the most recent here. An item under the same key is replaced.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        final LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this) {
            this.items.putAll(copies);
        }
    }

    public void write(OutputStream out) throws IOException
    {
        final StringBuilder text = new StringBuilder();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();

                text.append(entry.getKey()).append('\t').append(item.filePath).append('\t')
                    .append(item.size).append('\t').append(item.downloaded).append('\t')
                    .append(item.status.name()).append('\n');
            }
        }

        final Writer writer = new OutputStreamWriter(out, "UTF-8");

        writer.write(text.toString());
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException
    {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;

        while ((line = reader.readLine()) != null) {
            final String[] fields = line.split("\t", -1);

            if (fields.length != 5) {
                throw new IOException("Not a cache line: " + line);
            }

            final CacheItem item = new CacheItem();

            try {
                item.filePath = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }

            this.items.put(fields[0], item);
        }
    }
}
