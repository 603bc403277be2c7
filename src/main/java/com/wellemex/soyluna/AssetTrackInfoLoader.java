/*
 * Reads a track's embedded tags from an asset file descriptor on the task's background thread. On
 * completion it hands the result, or null on any failure, to the listener.
 */
package com.wellemex.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track off the main thread.
 */
public class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    private final InfoListener listener;

    public AssetTrackInfoLoader(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it whether reading
        // succeeds or fails. The offset and length are passed because the asset may be a slice of
        // a larger packaged file.
        try (AssetFileDescriptor fd = files[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The listener receives null whenever reading failed, so it must accept null.
        listener.onInfoLoaded((TrackInfo) info);
    }
}
