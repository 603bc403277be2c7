/*
 * Fetches tags of a remote track in the background and hands them to an InfoListener.
 * doInBackground points a MediaMetadataRetriever at the URL and lets TrackInfo.read extract the
 * tags. onPostExecute passes the result on to the listener.
 */
package com.wellemex.soyluna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL off the main thread.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    private final InfoListener listener;

    public RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The first URL is the only one read, and no extra request headers are sent. Any I/O
            // or runtime failure here or in TrackInfo.read ends in null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The listener receives null both when reading failed and when the track carried no
        // artist, album or year.
        listener.onInfoLoaded((TrackInfo) info);
    }
}
