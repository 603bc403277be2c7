/*
 * Tag holder for artist, album and year, filled from a MediaMetadataRetriever.
 */
package com.wellemex.soyluna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * ID3-style tags of a track; "" where a tag is absent.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * The tags of the retriever's data source (the year from the date when there is no year), or
     * null when it has none. Releases the retriever.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        // Releasing here, before any result is built, means the retriever must not be used after
        // this call.
        retriever.release();
        if (year == null && date != null && date.length() >= 4) {
            // The year is taken from the first four characters of the date, so a date starting
            // "2008…" yields "2008". Dates shorter than four characters are ignored.
            year = date.substring(0, 4);
        }
        if (artist == null && album == null && year == null) {
            // Null is returned only when all three tags are absent. Otherwise each missing tag
            // becomes "".
            return null;
        }
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
