/*
 * Binds vote entries into card rows of a RecyclerView. Each row shows the vote's title and a
 * status line, and the text and colour of that line depend on the adapter-wide vote_status flag
 * and the row's own voted flag. The list passed at construction is held by reference. setData
 * diffs that list against a new bean's content through ContentDiffCallback, refills it in place
 * and dispatches the resulting updates, or adopts the new list when none was given. A tap on a
 * card goes to the AdapterCallback with the bound item and its current adapter position.
 * getTimeAgo turns a yyyy-MM-dd end date into a days-left label.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.VoteListBean;

public class VoteListRecyclerViewAdapter extends RecyclerView.Adapter<VoteListRecyclerViewAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied: setData clears and refills this same list object, so the
     * caller's list changes along with the adapter. A null list makes the adapter report no rows
     * until setData supplies one.
     */
    private List<VoteListBean.Content> contentList;
    /**
     * May be null; a tap on a row then does nothing.
     */
    private AdapterCallback clickListener;

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    /**
     * Adapter-wide mode: "T" renders rows as open votes using each row's voted flag, and any other
     * value renders every row as ended. The constructor always overwrites this default, and a null
     * value makes onBindViewHolder throw when it calls equals.
     */
    private String vote_status = "T";

    public VoteListRecyclerViewAdapter(Context context, List<VoteListBean.Content> contentList, String vote_status, AdapterCallback adapterCallback) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = adapterCallback;
        this.setVote_status(vote_status);
    }

    @NonNull
    @Override
    public VoteListRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself; the
        // parent is still passed so the card's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_vote_list, parent, false);
        return new VoteListRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoteListRecyclerViewAdapter.ViewHolder holder, final int position) {
        // The item is stored on the holder because the click listener reads holder.mContent at
        // click time, so it reports the item from this holder's latest bind.
        holder.mContent = contentList.get(position);
        holder.tv_title.setText(contentList.get(position).getVoteTitle() + "");
        if (this.vote_status.equals("T")) {
            // A voted row shows 已投票 in green plus the countdown that getTimeAgo builds from its
            // end date.
            if (contentList.get(position).getVotedStatus().equals("T")) {
                holder.tv_status.setText("已投票");
                holder.tv_status.setTextColor(Color.GREEN);
                holder.tv_eday.setText(getTimeAgo(contentList.get(position).getVoteEdate()));
            } else {
                // The layout's own state, which a recycled holder may have lost
                holder.tv_status.setText("尚未投票");
                holder.tv_status.setTextColor(Color.BLACK);
                holder.tv_eday.setText("");
            }
        } else {
            // Ended mode ignores the row's voted flag and shows the raw end-date text followed by
            // 結束.
            holder.tv_status.setText("已結束");
            holder.tv_status.setTextColor(Color.RED);
            holder.tv_eday.setText(contentList.get(position).getVoteEdate() + "結束");
        }

        // The listener is set again on every bind, replacing the one from the holder's previous
        // item. getAdapterPosition is read at click time so the position matches the list after
        // diff updates, and RecyclerView returns NO_POSITION (-1) for a holder whose item is being
        // removed.
        holder.mView.setOnClickListener((View v) -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mContent, holder.getAdapterPosition());
            }
        });

    }

    /**
     * 時間格式轉換
     */
    private String strDateFormat(String date) {
        String str = "";
        try {
            // Parses a 12-hour "yyyy-MM-dd hh:mm:ss" string and rewrites it with a comma and an
            // AM/PM marker. When parsing fails, the stack trace is printed and "" is returned.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date d = simpleDateFormat.parse(date);
            str = new SimpleDateFormat("yyyy-MM-dd, hh:mma").format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setData(VoteListBean voteListBean) {
        if (contentList != null) {
            // The diff has to be computed before clear(). ContentDiffCallback holds this same list
            // object as its old list, so clearing first would diff against an empty list and
            // dispatch only insertions, out of step with the rows already shown.
            DiffUtil.DiffResult diffResult = DiffUtil
                    .calculateDiff(new ContentDiffCallback(contentList,
                            voteListBean.getContent()));
            contentList.clear();
            contentList.addAll(voteListBean.getContent());
            diffResult.dispatchUpdatesTo(this); //更新資料
        } else {
            // With no list yet, the new one is taken over and every row is new.
            contentList = voteListBean.getContent();
            notifyDataSetChanged();
        }
    }

    /**
     * Gives DiffUtil two lists of vote contents, with identity decided by acNo and unchanged
     * content by equals. It keeps references to both lists, so neither may change while
     * calculateDiff runs.
     */
    class ContentDiffCallback extends DiffUtil.Callback {
        private final List<VoteListBean.Content> oldPosts;
        private final List<VoteListBean.Content> newPosts;

        public ContentDiffCallback(List<VoteListBean.Content> oldPosts, List<VoteListBean.Content> newPosts) {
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

        //可用來比較item是否為同一個
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two rows are the same item when their getAcNo values compare equal with ==. Rows
            // sharing an acNo are therefore treated as one item that may have moved or changed.
            return oldPosts.get(oldItemPosition).getAcNo() == newPosts.get(newItemPosition).getAcNo();
        }

        //可用來比較status內容是否有改變
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Only asked for pairs that passed areItemsTheSame. The result rests on Content's
            // equals, and false makes DiffUtil rebind that row.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Null, the base default, means no payload, so a changed row is rebound in full
            // through onBindViewHolder.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    private Bitmap decodeToBitmap(String encodeString) {
        try {
            // Strips a PNG data-URI prefix if present, then Base64-decodes the rest. BitmapFactory
            // returns null for bytes it cannot decode, and any exception, such as from bad Base64
            // or null input, also yields null.
            String bs64 = encodeString.replace("data:image/png;base64,", "");
            byte[] decodedBytes = Base64.decode(bs64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows rather than throwing, which covers the time before setData
        // supplies a list.
        if (contentList != null) {
            return contentList.size();
        }
        return 0;
    }

    /**
     * Looks up the card's views once per inflated item so later binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        CardView cardView;
        TextView tv_title, tv_status, tv_eday;
        VoteListBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            cardView = mView.findViewById(R.id.card_view);
            tv_title = mView.findViewById(R.id.tv_title);
            tv_status = mView.findViewById(R.id.tv_status);
            tv_eday = mView.findViewById(R.id.tv_eday);
        }

        @Override
        public String toString() {
            // Appends the shown title to the default description, for logging.
            return super.toString() + " '" + tv_title.getText() + "'";
        }

    }

    /**
     * Turns a "yyyy-MM-dd" end date into a days-left label measured from the current time. A null
     * or unparsable date prints the stack trace and returns "".
     */
    public static String getTimeAgo(final String date) {
        // The pattern is date-only, so the parsed time is local midnight at the start of that day.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        try {
            final Date date1 = simpleFormat.parse(date);
            long time = date1.getTime();
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = currentDate().getTime();
            SimpleDateFormat simpleFormatTime = new SimpleDateFormat("ahh:mm", Locale.TAIWAN);
            final long diff = time - now;

            // Example: an end date 3.5 days ahead gives diff / DAY_MILLIS = 3, plus one, so
            // "4天後截止". Any diff under one day, including a negative one, gives "1天後截止". Only a
            // diff of exactly one day falls through to the formatted date.
            if (diff > DAY_MILLIS) {
                return (diff / DAY_MILLIS + 1) + "天後截止";
            } else if (diff < DAY_MILLIS) {
                return ("1天後截止");
            } else {
                return simpleFormat.format(date1) + "截止";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * This adapter calls only onClickCallback of these two methods, but every callback must still
     * implement onSelected.
     */
    public interface AdapterCallback {
        void onSelected(VoteListBean.Content mContent, int position);

        void onClickCallback(VoteListBean.Content mContent, int position);
    }

    public String getVote_status() {
        return vote_status;
    }

    /**
     * Changes only how later binds render; rows already on screen keep their old status until they
     * are rebound.
     */
    public void setVote_status(String vote_status) {
        this.vote_status = vote_status;
    }
}
