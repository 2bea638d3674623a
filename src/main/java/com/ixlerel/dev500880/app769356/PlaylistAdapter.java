/*
 * Binds RecyclerView rows to the tracks of a Playlist, where the adapter position is the track
 * index. RowHolder sends each row's click and context-menu events to the two optional callbacks,
 * along with that position. The state icon comes from the playlist's playbackState and shows only
 * on the current track's row; setPlaylist swaps the data and redraws every row.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout the screen gives. The current track's
 * row shows whether it plays or is paused. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreator menuCreator;
    private final int rowLayoutId;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnContextMenuCreator {
        void createContextMenu(ContextMenu menu, int index);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.audio_row_title);
            // description and state are optional in the row layout: findViewById gives null when
            // the layout lacks them, and binding then skips them.
            this.description = (TextView) row.findViewById(R.id.audio_row_description);
            this.state = (ImageView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (PlaylistAdapter.this.clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout
                // changes, and the listener receives it as it is.
                PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (PlaylistAdapter.this.menuCreator != null) {
                // The menu is built for the row's current adapter position, which is also the
                // track index.
                PlaylistAdapter.this.menuCreator.createContextMenu(menu, this.getAdapterPosition());
            }
        }
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreator menuCreator, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which is also how a changed playbackState or current track reaches
        // the icons.
        this.notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null for a missing playlist or a position outside it.
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here
        // and the item exists.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description hides its view with GONE, so the title takes the row's
            // space.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            // Every row except the current one gets null, which falls through to the hidden
            // branch.
            AudioService.PlaybackState state = this.playlist.isCurrentIndex(position) ? this.playlist.playbackState : null;
            // Preparing also shows the play icon, so the row looks like it is playing while the
            // track loads.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(R.drawable.ic_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(R.drawable.ic_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the titles stay aligned
                // across rows.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }
}
