package com.melnolia.eaglesounds.birdsounds.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: it records local broadcasts, runs the main looper, and runs
 * the services that the code under test starts, as Android would.
 */
final class TestHost {
    static final String PREFIX = "com.melnolia.eaglesounds.birdsounds.ringtone.";

    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Records the local broadcasts of the given actions, each written with or without
     * {@link #PREFIX}.
     */
    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(full(action));
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
    }

    /**
     * @return the last broadcast of the action, or null
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (full(action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static String full(String action) {
        return action.startsWith(PREFIX) ? action : PREFIX + action;
    }

    static String extra(Intent intent, String name) {
        return intent.getStringExtra(PREFIX + "extra." + name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on background threads.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Hands each service started so far to the IntentService it names, and the broadcasts that
     * follow to their receivers, until no more are started.
     *
     * @return the intents that were handled, in order
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> handled = new ArrayList<>();
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            handled.add(intent);
            idle();
        }
        return handled;
    }
}
