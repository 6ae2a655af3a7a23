/*
 * Keeps the latest playlist handed over by PlaylistManager, either after a load that passed its
 * age check or after an expansion. Both calls simply replace one shared volatile field.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands on as its current playlist.
 */
public class AudioService {
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
