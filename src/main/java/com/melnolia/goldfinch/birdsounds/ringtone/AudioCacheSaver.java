/*
 * Saves a registered cache map to a private app file on the IntentService worker thread, running
 * as a foreground service with the notification built by notification. onHandleIntent looks the
 * map up by file name, writes it through save, and always ends with one local broadcast.
 * AudioCacheUpdater calls save directly with a map it may have loaded itself.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder, then broadcasts SAVED with FILENAME, ERROR when it can't, or CANCELLED when it was
 * stopped before the file was written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.";
    /**
     * AudioCacheLoader uses the same key, so both services take and report the file name under it.
     */
    static final String EXTRA_FILENAME = "com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME";

    /**
     * Set by onDestroy on the main thread. It is checked only before the write starts, so a save
     * that has begun runs to its end.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache file services, which are started with startForegroundService.
     */
    static Notification notification(Context context) {
        // Uses the notification channel id audio_cache. The ongoing flag keeps the user from
        // dismissing it while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // Holding the map's monitor for the whole write blocks other threads' synchronized
        // changes, so the file is one consistent snapshot. writeTo takes the same monitor again,
        // which Java allows because monitors are reentrant.
        synchronized (cache) {
            // MODE_PRIVATE replaces any existing file of the same name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
                cache.writeTo(out);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so that it comes soon after startForegroundService, which requires
        // startForeground within a time limit.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // A stop is checked before a missing map. A null map, meaning nothing is registered under
        // the name, gives ERROR without touching the file.
        if (stopped) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                save(this, filename, cache);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
