/*
 * Shared helpers for the Robolectric tests: they reset the process-wide LocalBroadcastManager,
 * pump the main looper until a condition holds, start the next service the app queued, and record
 * local broadcasts. Tests call resetLocalBroadcasts before building services so that receivers
 * register on the new instance. A Recorder must exist before the broadcasts it should catch, and
 * its await pumps the looper so that queued broadcasts reach it.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would: the services' work and AsyncTasks run on threads of
 * their own, and local broadcasts arrive on the main looper.
 */
final class AppTestSupport {
    /**
     * Prefix of every intent extra key; tests append names such as FILENAME or FROM_URI.
     */
    static final String EXTRA = "com.melnolia.goldfinch.birdsounds.ringtone.extra.";
    /**
     * Prefix of AudioCacheService's actions and broadcasts, for example CACHE + "broadcast.SAVED".
     */
    static final String CACHE = "com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.";

    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * LocalBroadcastManager keeps one instance for the process; each test gets a new one, so no
     * receiver of an earlier test's service hears this test's broadcasts.
     */
    static void resetLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance builds a fresh
        // manager.
        instance.set(null, null);
    }

    static void await(BooleanSupplier condition) {
        // The limit is twenty seconds, so a condition that stays false fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Running the pending main-looper tasks lets broadcasts sent from other threads reach
            // receivers before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep gives background threads time to make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the next service that the app asked for, with the intent it was given.
     */
    static <T extends Service> T runNext(Class<T> serviceClass) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Fails if the app's next queued start was for another service, so callers must consume
        // starts in the order they were queued.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // create runs onCreate first, then startCommand delivers the queued intent with flags 0
        // and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent carrying CATEGORY_DEFAULT matches a local receiver only if the filter
            // lists that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration happens at construction, so only broadcasts sent after new
            // Recorder(...) are recorded.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Returns the earliest recorded intent with the action, or null when none has arrived yet.
         */
        Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }

        Intent await(String action) {
            // Polls find while pumping the looper, then looks the same intent up again to return
            // it.
            AppTestSupport.await(() -> find(action) != null);
            return find(action);
        }
    }
}
