package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index and shuffle and repeat modes.
 * Playlists are built from a screen's four resource arrays (files, titles, descriptions, track
 * types) by {@link PlaylistExpander}, and saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    // Identifies the playlist; it is also the assets folder of its bundled tracks
    public String id;
    public String name;
    // Assets folder of the bundled tracks: an asset uri "a.wav" opens folder + "/a.wav"
    public String folder;
    public String description;
    public String version;
    public String author;
    public String copyright;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    // Class name of the screen the playlist belongs to
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // Player state the screens copy from AudioService to show the rows
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // Play order used in SHUFFLE mode: positions into items
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex;

    Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the files and track types arrays hold a remote playlist to expand.
     */
    public static boolean isExpandable(final Context context, final int typesArrayRes,
                                       final int filesArrayRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayRes);
        final String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared and merged. Playlists share no state, so there
     * is nothing to prepare.
     */
    public static void validateState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The address of the track at index, the key its cache entry is kept under.
     */
    public String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Position of this very item instance, or -1.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first item with this address, or -1.
     */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (shuffled in SHUFFLE mode), after the last wrapping
     * round to the first.
     */
    public void next(final AdvanceReason reason) {
        step(1);
    }

    /**
     * Moves to the previous track in play order, before the first wrapping round to the last.
     */
    public void previous() {
        step(-1);
    }

    private void step(final int delta) {
        final int size = items.size();
        if (size == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            final int position = Math.max(order.indexOf(currentIndex), 0);
            currentIndex = order.get((position + delta + size) % size);
        } else {
            currentIndex = (Math.max(currentIndex, 0) + delta + size) % size;
        }
    }

    /**
     * True when the current track is the last in play order, after which next wraps round.
     */
    public boolean isLast() {
        final int position = shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
        return position == items.size() - 1;
    }

    /**
     * Makes a new random play order, which starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    /**
     * True when both play their tracks in the same order.
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for another instance of the same list, which has the same id.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for the same list with the same tracks in the same order, standing at the same row.
     */
    public boolean matches(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist from the four resource arrays. A screen whose list needs no expanding
     * builds it at once with {@link #fromResources}; the playlist managers call
     * {@link #expand}, which also fetches each remote playlist entry (an .m3u or .pls address)
     * and puts its tracks in its place. {@link #cancel} may be called from another thread.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String name;
        public String description;
        public String version;
        public String author;
        public String copyright;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String playlistId, final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays as they stand, without fetching anything.
         */
        public PlaylistExpander fromResources(final Context context, final int filesRes,
                                              final int titlesRes, final int descriptionsRes,
                                              final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromWord(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each remote playlist entry replaced by the tracks
         * it lists. A playlist that cannot be fetched makes {@link #build} return null.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(fetch(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        private static String entry(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Reads a remote playlist: .pls by its FileN/TitleN/LengthN keys, anything else as
         * (extended) m3u. A length of -1 marks a live stream.
         */
        private List<AudioItem> fetch(final String address) throws IOException {
            final URL url = new URL(address);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final List<AudioItem> result = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                final boolean pls = url.getPath().toLowerCase().endsWith(".pls");
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (pls) {
                        final String key = line.toLowerCase();
                        final int equals = line.indexOf('=');
                        final String number = line.substring(0, Math.max(equals, 0)).replaceAll("\\D", "");
                        if (number.isEmpty() || !(key.startsWith("file") || key.startsWith("title")
                                || key.startsWith("length"))) {
                            continue;
                        }
                        final int index = Integer.parseInt(number) - 1;
                        while (result.size() <= index) {
                            result.add(new AudioItem(null, null, null, AudioItem.TrackType.FILE));
                        }
                        final AudioItem item = result.get(index);
                        final String value = line.substring(equals + 1).trim();
                        if (key.startsWith("file")) {
                            item.uri = new URL(url, value).toString();
                        } else if (key.startsWith("title")) {
                            item.title = value;
                        } else if (value.equals("-1")) {
                            item.type = AudioItem.TrackType.STREAM;
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(new AudioItem(new URL(url, line).toString(), title, null,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        title = null;
                        live = false;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            for (int i = result.size() - 1; i >= 0; i--) {
                if (result.get(i).uri == null) {
                    result.remove(i);
                }
            }
            return result;
        }

        /**
         * The built playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.name = name;
            playlist.folder = playlistId;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.expandMode = expandMode;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a Playlist as JSON in the app's private files, and loads it back with the time it
     * was saved. Another thread may set {@link #state} to CANCELLED while a load runs.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        // Time the loaded file was saved, in milliseconds since the epoch
        public long timestamp;

        // The playlist to save, or the one load has read
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; FileNotFoundException when there is none, another IOException
         * when it cannot be read. {@link #build} then returns the Playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                final InputStream in = context.openFileInput(filename);
                final StringBuilder text = new StringBuilder();
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                final JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("saved");
                playlist = read(json);
                state = LoaderState.DONE;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The Playlist read by {@link #load}, or null when none was read.
         */
        public Playlist build(final Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        private static Playlist read(final JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final AudioItem item = new AudioItem(entry.optString("uri", null),
                        entry.optString("title", null), entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            final Playlist result = new Playlist(json.optString("id", null), items);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.description = json.optString("description", null);
            result.version = json.optString("version", null);
            result.author = json.optString("author", null);
            result.copyright = json.optString("copyright", null);
            result.ownerClassName = json.optString("ownerClassName", null);
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray order = json.getJSONArray("order");
            if (order.length() == items.size()) {
                result.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    result.order.add(order.getInt(i));
                }
            }
            if (result.isValidIndex(json.getInt("currentIndex"))) {
                result.currentIndex = json.getInt("currentIndex");
            }
            return result;
        }

        /**
         * Writes the playlist under the given name, through a temporary file so that a failed
         * save leaves the previous file whole.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                final JSONObject out = new JSONObject();
                out.put("saved", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("version", playlist.version);
                out.put("author", playlist.author);
                out.put("copyright", playlist.copyright);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("order", new JSONArray(playlist.order));
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", array);
                final File target = context.getFileStreamPath(filename);
                final File temp = new File(target.getPath() + ".tmp");
                final OutputStream stream = new FileOutputStream(temp);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
