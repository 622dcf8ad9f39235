/*
 * Shows a list of room strings as rows inflated from item_room_history, setting each row's text
 * from the list entry at its position. A tapped row is reported to an optional listener with its
 * current position and room string. The list is held by reference, updateData swaps it, and a null
 * list counts as empty.
 */
package com.calvovex.videoconference.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovex.videoconference.R;

import java.util.List;

/**
 * The main screen's recent rooms, one focusable row per room in list order.
 */
public class RoomHistoryAdapter extends RecyclerView.Adapter<RoomHistoryAdapter.RoomViewHolder> {

    /**
     * Receives the tapped row's adapter position and the room string at that position in the list
     * held when the tap happens.
     */
    public interface OnRoomClickListener {
        void onRoomClick(int position, String room);
    }

    private final LayoutInflater inflater;
    /**
     * Held by reference and may be null; getItemCount then reports zero rows, so nothing is bound.
     */
    private List<String> rooms;
    private OnRoomClickListener listener;

    public RoomHistoryAdapter(Context context, List<String> rooms) {
        this.inflater = LayoutInflater.from(context);
        this.rooms = rooms;
    }

    public void setOnRoomClickListener(OnRoomClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the held list by reference; a null list shows no rows.
     */
    public void updateData(List<String> rooms) {
        this.rooms = rooms;
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomViewHolder(inflater.inflate(R.layout.item_room_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final RoomViewHolder holder, int position) {
        holder.roomText.setText(rooms.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, since rows
                // can move after binding. NO_POSITION (a row being removed or not yet laid out)
                // drops the click.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onRoomClick(pos, rooms.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rooms == null ? 0 : rooms.size();
    }

    static class RoomViewHolder extends RecyclerView.ViewHolder {
        final TextView roomText;

        RoomViewHolder(View itemView) {
            super(itemView);
            roomText = (TextView) itemView.findViewById(R.id.tv_room);
        }
    }
}
