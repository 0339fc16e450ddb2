/*
 * Binds a Playlist to a RecyclerView. The row count and each row's content are read from the
 * playlist at bind time, so changes to the playlist show only after a notify call, such as the one
 * setPlaylist makes. Each RowHolder passes taps and context-menu creation on to the listeners
 * along with its adapter position.
 */
package com.velrorio.raja_blmlih;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, in the screen's row layout (R.id.row_title, row_description and
 * row_indicator). The current row is marked (activated); its indicator shows play while the
 * player plays or prepares it and pause while it is paused. A tap goes to the ItemClickListener,
 * a long press builds the row's context menu through the ContextMenuListener, which then arrives
 * at the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the item count and the current row may both have changed.
        notifyDataSetChanged();
    }

    /** The item at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        // With no playlist there is no item; the playlist's getItem also gives null for positions
        // out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads playlist without a
        // null check, never runs in that case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is hidden with GONE, so it takes no space in the row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Only the current row gets a state; all other rows use null and hide their indicator.
        // Example: the current row while Paused shows ic_pause, and while Stopped it is INVISIBLE
        // but keeps its space.
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        holder.indicator.setVisibility(playing || state == AudioService.PlaybackState.Paused ? View.VISIBLE : View.INVISIBLE);
        holder.indicator.setImageResource(playing ? R.drawable.ic_play : R.drawable.ic_pause);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating; that value is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The listener fills the menu; the item chosen later reaches the activity's
                // onContextItemSelected, not this holder.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
