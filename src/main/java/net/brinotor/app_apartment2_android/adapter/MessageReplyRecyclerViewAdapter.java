/*
 * Shows message replies in a RecyclerView, one row per reply with nickname, content, a relative
 * reply time and a delete icon that appears only for rows whose delete flag is "T". The adapter
 * keeps the list it was given. setData rewrites that same list in place after DiffUtil compares
 * old and new entries by reply number, so row changes animate. Binding turns each reply time into
 * a label through getTimeAgo, which sorts the reply's age against the current clock into buckets.
 * Delete taps go to the AdapterCallback with the action "DELETE", and the caller decides what
 * removal means.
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
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.MessageReplyBean;

public class MessageReplyRecyclerViewAdapter extends RecyclerView.Adapter<MessageReplyRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list object is stored, not copied, so setData's clear and addAll also change
     * the list the caller passed in; a null list is allowed, getItemCount then reports 0 and
     * setData adopts the bean's list.
     */
    private List<MessageReplyBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    public MessageReplyRecyclerViewAdapter(Context context, List<MessageReplyBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving the attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_reply, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The delete click reads holder.mItem and the position when it fires, so the callback gets
        // the item this holder was last bound to and where it stands now.
        holder.mItem = contentList.get(position);

        holder.tv_nickName.setText(contentList.get(position).getSaNickname());
        holder.tv_content.setText(contentList.get(position).getReContent());
        holder.tv_reTime.setText(getTimeAgo(contentList.get(position).getReTime()));

        // Only the exact string "T" shows the delete icon. Any other value hides it with GONE, and
        // both branches are needed because a reused holder would otherwise keep the previous row's
        // visibility.
        if (contentList.get(position).getDelflag().equals("T")) {
            holder.iv_del.setVisibility(View.VISIBLE);
        } else {
            holder.iv_del.setVisibility(View.GONE);
        }

        // Every avatar gets the app launcher icon whatever the item holds; loading through Glide
        // also replaces any image left from the row this holder showed before.
        Glide.with(context)
                .load(R.mipmap.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(holder.iv_avatar);


        // A new listener replaces the previous row's listener on each bind. getAdapterPosition is
        // read at click time, so it gives the current position, or RecyclerView.NO_POSITION if the
        // holder no longer maps to an item.
        holder.iv_del.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "DELETE");
            }
        });
    }

    /**
     * Reparses a "yyyy-MM-dd hh:mm:ss" string into 12-hour time with an AM/PM marker; on a
     * ParseException it returns the four-letter text "null", not a null reference.
     */
    private String strDateFormat(String date) {
        String str = "null";
        Date d;
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            d = f1.parse(date);
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd hh:mma");
            str = f2.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setData(MessageReplyBean messageReplyBean) {
        if (contentList != null) {
            // The diff must be computed before the list is cleared, because the callback reads the
            // old entries from contentList itself.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, messageReplyBean.getContent()));

            contentList.clear();
            contentList.addAll(messageReplyBean.getContent());
            // Dispatching after the contents are replaced lets RecyclerView apply insert, remove,
            // move and change notifications against the new data.
            diffResult.dispatchUpdatesTo(this);
        } else {
            // With no list yet, every row is new.
            contentList = messageReplyBean.getContent();
            notifyDataSetChanged();
        }
    }


    /**
     * Strips a PNG data-URI prefix, decodes the Base64 and builds a Bitmap; any exception, such as
     * bad Base64 or null input, yields null, and BitmapFactory itself returns null for bytes it
     * cannot decode.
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
     * onClickCallback carries the item, its adapter position and an action string; this adapter
     * sends "DELETE".
     */
    public interface AdapterCallback {
        void onClickCallback(MessageReplyBean.Content content, int index, String actionStrng);

        void onSelected(MessageReplyBean.Content content, int index);
    }

    /**
     * Looks up the row's views once per inflated layout so that binding only has to set values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView iv_avatar;
        public TextView tv_nickName;
        public TextView tv_reTime;
        public TextView tv_content;
        public ImageView iv_del;
        public MessageReplyBean.Content mItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            iv_avatar = view.findViewById(R.id.iv_avatar);
            tv_nickName = view.findViewById(R.id.tv_nickneme);
            tv_content = view.findViewById(R.id.tv_content);
            tv_reTime = view.findViewById(R.id.tv_retime);
            iv_del = view.findViewById(R.id.iv_del);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_reTime.getText() + "'";
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<MessageReplyBean.Content> oldPosts;
        private final List<MessageReplyBean.Content> newPosts;

        public ContentDiffCallback(List<MessageReplyBean.Content> oldPosts, List<MessageReplyBean.Content> newPosts) {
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
            // Two rows are the same reply when their reply numbers match; DiffUtil then asks
            // areContentsTheSame whether the matched row needs rebinding.
            return oldPosts.get(oldItemPosition).getReNo() == newPosts.get(newItemPosition).getReNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Implement method if you're going to use ItemAnimator
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Durations in milliseconds for getTimeAgo; for example, a week is 7 × 86,400,000 =
     * 604,800,000 ms.
     */
    private final static long SECOND_MILLIS = 1000;
    private final static long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private final static long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private final static long DAY_MILLIS = 24 * HOUR_MILLIS;
    private final static long WEEK_MILLIS = DAY_MILLIS * 7;

    private Date currentDate() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Parses reTime as "yyyy-MM-dd HH:mm:ss.S" and returns a relative label; if parsing fails or
     * reTime is null, the catch returns reTime unchanged.
     */
    private String getTimeAgo(String reTime) {
        Date inputDate = null;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.TAIWAN);
            inputDate = parser.parse(reTime);
            long time = inputDate.getTime();
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = currentDate().getTime();
            // A time in the future, or at or before the epoch, gets an absolute "yyyy-MM-dd HH:mm"
            // label instead of a negative age.
            if (time > now || time <= 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                return dateFormat.format(inputDate);
            }

            SimpleDateFormat timeFormat = new SimpleDateFormat("ahh:mm", Locale.TAIWAN);
            // Example: a diff of 150,000 ms is under an hour, and 150000 / 60000 = 2 gives "2分鐘前".
            // A diff of 30 hours falls in the 24–48 hour range and gives "昨天 " plus the "ahh:mm"
            // time. Integer division truncates, so 119 seconds still reads as 1 minute.
            final long diff = now - time;
            if (diff < MINUTE_MILLIS) {
                return "幾秒鐘前";
            } else if (diff < 60 * MINUTE_MILLIS) {
                return diff / MINUTE_MILLIS + "分鐘前";
            } else if (diff < 24 * HOUR_MILLIS) {
                return diff / HOUR_MILLIS + "小時前";
            } else if (diff < 48 * HOUR_MILLIS) {
                return "昨天 " + timeFormat.format(inputDate);
            } else if (diff < 8 * DAY_MILLIS) {
                // From 48 hours up to just under 8 days the day count runs 2 to 7. A 9-day diff
                // falls into the next bucket as 9 / 7 = 1 week.
                return diff / DAY_MILLIS + "天前 " + timeFormat.format(inputDate);
            } else if (diff < 2 * WEEK_MILLIS) {
                return diff / WEEK_MILLIS + "週前 " + timeFormat.format(inputDate);
            } else {
                // An age of 14 days or more falls back to the absolute date and time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                return dateFormat.format(inputDate);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return reTime;
        }
    }

}
