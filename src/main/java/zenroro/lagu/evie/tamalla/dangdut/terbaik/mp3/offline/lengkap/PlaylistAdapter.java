/*
 * Binds each row to the track at the same index of the playlist it holds, and passes taps and long
 * presses on as adapter positions. setPlaylist swaps the playlist and redraws every row; a null
 * playlist shows an empty list. Each RowHolder registers itself as the click and context-menu
 * listener of its own row.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the given layout (TextViews row_title and row_description), the
 * playlist's current track marked. A tap plays through TrackClickListener; a long press opens the
 * row's context menu, which TrackContextMenuListener fills and whose choices reach the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int listIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null is allowed and counts as zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at position, or null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row layout without row_title or row_description still binds; the missing view is
        // skipped.
        if( holder.title != null )
            holder.title.setText(item != null ? item.title : "");
        if( holder.description != null ) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or null description hides the view, so the row shows the title alone.
            holder.description.setVisibility(description == null || description.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The background is set on every bind, including the transparent case, because a recycled
        // holder would otherwise keep the highlight of the row it showed before.
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.currentTrack) : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Registering a context-menu listener also makes the row long-clickable, which is what
            // lets a long press open the menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, so a row that moved since binding reports
            // its present index. During a pending layout it can be RecyclerView.NO_POSITION (-1),
            // which is passed on unchanged.
            if( clickListener != null )
                clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Without a listener, nothing is added to the menu.
            if( menuListener != null )
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
