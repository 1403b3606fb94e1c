package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and a copy of the
 * player's state. Built from the four resource arrays by {@link PlaylistBuilder}, which also
 * expands remote .m3u/.pls entries, and kept as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the list moves on: the user asked, or the track came to its end (which repeats a
     * track under {@link RepeatMode#ONE_TRACK}).
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Whether the list is refreshed from its sources by itself or only when the user asks.
     */
    public enum RefreshMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder that asset tracks live in. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public int sortOrder;
    public int flags;
    /** Index of the current track, -1 for none. */
    public int currentTrack = -1;
    /** Playback position in the current track, in milliseconds. */
    public int currentPosition;

    private final List<AudioItem> items;
    /** Play order under SHUFFLE: a permutation of the item indices. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * @return true when one of the entries is a remote playlist (a playlist type at a URL), which
     * expanding would fetch
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isPlaylist()
                    && new AudioItem(null, null, files[i], AudioItem.Type.PLAYLIST).hasUrl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the running AudioService's current track, position and state into its playlist.
     */
    public static void syncState() {
        AudioService.syncPlaylistState();
    }

    public int size() {
        return items.size();
    }

    /**
     * Same list: same id. False for null.
     */
    public boolean matches(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    /**
     * Equal lists: same id, name, folder, current index and the same tracks in the same order.
     */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!matches(other) || !AudioItem.equal(name, other.name) || !AudioItem.equal(folder, other.folder)
                || currentTrack != other.currentTrack || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when both lists would play their tracks in the same order
     */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the track at the index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Draws a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentTrack)) {
            indices.remove(Integer.valueOf(currentTrack));
            indices.add(0, currentTrack);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * The order tracks play in: the shuffled order under SHUFFLE, else the list's own.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionInOrder(int index) {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order; from the first track this wraps
     * to the last under ALL_TRACKS and stays put otherwise. With no current track, the first
     * track in play order becomes current.
     *
     * @return false when the list is empty
     */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionInOrder(currentTrack);
        if (position < 0) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = items.size() - 1;
        }
        currentTrack = playOrder()[position];
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track under ONE_TRACK the current
     * track stays; after the last track the list wraps to the first under ALL_TRACKS and ends
     * otherwise. With no current track, the first track in play order becomes current.
     *
     * @return false when there is no track to go on with (the current index is then unchanged)
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrack)) {
            return true;
        }
        int position = positionInOrder(currentTrack) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentTrack = playOrder()[position];
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("playerState", playerState.name());
        json.put("sortOrder", sortOrder);
        json.put("flags", flags);
        json.put("currentTrack", currentTrack);
        json.put("currentPosition", currentPosition);
        JSONArray orderJson = new JSONArray();
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("uri", item.uri);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            itemJson.put("type", item.type.name());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem(optString(itemJson, "title"), optString(itemJson, "description"),
                    optString(itemJson, "uri"), AudioItem.Type.valueOf(itemJson.getString("type")));
            item.album = optString(itemJson, "album");
            item.artist = optString(itemJson, "artist");
            item.year = optString(itemJson, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(optString(json, "id"), optString(json, "name"), items);
        playlist.folder = optString(json, "folder");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        playlist.sortOrder = json.getInt("sortOrder");
        playlist.flags = json.getInt("flags");
        playlist.currentTrack = json.getInt("currentTrack");
        playlist.currentPosition = json.getInt("currentPosition");
        JSONArray orderJson = json.getJSONArray("order");
        for (int i = 0; i < orderJson.length(); i++) {
            playlist.order[i] = orderJson.getInt(i);
        }
        return playlist;
    }

    /** A JSON null (or a missing key) reads as a Java null. */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a Playlist from the four parallel resource arrays (files, titles, descriptions,
     * types). Building replaces each remote playlist entry by the tracks its .m3u or .pls file
     * lists, fetched over HTTP; it can be cancelled between entries from another thread.
     */
    public static class PlaylistBuilder {

        private enum State { IDLE, LOADING, EXPANDING, DONE, ERROR, CANCELLED }

        public String id;
        public String name;
        public RefreshMode refreshMode = RefreshMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int sortOrder;
        public int flags;
        public int currentTrack = -1;
        public int currentPosition;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile State state = State.IDLE;

        /**
         * A builder for a screen's list; its entries come from {@link #fromResources}.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return withResources(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        public PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            if (state == State.IDLE) {
                state = State.LOADING;
            }
            return this;
        }

        /**
         * Builds the list, fetching every remote playlist entry. An unbuilt builder gives an empty
         * list carrying the name and modes.
         *
         * @return the list, or null when cancelled or when a remote playlist could not be read
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.EXPANDING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                    if (type.isPlaylist()) {
                        items.addAll(fetchPlaylist(files[i], title, description));
                    } else {
                        items.add(new AudioItem(title, description, files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = State.ERROR;
                return null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            String playlistId = id;
            if (playlistId == null) {
                playlistId = (ownerClassName != null ? ownerClassName + ":" : "") + name;
            }
            Playlist playlist = new Playlist(playlistId, name, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.sortOrder = sortOrder;
            playlist.flags = flags;
            playlist.currentPosition = currentPosition;
            if (playlist.isValidIndex(currentTrack)) {
                playlist.currentTrack = currentTrack;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Reads the .m3u or .pls file at the URL; its entries become URL tracks titled as the
         * file says, else as the playlist entry.
         */
        private List<AudioItem> fetchPlaylist(String address, String title, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String text;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                text = new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
            List<String> uris = new ArrayList<>();
            List<String> trackTitles = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            boolean pls = text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
            String pendingTitle = null;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (pls) {
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase(java.util.Locale.US) : "";
                    String value = equals > 0 ? line.substring(equals + 1).trim() : "";
                    if (key.startsWith("file")) {
                        setAt(uris, key.substring(4), new URL(url, value).toString());
                    } else if (key.startsWith("title")) {
                        setAt(trackTitles, key.substring(5), value);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    uris.add(new URL(url, line).toString());
                    trackTitles.add(pendingTitle);
                    pendingTitle = null;
                }
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                String trackTitle = i < trackTitles.size() ? trackTitles.get(i) : null;
                if (uris.get(i) != null) {
                    tracks.add(new AudioItem(trackTitle != null && trackTitle.length() > 0 ? trackTitle : title,
                            description, uris.get(i), AudioItem.Type.URL));
                }
            }
            return tracks;
        }

        /** Puts a .pls value at its 1-based entry number. */
        private static void setAt(List<String> list, String number, String value) throws IOException {
            int index;
            try {
                index = Integer.parseInt(number.trim()) - 1;
            } catch (NumberFormatException e) {
                return;    // e.g. NumberOfEntries
            }
            if (index < 0) {
                throw new IOException("bad playlist entry number " + number);
            }
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a Playlist as JSON in an app-private file and loads it back. {@link #load} reads the
     * file and its time, {@link #build} turns what was read into a Playlist.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, LOADED, EXPANDING, BUILT, SAVING, SAVED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.IDLE;
        /** Time of the file last loaded, in milliseconds since the epoch. */
        public long timeLastLoadedMillis;

        private Playlist playlist;
        private String loadedText;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            String text = new String(readAll(new FileInputStream(file)), "UTF-8");
            timeLastLoadedMillis = file.lastModified();
            if (state == State.CANCELLED) {
                return;
            }
            loadedText = text;
            state = State.LOADED;
        }

        /**
         * @return the playlist from the file loaded, or the one given to the constructor
         * @throws IOException when the file does not hold a playlist
         */
        public Playlist build(Context context) throws IOException {
            if (loadedText != null) {
                state = State.EXPANDING;
                try {
                    playlist = Playlist.fromJson(new JSONObject(loadedText));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("not a playlist: " + e.getMessage(), e);
                } finally {
                    loadedText = null;
                }
                state = State.BUILT;
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            byte[] bytes;
            try {
                bytes = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = State.SAVED;
        }

        /**
         * @return true when the load stopped before it gave anything to build (it was cancelled)
         */
        public boolean isDone() {
            return state == State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
