package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The app hands it its context once, when
 * AudioCacheService is created; without one it reports no connection.
 */
public final class ConnectivityChecker
{
    private static Context context;

    private ConnectivityChecker()
    {
    }

    static void setContext(Context context)
    {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        if (ConnectivityChecker.context == null) {
            return false;
        }

        final ConnectivityManager manager = (ConnectivityManager)ConnectivityChecker.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }
}
