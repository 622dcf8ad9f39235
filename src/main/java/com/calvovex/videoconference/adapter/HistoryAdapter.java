/*
 * Binds CallRecord entries to item_history rows in a RecyclerView. setData swaps the backing list,
 * onBindViewHolder builds each row's label and status text, and a click reports the row's current
 * position and label to the listener set through setOnItemClickListener.
 */
package com.calvovex.videoconference.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.dao.CallRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the call history: number (with the remark in brackets when there is one), time and
 * status. A click hands the row's label to the listener.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position, String name);
    }

    private final Context context;
    private List<CallRecord> records = new ArrayList<>();
    private ItemClickListener listener;

    public HistoryAdapter(Context ctx) {
        this.context = ctx;
    }

    /** Only stores the list; the caller notifies on the main thread. */
    public void setData(List<CallRecord> records) {
        // Null becomes an empty list, so getItemCount returns 0 and binding never sees a null
        // list.
        this.records = records == null ? new ArrayList<CallRecord>() : records;
    }

    public void setOnItemClickListener(ItemClickListener l) {
        this.listener = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CallRecord record = records.get(position);
        // The password alone when the remark is null or empty; otherwise password 8001 with remark
        // Lobby gives 8001(Lobby). The same label goes to the click listener.
        final String name = TextUtils.isEmpty(record.getRemark())
                ? record.getPassword() : record.getPassword() + "(" + record.getRemark() + ")";
        holder.number.setText(name);
        holder.time.setText(record.getCreateTime());
        holder.status.setText(statusText(record.getStatus()));
        // A new listener is set on every bind, replacing the one left from the row's previous
        // record.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time rather than bind time, so it follows
                    // later moves; it is RecyclerView.NO_POSITION (-1) while the row is being
                    // removed.
                    listener.onItemClick(holder.getAdapterPosition(), name);
                }
            }
        });
    }

    private String statusText(String status) {
        // Status codes 1, 2 and 3 map to answered, refused and missed; any other value, null
        // included, shows an empty status.
        if ("1".equals(status)) {
            return context.getString(R.string.call_status_answered);
        } else if ("2".equals(status)) {
            return context.getString(R.string.call_status_refused);
        } else if ("3".equals(status)) {
            return context.getString(R.string.call_status_missed);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView time;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.tv_history_number);
            time = itemView.findViewById(R.id.tv_history_time);
            status = itemView.findViewById(R.id.tv_history_status);
        }
    }
}
