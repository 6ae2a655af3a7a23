/*
 * Starts PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents under Robolectric. It checks
 * the local broadcasts it sends, the static current playlist and the status kept in shared
 * preferences. birds builds a fixed one-track playlist through PlaylistExpander, and loadBack
 * reads a saved file through PlaylistLoader so saved fields can be compared. setUp clears local
 * broadcasts and the current playlist so static state does not carry over between tests, and the
 * Recorder listens for the five broadcasts.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static com.melnolia.goldfinch.birdsounds.ringtone.AppTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melnolia.goldfinch.birdsounds.ringtone.Playlist.PlaylistExpander;
import com.melnolia.goldfinch.birdsounds.ringtone.Playlist.PlaylistLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = PlaylistManager.getActionPrefix();
    private static final String BROADCAST = ACTION + "broadcast.";
    /**
     * Extras use a fixed prefix, while actions and broadcasts are built from getActionPrefix.
     */
    private static final String EXTRA = "com.melnolia.goldfinch.birdsounds.ringtone.PlaylistManager.extra.";
    private AppTestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetLocalBroadcasts();
        PlaylistManager.setCurrentPlaylist(null);
        recorder = new AppTestSupport.Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * The four arrays are parallel: index i of each gives the file, title, description and type of
     * track i.
     */
    private static Playlist birds(String[] files, String[] titles, String[] descriptions, String[] types) {
        PlaylistExpander expander = new PlaylistExpander("birds", "Garden birds");
        expander.description = "Songs of the garden";
        expander.author = "Recordist";
        expander.category = "songbirds";
        expander.artwork = "garden.png";
        return expander.addTracks(files, titles, descriptions, types).build();
    }

    private static Playlist birds() {
        return birds(new String[]{"robin.mp3"}, new String[]{"Robin"}, new String[]{"At dawn"}, new String[]{"ringtone"});
    }

    private static Intent intent(String action) {
        // Naming the component makes the intent explicit, so it reaches PlaylistManager.
        return new Intent(ACTION + "action." + action, null, app(), PlaylistManager.class);
    }

    private static void start(Intent intent) {
        // Each call builds a new service instance and delivers the intent as startId 1.
        Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Intent await(String broadcast) {
        Intent received = recorder.await(BROADCAST + broadcast);
        // Clearing the received list means a later await for the same broadcast name, such as the
        // three PLAYLIST_NOT_LOADED checks, cannot be answered by an earlier broadcast.
        recorder.received.clear();
        return received;
    }

    private static Playlist loadBack(String filename) throws Exception {
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app(), filename);
        return new Playlist(loader, app());
    }

    @Test
    public void loadBroadcastsTheSavedPlaylist() throws Exception {
        new PlaylistLoader(birds()).save(app(), "birds.playlist");

        start(PlaylistManager.createLoadIntent(app(), "birds.playlist"));

        assertEquals("birds", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Garden birds", current.name);
        assertEquals("robin.mp3", current.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        start(PlaylistManager.createLoadIntent(app(), "none.playlist"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new PlaylistLoader(birds()).save(app(), "old.playlist");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE given below, so the load
        // reports STALE.
        Thread.sleep(20);
        start(PlaylistManager.createLoadIntent(app(), "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is MODE_PRIVATE; three arbitrary bytes cannot be read as a playlist, so the load
        // reports ERROR_LOADING.
        try (FileOutputStream out = app().openFileOutput("broken.playlist", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        start(PlaylistManager.createLoadIntent(app(), "broken.playlist"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesAfterExpanding() throws Exception {
        // Starting from an empty track list means that after expansion the track count equals the
        // length of the resource arrays.
        PlaylistManager.setCurrentPlaylist(birds(new String[0], new String[0], new String[0], new String[0]));

        start(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // recorder.await is called directly here, without clearing, so a PLAYLIST_SAVED broadcast
        // that is already recorded is still found by the next await.
        assertEquals("birds", recorder.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.playlist", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[titles.length - 1], expanded.tracks.get(titles.length - 1).title);
        assertEquals("Songs of the garden", expanded.description);
        // Expanding also makes the result AudioService's current playlist, the very same instance.
        assertSame(expanded, AudioService.currentPlaylist);
        assertEquals(titles.length, loadBack("expanded.playlist").tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() throws Exception {
        // With no current playlist, saving fails with ERROR_SAVING.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing.playlist"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = birds();
        PlaylistManager.setCurrentPlaylist(playlist);
        // A current playlist but no FILENAME extra also gives ERROR_SAVING.
        start(intent("SAVE"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertEquals("saved.playlist", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist back = loadBack("saved.playlist");
        assertArrayEquals(new String[]{playlist.id, playlist.name, playlist.description, playlist.author, playlist.category, playlist.artwork},
                new String[]{back.id, back.name, back.description, back.author, back.category, back.artwork});
        Playlist.Track track = back.tracks.get(0);
        assertArrayEquals(new String[]{"robin.mp3", "Robin", "At dawn", "ringtone"},
                new String[]{track.file, track.title, track.description, track.type});
    }

    @Test
    public void cancelEndsTheWorkThatFollowsWithItsCancelledStatus() throws Exception {
        new PlaylistLoader(birds()).save(app(), "birds.playlist");
        PlaylistManager manager = Robolectric
                .buildService(PlaylistManager.class).create().get();

        // CANCEL and LOAD go to the same instance in order, and the cancel turns the following
        // load into CANCELLED_LOADING. The status is stored and isLoading then reports false.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onStartCommand(PlaylistManager.createLoadIntent(app(), "birds.playlist"), 0, 2);

        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app()));
        assertFalse(PlaylistManager.isLoading(app()));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // The preferences file name is the action prefix without its last character, and the
        // status is stored under the key STATUS.
        String prefs = ACTION.substring(0, ACTION.length() - 1);
        app().getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING counts as expanding, loading and saving at once, while SAVING below
        // counts only as saving.
        assertTrue(PlaylistManager.isExpanding(app()));
        assertTrue(PlaylistManager.isLoading(app()));
        assertTrue(PlaylistManager.isSaving(app()));

        app().getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(PlaylistManager.isSaving(app()));
        assertFalse(PlaylistManager.isLoading(app()));
        assertFalse(PlaylistManager.isExpanding(app()));
    }
}
