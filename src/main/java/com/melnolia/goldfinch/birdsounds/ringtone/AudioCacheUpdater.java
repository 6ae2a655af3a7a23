/*
 * Marks one url as downloaded in a cache file and writes the file back, as a foreground
 * IntentService that handles one intent at a time. It edits the map registered with
 * AudioCacheService when there is one; otherwise it loads a private copy from disk with
 * AudioCacheLoader.load, which is never registered. The result is written through
 * AudioCacheSaver.save.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: sets KEY (a url) downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file on disk) and saves that file. It broadcasts SAVED, ERROR or
 * CANCELLED with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action end here without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws FileNotFoundException, an IOException, so it ends as
                // ERROR. An unknown status name in the file also ends as ERROR, through
                // IllegalArgumentException.
                cache = AudioCacheLoader.load(this, filename);
            }
            cache.setPath(url, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            // Pinning together with a path makes isAvailable true and also exempts the entry from
            // eviction. setStatus comes last, so its listener sees the path and pin already set.
            cache.setPinned(url, true);
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            // A stop after the edits leaves a registered map changed but the file unwritten; a
            // loaded copy is simply discarded.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.save(this, filename, cache);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the start intent, so receivers get AUDIO_CACHE_FILENAME,
        // KEY and PATH back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
