/*
 * Describes one track: where it comes from, how to find it, and its display text, with artist,
 * album and year starting empty. The source kind decides behaviour through isAsset, isCacheable
 * (remote files only) and showsUrl (streams only). Identity is the uri alone, so matches and
 * isSame ignore title and every other field. The item travels as a Parcelable, and the field order
 * must be the same when writing and reading.
 */
package com.wellemex.soyluna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, from the track-type word of the resources.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * "asset" and "stream" name their kinds; any other word is a remote file.
         */
        public static Source fromWord(String word) {
            // The match is case-sensitive: "Asset", an unknown word or null all yield REMOTE.
            if ("asset".equals(word)) {
                return ASSET;
            }
            return "stream".equals(word) ? STREAM : REMOTE;
        }
    }

    /**
     * Backs empty(). Its fields are public and mutable, so a change to it is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    /**
     * Asset file name relative to the playlist folder, or a URL.
     */
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * A live stream's share text carries its URL.
     */
    public boolean showsUrl() {
        return source == Source.STREAM;
    }

    public boolean matches(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and a null against a non-null never does. Two items that
        // both have a null uri are not the same.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: uri, title, description, source name, then
        // artist, album and year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // source must not be null, or name() throws.
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the written order.
            // An unknown source name makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
