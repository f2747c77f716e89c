package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file named by extra.FILENAME into a new AudioCacheMap, registers
 * it under that name, and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when
 * it can't be read. extra.MERGE_AND_DELETE is handed back when the request carries it.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filePath = intent.getStringExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME");
        String action = "com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.ERROR";

        try (InputStream in = openFileInput(filePath)) {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            map.read(in);
            AudioCacheService.registerCacheMap(filePath, map);
            action = "com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.melnolia.eaglesounds.birdsounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.FILENAME", filePath);

        if (intent.hasExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE")) {
            result.putExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE",
                            intent.getBooleanExtra("com.melnolia.eaglesounds.birdsounds.ringtone.extra.MERGE_AND_DELETE", false));
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
