package com.renmelin.muzicadepetrecere2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item. The row layout's root is a TextView showing the title; the row of
 * the current item is selected while the player is not stopped.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A row was clicked.
     */
    public interface ItemClickListener {
        /**
         * @param position the adapter position, or -1 when the row is no longer bound.
         */
        void onItemClick(int position);
    }

    /**
     * A row was long-pressed: fill its context menu.
     */
    public interface ContextMenuListener {
        /**
         * @param position the adapter position, or -1 when the row is no longer bound.
         */
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, PlaylistAdapter.ItemClickListener click,
            PlaylistAdapter.ContextMenuListener menu, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the item at position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        AudioItem item = getItem(position);
        if (item == null || TextUtils.isEmpty(item.title)) {
            row.setText(R.string.track_has_no_title);
        } else {
            row.setText(item.title);
        }
        row.setSelected(playlist != null && playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlayerState.Stopped);
    }
}
