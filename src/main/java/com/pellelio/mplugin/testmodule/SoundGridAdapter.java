/*
 * Adapts a caller-owned list of SoundItemModel to rows inflated from item_sound_model. Binding
 * loads the image either from the network through Picasso or from a drawable id. On a tap, the
 * adapter first moves the single active flag to that item, then rebinds every row, then calls the
 * listener. The list is never copied, so selection changes are visible to whoever holds it.
 */
package com.pellelio.mplugin.testmodule;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

/**
 * The voice-model grid: each model's image and name, the active one marked. A tap makes the item
 * the active one and hands it to the listener.
 */
public class SoundGridAdapter extends RecyclerView.Adapter<SoundGridAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(SoundItemModel item) throws IOException;
    }

    /**
     * This is the caller's list, not a copy. Taps rewrite the active flag of its elements.
     */
    private final List<SoundItemModel> items;
    private final OnItemClickListener listener;

    public SoundGridAdapter(List<SoundItemModel> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound_model, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SoundItemModel item = items.get(position);
        holder.name.setText(item.getName());
        // An http(s) URL or a drawable id written as a decimal string.
        if (item.getImageResource().matches("^https?://.*")) {
            Picasso.get().load(item.getImageResource()).into(holder.image);
        } else {
            // A value that is neither an http(s) URL nor a decimal number, such as an empty
            // string, makes parseInt throw NumberFormatException during binding.
            holder.image.setImageResource(Integer.parseInt(item.getImageResource()));
        }
        holder.itemView.setSelected(item.isActive());
        holder.itemView.setOnClickListener(view -> {
            // Exactly the tapped item ends up active and all others inactive, however many were
            // active before.
            for (SoundItemModel other : items) {
                other.setActive(other == item);
            }
            // Every row is rebound, so the previously selected row loses its highlight as well.
            notifyDataSetChanged();
            try {
                // The listener runs after the selection has changed. If it throws IOException, the
                // failure is only logged and the new selection stays.
                listener.onItemClick(item);
            } catch (IOException e) {
                Log.e("SoundGridAdapter", "item click failed", e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.model_item_image);
            name = itemView.findViewById(R.id.model_item_name);
        }
    }
}
