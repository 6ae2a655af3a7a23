/*
 * Holds a playlist's details and tracks, and two helpers that produce one. PlaylistLoader reads or
 * writes the binary file and records its saved time, moving its state from PENDING through RUNNING
 * to DONE or FAILED. PlaylistExpander collects tracks from parallel arrays and builds a playlist
 * unless it was cancelled. PlaylistManager drives both helpers on its worker thread and cancels
 * them from the main thread, which is why their state fields are volatile.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of bird sounds: its details and its tracks. PlaylistLoader reads and writes it as a
 * file in the app's files folder; PlaylistExpander builds one from arrays of track details.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String category;
    public final String artwork;
    /**
     * The list is kept by reference, not copied. A playlist built by the expander shares the
     * expander's list, and one made from a loader shares the loaded playlist's list.
     */
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, String author, String category,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.category = category;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies field references from the loader's playlist, which load or the playlist
        // constructor must already have set.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.description, loader.playlist.author,
                loader.playlist.category, loader.playlist.artwork, loader.playlist.tracks);
    }

    /**
     * Reads a playlist file, or writes one, with the time it was saved at. The file holds that time,
     * then the playlist's id, name, description, author, category and artwork, the number of
     * tracks, and each track's file, title, description and type.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Other threads may set CANCELLED. load and save set RUNNING at their start regardless of
         * the previous value.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save time. PlaylistManager subtracts it
         * from the current time to get the playlist's age.
         */
        public long savedTime;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly the order save writes them, so any change to one side
                // must also be made to the other.
                savedTime = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                String description = in.readUTF();
                String author = in.readUTF();
                String category = in.readUTF();
                String artwork = in.readUTF();
                List<Track> tracks = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) {
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in file order.
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A file that ends early throws EOFException, an IOException, so state becomes
                // FAILED and no playlist is set.
                playlist = new Playlist(id, name, description, author, category, artwork, tracks);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Only RUNNING becomes DONE. A CANCELLED set by another thread during the read stays,
            // while the playlist that was read is still kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            savedTime = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(savedTime);
                for (String value : new String[]{playlist.id, playlist.name, playlist.description,
                        playlist.author, playlist.category, playlist.artwork}) {
                    // A null string is written as empty and reads back as an empty string.
                    out.writeUTF(value != null ? value : "");
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String value : new String[]{track.file, track.title, track.description, track.type}) {
                        out.writeUTF(value != null ? value : "");
                    }
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Unlike load, save sets DONE unconditionally, replacing a CANCELLED set during the
            // write.
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist with the given details and a track for each index of the arrays given to
     * addTracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * PENDING until the first addTracks, which sets RUNNING; build sets DONE.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are walked in parallel up to files.length, and a shorter other array
         * throws ArrayIndexOutOfBoundsException. Tracks accumulate, so a second call appends after
         * the first.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel stops adding partway.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            // The expander's own list is passed in, so tracks added after build also appear in the
            // built playlist.
            return new Playlist(id, name, description, author, category, artwork, tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
