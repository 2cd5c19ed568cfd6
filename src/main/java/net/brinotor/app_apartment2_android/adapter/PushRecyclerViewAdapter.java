/*
 * Shows push messages as cards with the message text and a reformatted date, and passes each tap
 * to the callback with the tapped item and its position. The list given to the constructor is kept
 * by reference and changed in place by setData, moveItem and removeItem, so the caller's list sees
 * the same edits. setData diffs the new data against the current rows so RecyclerView animates
 * only what changed.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PushBean;

public class PushRecyclerViewAdapter extends RecyclerView.Adapter<PushRecyclerViewAdapter.ViewHolder> {

    /**
     * May be null: getItemCount then reports zero rows, and setData adopts the incoming list
     * instead of diffing.
     */
    private List<PushBean.Content> contentList;
    private Context context;
    /**
     * May be null, in which case taps do nothing.
     */
    private AdapterCallback clickListener;

    /**
     * This is the constructor that takes the list to show data and a listener
     *
     * @param context
     * @param contentList  data in list to be manipulated
     * @param clickListener listener to handle user click event
     */
    public PushRecyclerViewAdapter(Context context, List<PushBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public PushRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_push, parent, false);
        return new PushRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PushRecyclerViewAdapter.ViewHolder holder, final int position) {

        // Kept on the holder so the click handler reports the item bound here, not whatever the
        // list holds at tap time.
        holder.mContent = contentList.get(position);
        // Concatenating "" turns any return type into text; a null value shows as the text "null".
        holder.tv_msg.setText(contentList.get(position).getMsgContent()+"");
        holder.tv_date.setText(strDateFormat(contentList.get(position).getMsgData())+"");

        // The position reported is the one captured at bind time, not re-read when the tap
        // happens.
        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClickCallback(holder.mContent, position);
        });

    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and writes "yyyy-MM-dd, hh:mma". Text that fails to parse gives
     * an empty string.
     */
    private String strDateFormat(String strDate){
        // Both parse and display use the Taiwan locale, so the AM/PM marker written by "a" comes
        // from that locale.
        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        java.util.Date apiD = null;
        String dateStr="";
        try {
            apiD = parseFormat.parse(strDate );

            SimpleDateFormat displayFormat = new SimpleDateFormat(
                    "yyyy-MM-dd, hh:mma", Locale.TAIWAN);
            dateStr = displayFormat.format(apiD);
        } catch (ParseException e) {
            e.printStackTrace(); }
        return dateStr;
    }

    public void setData(PushBean pushBean) {
        if (contentList != null) {
            // The diff must be computed before clear(), because ContentDiffCallback holds this
            // same list object as its old list; clearing first would make every row look new.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, pushBean.getContent()));
            contentList.clear();
            contentList.addAll(pushBean.getContent());
            // Dispatched only after the list holds the new data, so item counts RecyclerView asks
            // for during the update match.
            diffResult.dispatchUpdatesTo(this);
        } else
            this.contentList = pushBean.getContent();
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<PushBean.Content> oldPosts;
        private final List<PushBean.Content> newPosts;

        public ContentDiffCallback(List<PushBean.Content> oldPosts, List<PushBean.Content> newPosts) {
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
            // Two rows are treated as the same item when their getMsgData strings are equal, so
            // the date string acts as the row's identity.
            return oldPosts.get(oldItemPosition).getMsgData().equals(newPosts.get(newItemPosition).getMsgData());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Decided by Content.equals; whatever that class defines decides whether a matched row
            // is rebound.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Returns DiffUtil's default null payload, so a changed row is rebound in full.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Convert a base 64 representation to bitmap.
     *
     * @param encodedString
     * @return bitmap (from given string)
     */
    private Bitmap decodeToBitmap(String encodedString) {
        try {
            // Strips the PNG data-URL prefix, if present, so only the Base64 body is decoded.
            String temp = encodedString.replace("data:image/png;base64,", "");
            byte[] encodeByte = Base64.decode(temp, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return contentList != null ? contentList.size() : 0;
    }

    /* make a public move method */
    public void moveItem(int fromPosition, int toPosition) {
        // Swaps the two entries; for adjacent positions, as in one drag step, this matches moving
        // one item by one place.
        Collections.swap(contentList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

    }

    /* make a public remove method */
    public void removeItem(int i) {
        // An index outside the list throws before any notification is sent.
        contentList.remove(i);
        notifyItemRemoved(i);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public PushBean.Content mContent;
        public View mView;
        TextView tv_msg;
        TextView  tv_date;
        TextView tv_status;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            tv_msg = view.findViewById(R.id.tv_msg);
            tv_date = view.findViewById(R.id.tv_date);
        }

        @Override
        public String toString() {
            // Appends the bound message text, which helps identify a holder in logs.
            return super.toString() + " '" + tv_msg.getText() + "'";
        }
    }

    /**
     * implement the adapter to incorporate callback. Callback by Interface has been used for flexibility.
     */
    public interface AdapterCallback {

        void onSelected(PushBean.Content selectedDataSet, int position);

        /**
         * This adapter only calls onClickCallback, from a row tap.
         */
        void onClickCallback(PushBean.Content selectedDataSet, int position);
    }

}
