/*
 * Shows AcStoreItemBean.Content entries as cards with the item name, a struck-through original
 * price and a special price, plus each item's store name when the store given to the constructor
 * has AcNo 0. Both prices go through feesAppenedDot for digit grouping. onCreateViewHolder
 * inflates a card, the ViewHolder caches its text views, and onBindViewHolder fills them and sends
 * card clicks to the AdapterCallback. setData takes a whole AcStoreItemBean and, once a list
 * exists, clears and refills the held list in place before DiffUtil dispatches the row changes.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AcStoreBean;
import net.brinotor.app_apartment2_android.bean.AcStoreItemBean;

public class AcStoreItemRecyclerViewAdapter extends RecyclerView.Adapter<AcStoreItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Same object as the constructor argument, so setData rewrites the caller's list. It may be
     * null until setData supplies one.
     */
    private List<AcStoreItemBean.Content> contentList;
    private AdapterCallback clickListener;
    /**
     * Only its AcNo is read, and that value decides on every bind whether store names are shown.
     */
    private AcStoreBean.Content store;
    private Context context;
    public AcStoreItemRecyclerViewAdapter(Context context, List<AcStoreItemBean.Content> _items, AcStoreBean.Content _store, AdapterCallback clickListener) {
        contentList = _items;
        this.store = _store;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AcStoreItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_store_item, parent, false);
        return new AcStoreItemRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AcStoreItemRecyclerViewAdapter.ViewHolder holder, final int position) {

        holder.mContent = contentList.get(position);

        // With AcNo 0 each card shows its own item's store name, and any other value hides the
        // view. Setting visibility in both branches keeps recycled cards from carrying the old
        // state.
        if(store.getAcNo() == 0) {
            holder.tv_ac_name.setVisibility(View.VISIBLE);
            holder.tv_ac_name.setText("" + contentList.get(position).getAcName());
        }
        else{
            holder.tv_ac_name.setVisibility(View.GONE);
        }
        holder.tv_item_name.setText(""+ contentList.get(position).getItemName());
        // The price is turned into a string and then grouped, so 12000 appears as "12,000" in a
        // comma-grouping locale, after the fixed label prefix. Unparseable prices leave only the
        // label.
        holder.tv_o_price.setText("原價："+this.feesAppenedDot(String.valueOf(contentList.get(position).getItemOldPrice())));
        // Draws a line through the original price text.
        holder.tv_o_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.tv_n_price.setText("特價："+feesAppenedDot(String.valueOf(contentList.get(position).getItemNewPrice())));

        // mContent is read at click time, while position is the index captured when this card was
        // bound.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    /**
     * Re-formats a yyyy-MM-dd hh:mm:ss string as yyyy-MM-dd, hh:mma in the default locale. A
     * string that doesn't match logs the exception and returns "".
     */
    private String strDateFormat(String val) {
        String time_str = "";

        try {
            Date date1;
            String pattern_str = "yyyy-MM-dd hh:mm:ss";

            SimpleDateFormat orgin_format = new SimpleDateFormat(pattern_str);

            date1 = orgin_format.parse(val);

            String pattern_str2 = "yyyy-MM-dd, hh:mma";
            SimpleDateFormat target_format = new SimpleDateFormat(pattern_str2);

            time_str = target_format.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time_str;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tv_ac_name;
        public final TextView tv_item_name;
        public final TextView tv_o_price;
        public final TextView tv_n_price;

        /**
         * Set in onBindViewHolder so the click listener can report the bound item.
         */
        public AcStoreItemBean.Content mContent;

        private ViewHolder(View _v) {
            super(_v);
            mView = _v;
            tv_ac_name = (TextView) _v.findViewById(R.id.tv_ac_name);
            tv_item_name = (TextView) _v.findViewById(R.id.tv_item_name);
            tv_o_price = (TextView) _v.findViewById(R.id.tv_o_price);
            tv_n_price = (TextView) _v.findViewById(R.id.tv_n_price);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_item_name.getText() + "'";
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero cards.
        return ((contentList == null) ? 0 : contentList.size());
    }

    public void setData(AcStoreItemBean itemBean) {
        if(this.contentList != null) {
            // The diff is built before clear because the callback reads this.contentList as the
            // old list. getContent() supplies both the new side of the diff and the entries copied
            // in.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(this.contentList, itemBean.getContent()));
            this.contentList.clear();
            this.contentList.addAll(itemBean.getContent());
            diffResult.dispatchUpdatesTo(this);
        }
        else{
            // First data: the bean's list is adopted directly and nothing is dispatched from here.
            this.contentList = itemBean.getContent();
        }
    }

    /**
     * Removes the PNG data-URI prefix, Base64-decodes the rest and decodes a Bitmap. On any
     * exception it logs and returns null.
     */
    private Bitmap decodeToBitmap(String encodedData) {
        Bitmap bitmap = null;
        try {
            byte[] decodedString = Base64.decode(encodedData.replace("data:image/png;base64,",""),
                    Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<AcStoreItemBean.Content> oldPosts;
        private final List<AcStoreItemBean.Content> newPosts;

        public ContentDiffCallback(List<AcStoreItemBean.Content> oldPosts, List<AcStoreItemBean.Content> newPosts) {
            this.oldPosts = oldPosts;
            this.newPosts = newPosts;

        }

        @Override
        public int getOldListSize() {
            return oldPosts.size();
        }

        @Override
        public int getNewListSize() {
            return newPosts.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Cards are matched by ItemNo with ==, so a changed name or price under the same
            // ItemNo becomes an update rather than a remove and insert.
            return oldPosts.get(oldItemPosition).getItemNo() == newPosts.get(newItemPosition).getItemNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Delegates to the bean's equals to decide whether a matched card is rebound.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Null by default, so an updated card is rebound in full.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * The host gets the clicked item and its bind-time position.
     */
    public interface AdapterCallback {
        void onClickCallback(AcStoreItemBean.Content contents, int position);
        void onSelected(AcStoreItemBean.Content contents, int position);
    }

    /**
     * Parses fees as an int and formats it with the default locale's number grouping. Anything
     * that isn't an int, such as "12.5" or the "null" produced from a null price, logs the
     * exception and returns "".
     */
    private String feesAppenedDot(String fees) {
        String tempString = "";
        try {
            tempString = NumberFormat.getNumberInstance().format(Integer.parseInt(fees));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tempString;
    }
}
