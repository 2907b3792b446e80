/*
 * Holds album metadata and an ordered track list. Two helpers honour cancellation through a
 * volatile state and may run on a worker thread. PlaylistLoader either saves a playlist, or reads
 * one in two steps: load reads and parses, then readPlaylist builds. PlaylistExpander fills a new
 * Playlist from resource arrays with expand and hands it out with build. Cancellation is one-way
 * in both helpers: no later step changes the state back from CANCELLED.
 */
package com.elrizo.bobmarley;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An album: its details and its tracks. PlaylistLoader keeps it in an app-private JSON file with
 * the time it was saved, and PlaylistExpander builds it from the playlist's resource arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String location;
    public String artist;
    public String category;
    public String genre;
    /**
     * The reference is final but the list is not; readPlaylist and the expander add tracks to it
     * in place.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a saved playlist, or saves one. state may be set to CANCELLED from another thread: a
     * load then stops and keeps nothing, and a save ends with an InterruptedIOException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the copy loop and by
         * every state check.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // When already cancelled, load returns without reading or throwing, leaving json null
            // so that readPlaylist yields null.
            if (!begin(LoaderState.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // After a cancel the copied text is partial; whatever parsing then does,
                // readPlaylist returns null because it rechecks isCancelled.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp throws JSONException, rethrown below as
                // IOException, and json stays null.
                timestamp = read.getLong("timestamp");
                json = read;
            } catch (IOException | JSONException e) {
                end(LoaderState.ERROR);
                // Wrapping JSONException lets callers catch IOException alone; end leaves a
                // CANCELLED state untouched.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end(LoaderState.DONE);
        }

        /**
         * Returns the playlist that load read, or null when nothing was read.
         */
        public Playlist readPlaylist(Context context) {
            // Each call builds a new, separate Playlist from the same parsed json.
            if (json == null || isCancelled()) {
                return null;
            }
            // optString yields "" for absent keys, so missing fields read back as empty strings,
            // never null.
            Playlist read = new Playlist(json.optString("id"), json.optString("name"));
            read.location = json.optString("location");
            read.artist = json.optString("artist");
            read.category = json.optString("category");
            read.genre = json.optString("genre");
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                read.items.add(new AudioItem(track.optString("title"), track.optString("path"),
                        track.optString("description")));
            }
            return read;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoaderState.WRITING)) {
                // Unlike load, a cancelled save throws, so a caller cannot mistake a skipped save
                // for a written file.
                throw new InterruptedIOException("cancelled");
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject write = new JSONObject();
                write.put("timestamp", System.currentTimeMillis());
                write.put("id", playlist.id);
                write.put("name", playlist.name);
                // org.json removes a key whose value is null, so a null location, artist, category
                // or genre is not written and reads back as "" through optString.
                write.put("location", playlist.location);
                write.put("artist", playlist.artist);
                write.put("category", playlist.category);
                write.put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description));
                }
                write.put("items", tracks);
                out.write(write.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                end(LoaderState.ERROR);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /**
         * Refuses to start after a cancel, so READING or WRITING never overwrites CANCELLED.
         */
        private boolean begin(LoaderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Likewise DONE or ERROR never replaces CANCELLED, so isCancelled stays true for whoever
         * checks afterwards.
         */
        private void end(LoaderState next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }

    /**
     * Builds a playlist from its parallel arrays of file names, titles and descriptions. Each
     * track's path is the playlist location joined with its file name.
     */
    public static class PlaylistExpander {
        /**
         * Unlike the loader there is no error state; cancel may be called from another thread at
         * any time.
         */
        private enum State { QUEUED, RUNNING, DONE, CANCELLED }

        private volatile State state = State.QUEUED;
        private final Playlist playlist;
        public String location;
        public String artist;
        public String category;
        public String genre;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only QUEUED moves to RUNNING; a cancelled expander stays CANCELLED, and the loop
            // below then adds nothing.
            if (state == State.QUEUED) {
                state = State.RUNNING;
            }
            String base = location.endsWith("/") ? location : location + "/";
            // titles and descriptions need at least files.length entries each; a shorter array
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Appends, so calling expand twice lists every track twice.
                playlist.items.add(new AudioItem(titles[i], base + files[i], descriptions[i]));
            }
            if (!isCancelled()) {
                // A cancel during the loop keeps the tracks added so far, and the state stays
                // CANCELLED.
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Copies the fields as they are now and returns the same Playlist every time, so a
            // later build overwrites an earlier result's metadata.
            playlist.location = location;
            playlist.artist = artist;
            playlist.category = category;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isQueued() {
            return state == State.QUEUED;
        }
    }
}
