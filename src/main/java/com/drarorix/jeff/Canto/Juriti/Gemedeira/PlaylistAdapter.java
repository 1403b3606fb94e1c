/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id given to the
 * constructor and shows a track's title, bold for the current track, and its description, hidden
 * when empty. TrackHolder turns taps and context-menu requests into the row's adapter position,
 * which is also the track's Playlist index, and passes it to the listeners. setPlaylist swaps the
 * list and redraws every row; with a null list the adapter shows no rows.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, marks the current track,
 * reports taps and builds each row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position of a tapped row, which is the track's index in the Playlist.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Lets the activity add its own items to a row's context menu before addTrackItems adds the
     * playback items.
     */
    public interface ItemLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayoutId;
    /**
     * Can be null, and getItemCount then reports no rows; it is not final so that setPlaylist can
     * replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemLongClickListener longClickListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because a new list can differ in length, in its tracks and in its
        // current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // This null check is needed because Playlist.getItem only guards the index, not a missing
        // list.
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // For example, with currentTrack 2 only the row at position 2 is bold and activated.
        // Calling setCurrentIndex on the Playlist does not redraw any row by itself.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = (item != null ? item.description : null);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description leaves no empty space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the playback and download items after the activity's own ones: play for any track,
     * pause, stop and rewind for the current one, the download items for a cacheable track that
     * is not a live stream. The item id is the track position.
     */
    void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the row is being removed or a layout is pending,
            // and the tap is then dropped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // The listener runs first, so its items come before the adapter's, which all share
            // order 0 and keep insertion order.
            if (longClickListener != null)
                longClickListener.onCreateTrackContextMenu(menu, position);
            addTrackItems(menu, position);
        }
    }
}
