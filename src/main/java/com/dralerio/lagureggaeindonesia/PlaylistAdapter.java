/*
 * Feeds a RecyclerView with one row per playlist track, inflating the row layout the caller passes
 * in and binding each row's title and current-track marker. The Playlist is held by reference and
 * read at bind time. Replacing it through setPlaylist rebinds every row, while changes to the same
 * Playlist object show only when the caller notifies the adapter. Row clicks and context-menu
 * requests go back through the two listener interfaces, carrying the row's adapter position rather
 * than an item.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title. The playlist's current row carries a
 * marker, a pause sign while the service is paused on it and a play sign otherwise. A click
 * selects the track; a long click opens its context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain a TextView with id row_title and an ImageView
     * with id row_marker, which ViewHolder looks up.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no track at that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, which also keeps onBindViewHolder from running while
        // playlist is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item leaves the row blank instead of showing the text of the view it was
        // recycled from.
        holder.title.setText(item != null ? item.title : "");
        if (playlist.isCurrentIndex(position)) {
            holder.marker.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // The marker must be hidden here because a recycled view may still show it; INVISIBLE
            // rather than GONE keeps its space, so titles stay aligned whether or not a row is
            // current.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView marker;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
