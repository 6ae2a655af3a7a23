/*
 * Robolectric tests of how AudioCacheService saves, loads and switches cache files through
 * AudioCacheSaver and AudioCacheLoader. The service is created but never started. Each save or
 * load it asks for is queued, and the test runs it with runNext or discards it with skipLoader, in
 * queue order. Files written by AudioCacheSaver.save are read back with AudioCacheLoader.load, and
 * results come back as local broadcasts that a Recorder catches.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.CACHE;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.EXTRA;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.app;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

/**
 * SAVE_CACHE, LOAD_CACHE, switchCache and merging, through the saver and loader services that
 * AudioCacheService starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private static final String ROBIN = "http://sounds.test/robin.mp3";
    private static final String WREN = "http://sounds.test/wren.mp3";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetLocalBroadcasts();
        // Only create is called, with no startCommand, so the tests drive the service through
        // onStartCommand and direct method calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A cache file saved earlier, holding ROBIN as downloaded. */
    private void saveEarlierFile(String filename) throws IOException {
        // A standalone map of the default size, separate from the service's map, so the saved file
        // holds only ROBIN.
        AudioCacheMap earlier = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        earlier.setPath(ROBIN, "/sounds/robin.mp3");
        earlier.setPinned(ROBIN, true);
        earlier.setStatus(ROBIN, CacheItem.Status.DOWNLOADED);
        // Writes the map under this filename, where the loader and switchCache read it back.
        AudioCacheSaver.save(app(), filename, earlier);
    }

    private void skipLoader() {
        // Consumes the loader start that switchCache queued, so later getNextStartedService calls
        // see later starts; fails if that start was not for the loader.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    private Intent saveIfChanged() {
        // With ONLY_IF_CHANGED, SAVE_CACHE queues the saver only when entries changed since the
        // last save.
        return new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    }

    @Test
    public void saveCacheWritesTheEntriesWhenTheyChanged() throws Exception {
        // Switching queues a loader for saved.cache, which skipLoader discards because no such
        // file exists yet.
        service.switchCache("saved.cache", false);
        skipLoader();
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.SAVED",
                "com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED");

        service.onStartCommand(saveIfChanged(), 0, 1);
        // A fresh cache with no changes queues no saver.
        assertNull("nothing changed", shadowOf(app()).getNextStartedService());

        service.setPinned(ROBIN, true);
        service.setStatus(ROBIN, CacheItem.Status.DOWNLOADED);
        service.onStartCommand(saveIfChanged(), 0, 2);
        // The saver broadcasts its own SAVED, which the service relays as CACHE +
        // "broadcast.SAVED" naming the file.
        runNext(AudioCacheSaver.class);
        assertEquals("saved.cache", recorder.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.load(app(), "saved.cache").getCacheItem(ROBIN).status);

        // A change in the same millisecond as the save counts as saved.
        Thread.sleep(2);
        service.setStatus(WREN, CacheItem.Status.QUEUED);
        // Destroying the service with an unsaved change queues one more saver, which the test then
        // runs.
        controller.destroy();
        recorder.received.clear();
        runNext(AudioCacheSaver.class);
        recorder.await("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED");
        // WREN in the file shows that the save on destroy included the change made after the
        // earlier save.
        assertTrue(AudioCacheLoader.load(app(), "saved.cache").isStored(WREN));
    }

    @Test
    public void switchCacheBringsBackASavedFileMergedWithNewEntries() throws Exception {
        saveEarlierFile("earlier.cache");
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");

        // The file exists, so switching queues a loader, and entries set before the loader runs
        // are kept.
        service.switchCache("earlier.cache", false);
        service.setStatus(WREN, CacheItem.Status.QUEUED);
        runNext(AudioCacheLoader.class);

        assertEquals("earlier.cache", recorder.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // ROBIN comes from the file and WREN from memory, so the two sets of entries were merged.
        assertTrue(service.isAvailable(ROBIN));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(WREN).status);
        // The loaded map is registered under its filename and becomes the current cache.
        assertSame(AudioCacheService.getCache("earlier.cache"), service.currentCache);
        assertNull(recorder.find(CACHE + "broadcast.ERROR"));
    }

    @Test
    public void loadCacheOfAMissingFileBroadcastsError() {
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");

        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        runNext(AudioCacheLoader.class);

        recorder.await(CACHE + "broadcast.ERROR");
        assertNull(recorder.find(CACHE + "broadcast.LOADED"));
        // A failed load registers no cache under the missing filename.
        assertNull(AudioCacheService.getCache("missing.cache"));
    }

    @Test
    public void loaderWithMergeAndDeleteTakesAnOlderFileIntoTheCurrentCache() throws Exception {
        saveEarlierFile("older.cache");
        service.switchCache("current.cache", false);
        skipLoader();
        service.setStatus(WREN, CacheItem.Status.QUEUED);
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.LOADED");

        // The loader is started directly with MERGE_AND_DELETE rather than through the service, so
        // no runNext is needed.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);

        assertEquals("older.cache", recorder.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The file's removal is polled for, since LOADED may arrive before the file is gone.
        AppTestSupport.await(() -> !app().getFileStreamPath("older.cache").exists());
        assertTrue(service.isAvailable(ROBIN));
        assertTrue(service.isStored(WREN));
        // Merging keeps current.cache as the current map, and the older file gets no map of its
        // own.
        assertSame(service.currentCache, AudioCacheService.getCache("current.cache"));
        assertNull(AudioCacheService.getCache("older.cache"));
        // A notfound_ flag for older.cache is stored in the service's preferences.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older.cache", false));
    }
}
