/*
 * Builds one text row per converter index from two counts stored in default preferences, and lets
 * a drag library reorder those rows in a RecyclerView. The rows are read once in the constructor,
 * so counts saved later appear only in a new adapter. A move changes only the order of strings in
 * rows. getItemId hands out ids derived from the row text, which lets the drag machinery track a
 * row while it moves.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

/**
 * The converters of the audio download with the counts saveConverterStats keeps, one row each;
 * rows can be dragged into another order.
 */
class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> implements DraggableItemAdapter<SettingsAdapter.Holder> {
    /**
     * Display strings in on-screen order; binding, ids and moves all index into this list.
     */
    final ArrayList<String> rows = new ArrayList<>();

    SettingsAdapter(Context context) {
        // Stable ids let a dragged row be followed across positions; getItemId supplies them.
        setHasStableIds(true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < DownloadTask.CONVERTER_COUNT; i++) {
            // Label, index, then two counts read under keys made of a resource prefix plus the
            // index; a missing count reads as 0, so index 2 with counts 5 and 7 shows the label, "
            // 2: 5 / 7".
            rows.add(context.getString(2131952110) + " " + i + ": " + sp.getInt(context.getString(2131951668) + i, 0)
                    + " / " + sp.getInt(context.getString(2131952535) + i, 0));
        }
    }

    static class Holder extends AbstractDraggableItemViewHolder {
        final TextView text;

        Holder(TextView v) {
            super(v);
            text = v;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView v = new TextView(parent.getContext());
        // setPadding takes pixels, not dp.
        v.setPadding(16, 16, 16, 16);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the row text, not the position, so it stays with the row when it
        // moves.
        return rows.get(position).hashCode();
    }

    @Override
    public boolean onCheckCanStartDrag(@NonNull Holder holder, int position, int x, int y) {
        // Any row may start a drag from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(@NonNull Holder holder, int position) {
        // Null sets no range, so a row can be dragged over the whole list.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Remove then insert shifts the rows in between: moving 0 to 2 in [A, B, C, D] gives [B,
        // C, A, D].
        rows.add(toPosition, rows.remove(fromPosition));
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop position is accepted.
        return true;
    }

    /**
     * The order is already updated in onMoveItem, so start and finish need no work.
     */
    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }
}
