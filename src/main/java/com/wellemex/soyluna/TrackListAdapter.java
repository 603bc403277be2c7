/*
 * Shows the rows of a playlist in a RecyclerView and passes taps and long presses back by row
 * position. Binding reads each row's text from the playlist and shows a play or pause marker on
 * the current row only, chosen by the playlist's playerState. Each ViewHolder is the row's click
 * and context-menu listener. In the context menu, the screen's listener adds its own items first,
 * and the nine cache actions are added after them only for cacheable files that are not streams.
 * setPlaylist swaps the data and redraws every row.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist, marking the current track. A tap plays a row; a long press opens its context
 * menu, with the cache actions for remote files.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Context-menu groups 11 to 19 and their titles; the item id is the row position.
     */
    private static final int[] CACHE_ACTIONS = {
            R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
            R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play,
            R.string.audio_context_menu_play_now, R.string.audio_context_menu_pause,
            R.string.audio_context_menu_stop, R.string.audio_context_menu_reset_position,
            R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, OnTrackContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The whole list may differ after a swap, so every row is redrawn rather than a range.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Guards only the case of no playlist; other out-of-range positions go to Playlist.getItem,
     * which returns null for -1 and for size() in PlaylistTest.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never reached while playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the uri, so a track always shows some text.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Holders are recycled, so the marker must be hidden explicitly on the other rows or an
        // old current row would keep its icon.
        if (playlist.isCurrentIndex(position)) {
            holder.playing.setVisibility(View.VISIBLE);
            // Only Paused shows the pause icon; every other state of the current track shows the
            // play arrow.
            holder.playing.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        } else {
            holder.playing.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView playing;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            playing = row.findViewById(R.id.row_playing);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that moved after this holder
            // was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's listener runs first, so its items come before the cache actions in the
            // menu.
            menuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            // In the sample playlist, row 3 (a remote file) gets the cache actions and row 4 (the
            // live stream) does not.
            if (item != null && item.isCacheable() && !item.source.isStream()) {
                for (int i = 0; i < CACHE_ACTIONS.length; i++) {
                    // Group 11 + i names the action, e.g. the fourth title lands in group 14, and
                    // the item id carries the row so the choice can be matched back to its track.
                    menu.add(11 + i, position, 0, CACHE_ACTIONS[i]);
                }
            }
        }
    }
}
