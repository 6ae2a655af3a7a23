/*
 * Robolectric tests that drive AudioCacheService directly. setUp resets local broadcasts, then
 * builds the service and starts it with the START action; tearDown destroys it. The tests check
 * the notification channel and the four relays from helper broadcasts to the service's own
 * broadcasts. They also cover a bound client's view of entries and status events, the DELETE
 * action, and eviction once the cache map grows past its default size. Helpers put empty files in
 * the service's cache directory and send local broadcasts whose extras carry the shared EXTRA
 * prefix.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.CACHE;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.EXTRA;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.app;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://sounds.test/robin.mp3";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetLocalBroadcasts();
        // Every test starts from a service that has already received action.START through
        // startCommand.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private File cachedFile(String name) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        // Missing parent directories are created first; the file is empty, and createNewFile
        // leaves an existing file as it is.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Extras come as name and value pairs: send(a, "FILENAME", "x") puts x under EXTRA +
        // "FILENAME"; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
    }

    @Test
    public void startSetsUpTheChannelAndTheFourReceivers() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by its id, and its name and low importance must match what the
        // service registered.
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertEquals("Sound downloads", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // Readies the service for the saver's SAVED and the loader's FILE_NOT_FOUND broadcasts
        // sent below, which name these same files.
        service.saveCache("start.cache");
        service.startLoader("missing-start.cache");
        // The recorder is registered after those calls, so it captures only the broadcasts that
        // result from the sends below.
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.SAVED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED");
        String prefix = "com.melnolia.goldfinch.birdsounds.ringtone.";
        send(prefix + "AudioCacheSaver.broadcast.SAVED", "FILENAME", "start.cache");
        send(prefix + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "missing-start.cache");
        send(prefix + "FileDownloader.broadcast.DOWNLOADING", "FROM_URI", URL, "AUDIO_CACHE_FILENAME", "");
        send(prefix + "AudioCacheUpdater.broadcast.SAVED", "KEY", URL, "PATH", "/sounds/robin.mp3");
        // Delivers the four queued local broadcasts and whatever the service broadcasts in
        // response.
        idle();

        List<String> actions = new ArrayList<>();
        for (Intent intent : recorder.received) {
            // Strips the CACHE prefix, so CACHE + "broadcast.SAVED" becomes "broadcast.SAVED" and
            // the order can be compared by short names.
            actions.add(intent.getAction().substring(CACHE.length()));
        }
        // Each helper broadcast yields one service broadcast, in send order: saver SAVED gives
        // SAVED, loader FILE_NOT_FOUND gives ERROR, downloader DOWNLOADING gives DOWNLOADING, and
        // updater SAVED gives DOWNLOADED.
        assertEquals(Arrays.asList("broadcast.SAVED", "broadcast.ERROR", "broadcast.DOWNLOADING", "broadcast.DOWNLOADED"), actions);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndChangesEntriesAndHearsStatusChanges() {
        // onBind returns a ServiceBinder whose getService yields the AudioCacheManager; the cast
        // is unchecked because the binder is generic.
        AudioCacheManager manager = ((ServiceBinder<AudioCacheManager>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        manager.setStatusListener((url, status) -> heard.add(url + " " + status));
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.STATUS_CHANGE");

        manager.setStatus(URL, CacheItem.Status.QUEUED);
        manager.setProgressWithStatus(URL, 40, CacheItem.Status.DOWNLOADING);
        manager.setProgressWithStatus(URL, 60, CacheItem.Status.DOWNLOADING);
        manager.setPinned(URL, true);
        // Runs the queued STATUS_CHANGE broadcasts so the recorder holds them before the
        // assertions.
        idle();

        CacheItem item = manager.getCacheItem(URL);
        assertEquals(60, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(item.pinned);
        assertTrue(manager.isStored(URL));
        assertFalse("no file yet", manager.isAvailable(URL));
        // A URL that was never set still returns an item, not null, and that item has an empty
        // url.
        assertEquals("", manager.getCacheItem("http://sounds.test/none.mp3").url);
        // Only a change of status is heard: the second progress step keeps DOWNLOADING.
        assertEquals(Arrays.asList(URL + " QUEUED", URL + " DOWNLOADING"), heard);
        // The broadcasts follow the same rule: one for QUEUED and one for DOWNLOADING, each
        // carrying the URL in its FILE extra.
        assertEquals(2, recorder.received.size());
        assertEquals("DOWNLOADING", recorder.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, recorder.received.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndUnpinsTheEntry() throws IOException {
        File file = cachedFile("robin.mp3");
        // The entry points at a real file, so DELETE has something on disk to remove.
        service.currentCache.setPath(URL, file.getPath());
        service.setPinned(URL, true);
        service.setStatus(URL, CacheItem.Status.DOWNLOADED);
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.DELETED");

        // Called directly with start id 2; the test then waits for DELETED before it checks the
        // file.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", URL), 0, 2);
        Intent deleted = recorder.await(CACHE + "broadcast.DELETED");

        assertFalse(file.exists());
        assertEquals(URL, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.getCacheItem(URL).pinned);
        // After deletion the entry stays stored, but it is unpinned and back to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);

        String other = "http://sounds.test/none.mp3";
        // Deleting an unknown URL must neither add an entry nor broadcast DELETED, so the count
        // stays at 1.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", other), 0, 3);
        idle();
        assertFalse(service.isStored(other));
        assertEquals(1, recorder.received.size());
    }

    @Test
    public void mapPastItsSizeDropsTheOldestUnpinnedEntryAndItsFile() throws IOException {
        File oldest = cachedFile("oldest.mp3");
        File pinned = cachedFile("pinned.mp3");
        // File.delete cannot remove a directory that still has a child inside, so evicting u2
        // fails to delete its path.
        File undeletable = new File(service.getCacheDirectory(), "folder");
        new File(undeletable, "inside").mkdirs();
        service.currentCache.setPath("u0", oldest.getPath());
        service.currentCache.setPath("u1", pinned.getPath());
        service.setPinned("u1", true);
        service.currentCache.setPath("u2", undeletable.getPath());
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");

        // u0 to u2 plus u3 up to u{size} make size + 1 entries; with size 10 that is u0 to u10,
        // eleven entries, so the loop's last setStatus pushes out u0, the oldest unpinned entry.
        int size = AudioCacheService.getDefaultCacheSize();
        for (int i = 3; i <= size; i++) {
            service.setStatus("u" + i, CacheItem.Status.READY);
        }
        assertFalse(service.isStored("u0"));
        assertFalse(oldest.exists());
        // One more entry is added; u1 is pinned, so the next oldest entry, u2, is evicted, and
        // deleting its path fails.
        service.setStatus("u" + (size + 1), CacheItem.Status.READY);
        idle();

        assertTrue(service.isStored("u1"));
        assertTrue(pinned.exists());
        assertFalse(service.isStored("u2"));
        // There is one DELETED for u0 and one ERROR for u2; the pinned u1 causes neither.
        assertEquals(2, recorder.received.size());
        assertEquals("u0", recorder.received.get(0).getStringExtra(EXTRA + "FROM_URI"));
        Intent error = recorder.received.get(1);
        assertEquals(CACHE + "broadcast.ERROR", error.getAction());
        // The message is the unable_to_delete_file string formatted with the path that could not
        // be removed.
        assertEquals(service.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
