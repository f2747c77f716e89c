/*
 * Downloads one URL to one path on the IntentService worker thread, streaming into a sibling
 * ".part" file that is renamed only after a complete read. Every outcome goes through report and
 * send, so each broadcast carries the request's extras. The main thread and the worker share only
 * the stopped flag: onDestroy sets it, and the read loop and the final check read it. Each request
 * sends DOWNLOADING first, then any PROGRESS reports, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR on LocalBroadcastManager. Each report carries the
 * request's own extras, so AudioCacheService can tell which download, and which cache file, it
 * belongs to.
 */
public class FileDownloader extends IntentService
{
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     * Nothing resets it to false.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // A download still running sees this at its next read and ends as CANCELLED.
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final File file = new File(intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TO_PATH"));
        // The file is written beside its final path and renamed once complete, so a failed or
        // cancelled download leaves no partial file.
        final File part = new File(file.getPath() + ".part");

        // Sent before connecting, so even a request that ends in ERROR reports DOWNLOADING first.
        send(report(intent, "com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADING"));

        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends as
            // ERROR.
            final HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FROM_URI")).openConnection();

            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ACCEPT_HEADER"));

                final int code = connection.getResponseCode();

                // Only 200 counts as success. For example, a 404 becomes ERROR with ERROR_MESSAGE
                // "HTTP 404 Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }

                final String type = connection.getContentType();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.UNACCEPTABLE_MIME_TYPES");

                // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg". List entries therefore match only when lowercase. A
                // missing type or list skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable MIME type " + type);
                }

                // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES 0 means
                // unknown.
                final long total = Math.max(0, connection.getContentLength());

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    long progress = 0;
                    long lastReport = 0;
                    int count;

                    // The flag is checked before each read, so a cancel takes effect once the
                    // current read returns. A read of -1 ends the loop at end of stream.
                    while (!this.stopped && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progress += count;

                        // At most two progress reports a second, so the notification is not
                        // flooded.
                        final long now = System.currentTimeMillis();

                        // lastReport starts at 0, so the first chunk always reports. After that, a
                        // report goes out once at least 500 ms have passed since the last one.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            send(report(intent, "com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS")
                                     .putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.PROGRESS_BYTES", progress)
                                     .putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }

            // A stop that lands after the last read still discards the finished .part file and
            // reports CANCELLED.
            if (this.stopped) {
                part.delete();
                send(report(intent, "com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.CANCELLED"));
            }
            else if (part.renameTo(file)) {
                send(report(intent, "com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADED"));
            }
            else {
                // Thrown into the catch below, so the .part file is deleted and ERROR is sent.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            part.delete();
            send(report(intent, "com.melnolia.eaglesounds.birdsounds.ringtone.FileDownloader.broadcast.ERROR")
                     .putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Copying all request extras gives receivers FROM_URI, TO_PATH and any caller-added extras,
     * such as a cache file name.
     */
    private Intent report(Intent request, String action)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
