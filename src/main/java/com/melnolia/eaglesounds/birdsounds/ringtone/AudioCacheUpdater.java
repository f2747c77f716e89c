package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished after the live cache was switched away from the cache file it
 * began under: extra.KEY is marked downloaded at extra.PATH in the file named by
 * extra.AUDIO_CACHE_FILENAME, and that file is written. Broadcasts SAVED with the request's extras,
 * or ERROR with extra.KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY");
        Intent result;

        try {
            // The registered map for the file, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filePath);

            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                try (InputStream in = openFileInput(filePath)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // The download is the file's first item
                }
            }

            map.setPath(key, intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            try (OutputStream out = openFileOutput(filePath, MODE_PRIVATE)) {
                map.write(out);
            }

            result = new Intent("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.SAVED");
            result.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.KEY", key);
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
