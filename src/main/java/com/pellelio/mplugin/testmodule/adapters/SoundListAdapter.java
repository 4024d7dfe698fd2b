/*
 * Lists collected sounds page by page, marking at most one active row. Callers set the active row
 * and its countdown through updateItemStatus, and a delay for the other rows through setDelay.
 * Every change rebinds every row. A click reports the sound and the row's position at click time.
 */
package com.pellelio.mplugin.testmodule.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pellelio.mplugin.testmodule.GetSoundRes;
import com.pellelio.mplugin.testmodule.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The collected sounds, a page appended at a time. At most one row is active; it shows its
 * countdown, the others the saved delay.
 */
public class SoundListAdapter extends RecyclerView.Adapter<SoundListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(GetSoundRes.DataDTO item, int position) throws IOException;
    }

    private final List<GetSoundRes.DataDTO> items = new ArrayList<>();
    private final OnItemClickListener listener;
    /**
     * -1 means no row is active; otherwise it is an index into items.
     */
    private int activePosition = -1;
    /**
     * Seconds left on the active row, shown only while activePosition points at a row.
     */
    private int countdown = -1;
    /**
     * Delay in seconds shown on every inactive row. 0 or less shows nothing.
     */
    private int delay;

    public SoundListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(GetSoundRes page) {
        items.addAll(page.getData());
        notifyDataSetChanged();
    }

    public void clearData() {
        items.clear();
        // Old positions would point at rows of the next page, so the active mark is dropped along
        // with the data.
        activePosition = -1;
        notifyDataSetChanged();
    }

    public void setDelay(int delay) {
        this.delay = delay;
        notifyDataSetChanged();
    }

    /**
     * Activating moves the single mark to position, so the previous active row loses it.
     * Deactivating clears the mark only if position holds it. For example, with row 2 active,
     * updateItemStatus(5, false, 0) leaves row 2 active.
     */
    public void updateItemStatus(int position, boolean active, int countdown) {
        if (active) {
            activePosition = position;
            this.countdown = countdown;
        } else if (position == activePosition) {
            activePosition = -1;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GetSoundRes.DataDTO item = items.get(position);
        boolean active = position == activePosition;
        holder.name.setText(item.getName());
        if (active) {
            // A countdown of 3 shows 3s. A countdown of 0 or less shows the playing label instead.
            holder.status.setText(countdown > 0 ? countdown + "s" : "播放中");
        } else {
            holder.status.setText(delay > 0 ? delay + "s" : "");
        }
        holder.itemView.setSelected(active);
        holder.itemView.setOnClickListener(view -> {
            try {
                // The position is read when the click happens, not when the row was bound, so it
                // follows moves. It is RecyclerView.NO_POSITION (-1) if the row is no longer bound
                // to the adapter.
                listener.onItemClick(item, holder.getBindingAdapterPosition());
            } catch (IOException e) {
                Log.e("SoundListAdapter", "item click failed", e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.sound_item_name);
            status = itemView.findViewById(R.id.sound_item_status);
        }
    }
}
