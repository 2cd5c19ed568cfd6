/*
 * Lists government data entries as cards with a title, content text and a formatted time, and
 * forwards card taps to a callback supplied by the caller. Here setData takes a plain list. If the
 * adapter already holds a list, it diffs against it by id, refills it in place and dispatches the
 * changes. Times are reformatted using the Taiwan locale, and a failed parse leaves an empty time
 * label.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.GovDataBean;

public class GovDataRecyclerViewAdapter extends RecyclerView.Adapter<GovDataRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<GovDataBean.Content> contentList;
    private AdapterCallback clickListener;

    /**
     * A null list means zero rows until setData supplies one.
     */
    public GovDataRecyclerViewAdapter(Context context, List<GovDataBean.Content> data, AdapterCallback callback) {
        contentList = data;
        this.context = context;
        clickListener = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_gov_data, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The holder keeps the bound entry, which the click listener passes on together with the
        // position captured at this bind.
        holder.mContent = contentList.get(position);
        holder.tv_title.setText(contentList.get(position).getTitle());
        holder.tv_content.setText(contentList.get(position).getContent());
        holder.tv_time.setText(strDateFormat(contentList.get(position).getDatetime()));

        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    private String strDateFormat(String str_date) {
        String strDate = "";
        try {
            // Input times are 24-hour, without an AM/PM marker
            Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(str_date);
            // Output is 12-hour with an AM/PM marker taken from the Taiwan locale, so a 13:05:00
            // input comes out as 01:05 followed by the locale's PM marker.
            strDate = new SimpleDateFormat("yyyy-MM-dd, hh:mma", Locale.TAIWAN).format(date1);

        } catch (ParseException e) {
            // A malformed string is logged and an empty string is returned.
            e.printStackTrace();
        }
        return strDate;
    }

    public void setData(List<GovDataBean.Content> data) {

        if (contentList != null) {
            // The diff reads contentList as its old side, so it runs before the list is cleared
            // and refilled; after that the dispatched changes match the new size.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, data));
            contentList.clear();
            contentList.addAll(data);
            diffResult.dispatchUpdatesTo(this);
        } else {
            // Without a current list the given one is adopted as is, with no change notification
            // sent.
            contentList = data;
        }
    }

    /**
     * Drops a PNG data-URI prefix, Base64-decodes the rest and returns the bitmap, or null if any
     * step throws or the bytes cannot be decoded.
     */
    private Bitmap decodeToBitmap(String encodedData) {
        byte[] decodedByteArray;
        Bitmap bitmap;
        try {
            encodedData = encodedData.replace("data:image/png;base64,", "");
            decodedByteArray = Base64.decode(encodedData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (contentList != null) {
            return contentList.size();
        } else {
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tv_title, tv_content, tv_url, tv_time;
        GovDataBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_title = view.findViewById(R.id.tv_title);
            tv_content = view.findViewById(R.id.tv_contnet);
            tv_url = view.findViewById(R.id.tv_url);
            tv_time = view.findViewById(R.id.tv_time);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_title.getText() + "'";
        }
    }

    /**
     * Entries are the same item when getId matches and unchanged when Content.equals holds;
     * getChangePayload returns the default null, so changed rows are rebound in full.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<GovDataBean.Content> oldPosts;
        private final List<GovDataBean.Content> newPosts;

        public ContentDiffCallback(List<GovDataBean.Content> oldPosts, List<GovDataBean.Content> newPosts) {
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
            return oldPosts.get(oldItemPosition).getId() == newPosts.get(newItemPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * onClickCallback is the only method this adapter calls; onSelected is left for implementers
     * to use.
     */
    public interface AdapterCallback {
        void onClickCallback(GovDataBean.Content content, int pos);

        void onSelected(GovDataBean.Content content, int pos);
    }
}
