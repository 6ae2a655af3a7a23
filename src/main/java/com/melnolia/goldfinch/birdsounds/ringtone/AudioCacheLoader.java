/*
 * Loads one cache file per intent on the IntentService worker thread. onHandleIntent reads the
 * file through the static load into a fresh AudioCacheMap and passes that map to
 * AudioCacheService.registerCache unless onDestroy has already set stopped. Every outcome,
 * including failure, ends in exactly one local broadcast. AudioCacheUpdater also calls load when
 * no map is registered for its file.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService, then
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read, and
 * CANCELLED when it was stopped first. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melnolia.goldfinch.birdsounds.ringtone.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the whole file has been read, so a stop never cuts a read short.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The new map has no delete listener, so files of entries dropped while reading past the
     * default size are deleted without any callback. A missing file throws FileNotFoundException,
     * and try-with-resources closes the stream even when readFrom fails.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.readFrom(in);
        }
        return cache;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = load(this, filename);
            // A map read after a stop is discarded, not registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is not read here. It is only passed from the start intent into the
        // broadcast, and is false when absent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
