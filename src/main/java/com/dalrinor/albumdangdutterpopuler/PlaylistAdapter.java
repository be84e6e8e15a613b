/*
 * Binds a Playlist to rows inflated from the layout given at construction, and a null playlist
 * shows no rows. Each row's listeners are set once, when its holder is made, and read the holder's
 * adapter position when the event fires. A row reused for another entry therefore reports where it
 * is now, not where it was first bound. Binding shows the entry's title, or a fixed string when
 * the title is empty, plus its description, and marks the row activated when the playlist reports
 * that index as current.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The album screen's track list: one row per playlist entry with its title and description, the
 * current track's row activated. A tap goes to the click listener, a long press opens the row's
 * context menu, which the context menu listener fills; both are given the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * The layout must contain TextViews with ids row_title and row_description, because
     * TrackViewHolder looks both up.
     */
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it. A null playlist counts as empty in getItemCount
     * and getItem.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Rebinds every row, because the new playlist may differ in length, order and current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // gives the row the parent's layout params.
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time. It is RecyclerView.NO_POSITION (-1) while a
                // change is pending or after removal, and it is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Gives the listener the live menu and the row's current position, so the items it
                // adds are exactly what a long press shows.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Only reached with a non-null playlist, because a null one makes getItemCount 0 and no
        // row is bound.
        AudioItem track = playlist.getItem(position);
        holder.title.setText(TextUtils.isEmpty(track.title)
                ? context.getString(R.string.track_has_no_title) : track.title);
        holder.description.setText(track.description);
        // Set on every bind, true or false, so a recycled row that was current does not keep its
        // highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Keeps the two text views, so binding does not look them up again for each entry.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
