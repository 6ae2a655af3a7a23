/*
 * Drives AudioCacheService's DOWNLOAD action through onStartCommand against an HttpServer on a
 * free loopback port, serving a 20000-byte sound and an HTML page. Robolectric records started
 * services instead of running them, so the tests take the started intents and run FileDownloader
 * or AudioCacheUpdater themselves. They then wait for local broadcasts through
 * AppTestSupport.Recorder. The cases are success with pinning, progress, autoplay and saving; no
 * network; an HTML answer; and a cache switch while a download is in flight. Each test gets
 * cleared local broadcasts, a new server and a newly created service, and both are torn down
 * afterwards.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.CACHE;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.EXTRA;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.app;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.idle;
import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * DOWNLOAD from AudioCacheService's intent, the sounds served by an HTTP server of the test's own
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Only the length and the bytes of the array matter: the written file must equal it, and the
     * last progress shown must equal 20000.
     */
    private static final byte[] SOUND = new byte[20000];
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetLocalBroadcasts();
        // Port 0 lets the system pick a free port, and url() reads the real port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/robin.mp3", "audio/mpeg", SOUND);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length sends a fixed Content-Length; the final progress shown in
            // the notification is checked against that same 20000.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** Skips the loader that switchCache starts: these cache files were never saved. */
    private void switchTo(String filename) {
        service.switchCache(filename, false);
        // This assertion also takes the loader's intent off the started-services queue, so later
        // getNextStartedService calls see only what the download starts.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadFetchesTheSoundIntoTheCacheAndPinsIt() throws Exception {
        switchTo("downloads.cache");
        String url = url("/robin.mp3");
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> notifiedProgress = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver reads the notification at each progress broadcast, so the list records the
        // progress value as it was shown at that moment.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                notifiedProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.DOWNLOADING",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE");
        // The service is expected to send this PendingIntent once the AUTOPLAY download finishes;
        // it appears as the first recorded broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(download(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // runNext is given FileDownloader, the service the DOWNLOAD start is expected to have
        // launched; the test then waits for DOWNLOADED.
        runNext(FileDownloader.class);
        Intent downloaded = recorder.await(CACHE + "broadcast.DOWNLOADED");

        File file = new File(service.getFilePath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertNotNull(recorder.find(CACHE + "broadcast.DOWNLOADING"));
        assertEquals(SOUND.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
        // A download asked for directly leaves its cache item pinned and DOWNLOADED.
        assertTrue(service.getCacheItem(url).pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        Intent saver = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // The saver is told to write the cache file that switchTo made current.
        assertEquals("downloads.cache", saver.getStringExtra(EXTRA + "FILENAME"));

        // A second request for the same URL is answered with ALREADY_IN_CACHE for the same path,
        // starts no service and ends the foreground state.
        service.onStartCommand(download(url), 0, 2);
        idle();
        assertEquals(file.getPath(), recorder.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service must start no downloader, store nothing and show no
        // foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        service.onStartCommand(download(url("/robin.mp3")), 0, 1);

        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(service.isStored(url("/robin.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String url = url("/page.html");
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADED");

        service.onStartCommand(download(url), 0, 1);
        // The path is taken before the downloader runs, so the test can check afterwards that the
        // rejected download left no file there.
        String path = service.getFilePath(url);
        runNext(FileDownloader.class);
        Intent error = recorder.await(CACHE + "broadcast.ERROR");

        // The error message names the content type that was rejected, and FILE carries the
        // requested URL.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(path).exists());
        assertNull(recorder.find(CACHE + "broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadEndingAfterASwitchLandsInItsOwnCacheFile() throws Exception {
        switchTo("first.cache");
        String url = url("/robin.mp3");
        service.onStartCommand(download(url), 0, 1);
        // The downloader intent is kept back and run only after the switch, so the download
        // finishes while a different cache is current.
        Intent downloader = shadowOf(app()).getNextStartedService();
        switchTo("second.cache");
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder(CACHE + "broadcast.DOWNLOADED");

        Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1);
        // The downloader hands its result on by starting another service, so the test polls until
        // one is queued before running the updater.
        AppTestSupport.await(() -> shadowOf(app()).peekNextStartedService() != null);
        runNext(AudioCacheUpdater.class);
        Intent downloaded = recorder.await(CACHE + "broadcast.DOWNLOADED");

        String path = downloader.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Loading first.cache from storage shows that the result went to the cache that was
        // current when the download began, while the service, now on second.cache, has no entry
        // for the URL.
        AudioCacheMap first = AudioCacheLoader.load(app(), "first.cache");
        assertTrue(first.isAvailable(url));
        assertEquals(path, first.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getCacheItem(url).status);
        assertFalse(service.isStored(url));
    }

    @Test
    public void downloadFailingAfterASwitchEndsAndCanBeTriedAgain() {
        switchTo("before.cache");
        String url = url("/page.html");
        service.onStartCommand(download(url), 0, 1);
        Intent downloader = shadowOf(app()).getNextStartedService();
        switchTo("after.cache");
        // This waits for FileDownloader's own ERROR broadcast, not the AudioCacheService one.
        AppTestSupport.Recorder recorder = new AppTestSupport.Recorder("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.ERROR");

        Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1);
        recorder.await("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.ERROR");

        // After the failure the service leaves the foreground and starts a saver. A new DOWNLOAD
        // with startId 2 then starts FileDownloader again, so the failed item does not block a
        // retry.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        service.onStartCommand(download(url), 0, 2);
        assertEquals(FileDownloader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
