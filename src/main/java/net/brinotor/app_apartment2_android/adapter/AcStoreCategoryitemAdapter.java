/*
 * Binds AcStoreRecommBean.Itemcontent entries into rows that show a store name, item name, old and
 * new price, a top-price marker and a picture loaded by Glide. onCreateViewHolder inflates a row,
 * and the ViewHolder caches its views. onBindViewHolder fills those views from contentList and
 * installs click listeners that forward to the AdapterCallback given at construction. setData
 * clears and refills the held list in place, then lets DiffUtil dispatch the row changes, so the
 * list passed to the constructor is the same object that later gets rewritten.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AcStoreRecommBean;

public class AcStoreCategoryitemAdapter extends RecyclerView.Adapter<AcStoreCategoryitemAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so setData's clear and addAll change the caller's list too.
     * It may be null until setData assigns one.
     */
    private List<AcStoreRecommBean.Itemcontent> contentList;
    private AdapterCallback clickListener;
    private Context context;
    public AcStoreCategoryitemAdapter(Context context, List<AcStoreRecommBean.Itemcontent> _items, AdapterCallback clickListener) {
        contentList = _items;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AcStoreCategoryitemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ac_store2, parent, false);
        return new AcStoreCategoryitemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AcStoreCategoryitemAdapter.ViewHolder holder, final int position) {

        // Stored on the holder so the click listeners below read whatever item the holder carries
        // when it is clicked.
        holder.mContent = contentList.get(position);

        // Concatenating with "" turns any value into text, and a null value shows as "null".
        holder.tv_ac_name.setText(""+ contentList.get(position).getAcName());
        holder.tv_item_name.setText(""+ contentList.get(position).getItemName());
        holder.tv_old_price.setText(""+contentList.get(position).getItemOldPrice());
        holder.tv_new_price.setText("特價："+ contentList.get(position).getItemNewPrice());
        holder.tv_new_price.setTextColor(ContextCompat.getColor(this.context,R.color.red));

        // The marker appears only for a value other than "0" and "": "0" or "" hide it, "150"
        // shows it. Both branches set visibility so a recycled row never keeps the previous item's
        // state.
        if(!contentList.get(position).getItemTopPrice().equals("0") && !contentList.get(position).getItemTopPrice().equals("")){
            holder.iv_top_price.setVisibility(View.VISIBLE);
        }
        else{
            holder.iv_top_price.setVisibility(View.GONE);
        }

        // Loads the item picture cropped to fill with a cross-fade, and falls back to pic_mail_500
        // if the load fails.
        Glide.with(this.context)
                .load(this.contentList.get(position).getItemPic())
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .error(R.drawable.pic_mail_500)
                .into(holder.iv_pic);

        // The store name reports onStoreClick, the whole row onClickCallback. position is the index
        // at bind time.
        holder.tv_ac_name.setOnClickListener(v -> {
            if (null != clickListener) {
                    clickListener.onStoreClick(holder.mContent, position);
            }
        });

        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                    clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    /**
     * Parses val with yyyy-MM-dd hh:mm:ss and re-formats it as yyyy-MM-dd, hh:mma in the default
     * locale. Input that doesn't match logs the ParseException and yields an empty string.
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
        public final TextView tv_old_price;
        public final TextView tv_new_price;

        public final ImageView iv_top_price;
        public final ImageView iv_pic;


        /**
         * Assigned on each bind and null before the first one.
         */
        public AcStoreRecommBean.Itemcontent mContent;

        private ViewHolder(View _v) {
            super(_v);
            mView = _v;
            iv_pic = (ImageView) _v.findViewById(R.id.iv_pic);
            iv_top_price = _v.findViewById(R.id.iv_top_price);
            tv_ac_name = (TextView) _v.findViewById(R.id.tv_ac_name);
            tv_item_name = (TextView) _v.findViewById(R.id.tv_item_name);
            tv_old_price = (TextView) _v.findViewById(R.id.tv_old_price);
            tv_new_price = (TextView) _v.findViewById(R.id.tv_new_price);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_item_name.getText() + "'";
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return ((contentList == null) ? 0 : contentList.size());
    }

    public void setData(List<AcStoreRecommBean.Itemcontent> _items) {
        if(this.contentList != null) {
            // The diff has to be computed before clear, because ContentDiffCallback holds this
            // same list as its old side. Clearing first would make every new row look like an
            // insertion.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(this.contentList, _items));
            this.contentList.clear();
            this.contentList.addAll(_items);
            diffResult.dispatchUpdatesTo(this);
        }
        else{
            // With no list yet, the reference is simply taken over and no change notification is
            // sent from here.
            this.contentList = _items;
        }
    }

    /**
     * Strips the PNG data-URI prefix when present, Base64-decodes the rest and turns the bytes
     * into a Bitmap. Any exception is logged and null returned, and BitmapFactory itself also
     * returns null for bytes that aren't an image.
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

        private final List<AcStoreRecommBean.Itemcontent> oldPosts;
        private final List<AcStoreRecommBean.Itemcontent> newPosts;

        public ContentDiffCallback(List<AcStoreRecommBean.Itemcontent> oldPosts, List<AcStoreRecommBean.Itemcontent> newPosts) {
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
            // Rows are matched by AcNo compared with ==, so two entries sharing an AcNo count as
            // one item to DiffUtil.
            return oldPosts.get(oldItemPosition).getAcNo() == newPosts.get(newItemPosition).getAcNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Whether a matched row needs rebinding rests entirely on the bean's equals.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The base implementation returns null, so changed rows are rebound in full with no
            // partial payload.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Implemented by the host screen, which receives the item and its position for a row click or
     * a store-name click.
     */
    public interface AdapterCallback {
        void onClickCallback(AcStoreRecommBean.Itemcontent contents, int position);
        void onSelected(AcStoreRecommBean.Itemcontent contents, int position);
        void onStoreClick(AcStoreRecommBean.Itemcontent contents, int position);
    }

}
