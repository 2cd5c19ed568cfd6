/*
 * Lists patrol history records, one row each with the person's name, the patrol name and the
 * patrol time as received. A tap on a row reports its item and bind-time position to the
 * AdapterCallback. setData diffs the held list against the bean's new list keyed by patrol time,
 * rewrites the held list in place, dispatches the diff and then also notifies a full data change.
 * getItemCount treats a null list as empty.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PatrolHistoryBean;

public class PatrolHistoryRecyclerViewAdapter extends RecyclerView.Adapter<PatrolHistoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Log tag only; its text names the patrol list adapter.
     */
    private String TAG = "PatrolListRecyclerViewAdapter";
    private List<PatrolHistoryBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    public PatrolHistoryRecyclerViewAdapter(Context context, List<PatrolHistoryBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;

        // Reads contentList.size(), so the constructor needs a non-null list even though
        // getItemCount and setData handle null.
        Log.d(TAG, "PatrolHistoryBean " + contentList.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patrol_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Stored on the holder so that the click listener hands back the item this holder was last
        // bound to.
        holder.mContent = contentList.get(position);

        Log.d(TAG, "getPatrolName " + holder.mContent.getPatrolName());
        holder.tv_man_name.setText(holder.mContent.getManName());
        holder.tv_patrol_name.setText(holder.mContent.getPatrolName());
        // The patrol time string is shown exactly as the bean holds it, with no reformatting.
        holder.tv_patrol_time.setText(holder.mContent.getPatrolTime());

        // The listener is replaced on each bind and passes the position captured at bind time, not
        // one read when the click happens.
        holder.mView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });
    }

    /**
     * Converts "yyyy-MM-dd hh:mm:ss" to "yyyy-MM-dd, hh:mma" with an AM/PM marker; on a
     * ParseException it returns the empty string.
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

    public void setData(PatrolHistoryBean patrolBean) {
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

    /**
     * onClickCallback receives the tapped item and the position captured when its row was bound.
     */
    public interface AdapterCallback {
        void onClickCallback(PatrolHistoryBean.Content content, int index);

        void onSelected(PatrolHistoryBean.Content content, int index);
    }

    /**
     * Finds the three text views once per inflated row; mContent is refreshed on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView tv_man_name;
        public TextView tv_patrol_name;
        public TextView tv_patrol_time;
        public PatrolHistoryBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_man_name = view.findViewById(R.id.tv_man_name);
            tv_patrol_name = view.findViewById(R.id.tv_patrol_name);
            tv_patrol_time = view.findViewById(R.id.tv_patrol_time);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + "" + "'";
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<PatrolHistoryBean.Content> oldPosts;
        private final List<PatrolHistoryBean.Content> newPosts;

        public ContentDiffCallback(List<PatrolHistoryBean.Content> oldPosts, List<PatrolHistoryBean.Content> newPosts) {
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
            // Patrol time serves as row identity for DiffUtil; areContentsTheSame then decides
            // whether a matched row is rebound.
            return oldPosts.get(oldItemPosition).getPatrolTime() == newPosts.get(newItemPosition).getPatrolTime();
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
