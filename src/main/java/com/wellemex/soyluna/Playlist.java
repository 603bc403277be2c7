/*
 * Keeps a playlist's tracks in display order, the index of the current track, and a separate list
 * of display indices that gives the shuffled play order. advance and playPrevious move the current
 * index along playOrder, which is the shuffled list in SHUFFLE mode and 0..n-1 otherwise, and
 * advance applies the repeat mode. getItem and indexOf always use display indices. The
 * synchronized methods lock the playlist itself, and PlaylistLoader.save takes the same lock while
 * it serializes. Builder makes a playlist from four parallel string-array resources,
 * PlaylistLoader stores it as JSON in private app files, and PlaylistExpander reads podcast feeds
 * and turns them into tracks.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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
 * Ordered list of tracks with a current index, a play order and the shuffle and repeat modes.
 * Synchronized, because a cache sync task reads it off the main thread. getItem keeps the display
 * order; shuffle changes only the play order that advance and playPrevious follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: built from the screen's resources.
     */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * Any reason other than MANUAL, ERROR included, follows the repeat mode in advance.
     */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /**
     * Compared by matches and by AudioService to tell playlists apart. The constructor also uses
     * it as the default asset folder.
     */
    public String id;
    public String folder;
    public String title, author, category, genre, kind, description, imageUrl;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copy of the service's state, written by AudioService.setPlaybackState.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Display order. Nothing here adds or removes items after construction.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Shuffled play order (display indices), used while shuffleMode is SHUFFLE.
     */
    private List<Integer> shuffled = new ArrayList<>();
    /**
     * -1 means no current track; advance sets this value when play ends with repeat OFF.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        // The folder defaults to the id. PlaylistLoader.read replaces it with the stored value,
        // which may be null.
        this.folder = id;
        items.addAll(tracks);
        // Starts as the identity order, so shuffle has every index to permute.
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
    }

    synchronized int size() {
        return items.size();
    }

    /**
     * Compares ids, not contents. A null id matches nothing, not even its own playlist.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Compares tracks pairwise in play order using AudioItem.matches. For example, the same three
     * tracks, one shuffled and one sequential, are equal only if the shuffle came out as 0, 1, 2.
     */
    synchronized boolean hasSameOrder(Playlist other) {
        List<Integer> mine = playOrder();
        List<Integer> theirs = other.playOrder();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!items.get(mine.get(i)).matches(other.getItem(theirs.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a fresh list on each call, so callers can search it freely. In SEQUENTIAL mode it is
     * 0..size-1, for example [0, 1, 2] for three items.
     */
    private synchronized List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return new ArrayList<>(shuffled);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * New random play order that starts at the current item, so it stays current.
     */
    synchronized void shuffle() {
        // For example, [0, 1, 2, 3] with current index 2 may shuffle to [3, 2, 0, 1] and then
        // become [2, 3, 0, 1]. remove(Integer.valueOf) removes by value, not by position.
        Collections.shuffle(shuffled);
        if (currentIndex >= 0) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check; an invalid index makes getCurrentItem return null.
     */
    synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    synchronized boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    synchronized AudioItem getItem(int index) {
        // Returns null for any out-of-range index instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    synchronized String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Returns the first display index that matches by AudioItem.matches, or -1 when none does.
     */
    synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact URI string match; the first hit wins among duplicates, and -1 means not found.
     */
    synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Previous item in play order; asked for by the listener, so it wraps at the start.
     */
    synchronized AudioItem playPrevious() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return null;
        }
        // indexOf returns -1 when the current index is not in the order, such as -1 itself, which
        // gives position -2 and wraps to the last entry, just as stepping back from the first
        // entry does. For example, with order [2, 0, 1] and current index 2, position is -1 and
        // the current index becomes 1.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return getCurrentItem();
    }

    /**
     * Next item in play order. MANUAL always moves and wraps; otherwise ONE_TRACK stays,
     * ALL_TRACKS wraps and OFF ends at -1 after the last item.
     */
    synchronized AudioItem advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            currentIndex = -1;
            return null;
        }
        // ONE_TRACK repeats only on automatic advances with a valid current track; a MANUAL skip
        // still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // From current index -1, indexOf gives -1, so position 0 starts at the first entry of the
        // order. For example, with order [2, 0, 1] and current index 1, position 3 is past the
        // end: MANUAL or ALL_TRACKS go to 2, and OFF sets -1 and returns null.
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            currentIndex = -1;
        }
        return getCurrentItem();
    }

    static void beginUpdate() {
    }

    /**
     * True when any entry of the types array is a podcast feed, which the expander turns into
     * tracks.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains("podcast");
    }

    /**
     * Entry i of the four parallel track arrays, its kind from the track-type word.
     */
    private static AudioItem track(int i, String[] files, String[] titles, String[] descriptions, String[] types) {
        // Reads all four arrays at the same index i.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromWord(types[i]));
    }

    /**
     * Builds a playlist from the screen's resources.
     */
    public static class Builder {
        /**
         * path becomes the built playlist's id and folder. source, shuffleMode and repeatMode left
         * null keep Playlist's defaults.
         */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * May be called more than once; tracks accumulate in call order.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            android.content.res.Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count. A shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(i, files, titles, descriptions, types));
            }
            return this;
        }

        public Playlist build() {
            // Playlist copies the track list, so later addTracks calls do not change a playlist
            // already built.
            Playlist playlist = new Playlist(path, tracks);
            playlist.ownerClassName = ownerClassName;
            if (source != null) {
                playlist.source = source;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so other threads can read it. finish leaves a CANCELLED state unchanged.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was written, ms since the epoch.
         */
        public long timestamp;
        /**
         * null for a loader used only for loading; save needs a playlist here.
         */
        private final Playlist toSave;
        private String content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /**
         * Only reads the file into content; read parses it afterwards, so load must come first. A
         * missing or unreadable file throws IOException and leaves the state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = new FileInputStream(file)) {
                timestamp = file.lastModified();
                content = readAll(in);
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Parses what save wrote. A missing id, items, shuffleMode, repeatMode, currentIndex, uri
         * or source, or an unknown enum name, becomes an IOException. Missing optString fields
         * come back as empty strings, and missing opt fields come back as null.
         */
        Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(content);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.Source.fromWord(o.getString("source")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.getString("id"), items);
                playlist.title = (String) json.opt("title");
                playlist.author = (String) json.opt("author");
                playlist.category = (String) json.opt("category");
                playlist.genre = (String) json.opt("genre");
                playlist.kind = (String) json.opt("kind");
                playlist.description = (String) json.opt("description");
                playlist.imageUrl = (String) json.opt("imageUrl");
                playlist.folder = (String) json.opt("folder");
                playlist.ownerClassName = (String) json.opt("ownerClassName");
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as stored, without a range check.
                playlist.currentIndex = json.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                // Locks the playlist on the same monitor its synchronized methods use, so the
                // fields, items and currentIndex are read in one consistent state.
                synchronized (toSave) {
                    json.put("id", toSave.id).put("title", toSave.title).put("author", toSave.author)
                            .put("category", toSave.category).put("genre", toSave.genre).put("kind", toSave.kind)
                            .put("description", toSave.description).put("imageUrl", toSave.imageUrl)
                            .put("folder", toSave.folder).put("ownerClassName", toSave.ownerClassName)
                            .put("shuffleMode", toSave.shuffleMode.name()).put("repeatMode", toSave.repeatMode.name())
                            .put("currentIndex", toSave.currentIndex).put("items", array);
                    for (AudioItem item : toSave.items) {
                        // The source is written in lower case, and read passes that word back to
                        // AudioItem.Source.fromWord.
                        array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                                .put("album", item.album).put("year", item.year).put("uri", item.uri)
                                .put("description", item.description).put("source", item.source.name().toLowerCase()));
                    }
                }
                // UTF-8 matches the decoding in readAll.
                out.write(json.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isFinished() {
            return state == LoaderState.FINISHED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Reads to the end of the stream and decodes the whole buffer as UTF-8 once, so a multi-byte
     * character split across two reads still decodes correctly.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Builds the tracks of a playlist on a worker thread, turning each podcast feed (RSS 2.0) into
     * one remote track per item with an enclosure. Cancellable from another thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String author, category, genre, kind, description, imageUrl;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile because cancel may be called from another thread while setTracks runs; each
         * state check reads the latest value.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Runs on the calling thread and does network I/O for each podcast entry. A cancel stops
         * it before the next entry, not during a feed read.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    if ("podcast".equals(types[i])) {
                        tracks.addAll(readFeed(files[i]));
                    } else {
                        tracks.add(track(i, files, titles, descriptions, types));
                    }
                }
                // Only a run that was not cancelled becomes FINISHED; a cancel during the loop
                // stays CANCELLED.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> items = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // Titles and descriptions are taken only inside an item, so the channel's own
                // title and description are ignored.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        // The fields are reset at each item, so an item without an enclosure never
                        // reuses the previous item's URL.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure are dropped; a missing title or description
                        // stays null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return items;
        }

        /**
         * The expanded playlist, or null when cancelled or a feed could not be read.
         */
        Playlist build() {
            // Only a FINISHED expansion builds a playlist.
            if (state != State.FINISHED) {
                return null;
            }
            // Through the constructor, the folder defaults to the id, and shuffle and repeat keep
            // Playlist's defaults.
            Playlist playlist = new Playlist(id, tracks);
            playlist.title = title;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.kind = kind;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
