package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under extra.FILENAME to the app's private file of that name,
 * then broadcasts SAVED, or ERROR when no map is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must enter the foreground. The notification uses
     * the channel that AudioCacheService creates.
     */
    static void enterForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_file_notification,
                                new NotificationCompat.Builder(service, "audio_cache")
                                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                                    .build());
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
        final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filePath);
        String action = "com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            try (OutputStream out = openFileOutput(filePath, MODE_PRIVATE)) {
                map.write(out);
                action = "com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", filePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
