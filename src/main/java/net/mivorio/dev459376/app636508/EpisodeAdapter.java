/*
 * Binds playlist tracks to rows. Each row takes its title from the track and its status line from
 * getStatus, which prefers the playlist's play state for the current track and falls back to the
 * cache listener. Rows remember their bound position and pass it to the two listeners on a tap or
 * a long press. Swapping the playlist or the cache listener redraws every row.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per episode of the playlist: its title and its play or cache status. A tap and a long
 * press are handed to the screen.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    Playlist playlist;
    private CacheListener cacheListener;

    public EpisodeAdapter(Context context, ItemClickListener itemClickListener,
                          ContextMenuListener contextMenuListener, Playlist playlist, CacheListener cacheListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheListener = cacheListener;
    }

    /**
     * Replaces the whole list and redraws all rows, because nothing finer-grained is known about
     * what changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored so the click and context-menu handlers report the row's latest bound position.
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(getStatus(item, position));
    }

    /** Playing or paused for the current track, else the episode's cache status. */
    private String getStatus(AudioItem item, int position) {
        // The current track shows PLAYING or PAUSED. When it is stopped, it falls through to its
        // cache status like any other row.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                return CacheItem.CacheStatus.PLAYING.getLabel(context);
            }
            if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                return CacheItem.CacheStatus.PAUSED.getLabel(context);
            }
        }
        // Without a cache listener, every row except a playing or paused current track shows an
        // empty status.
        if (cacheListener == null) {
            return "";
        }
        // A cached file wins over whatever status the cache records, so a finished download reads
        // DOWNLOADED.
        if (cacheListener.isCached(item.uri)) {
            return CacheItem.CacheStatus.DOWNLOADED.getLabel(context);
        }
        // getItemStatus must not return null here, because its label is read directly.
        return cacheListener.getItemStatus(item.uri).getLabel(context);
    }

    /**
     * One holder per row view; it listens for its own row's tap and long press.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.episode_title);
            status = (TextView) itemView.findViewById(R.id.episode_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
