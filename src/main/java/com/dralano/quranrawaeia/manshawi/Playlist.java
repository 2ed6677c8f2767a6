/*
 * A playlist is filled in one of two ways: from JSON that PlaylistLoader.load has read, or track
 * by track by PlaylistExpander.expand, which build then completes. PlaylistLoader.save writes it
 * back as one JSON object with a savedTime. Both helpers keep a volatile status that another
 * thread can set to CANCELLED.
 */
package com.dralano.quranrawaeia.manshawi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistLoader keeps it in an app file as JSON,
 * PlaylistExpander builds it from string array resources.
 */
public class Playlist {

    /** One entry of a playlist */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String tags;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Package-private; used by PlaylistExpander, which fills the other fields in build.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The playlist that the loader has read. Throws when the file held no playlist. */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            // The enclosing class may read the nested loader's private json field.
            JSONObject json = loader.json;
            id = json.getString("id");
            title = json.optString("title");
            description = json.optString("description");
            category = json.optString("category");
            author = json.optString("author");
            tags = json.optString("tags");
            JSONArray list = json.getJSONArray("tracks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject track = list.getJSONObject(i);
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a playlist from an app file, or saves one to it */
    public static class PlaylistLoader {

        public enum LoadStatus { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Set to CANCELLED from another thread to cancel */
        public volatile LoadStatus status = LoadStatus.PENDING;
        /** The time that the loaded playlist was saved */
        public long loadedTime;

        private final Playlist playlist;
        /**
         * Set only when load succeeds; null otherwise.
         */
        private JSONObject json;

        /** A loader that reads a playlist */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == LoadStatus.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            // A CANCELLED status is kept through RUNNING and FINISHED, so a cancel during loading
            // is still seen afterwards. A failure sets FAILED whatever the status was.
            if (!isCancelled()) {
                status = LoadStatus.RUNNING;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line breaks become '\n', which JSON ignores between tokens.
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
                // A file without savedTime fails as a JSONException and ends as FAILED.
                loadedTime = json.getLong("savedTime");
            } catch (JSONException e) {
                status = LoadStatus.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                status = LoadStatus.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                status = LoadStatus.FINISHED;
            }
        }

        /** Saves the playlist with the time of saving */
        public void save(Context context, String filename) throws IOException {
            // Needs a loader built with a playlist; the no-argument loader has none.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                JSONArray list = new JSONArray();
                for (Track track : playlist.tracks) {
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json's put drops a key whose value is null, so a null field is saved as
                // absent and reads back as "" through optString.
                writer.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("tags", playlist.tags).put("tracks", list)
                        .put("savedTime", System.currentTimeMillis()).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writer.close();
            }
        }
    }

    /** Builds a playlist from string arrays of files, titles, descriptions and track types */
    public static class PlaylistExpander {

        public enum ExpandStatus { PENDING, RUNNING, CANCELLED, FINISHED }

        /** Set through cancel from another thread */
        public volatile ExpandStatus status = ExpandStatus.PENDING;
        public String description;
        public String category;
        public String author;
        public String tags;

        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public void cancel() {
            status = ExpandStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpandStatus.CANCELLED;
        }

        /** One track for each file, with the title, description and type at the same index */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                status = ExpandStatus.RUNNING;
            }
            // Cancellation is checked before each track, and tracks added so far stay. Example:
            // three files, cancelled after the first, give one track and status CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                status = ExpandStatus.FINISHED;
            }
            // Returns the expander so build can be chained.
            return this;
        }

        /**
         * Copies the expander's public fields in and returns the same object each time. A later
         * field change followed by build also changes a playlist already handed out.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.tags = tags;
            return playlist;
        }
    }
}
