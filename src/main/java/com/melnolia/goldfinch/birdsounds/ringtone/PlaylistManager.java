/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age; EXPAND rebuilds the current playlist with tracks from string-array
 * resources and can then save it; SAVE writes the current playlist. Progress is published both
 * through setStatus, into a field and into shared preferences read by the static status queries,
 * and through local broadcasts. CANCEL acts in onStartCommand on the main thread, and the static
 * currentPlaylist carries the playlist from LOAD to EXPAND and SAVE.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.melnolia.goldfinch.birdsounds.ringtone.Playlist.PlaylistExpander;
import com.melnolia.goldfinch.birdsounds.ringtone.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService providing asynchronous loading, expanding and saving of
 * Playlists
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and PREFS_NAME is derived from it,
     * so changing it also changes where the status is stored.
     */
    private static final String ACTION_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.Audioplayer_1588154750_3b0dc9d118.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Each broadcast below also adds CATEGORY_DEFAULT, so receivers can match on action and
     * category.
     */
    private static final String BROADCAST_LOAD_SUCCESS = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_ERROR = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot, so it ends in
     * "...PlaylistManager" instead of "...PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // For loading
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // For expanding
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The single preferences key; it holds the enum name of the last status.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * This is shared by every instance and every caller. EXPAND and SAVE read it as their input,
     * and the success broadcasts replace it.
     */
    private static Playlist currentPlaylist  = null;

    /**
     * Replaced for each load and each save. onStartCommand and onDestroy read it from the main
     * thread, hence volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Created only by EXPAND and kept afterwards; LOAD's cancellation check also looks at it.
     */
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    // Cancellation flag - set when a CANCEL action arrives
    private volatile boolean cancelled;

    /**
     * This mirrors the last setStatus value so broadcasts can report it. Static readers use the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An unsynchronized static write; the playlist set here is what the next EXPAND or SAVE uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so isLoading is true during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the status persisted by setStatus, so it works without a service instance. It
     * returns UNKNOWN if nothing was ever stored, and valueOf throws if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. The file name must be non-empty, or the load
        // ends as ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use by a save is left alone. Only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.state == PlaylistLoader.LoaderState.PENDING || playlistLoader.state == PlaylistLoader.LoaderState.RUNNING))
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        // An expander that is still pending or running is cancelled, so addTracks stops adding and
        // build returns null.
        if (playlistExpander != null &&
                (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no status or broadcast follows.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the checks, so readers see a load even for a request that
            // fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;

            // If no filename was given, set an error status and exit
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist stores the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            playlist = loadPlaylist(filename, maxAge);
            // cancelled is set from onStartCommand on the main thread while this runs on the
            // worker thread. Cancellation is therefore checked before the result.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // A cancel takes precedence over any result and replaces the status that
                // loadPlaylist stored.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // A stale, missing or unreadable file sends PLAYLIST_NOT_LOADED rather than ERROR,
                // and its EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOAD_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                broadcastPlaylistLoaded(playlist, filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion needs a playlist already placed in currentPlaylist, by a LOAD success or
            // by setCurrentPlaylist.
            final Playlist inputPlaylist = PlaylistManager.currentPlaylist;
            if (inputPlaylist != null) {
                final String playlistId = inputPlaylist.id;
                final String filename;
                boolean saveAfterExpanding = false;

                // A missing extra defaults to 0, and getStringArray below throws
                // Resources.NotFoundException for that id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string skips the save flag. A null filename still reads it, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before the expansion starts skips every resource read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                } else if (inputPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander replaces any earlier one, so onStartCommand and
                        // onDestroy now cancel this expansion.
                        playlistExpander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (playlistExpander != null) {
                            // All four arrays are read before any track is added. An id with no
                            // array throws Resources.NotFoundException, which nothing here
                            // catches.
                            final String[] sourceFiles = resources.getStringArray(filesResId);
                            final String[] sourceTitles = resources.getStringArray(titlesResId);
                            final String[] sourceDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] sourceTrackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the input's id, name, description, author,
                            // category and artwork; only its tracks come from the resources.
                            playlistExpander.description = inputPlaylist.description;
                            playlistExpander.author = inputPlaylist.author;
                            playlistExpander.category = inputPlaylist.category;
                            playlistExpander.artwork = inputPlaylist.artwork;

                            // build returns null when a cancel landed during addTracks.
                            playlist = playlistExpander.addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
                        }
                    }
                }

                // Check if expanding got cancelled or aborted
                if ((this.playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null && !cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist get the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist, playlist.id);

                    // Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING. Any
                        // EXPANDED observation is therefore brief.
                        savePlaylist(playlist, filename);
                    }
                }
            } else {
                // With no current playlist to expand, the error broadcast carries neither a file
                // name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here, before savePlaylist checks its inputs, and stored again there
            // when they pass.
            setStatus(PlaylistStatus.SAVING);
            final Playlist inputPlaylist = PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // If currentPlaylist is null, this ends in ERROR_SAVING with an error broadcast.
            savePlaylist(inputPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the read finished, was not cancelled and passed the age
     * check; every other outcome returns null and leaves its reason in the status. A cancel sets
     * no status here, because the caller handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now;
        Playlist playlist = null;
        // A new loader for each call, published to the field before the read so that a CANCEL
        // arriving mid-read can mark it.
        this.playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancel during the read leaves state CANCELLED, which discards the playlist
                // without setting a status.
                if (playlistLoader.isCancelled() || (playlistLoader.state == PlaylistLoader.LoaderState.FAILED)) {
                    playlist = null;
                } else {
                    final long age = now - playlistLoader.savedTime;
                    // With maxAge 86,400,000 and a savedTime 25 hours ago, age is 90,000,000,
                    // which makes the playlist STALE. A negative age, meaning savedTime is later
                    // than now, is also STALE.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Made from the loader, so it shares the loaded track list.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Listeners here run before currentPlaylist is set by
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException for a missing file, which is told
                // apart here from other read errors.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Used by SAVE and by EXPAND when it saves afterwards. The guard catches a missing playlist or
     * file name before any file is opened.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the field, so a CANCEL or onDestroy arriving now acts on this save's
        // loader.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            // PlaylistLoader.save stamps the current time as savedTime, which later LOAD age
            // checks measure from.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor = null;

        // Writes to the same PREFS_NAME file that readStatus reads.
        prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while
     * earlier work is still running. cancelled is never reset for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel marks the current loader and expander directly, so work already running
            // on the worker thread sees it between steps.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued.
            // IntentService's onDestroy quits its looper, so those queued intents are never
            // handled.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing for it.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * The status goes both to the field, for broadcasts, and to preferences, for readStatus
     * callers.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right afterwards reports the value that is
        // stored.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        // Sent only for a load that passed the age check.
        broadcastIntent.setAction(BROADCAST_LOAD_SUCCESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending so receivers reading getCurrentPlaylist see the
        // new playlist.
        PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // playlist must be non-null here, since its id is read for the broadcast.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the load broadcast, this sets currentPlaylist before sending, so a following EXPAND
        // or SAVE uses the expanded playlist.
        PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is the current status field, so setStatus must run before each call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments leave their extras out, so receivers must expect a missing file name or
        // id.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
