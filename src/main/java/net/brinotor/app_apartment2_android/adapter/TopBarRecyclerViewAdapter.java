/*
 * Shows one text label per row of a string list, and reports a row tap to the callback with that
 * label and the position it was bound at.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brinotor.app_apartment2_android.R;

/**
 * Labels of the horizontal top bar, one item_topbar row each. A tap reports the label and its
 * position to the AdapterCallback.
 */
public class TopBarRecyclerViewAdapter extends RecyclerView.Adapter<TopBarRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given, not copied, so the caller's later changes to this list show after a notify
     * call.
     */
    private List<String> contentList;
    private AdapterCallback clickListener;

    public TopBarRecyclerViewAdapter(List<String> items, AdapterCallback clickListener) {
        this.contentList = items;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topbar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Caches the label on the holder so the listener reports the label last bound to this row.
        holder.mItem = contentList.get(position);
        holder.tv_label.setText(holder.mItem);

        // Replaced on every bind; with a null callback, a tap does nothing.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the bar shows no rows instead of failing.
        return (contentList == null) ? 0 : contentList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        String mItem;
        TextView tv_label;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_label = view.findViewById(R.id.tv_label);
        }
    }

    public interface AdapterCallback {
        void onClickCallback(String label, int position);
        void onSelected(String label, int position);
    }
}
