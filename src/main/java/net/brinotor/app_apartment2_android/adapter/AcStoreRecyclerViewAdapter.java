/*
 * Binds a list of stores to chips in a RecyclerView and reports taps to an AdapterCallback.
 * Selection lives in each entry's selected flag, not in the adapter. onBindViewHolder colours each
 * chip from its entry, and setSelect rewrites every flag and then redraws the whole list. A tap
 * only reports the entry and its position; selection changes only through setSelect.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AcStoreBean;

/**
 * Store chips of the horizontal store bar, one item_ac_store_chip each. The selected chip is
 * drawn in the primary colour; setSelect moves the selection.
 */
public class AcStoreRecyclerViewAdapter extends RecyclerView.Adapter<AcStoreRecyclerViewAdapter.ViewHolder> {

    private List<AcStoreBean.Content> contentList;
    private AdapterCallback clickListener;
    private Context context;

    /**
     * The list passed in is kept, not copied: setSelect marks its entries.
     */
    public AcStoreRecyclerViewAdapter(Context context, List<AcStoreBean.Content> _items, AdapterCallback clickListener) {
        contentList = _items;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ac_store_chip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.mContent = contentList.get(position);

        // Prefixing with an empty string turns a null name into the text "null" instead of
        // throwing.
        holder.tv_store_name.setText("" + holder.mContent.getAcName());

        // Both states are set on every bind, so a recycled chip never keeps another chip's colour.
        if (holder.mContent.isSelected()) {
            holder.tv_store_name.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.tv_store_name.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.tv_store_name.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.tv_store_name.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        // The position passed to the callback is the one captured at bind time.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (contentList == null) ? 0 : contentList.size();
    }

    //選擇的商家設為selected，其他取消
    public void setSelect(int position) {
        // With no list there is nothing to mark, so the call does nothing.
        if (contentList == null) {
            return;
        }
        for (int i = 0; i < contentList.size(); i++) {
            // At most one entry ends up selected; a position outside the list, such as -1, clears
            // every chip.
            contentList.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * mContent is reassigned on every bind, so it always refers to the entry the chip currently
     * shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tv_store_name;
        public AcStoreBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_store_name = view.findViewById(R.id.tv_store_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_store_name.getText() + "'";
        }
    }

    public interface AdapterCallback {
        void onClickCallback(AcStoreBean.Content content, int position);
        void onSelected(AcStoreBean.Content content, int position);
    }
}
