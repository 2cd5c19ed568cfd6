/*
 * Shows patrol points as rows: a checkbox, ticked and labelled as completed when the patrol status
 * is "T", and a line with the last patrol time. A tap anywhere on the row sends its item and
 * bind-time position to the AdapterCallback. setData diffs old and new lists by patrol id,
 * rewrites the held list in place, dispatches the diff and then notifies a full data change. A
 * null held list is instead replaced by the bean's list, and getItemCount treats null as empty.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PatrolBean;

public class PatrolListRecyclerViewAdapter extends RecyclerView.Adapter<PatrolListRecyclerViewAdapter.ViewHolder> {

    private String TAG = "PatrolListRecyclerViewAdapter";
    private List<PatrolBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    public PatrolListRecyclerViewAdapter(Context context, List<PatrolBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;

        // Calls size() on the list, so passing null fails at construction.
        Log.d(TAG, "PatrolBean " + contentList.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patrol_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.mContent = contentList.get(position);

        Log.d(TAG, "getPatrolName " + holder.mContent.getPatrolName());

        // Only the exact string "T" checks the box and appends " (已完成)" to the name. Every other
        // status unchecks it, which matters because a reused holder would otherwise keep the
        // previous row's check state.
        if (holder.mContent.getPatrolStatus().equals("T")) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setText(holder.mContent.getPatrolName() + " (已完成)");
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setText(holder.mContent.getPatrolName());
        }

        // The last patrol time is prefixed with a fixed label and shown as received.
        holder.tv_patrol_lasttime.setText("最後巡邏時間：" + holder.mContent.getPatrolLastTime());

        // The listener is replaced on each bind and passes the position captured at bind time, not
        // one read when the click happens.
        holder.mView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    /**
     * Converts "yyyy-MM-dd hh:mm:ss" to "yyyy-MM-dd, hh:mma"; on a ParseException it returns the
     * empty string.
     */
    private String strDateFormat(String date) {
        String str = "";
        Date d;
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            d = f1.parse(date);
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd, hh:mma");
            str = f2.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setData(PatrolBean patrolBean) {
        if (contentList != null) {
            // Built before clear() because the callback reads the old entries from this same
            // contentList object.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, patrolBean.getContent()));

            contentList.clear();
            contentList.addAll(patrolBean.getContent());
            diffResult.dispatchUpdatesTo(this);
            // After the diff is dispatched, the full change notice also rebinds every row.
            notifyDataSetChanged();
        } else {
            // The bean's own list becomes the held list; this branch sends no notification.
            contentList = patrolBean.getContent();
        }
    }


    /**
     * Strips a PNG data-URI prefix, decodes the Base64 and builds a Bitmap; it returns null on any
     * exception or on bytes BitmapFactory cannot decode.
     */
    private Bitmap decodeToBitmap(String encodedString) {
        try {
            encodedString = encodedString.replace("data:image/png;base64,", "");
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (contentList != null)
            return contentList.size();
        else
            return 0;
    }

    public interface AdapterCallback {
        void onClickCallback(PatrolBean.Content content, int index);

        void onSelected(PatrolBean.Content content, int index);
    }

    /**
     * Finds the checkbox and the last-time view once per inflated row; mContent is refreshed on
     * every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public CheckBox checkBox;
        public TextView tv_patrol_lasttime;
        public PatrolBean.Content mContent;
        public ImageView iv_pic;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            checkBox = view.findViewById(R.id.checkBox);
            tv_patrol_lasttime = view.findViewById(R.id.tv_patrol_lasttime);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + "" + "'";
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<PatrolBean.Content> oldPosts;
        private final List<PatrolBean.Content> newPosts;

        public ContentDiffCallback(List<PatrolBean.Content> oldPosts, List<PatrolBean.Content> newPosts) {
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
            // Patrol id serves as row identity for DiffUtil; areContentsTheSame then decides
            // whether a matched row is rebound.
            return oldPosts.get(oldItemPosition).getPatrolId() == newPosts.get(newItemPosition).getPatrolId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Content.equals decides whether a matched row needs rebinding.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Implement method if you're going to use ItemAnimator
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

}
