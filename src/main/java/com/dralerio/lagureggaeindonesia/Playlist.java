/*
 * Holds a playlist's metadata and tracks and moves a current index through them. In shuffle mode
 * it follows an order array; otherwise it follows list order. Loader writes a playlist as JSON in
 * private storage with a save time and reads it back. PlaylistExpander assembles one from parallel
 * string-array resources and can fetch M3U lists to replace playlist rows with their entries. Both
 * extend Job, whose volatile state lets another thread cancel the work, and whose finish never
 * overwrites a cancel.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track follows. The tracks keep their order; shuffling only changes the play order.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * Why the playlist moves on: a user's skip, or the end of the current track.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static final Random random = new Random();

    /**
     * Identity for isSameAs; a null id never matches anything.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String website;
    public String image;
    public String copyright;
    public String created;
    /**
     * Folder of the asset tracks inside the app's assets; null or empty for the assets' root.
     */
    public String assetFolder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The state of the service while it plays this playlist, for the rows' playing marker.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in stored order. currentIndex and the entries of order are all positions in this
     * list; only fromJson and build fill it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Play order while shuffled: track indexes, the current track first. Null until shuffled.
     */
    private int[] order;
    /**
     * -1 means no selection. setCurrentIndex stores any value unchecked, so an out-of-range index
     * makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    /**
     * True when one of the tracks is a playlist file, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        String[] files = res.getStringArray(trackFilesArrayId);
        // Stops at the shorter array, so a type without a file is never considered. A PLAYLIST row
        // whose file is an empty string does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist from the manager replaces the service's. A playlist holds no state
     * shared between instances, so there is nothing to reconcile first.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; later duplicates are never returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Unchecked; -1 clears the selection. order is not redrawn, so in shuffle mode the old play
     * order remains and the new track keeps its old position in it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded so that an unselected playlist never reports index -1 as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The same playlist, possibly another instance of it: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Playlists without ids are never the same, not even an instance compared with itself;
        // isIdentical compares references.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares shuffle orders element by element. Two playlists never shuffled both have a
        // null order and so match.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        // Collects every index except the current one, e.g. three tracks with current 1 give [0,
        // 2].
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        // The current track is pinned at position 0 after the others are shuffled, e.g. [2, 0]
        // becomes [1, 2, 0]. With -1 or an out-of-range index every track is shuffled and none is
        // pinned.
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        // The array is sized to the track count at this moment; if the count later differs,
        // trackAt ignores it until the next shuffle.
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * The track index at a position of the play order.
     */
    private int trackAt(int position) {
        // Falls back to list order when not shuffled, never shuffled, or when order no longer
        // matches the track count. position must lie in 0 to size-1.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()
                ? order[position] : position;
    }

    /**
     * The position of the current track in the play order, -1 when none is selected.
     */
    private int currentPosition() {
        // Linear search of the play order. A current index of -1 or out of range matches nothing
        // and gives -1, so next then starts at position 0.
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that follows in the play order. A finished track repeats with
     * ONE_TRACK; after the last track ALL_TRACKS wraps to the first, and otherwise the index stays
     * and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats one track; a manual skip moves on even under
        // ONE_TRACK. The index stays, and true tells the caller to play it again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential example with 3 tracks: current 1 gives position 2, i.e. track 2; current 2
        // gives 3, past the end. No selection gives position 0.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            // OFF, or ONE_TRACK on a manual skip, ends the list here.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // In shuffle mode the position maps through order, e.g. order [1, 2, 0] at position 2
        // selects track 0.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order. From the first track
     * ALL_TRACKS wraps to the last; otherwise the first track stays selected.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no selection this is -2, which lands on position 0, or on the last position under
        // ALL_TRACKS.
        int position = currentPosition() - 1;
        if (position < 0) {
            // Without wrap-around, previous on the first track in play order keeps that track
            // selected.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * The state of a file load or save, or of an expansion: cancelling from another thread means
     * setting state to CANCELLED, which the work checks as it goes and keeps when it ends.
     */
    static class Job {
        /**
         * PENDING until work starts, RUNNING during it, then DONE, FAILED or CANCELLED.
         */
        public enum FileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a cancel written by another thread is seen by the loops that poll
         * isCancelled.
         */
        public volatile FileState state = FileState.PENDING;

        /**
         * Records the outcome unless a cancel came first, so a job cancelled midway reports
         * CANCELLED even if its loop ran to the end.
         */
        void finish(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files, with the time it was saved.
     */
    public static class Loader extends Job {
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Given to the constructor for save, or replaced by a successful load.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a playlist leaves the
         * loader failed without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked between reads. A cancelled load stops reading and leaves
                // playlist and timestamp as they were.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    // The whole file is buffered before parsing, since JSONObject needs the
                    // complete text. A missing savedTime, or any other required field, throws
                    // JSONException.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("savedTime");
                    playlist = fromJson(json);
                    finish(FileState.DONE);
                }
            } catch (JSONException e) {
                // A malformed file ends as FAILED with no exception, unlike save, which rethrows.
                finish(FileState.FAILED);
            } finally {
                // Closed on every path, including cancel and parse failure; an IOException from
                // read or close still propagates.
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                // Taken before writing, so it marks when saving began. It is stored as savedTime,
                // which load reads back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("savedTime", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only once the stream is closed. A failed write throws IOException past
                // this line, so the state never becomes DONE.
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist getPlaylist(Context context) {
            // Returns the constructor's playlist until a successful load replaces it.
            return playlist;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // Each track keeps uri, title, description, type, artist, album and year. The type
                // is stored by name so fromJson can read it back with valueOf.
                tracks.put(new JSONObject()
                        .put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("type", item.type.name()).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
            }
            // currentIndex is saved but the shuffle order is not. A reloaded shuffled playlist
            // therefore has a null order and plays in list order until shuffle is called.
            return new JSONObject()
                    .put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("author", p.author).put("website", p.website).put("image", p.image)
                    .put("copyright", p.copyright).put("created", p.created).put("assetFolder", p.assetFolder)
                    .put("ownerClassName", p.ownerClassName).put("expandMode", p.expandMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.website = json.optString("website", null);
            p.image = json.optString("image", null);
            p.copyright = json.optString("copyright", null);
            p.created = json.optString("created", null);
            p.assetFolder = json.optString("assetFolder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            try {
                // The three mode names are required. A name that no longer exists becomes a
                // JSONException, so load marks the loader FAILED instead of throwing.
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            } catch (IllegalArgumentException e) {
                throw new JSONException(e.getMessage());
            }
            // tracks is required; an empty array gives an empty playlist.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item;
                try {
                    // uri and type are required for each track, the rest is optional. An
                    // IllegalArgumentException from valueOf or the constructor is turned into
                    // JSONException, like the modes.
                    item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                } catch (IllegalArgumentException e) {
                    throw new JSONException(e.getMessage());
                }
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // A missing value means no selection; it is not checked against the track count.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays: files, titles, descriptions and
     * types. addTracks takes them as they are; expand also replaces each playlist file (an M3U
     * list, read from its URL) by its entries, which become remote tracks. build returns null when
     * the expansion failed or was cancelled.
     */
    public static class PlaylistExpander extends Job {
        /**
         * Applies to both connecting to and reading each M3U list.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        public String playlistId;
        public String title;
        public String ownerClassName;
        public String description;
        public String author;
        public String website;
        public String image;
        public String copyright;
        public String created;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        /**
         * Filled in the order of the arrays, with an expanded list's entries in place of its row;
         * build copies them into the playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Leaves every field null; the metadata fields are set directly afterwards.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Takes the arrays as written, so a PLAYLIST row stays a single PLAYLIST track, and no
         * network access happens.
         */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources res = context.getResources();
            return add(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId), false);
        }

        /**
         * Reads playlist files over the network: run it off the main thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return add(files, titles, descriptions, trackTypes, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] trackTypes,
                                     boolean expandPlaylists) {
            // Calls can be chained; each appends to the same track list and returns this for
            // build.
            state = FileState.RUNNING;
            try {
                // files drives the loop, so the other three arrays must be at least as long.
                // Otherwise an ArrayIndexOutOfBoundsException escapes, since it is not caught
                // here.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                    if (expandPlaylists && type == AudioItem.Type.PLAYLIST) {
                        // The row's title is not used; its entries take titles from the list and
                        // the row's description.
                        addEntries(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                finish(FileState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(FileState.FAILED);
            }
            return this;
        }

        /**
         * Adds the entries of an M3U list. An #EXTINF line gives the next entry's title; without
         * one the title is the entry's file name. Relative entries are resolved against the list's
         * URL.
         */
        private void addEntries(String url, String description) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                // Cancel is checked once per line; entries read so far stay in tracks.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:215,Some Title" gives "Some Title". A line without a
                        // comma clears the pending title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolved against the list's URL: a list at /lists/a.m3u with the line
                        // b.mp3 gives /lists/b.mp3 on the same host. An absolute line is kept as
                        // is.
                        String entry = new URL(new URL(url), line).toString();
                        if (entryTitle == null || entryTitle.length() == 0) {
                            // Falls back to the text after the last slash, e.g. b.mp3. A URL
                            // ending in a slash gives an empty title.
                            entryTitle = entry.substring(entry.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(entry, entryTitle, description, AudioItem.Type.REMOTE));
                        // Reset so an #EXTINF title applies to one entry only.
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // A failed or cancelled expansion builds nothing, even if some tracks were collected.
            if (isCancelled() || state == FileState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.website = website;
            playlist.image = image;
            playlist.copyright = copyright;
            playlist.created = created;
            // Null modes keep Playlist's defaults: AUTOMATIC, SEQUENTIAL and OFF.
            if (expandMode != null) {
                playlist.expandMode = expandMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Tracks must be in place before shuffle, which sizes order from them. With
            // currentIndex still -1, every track is shuffled and none is pinned first.
            playlist.items.addAll(tracks);
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            return playlist;
        }

        /**
         * Only sets the flag. Running loops stop at their next check, and a later finish keeps
         * CANCELLED.
         */
        public void cancel() {
            state = FileState.CANCELLED;
        }
    }
}
