/*
 * Shows collected groups as single TextView rows inflated from item_sound_group. setData appends
 * one page to the adapter's own list, and clearData empties it. Each row's click hands the group
 * it was bound with to the listener, and an IOException from the listener is only logged.
 */
package com.pellelio.mplugin.testmodule.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pellelio.mplugin.testmodule.GetGroupRes;
import com.pellelio.mplugin.testmodule.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The collected groups, a page appended at a time; a tap hands the group to the listener.
 */
public class SoundGroupListAdapter extends RecyclerView.Adapter<SoundGroupListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(GetGroupRes.DataDTO item) throws IOException;
    }

    /**
     * Owned by the adapter. Pages are copied into it, so the GetGroupRes objects passed to setData
     * are not kept.
     */
    private final List<GetGroupRes.DataDTO> items = new ArrayList<>();
    private final OnItemClickListener listener;

    public SoundGroupListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(GetGroupRes page) {
        // Appends rather than replaces: loading page 1 again without clearData first shows each
        // group twice. A page whose data is null makes addAll throw NullPointerException.
        items.addAll(page.getData());
        notifyDataSetChanged();
    }

    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of item_sound_group must itself be a TextView; otherwise this cast throws
        // ClassCastException.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound_group, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GetGroupRes.DataDTO item = items.get(position);
        holder.name.setText(item.getName());
        // The lambda captures the item bound at this moment, so a click always reports the group
        // this row currently shows.
        holder.name.setOnClickListener(view -> {
            try {
                listener.onItemClick(item);
            } catch (IOException e) {
                Log.e("SoundGroupListAdapter", "item click failed", e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
