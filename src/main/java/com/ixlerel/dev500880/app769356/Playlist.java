/*
 * Holds the ordered AudioItems of a player screen and a current index, which advance and
 * moveToPrevious move under the shuffle and repeat modes. In shuffle mode a lazily built order
 * array maps play positions to track indexes; positionOf and indexAt translate between the two and
 * rebuild the order whenever the track count changes. PlaylistBuilder collects tracks from
 * resource arrays or a podcast RSS feed and creates the Playlist in build(). PlaylistLoader writes
 * a playlist as JSON to a private file and turns a loaded file back into a Playlist with
 * toPlaylist.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, the current track, and the shuffle and repeat rules that move
 * it. Built from the screen's track arrays, or read back from the file a playlist manager saved.
 */
public class Playlist {
    /** The codes of the track_types arrays. */
    public enum TrackType {
        /**
         * Each constant carries the code used in the track_types arrays and in the type field of
         * the saved JSON.
         */
        ASSET("asset"), FILE("file"), URL("url"), STREAM("stream"), PODCAST("podcast");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * Only STREAM counts as live.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Unknown and null codes both fall back to ASSET, because code.equals(null) is false, so a
         * missing type entry never fails.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a press of next; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Static and shared by every playlist, so resetRandom replaces the generator for all later
     * shuffles.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    /** The asset folder that asset track uris are relative to. */
    public String folder;
    public String author;
    public String description;
    public String genre;
    public String artwork;
    public String copyright;
    public String type;
    public PlaylistSource source;
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to draw the play or pause icon on the current track's row.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as handed to the constructor; build() and toPlaylist each pass a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or inside the list.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; null until shuffle() first runs. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Starts the shuffle order generator afresh. */
    public static void resetRandom() {
        random = new Random();
    }

    /**
     * True when the arrays name a podcast feed, whose episodes a playlist manager must fetch
     * (EXPAND) before the list can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either one are ignored; a podcast entry
        // with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromCode(types[i]) == TrackType.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(3) and setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, and -1 for no match or an empty list.
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: both carry the same id, whatever their tracks or current track. */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have a null id count as the same, because TextUtils.equals(null,
        // null) is true.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        // A null other or a different track count fails at once, before any items are compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** Draws a new play order; the current track stays first so it is not played again soon. */
    public void shuffle() {
        // Example: with 5 tracks and current 2, indexes 0,1,3,4 are shuffled, say to 3,0,4,1, and
        // then 2 is put in front, giving the order 2,3,0,4,1.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        // When currentIndex is -1 the loop above already took every index, so nothing is pinned
        // first.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list starts over under ALL_TRACKS, otherwise nothing moves and false is
     * returned.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without changing currentIndex, so the caller plays the same track again; a
        // MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf gives -1 when no track is current, so this becomes 0, the first track in play
        // order.
        int position = positionOf(currentIndex) + 1;
        // Example: with 4 tracks at position 3 this gives 4; ALL_TRACKS wraps to 0, while the
        // other modes return false and leave currentIndex as it is.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first one only ALL_TRACKS wraps. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track positionOf gives -1, so this becomes -2 and also takes the branch
        // below.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Without wrapping, the list rests on its first track in play order and returns
                // false, even when that changed the current track from none to the first.
                currentIndex = indexAt(0);
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The order is rebuilt when it is missing or its length differs from the track count, so a
        // changed count never leaves a stale mapping.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Gives the play position of a track index, and -1 when the index is not valid.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffled()) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // In sequential mode a track's position and its index are the same.
        return index;
    }

    /**
     * This is the inverse of positionOf; position must lie in 0..size-1, which advance and
     * moveToPrevious ensure before they call it.
     */
    private int indexAt(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * Collects tracks, from a screen's arrays or a podcast feed, into a new Playlist. A manager
     * may cancel it from another thread while addTracks runs.
     */
    public static class PlaylistBuilder {
        /** The storage key; it names the asset folder and, unless id is set, the playlist. */
        public String key;
        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String author;
        public String description;
        public String genre;
        public String artwork;
        public String copyright;
        public String type;

        /**
         * build() copies this list, so later addTracks calls never change a playlist already
         * built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The three flags are volatile because a manager reads them, and calls cancel, from
         * another thread while addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when a feed cannot be read; build() then returns null even if other tracks were
         * added.
         */
        private boolean failed;

        /**
         * Keeps no reference to the context; the caller sets the public fields directly.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * All four array resources must exist, or getStringArray throws
         * Resources.NotFoundException.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per entry; a podcast entry adds the episodes its feed lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true until build() clears it, so a loaded but unbuilt builder still
            // reports isStarted.
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry, so a cancel stops after the current
                // entry or feed, and tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType trackType = TrackType.fromCode(entry(types, i));
                    if (trackType == TrackType.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), trackType));
                    }
                }
            } finally {
                // running is cleared even when an entry throws a runtime exception.
                running = false;
            }
            return this;
        }

        /**
         * A null or shorter array gives null for the missing entries, so titles, descriptions and
         * types may be shorter than files; a missing type reads as ASSET.
         */
        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        private void addFeed(String feedUrl) {
            try {
                // This is a blocking network read on the calling thread, so addTracks must run off
                // the main thread when an entry is a podcast.
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser work it out from the document itself.
                    parser.setInput(connection.getInputStream(), null);
                    String title = null;
                    String text = null;
                    String enclosure = null;
                    // The cancel flag is checked on every parser event, so a cancel ends the feed
                    // part way through and keeps the episodes already added.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            // A new item clears the previous item's values, so an item without an
                            // enclosure never reuses the last URL.
                            if ("item".equals(parser.getName())) {
                                title = null;
                                text = null;
                                enclosure = null;
                            } else if ("enclosure".equals(parser.getName())) {
                                enclosure = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(parser.getName())) {
                                title = parser.nextText();
                            } else if ("description".equals(parser.getName())) {
                                text = parser.nextText();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && enclosure != null) {
                            items.add(new AudioItem(enclosure, title, text, TrackType.URL));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // Any IO or XML error marks the whole build as failed; episodes read before the
                // error remain in items, but build() returns null.
                e.printStackTrace();
                failed = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks have been asked for and the playlist is not built yet. */
        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when a podcast feed could not be read. */
        public Playlist build() {
            // Cleared even when the build fails.
            started = false;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // id falls back to key and folder falls back to id, so either one names both: key
            // "radio" with a null id gives id and folder "radio".
            playlist.id = id != null ? id : key;
            playlist.name = name;
            playlist.folder = key != null ? key : id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.type = type;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, in the app's files dir) with the time it was written.
     * A manager may cancel a read from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadCancelMode { CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by the read loop in load.
         */
        public volatile LoadCancelMode cancelMode;
        /** When the file was written, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        /**
         * True only until the first load or save begins.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; unreadable JSON only fails. */
        public void load(Context context, String fileName) throws IOException {
            pending = false;
            running = true;
            // A missing file's FileNotFoundException propagates to the caller, and
            // try-with-resources closes the stream on every path.
            try (InputStream in = context.openFileInput(fileName)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                // Lines are joined again with newlines; a cancel stops the read at the next line
                // and leaves json and timestamp untouched.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                if (!isCancelled()) {
                    // A missing timestamp key also throws JSONException and marks the load as
                    // failed.
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Needs the constructor that takes a playlist; the current time written here is the
         * timestamp a later load reads back.
         */
        public void save(Context context, String fileName) throws IOException {
            pending = false;
            running = true;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put drops a key whose value is null, and toPlaylist's
                    // optString(..., null) reads that missing key back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.code));
                }
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder).put("ownerName", playlist.ownerName)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("genre", playlist.genre).put("artwork", playlist.artwork)
                        .put("copyright", playlist.copyright).put("type", playlist.type).put("tracks", tracks);
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers of save handle IOException only.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /** The playlist that the last load read. */
        public Playlist toPlaylist(Context context) {
            // json is set only by a load that was neither cancelled nor failed, and it is null
            // before such a load.
            JSONArray tracks = json.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // Without a default, optString gives an empty string for a missing type, which
                // fromCode maps to ASSET.
                items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), TrackType.fromCode(track.optString("type"))));
            }
            // The file stores no shuffle mode, repeat mode or source, so a loaded playlist starts
            // with SEQUENTIAL, OFF and a null source.
            Playlist loaded = new Playlist(items);
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.folder = json.optString("folder", null);
            loaded.ownerName = json.optString("ownerName", null);
            loaded.author = json.optString("author", null);
            loaded.description = json.optString("description", null);
            loaded.genre = json.optString("genre", null);
            loaded.artwork = json.optString("artwork", null);
            loaded.copyright = json.optString("copyright", null);
            loaded.type = json.optString("type", null);
            return loaded;
        }

        public boolean isCancelled() {
            // A null cancelMode means the load is not cancelled.
            return cancelMode == LoadCancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
