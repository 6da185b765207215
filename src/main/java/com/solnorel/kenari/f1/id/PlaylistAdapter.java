package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the screen's row layout: the title in
 * R.id.row_title (the address when there is no title) and the description in
 * R.id.row_description. The current track's row is activated. A tap on a row and the row's
 * context menu are passed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told the position of a tapped row. */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /** Fills the context menu of the row at position; its choices reach the activity. */
    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                           final OnItemContextMenuListener contextMenuListener,
                           final Playlist playlist, final int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist, or none. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        final boolean hasTitle = item.title != null && item.title.length() > 0;
        if (holder.titleView != null) {
            holder.titleView.setText(hasTitle ? item.title : item.uri);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(item.description != null
                    && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
