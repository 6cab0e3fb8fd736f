/*
 * Binds each playlist item to a row inflated from audio_list_item and reads its status label from
 * whichever cache snapshot is set. Taps and long presses are reported by adapter position through
 * the two listener interfaces. Replacing the playlist or the cache rebinds every row.
 */
package wsmr.notredame.book;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per item with its title and cache status label. A tap opens the
 * episode; a long press opens the context menu that the populator fills. The current row is
 * marked activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface EpisodeClickListener {
        void openEpisode(int position);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title, status;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            status = (TextView) view.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuPopulator menuPopulator;
    /**
     * A null playlist means no rows, because getItemCount then returns 0.
     */
    Playlist playlist;
    /** Where the rows read each item's cache status; null shows no label. */
    private AudioCacheManager cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuPopulator menuPopulator, Playlist playlist, AudioCacheService cacheService) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuPopulator = menuPopulator;
        this.playlist = playlist;
        // The cache service serves as the first snapshot; setCacheService later goes through the
        // same setCacheSnapshot path.
        this.cache = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new playlist may differ in length and
        // in its current item.
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        setCacheSnapshot(cacheService);
    }

    public void setCacheSnapshot(AudioCacheManager snapshot) {
        cache = snapshot;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so it follows moved rows.
                // It is RecyclerView.NO_POSITION (-1) if the row has left the adapter.
                clickListener.openEpisode(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuPopulator.populateContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // position is always below getItemCount, so getItem finds an item here.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.status.setText(cache == null ? "" : cache.getStatus(item.uri).getLabel(context));
        // The activated state lets the row's background mark the current track. It is reset on
        // every bind because rows are recycled.
        row.itemView.setActivated(playlist.isCurrent(position));
    }
}
