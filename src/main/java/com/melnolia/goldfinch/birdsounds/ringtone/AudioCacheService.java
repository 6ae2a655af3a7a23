/*
 * Keeps a map of cached audio entries keyed by URL and drives its downloading, loading and saving
 * through other services that answer by local broadcast. Start intents in onStartCommand and
 * direct calls on a bound instance both act on currentCache, the map registered under
 * currentFilename. Four inner receivers registered in onCreate turn loader, saver, downloader and
 * updater broadcasts into status changes and re-broadcasts under the AudioCache action prefix. A
 * static registry lets a saver reach a map by filename. A counter rises with each started download
 * and falls with each finished tracked one; at zero, unsaved changes are saved.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Assigned in onCreate and used by every broadcast helper and receiver registration below, so
     * none of them can run before onCreate has set it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name under which currentCache is registered, saved and loaded; it starts empty and changes
     * only in switchCache. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given,
     * and each download intent carries it so the downloader receiver can tell broadcasts for the
     * active file from others.
     */
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download was started here or reported as DOWNLOADING. Created lazily and set back
     * to null whenever its last entry is removed, so null means nothing is pending; being a set, a
     * URL added twice is held once.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of foreground notification starts not yet matched by a finished tracked download. Each
     * terminal broadcast for a tracked URL lowers it, it is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Handed to every map this service makes current, so a file deletion the map performs becomes
     * a DELETED broadcast with URL and path, or an ERROR broadcast whose message names the path
     * that could not be removed.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during instance initialization; DEFAULT_CACHE_SIZE is a static field, so it already
     * holds 1024 here even though it is declared further down. onCreate rebuilds the map only if
     * it was nulled or is the EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Attached to the active map as its status listener. Each change stamps lastChangeTime, which
     * makes hasUnsavedChanges true until a later SAVED broadcast, then sends STATUS_CHANGE with
     * the status name and URL, and finally forwards to the external listener if one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.STATUS", status.name());
            intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(url, status);
            }
        }
    };
    /**
     * Static, so registrations outlive any single service instance; keyed by cache filename. Null
     * until the first registerCache call, and getCache treats null as having no entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra receiver of status changes, set by setStatusListener; while it is null only
     * the STATUS_CHANGE broadcast is sent.
     */
    private AudioCacheManager.StatusListener externalStatusListener;
    /**
     * Filename of the load now running, or empty. startLoader refuses a second load of the same
     * name, and the loader receiver clears it when it handles the outcome for that name.
     */
    private String loadingFilename;
    /**
     * Filename of the save now running, or empty; startSaver drops a save for this same name, and
     * every saver outcome for it sets it back to empty.
     */
    private String savingFilename;
    /**
     * Filename to load once the running save ends. Every saver outcome, saved, cancelled or
     * failed, starts this load and clears it, and startLoader also clears it when it starts a load
     * of the same name.
     */
    private String queuedLoadFilename = "";
    /**
     * Millisecond stamps compared by hasUnsavedChanges. For example, a status change at 1000 and a
     * SAVED broadcast received at 1200 leave nothing unsaved; another change at 1300 makes the
     * state unsaved again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates keep rewriting one notification under the same
     * id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each bind returns a new binder holding this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below, since registration goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Puts the application context into NetworkChecker's static field before downloadFile or
        // deleteCachedFile calls isConnected.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    name,
                    importance);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initializer normally already built a map; this covers a null or EMPTY value
        // left in place.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Wiring the listener here means status changes on the map feed lastChangeTime and the
        // STATUS_CHANGE broadcast from the start.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice. The filter lists the downloader's five actions
        // with CATEGORY_DEFAULT, and an intent is delivered only if all its categories appear in
        // the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in progress, so the first startSaver is
                // not refused.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load counts as running yet, so the first startLoader goes through.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Its outcomes are handled by AudioCacheUpdaterReceiver, which only adjusts download
            // bookkeeping and sends DOWNLOADED.
            IntentFilter filter = new IntentFilter("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first so no broadcast reaches a half-torn-down service. The pending save must
     * run before currentCache is nulled, because saveCache hands currentCache to startSaver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map stays in the static registry after this instance is gone, so its listeners are
        // cleared to stop it calling back into this service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    /**
     * Saves under currentFilename only when a change was stamped after the last SAVED broadcast;
     * startSaver ignores the call if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started.
     * START_NOT_STICKY tells the system not to recreate the service after its process is killed
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.START")) {
        } else if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename when one is set; with
            // neither, saveCache receives the empty or null value and startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save,
            // subject to startSaver's own guards.
            boolean only_if_changed = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name already being loaded.
            startLoader(filename);
        } else if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; a missing AUTOPLAY_INTENT arrives as null
            // and is then not forwarded to the downloader.
            String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
            // The boolean result is dropped; callers learn the outcome only from a DELETED or
            // ERROR broadcast, and the case where the file is already gone sends neither.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }


    /**
     * Size argument passed to every AudioCacheMap built here; getDefaultCacheSize exposes it
     * within the package.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Registers a map under a filename, replacing any previous one; a null map removes the entry,
     * and a null or empty filename is ignored. Example: registerCache("a", m) then
     * registerCache("a", null) leaves getCache("a") returning null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records in the private preferences file that a cache file is gone, under "notfound_" plus
     * its name, for example "notfound_old.cache" for "old.cache". apply writes asynchronously, so
     * the call does not wait on storage.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered first to be reachable
     * through getCache by that name. A second save of the file already being saved is dropped, not
     * queued, and savingFilename is set before the service starts so that guard holds at once.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null) {
            return;
        } else if (filename.equals(savingFilename)) {
            return;

        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat uses the foreground start on Android O and later and a plain start before
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns the registered map for a filename, or null for an empty name, an unknown name, or
     * before anything was registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * True when the newest status change is later than the last SAVED broadcast; both stamps start
     * at zero, so a fresh service has nothing unsaved until its first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime> lastSaveTime;
    }

    /**
     * Built lazily on the "audio_cache" channel; ongoing and alert-once, so later updates under
     * the same id replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download and posts the foreground notification under one
     * fixed id, so several downloads share a single notification.
     */
    private void startForegroundNotification(Notification serviceNotification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, serviceNotification);
    }

    /**
     * Takes the text after the last slash, or after the last backslash only when there is no
     * slash. Examples: "/a/b/song.mp3" gives "song.mp3", "x\y.wav" gives "y.wav", "name" stays
     * "name", a trailing slash gives "" and null gives "".
     */
    static String getFileNameFromPath(String path) {
        String filename = "";
        if (path == null) {
            return filename;
        }
        int i = path.lastIndexOf('/');
        if (i < 0)  {
            i = path.lastIndexOf('\\');
        }

        if (i >= 0) {
            filename = path.substring(i+1);
        } else {
            filename = path;
        }

        return filename;
    }

    /**
     * Creates the set on first use; adding a URL already present leaves one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Saves the active map under the given name; the guards live in startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * These delegates do nothing once onDestroy has nulled currentCache.
     */
    public final void setProgress(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }

    public final void setProgressWithStatus(String url, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressWithStatus(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    /**
     * When no map is registered for the name, a fresh one is registered and a load from storage is
     * started to fill it. Otherwise the registered map becomes current and gets this service's
     * listeners, and with copyToCurrent the map it replaces is merged into it first. Either way
     * currentFilename follows, so later downloads and saves are tagged with the new name.
     */
    final void switchCache(String filename, boolean copyToCurrent) {
        AudioCacheMap audioCache = getCache(filename);
        if (audioCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            audioCache.deleteListener = deleteListener;
            audioCache.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map is already current, so a map never merges
            // into itself.
            if (copyToCurrent && currentCache != null
                    && audioCache != currentCache) {
                audioCache.mergeFrom(currentCache);
            }
            currentCache = audioCache;
        }
        currentFilename = filename;
    }

    public final void setPinned(String url, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(url, pinned);
        }
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started;
     * false for no map, an empty URL, or no network. The pending check comes first, so a repeated
     * request for an in-flight URL returns true before any other check runs.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) {
            return true;
        }

        if (currentCache == null || url == null || url.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached entry counts only if its file still exists; a missing file
        // falls through to a fresh download.
        if (!overwrite && currentCache.isAvailable(url)) {
            String path = currentCache.getFilePath(url);

            if (new File(path).exists()) {
                // The entry is marked READY and ALREADY_IN_CACHE is sent instead of starting a
                // download; no notification is posted, so activeDownloads is untouched.
                currentCache.setStatus(url, CacheItem.Status.READY);

                broadcastAlreadyInCache(url, path);
                return true;
            }
        }

        // Checked before the notification is posted, so an offline request changes no counter or
        // status.
        if (!NetworkChecker.isConnected()) {
            return false;
        }

        Notification serviceNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground start raises activeDownloads by one; the matching decrement comes from a
        // terminal broadcast for this URL in one of the receivers.
        startForegroundNotification(serviceNotification);

        currentCache.setStatus(url, CacheItem.Status.QUEUED);
        new File(currentCache.getCacheDirectory()).mkdirs();
        // The entry's path is pointed at a generated temporary path before getFilePath is read
        // back below, so TO_PATH carries that temporary path.
        String tmp_path = currentCache.generateTempPath(url);
        currentCache.setPath(url, tmp_path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI", url);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH", currentCache.getFilePath(url));
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY", autoplay);
        // Tags the request with the active cache filename; the downloader receiver compares this
        // tag with currentFilename to decide whether the result belongs to this map or goes to the
        // updater.
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always sent false here; the overwrite argument only decides above
        // whether an existing cached copy is reused.
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded as pending after the start call; a later DOWNLOADING broadcast adds the same
        // URL again, which the set holds only once.
        addPendingDownload(url);

        return true;
    }

    /**
     * Empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Plain download: reuse any cached copy and do not autoplay.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns false for no map, an empty URL, no network connection or an entry that is not
     * available; otherwise true, before any background deletion finishes. An existing file is
     * removed on a FileDeleteTask and only its callback updates the entry; if the file is already
     * gone the entry is unpinned and set READY at once, and an empty path leaves everything as it
     * was.
     */
    public final boolean deleteCachedFile(final String url) {
        if (currentCache == null || url == null || url.length() <= 0
                || !NetworkChecker.isConnected()) {
            return false;
        }

        if (!currentCache.isAvailable(url)) {
            return false;
        }

        final String path = currentCache.getFilePath(url);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        // On success the entry is unpinned and reset to READY before DELETED is
                        // sent; on failure the entry is left as it was and an ERROR with the path
                        // is sent.
                        if (success) {
                            currentCache.setPinned(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                asyncTask.execute(path);
            } else {
                currentCache.setPinned(url, false);
                currentCache.setStatus(url, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map, as the methods below fall back
     * to false or an empty string.
     */
    public final CacheItem getCacheItem(String url) {
        if (currentCache != null) {
            return currentCache.getCacheItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isStored(String url) {
        if (currentCache != null) {
            return currentCache.isStored(url);
        }
        return false;
    }

    public final boolean isAvailable(String url) {
        if (currentCache != null) {
            return currentCache.isAvailable(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (currentCache != null) {
            return currentCache.getFileName(url);
        }
        return "";
    }

    /**
     * loadingFilename is set before the service starts, so a second request for the same name is
     * dropped until the loader receiver clears it. If this name was queued to load after a save,
     * the queue entry is cleared so the saver receiver does not start it again.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * False when no set exists or the URL is null.
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * The broadcast helpers all use CATEGORY_DEFAULT and the AudioCache action prefix, and reach
     * only receivers in this process through LocalBroadcastManager.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI", url);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, sent for loader and saver failures and for download
     * errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a URL, with a readable message under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI", url);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI", url);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles outcomes of saves started by startSaver. Broadcasts for any filename other than
     * savingFilename are ignored, so a late report from an earlier save cannot clear the guard of
     * the running one. Every outcome for the current save clears the guard and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Stamped on receipt, so any change stamped before this moment counts as saved and
                // hasUnsavedChanges turns false.
                lastSaveTime = System.currentTimeMillis();

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";
                if (queuedLoadFilename != null
                        && queuedLoadFilename.length() > 0) {
                    startLoader(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedLoadFilename != null
                        && queuedLoadFilename.length() > 0) {
                    startLoader(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedLoadFilename != null
                        && queuedLoadFilename.length() > 0) {
                    startLoader(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A MERGE_AND_DELETE load folds another file's entries into the
     * active cache; a plain load only counts when it is for currentFilename, so a load for a file
     * switched away from is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merging needs a file other than the current one and a map already registered
                // under that name; otherwise nothing changes and no LOADED is sent.
                boolean merge_and_delete = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    boolean success = false;
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename)) {

                        AudioCacheMap audioCache = getCache(filename);
                        if (audioCache != null) {
                            audioCache.deleteListener = deleteListener;
                            audioCache.statusListener = cacheStatusListener;
                            if (audioCache != currentCache && currentCache != null) {
                                // The active map is merged into the loaded one, which then takes
                                // the active map's place and its registration under
                                // currentFilename, so the active name stays the same.
                                audioCache.mergeFrom(currentCache);
                            }
                            currentCache = audioCache;

                            registerCache(currentFilename, currentCache);

                            // the merged cache file is no longer needed
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                });
                                asyncTask.execute(path);
                            }

                            // The source file is marked not found and dropped from the registry,
                            // so its name no longer resolves through getCache.
                            markNotFound(AudioCacheService.this, filename);
                            registerCache(filename, null);
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping a change makes the merged result count as unsaved until the
                        // next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    if (filename.equals(currentFilename)) {
                        // switchCache with copyToCurrent merges the map it replaces into the map
                        // registered for this name and makes that map current.
                        switchCache(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // The change stamp makes the freshly loaded state count as unsaved;
                        // loadingFilename is cleared only after LOADED is sent.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                // Only the load in progress is reported; a cancel for another name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded in preferences; a missing plain load
                // reports a generic error if it is the one running.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped without a broadcast; plain-load errors
                // are reported like a missing file.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A broadcast counts for the active map when its cache-filename
     * tag equals currentFilename or when the URL is already stored in that map; the counter and
     * pending set are adjusted only for tagged or pending URLs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // downloads started for the active cache file are handled here, others go to the updater
            String file = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME");
            boolean file_matches = (file != null && file.equals(currentFilename));

            if ("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Broadcasts for another cache file's URL not stored here are ignored, so no
                    // status, pending entry or re-broadcast results.
                    if (!file_matches
                            && !currentCache.isStored(url)) {
                        return;
                    }
                    String path = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marks the URL as pending so its later outcome is matched to this service's
                    // counter.
                    addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.melnolia.goldfinch.birdsounds.ringtone.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    // For the active map the entry is pinned and set DOWNLOADED, and any autoplay
                    // PendingIntent is fired; a cancelled PendingIntent is ignored.
                    if (file_matches
                            || currentCache.isStored(url)) {
                        String path = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH");
                        currentCache.setPinned(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from the pending set below;
                        // afterwards isPendingDownload would return false.
                        boolean fromCurrentDownloads = (file_matches || isPendingDownload(url));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Only tracked downloads lower the counter; at zero the map is saved if
                        // changed and the foreground notification is removed.
                        if (fromCurrentDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to the AudioCacheUpdater
                    // service with every original extra plus KEY, PATH and the file tag, so that
                    // file's entry can be updated. A URL also stored in the active map takes both
                    // paths.
                    if (!file_matches) {
                        String path = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH");
                        // Tag, URL and path must all be non-empty, or no update is sent. Example:
                        // tag "other.cache" and a URL but no TO_PATH give valid_path false.
                        boolean valid_path =
                                !(file == null || file.isEmpty()
                                        || url == null || url.isEmpty()
                                        || path == null || path.isEmpty());
                        if (valid_path) {

                            Intent updater_intent =
                                    new Intent("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater_intent.putExtras(intent.getExtras());
                            }

                            updater_intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUDIO_CACHE_FILENAME", file);
                            updater_intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.KEY", url);
                            updater_intent.putExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (file_matches
                            || currentCache.isStored(url)) {
                        // Missing extras default to 0. The long values are cast to int for
                        // setProgress, so byte counts above 2147483647 do not keep their value;
                        // 1500000 of 3000000 bytes shows a half-full bar.
                        long progress = intent.getLongExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.TO_PATH");
                        // The notification shows the last segment of TO_PATH, which downloadFile
                        // set to the temporary path.
                        String filename = (path != null ?
                                getFileNameFromPath(path) : "");

                        Notification serviceNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total_bytes, (int) progress, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it updates
                        // that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, serviceNotification);
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (file_matches
                            || currentCache.isStored(url)) {
                        // The status is set for any stored url. The counter below drops for each
                        // tracked download, also one whose url a cache switch left out of this map.
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                    }
                    if (file_matches
                            || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // For the active map the entry becomes ERROR and an error is broadcast,
                    // carrying the downloader's message when it sent a non-empty one and the
                    // generic form otherwise.
                    if (file_matches
                            || currentCache.isStored(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }

                    }
                    // Like cancellation, a failed tracked download still ends its share of the
                    // foreground time.
                    if (file_matches
                            || isPendingDownload(url)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads forwarded to another cache file. Only SAVED
     * broadcasts anything; every outcome for a pending URL removes it and lowers the counter,
     * leaving the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.PATH");

                    // Autoplay settings come from the extras forwarded with the original download
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean fromCurrentDownloads = isPendingDownload(url);
                    if (fromCurrentDownloads) {
                        // isPendingDownload returning true means the set exists here, so no null
                        // check is needed.
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is sent whether or not the URL was tracked; only the counter
                        // work depends on it.
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Cancelled or failed updates send no broadcast; they only release the pending
                    // entry and the counter.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melnolia.goldfinch.birdsounds.ringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melnolia.goldfinch.birdsounds.ringtone.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
