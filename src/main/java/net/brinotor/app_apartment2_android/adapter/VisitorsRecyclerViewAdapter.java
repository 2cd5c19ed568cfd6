package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.VisitorsBean;

/**
 * Adapter for visitor rows. setData keeps and changes the caller's list in place.
 */
public class VisitorsRecyclerViewAdapter extends RecyclerView.Adapter<VisitorsRecyclerViewAdapter.ViewHolder>{

    private List<VisitorsBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    /**
     * This is the constructor that takes the list to show data and a listener
     *
     * @param context
     * @param contentList  data in list to be manipulated
     * @param clickListener listener to handle user click event
     */
    public VisitorsRecyclerViewAdapter(Context context, List<VisitorsBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public VisitorsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_visitors, parent, false);
        return new VisitorsRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VisitorsRecyclerViewAdapter.ViewHolder holder, final int position) {

        holder.mContent = contentList.get(position);
        // Each text gets a fixed label prefix. Because of string concatenation, a null value shows
        // as the text "null" after the label.
        holder.tv_name.setText("訪客名稱："+contentList.get(position).getVisitorName());
        // When the start time fails to parse, only the label is shown.
        holder.tv_stime.setText("來訪時間："+strDateFormat(contentList.get(position).getVisitorStartTime()));
        holder.tv_etime.setText("離開時間："+strDateFormat(contentList.get(position).getVisitorEndTime()));
        holder.tv_memo.setText("備註："+contentList.get(position).getMemo());

        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClickCallback(holder.mContent, holder.getAdapterPosition());
        });

    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and writes "yyyy-MM-dd, hh:mma". Text that cannot be parsed,
     * or no time at all (a visitor who has not left yet), gives an empty string, so the label
     * shows with no time.
     */
    private String strDateFormat(String strDate){
        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        java.util.Date apiD = null;
        String dateStr = "";
        if (strDate == null) return dateStr;
        try {
            apiD = parseFormat.parse(strDate );

            SimpleDateFormat displayFormat = new SimpleDateFormat(
                    "yyyy-MM-dd, hh:mma", Locale.TAIWAN);
            dateStr = displayFormat.format(apiD);
        } catch (ParseException e) {
            e.printStackTrace(); }
        return dateStr;
    }

    public void setData(VisitorsBean visitorsBean) {
        if (contentList != null) {
            // The diff must be computed before clear(); the callback reads this same list object,
            // and after clear() it would see no old rows.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, visitorsBean.getContent()));
            contentList.clear();
            contentList.addAll(visitorsBean.getContent());
            // Updates are dispatched only after the list holds the new rows.
            diffResult.dispatchUpdatesTo(this);
        } else {
            this.contentList = visitorsBean.getContent();
            notifyDataSetChanged();
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<VisitorsBean.Content> oldPosts;
        private final List<VisitorsBean.Content> newPosts;

        public ContentDiffCallback(List<VisitorsBean.Content> oldPosts, List<VisitorsBean.Content> newPosts) {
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
            // Visitors are matched by name, with null allowed on either side. Two visitors with
            // the same name count as the same item, which can pair rows differently than their
            // order.
            return TextUtils.equals(oldPosts.get(oldItemPosition).getVisitorName(), newPosts.get(newItemPosition).getVisitorName());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Whether a matched row is rebound depends on Content.equals.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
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
            // A leading PNG data-URI prefix is removed before decoding, and any exception gives
            // null.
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
        // A null list shows zero rows.
        return contentList != null ? contentList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public VisitorsBean.Content mContent;
        public View mView;
        TextView tv_name;
        TextView tv_stime;
        TextView tv_etime;
        TextView tv_memo;


        private ViewHolder(View view) {
            super(view);
            mView = view;

            tv_name = view.findViewById(R.id.tv_name);
            tv_stime = view.findViewById(R.id.tv_stime);
            tv_etime = view.findViewById(R.id.tv_etime);
            tv_memo = view.findViewById(R.id.tv_memo);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_name.getText() + "'";
        }
    }

    /**
     * implement the adapter to incorporate callback. Callback by Interface has been used for flexibility.
     */
    public interface AdapterCallback {

        /**
         * implement callback method
         *
         * @param selectedDataSet selected contents of data in list
         * @param position        position of data in list
         */
        void onSelected(VisitorsBean.Content selectedDataSet, int position);

        /**
         * implement callback method
         *
         * @param selectedDataSet selected contents of data in list
         * @param position        position of data in list
         */
        void onClickCallback(VisitorsBean.Content selectedDataSet, int position);
    }
}
