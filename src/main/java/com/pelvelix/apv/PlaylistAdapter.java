/*
 * Each row is read from the Playlist held in the adapter at bind time, and setPlaylist can replace
 * that playlist at any time. A null playlist counts as an empty list. The click and context-menu
 * listeners are attached once, when a row is created, and they look up the holder's position only
 * when they fire. A recycled row therefore reports the item it shows now, not the item it was
 * first built for.
 */
package com.pelvelix.apv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as one row per track: its title and description, the current track marked as
 * activated. A tap plays the row through ItemClickListener; a long press opens the row's context
 * menu, whose choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the two text views once per inflated row, so binding a recycled row does no view
	 * search.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.row_title);
			descriptionView = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * The layout must hold TextViews with the ids row_title and row_description, because RowHolder
	 * casts whatever it finds under those ids.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every visible row, so titles and the activated marker follow the new playlist.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the position, or null if there is none.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at click time, so moves or inserts made after binding
				// are already counted.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The playlist is non-null here: getItemCount returns 0 for a null playlist, so
		// RecyclerView binds nothing.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);
		// TextUtils.isEmpty is true for null and for "", so a track with no description shows its
		// title alone, with no blank line.
		holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// Each bind sets this flag true or false, so a recycled row never keeps the highlight of
		// the track it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
