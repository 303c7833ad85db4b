/*
 * Fills recycled rows from a Playlist that the screen owns and may swap or clear at any time. The
 * adapter only reads the list: its size, its items and which index is current. Listeners are fixed
 * to each row once, when the row is created, and find their position only when they fire, so rows
 * stay correct after rebinding.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist: each shows its track's title and description, the
 * current track in bold. A tap hands the row's position to the ItemClickListener; a long press
 * opens the row's context menu, which the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
   public interface ItemClickListener
   {
      void onItemClick(int position);
   }

   public interface ItemContextMenuListener
   {
      void onCreateItemContextMenu(ContextMenu menu, int position);
   }

   static class RowHolder extends RecyclerView.ViewHolder
   {
      final TextView title;
      final TextView description;

      RowHolder(View row)
      {
         super(row);
         title = row.findViewById(R.id.row_title);
         description = row.findViewById(R.id.row_description);
      }
   }

   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ItemContextMenuListener contextMenuListener;
   private final int rowLayoutRes;
   /**
    * May be null; the list then shows no rows.
    */
   private Playlist playlist;

   public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
         Playlist playlist, int rowLayoutRes)
   {
      inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayoutRes = rowLayoutRes;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      // Redraws every row, so calling it with the same list after its current track moved also
      // moves the bold row.
      notifyDataSetChanged();
   }

   public AudioItem getItem(int position)
   {
      return playlist == null ? null : playlist.getItem(position);
   }

   @Override
   public int getItemCount()
   {
      return playlist == null ? 0 : playlist.size();
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // A row is inflated without attaching it to the parent; RecyclerView attaches it itself.
      final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // The position is read at tap time rather than captured at bind, because a holder is
            // rebound to other rows as the list scrolls.
            clickListener.onItemClick(holder.getAdapterPosition());
         }
      });
      holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
      {
         public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
         {
            contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
         }
      });
      return holder;
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position)
   {
      AudioItem item = getItem(position);
      holder.title.setText(item == null ? "" : item.title);
      holder.description.setText(item == null ? "" : item.description);
      // A null or empty description is hidden, not left blank, so the title alone fills the row.
      holder.description.setVisibility(item == null || item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
      // Only reached when getItemCount() is above zero, so the playlist is not null here.
      boolean current = playlist.isCurrentTrack(position);
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      // The activated state lets the row layout's background mark the current track too.
      holder.itemView.setActivated(current);
   }
}
