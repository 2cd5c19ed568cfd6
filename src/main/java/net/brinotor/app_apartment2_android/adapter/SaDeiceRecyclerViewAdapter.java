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
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.SaDeviceBean;

/**
 * Adapter for device rows. It keeps and changes the caller's list in place, as setData shows.
 */
public class SaDeiceRecyclerViewAdapter extends RecyclerView.Adapter<SaDeiceRecyclerViewAdapter.ViewHolder>{
    private List<SaDeviceBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    /**
     * This is the constructor that takes the list to show data and a listener
     *
     * @param context
     * @param contentList  data in list to be manipulated
     * @param clickListener listener to handle user click event
     */
    public SaDeiceRecyclerViewAdapter(Context context, List<SaDeviceBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public SaDeiceRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_unbind, parent, false);
        return new SaDeiceRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SaDeiceRecyclerViewAdapter.ViewHolder holder, final int position) {

        // The item is kept on the holder so a click reports the row bound here, together with its
        // position at the time of the tap.
        holder.mContent = contentList.get(position);
        holder.tv_device_name.setText(contentList.get(position).getDevicename());
        // The bind time shows as an empty string when getCrttime fails to parse.
        holder.tv_bind_time.setText(strDateFormat(contentList.get(position).getCrttime()));

        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClickCallback(holder.mContent, holder.getAdapterPosition());
        });

    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and writes "yyyy-MM-dd, hh:mma"; for example, "2020-01-02
     * 03:04:05" becomes "2020-01-02, 03:04" followed by the locale's AM/PM marker. Only
     * ParseException is caught.
     */
    private String strDateFormat(String strDate){
        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        java.util.Date apiD = null;
        String dateStr = "";
        try {
            apiD = parseFormat.parse(strDate );

            SimpleDateFormat displayFormat = new SimpleDateFormat(
                    "yyyy-MM-dd, hh:mma", Locale.TAIWAN);
            dateStr = displayFormat.format(apiD);
        } catch (ParseException e) {
            e.printStackTrace(); }
        return dateStr;
    }

    public void setData(SaDeviceBean saDeviceBean) {
        if (contentList != null) {
            // The diff is taken before clear() because the callback reads the same list object
            // that clear() empties.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, saDeviceBean.getContent()));
            contentList.clear();
            contentList.addAll(saDeviceBean.getContent());
            // Updates are dispatched only once the list holds the new rows.
            diffResult.dispatchUpdatesTo(this);
        } else {
            this.contentList = saDeviceBean.getContent();
            notifyDataSetChanged();
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<SaDeviceBean.Content> oldPosts;
        private final List<SaDeviceBean.Content> newPosts;

        public ContentDiffCallback(List<SaDeviceBean.Content> oldPosts, List<SaDeviceBean.Content> newPosts) {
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
            // Device rows are identified by getDeviceno, so a device whose other fields change is
            // updated in place rather than removed and added again.
            return oldPosts.get(oldItemPosition).getDeviceno().equals(newPosts.get(newItemPosition).getDeviceno());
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
            // A leading PNG data-URI prefix is removed before decoding, and any failure gives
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
        public SaDeviceBean.Content mContent;
        public View mView;
        TextView tv_device_name;
        TextView  tv_bind_time;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            tv_device_name = view.findViewById(R.id.tv_device_name);
            tv_bind_time = view.findViewById(R.id.tv_bind_time);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_device_name.getText() + "'";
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
         * @param position        position of  data in list
         */
        void onSelected(SaDeviceBean.Content selectedDataSet, int position);

        /**
         * implement callback method
         *
         * @param selectedDataSet selected contents of data in list
         * @param position        position of  data in list
         */
        void onClickCallback(SaDeviceBean.Content selectedDataSet, int position);
    }
}
