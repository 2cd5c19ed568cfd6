/*
 * Shows message-board posts as cards in a RecyclerView. Each card has a title, prefixed for
 * private messages to the administrator, plus the body, reply count, relative creation time, an
 * optional Base64 picture and a delete icon when the post allows deletion. onBindViewHolder fills
 * a card from the item at its position, using getTimeAgo for the time and decodeToBitmap before
 * Glide loads the picture. setData either appends a loaded page or replaces the list through
 * ContentDiffCallback, while setAddData always replaces it. Taps on five parts of a card go to
 * AdapterCallback with a type string naming the part.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;

public class MessageBoardRecyclerViewAdapter extends RecyclerView.Adapter<MessageBoardRecyclerViewAdapter.ViewHolder>{

    /**
     * This is the same list object given to the constructor, and setData and setAddData change it
     * in place, so the caller's list reflects every update. A null list means no rows until the
     * first setData.
     */
    private ArrayList<MessageContentBean> contentList;
    private Context context;
    private AdapterCallback clickListener;

    /**
     * These are millisecond units for getTimeAgo's thresholds. For example, WEEK_MILLIS works out
     * to 604,800,000.
     */
    private static final long SECOND_MILLIS = 1000;     // 1秒
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;   //  1分
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS; //  1小時
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;    //  1天
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;  //  1週

    public MessageBoardRecyclerViewAdapter(Context context, ArrayList<MessageContentBean> items,
                                           AdapterCallback clickListener) {
        this.contentList = items;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_message, parent, false);

        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // The bound post is kept on the holder so each click listener below reads the post the
        // card shows at tap time.
        holder.mItem = contentList.get(position);

        // Only "T" marks a private message to the administrator, and only then does the title get
        // the prefix.
        if(contentList.get(position).getDirectmessage().equals("T")) {
            holder.tv_title.setText("[私訊管理員] " + contentList.get(position).getMsgTitle());
        } else {
            holder.tv_title.setText(contentList.get(position).getMsgTitle());
        }

        holder.tv_content.setText(contentList.get(position).getMsgContent());
        // Passing an explicit locale to the formatter keeps the digits of the reply count
        // independent of the device setting.
        holder.tv_msgcount.setText(String.format(Locale.TAIWAN,"%d",contentList.get(position).getRePlay()));
        holder.tv_crt_date.setText(getTimeAgo(contentList.get(position).getCrtTime()));

        // A picture string of five characters or fewer is treated as absent. Each branch sets the
        // visibility of iv_pic, so a recycled card never keeps an earlier post's picture state.
        // When decoding yields null, Glide shows ic_logo_500 instead.
        if(contentList.get(position).getPic() != null) {
            if(contentList.get(position).getPic().length() > 5 ) {
                holder.iv_pic.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context)
                            .load(decodeToBitmap(contentList.get(position).getPic()))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerInside()
                            .error(R.drawable.ic_logo_500)
                            .into(holder.iv_pic);

                } catch (Exception e) {
                    e.printStackTrace();
                    holder.iv_pic.setVisibility(View.GONE);
                }
            } else {
                holder.iv_pic.setVisibility(View.GONE);
            }
        } else {
            holder.iv_pic.setVisibility(View.GONE);
        }

        //可刪除時才顯示刪除圖示
        if(contentList.get(position).getDelflag().equals("T")) {
            holder.iv_del.setVisibility(View.VISIBLE);
        } else {
            holder.iv_del.setVisibility(View.GONE);
        }

        // The type string tells the callback which part was tapped: PIC, MSG_ICON, MSG_COUNT,
        // ROOT_VIEW or DELETE. The position passed is read at tap time, since a diff may have moved
        // the row without rebinding it.
        holder.iv_pic.setOnClickListener(view -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "PIC");
            }
        });

        holder.iv_msgicon.setOnClickListener(view -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "MSG_ICON");
            }
        });

        holder.tv_msgcount.setOnClickListener(view -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "MSG_COUNT");
            }
        });

        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "ROOT_VIEW");
            }
        });

        holder.iv_del.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, holder.getAdapterPosition(), "DELETE");
            }
        });
    }

    //更新資料，並且更新畫面
    public void setData(MessageBean bean) {

        // With isLoad "1", the new page is appended to the shown posts and every row is rebound.
        // Any other value replaces the list through a diff. That diff must be calculated before
        // the list is cleared, because it reads the old entries from that same list. With no list
        // yet, the bean's list is adopted as is and the whole list is reported changed.
        if (contentList != null) {

            if(bean.getIsLoad().equals("1")) {

                Log.d("setData","o=" + contentList.size() + " n="+ bean.getContent().size());

                // The new page is copied into mList first, so the loop appends from a separate
                // list even if the bean returns the shown list itself. Example: with 20 posts
                // shown and a page of 10, the logs print o=20 n=10 and then contentList=30.
                ArrayList<MessageContentBean> mList = new ArrayList<>();

                mList.addAll(bean.getContent());

                for (MessageContentBean aMList : mList) {
                    contentList.add(aMList);
                }

                Log.d("setData","contentList="+ contentList.size());

                // Appending rebinds every row instead of reporting an inserted range, so rows that
                // were already shown redraw too.
                this.notifyDataSetChanged();

            } else {

                Log.d("setData","contentList.clear()");

                //呼叫更新方法
                DiffUtil.DiffResult diffResult =
                        DiffUtil.calculateDiff(new ContentDiffCallback(contentList, bean.getContent()));

                contentList.clear();
                contentList.addAll(bean.getContent());
                // dispatchUpdatesTo issues the insert, remove, move and change calls computed from
                // the old and new lists, which the cleared and refilled list now matches.
                diffResult.dispatchUpdatesTo(this);
            }

        } else {
            //第一次載入資料
            contentList = bean.getContent();
            this.notifyDataSetChanged();
        }
    }

    //更新資料，並且更新畫面
    public void setAddData(MessageBean bean) {

        // This replaces the list the same way as setData's non-append path, then also reports the
        // whole data set changed, so every row is rebound after the item-level updates. With no
        // list yet, the bean's list is adopted and only the final call notifies.
        if (contentList != null) {

            //呼叫更新方法
            DiffUtil.DiffResult diffResult =
                    DiffUtil.calculateDiff(new ContentDiffCallback(contentList, bean.getContent()));

            contentList.clear();
            contentList.addAll(bean.getContent());
            diffResult.dispatchUpdatesTo(this);

        } else {
            //第一次載入資料
            contentList = bean.getContent();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Strips the PNG data-URI prefix if present, then decodes the Base64 text. Invalid Base64
     * throws, which is caught and returns null, and BitmapFactory also returns null when the bytes
     * are not an image.
     */
    private Bitmap decodeToBitmap(String encodedImage) {

        try {
            byte[] decodedByteArray = Base64.decode(encodedImage.replace("data:image/png;base64,", ""), Base64.DEFAULT );
            return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
        } catch(Exception e) {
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

    /**
     * Only the epoch milliseconds of this instant are used, so the calendar's time zone does not
     * affect the elapsed difference.
     */
    private static Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss.S" time into a label based on the milliseconds elapsed until
     * now. Text that fails to parse returns an empty string, and so does null or input missing the
     * fractional-second field, because every exception is caught.
     */
    public static String getTimeAgo(String dateTime) {

        String strDate = "";
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.TAIWAN);

        try {

            Date date = parserSDF.parse(dateTime);
            long time = date.getTime();
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = currentDate().getTime();
            // A time in the future, or at or before the epoch, gets an absolute date and minute
            // instead of a relative label.
            if (time > now || time <= 0) {

                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                return timeFormat.format(date);
            }

            // This format puts the Taiwan morning or afternoon marker before a 12-hour clock time.
            // It is used only for the yesterday, day and week labels below.
            SimpleDateFormat timeFormat = new SimpleDateFormat("ahh:mm", Locale.TAIWAN);

            final long diff = now - time;

            // Thresholds are checked in ascending order and the divisions truncate. For example,
            // 90 minutes gives 1小時前, 5.5 hours gives 5小時前, 30 hours gives 昨天 plus the clock time,
            // and 3 days gives 3天前 plus the clock time.
            if (diff < MINUTE_MILLIS) {
                return "幾秒鐘前";

            } else if (diff < 2 * MINUTE_MILLIS) {
                return "1分鐘前";

            } else if (diff < 60 * MINUTE_MILLIS) {
                return diff / MINUTE_MILLIS + "分鐘前";

            } else if (diff < 2 * HOUR_MILLIS) {
                return "1小時前";

            } else if (diff < 24 * HOUR_MILLIS) {
                return diff / HOUR_MILLIS + "小時前";

            } else if (diff < 48 * HOUR_MILLIS) {
                return "昨天 " + timeFormat.format(date);

            } else if (diff < 8 * DAY_MILLIS) {
                return diff / DAY_MILLIS + "天前 " + timeFormat.format(date);

            } else if (diff < 3 * WEEK_MILLIS) {
                // From 8 up to 21 days the count is in whole weeks, truncated: 10 days gives 1週前
                // and 15 days gives 2週前. At 21 days or more the label falls through to the
                // absolute date.
                return diff / WEEK_MILLIS + "週前 " + timeFormat.format(date);

            } else {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);

                return dateFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
            strDate = "";
        }

        return strDate;
    }

    /**
     * Finds each child view once per inflated card so every bind reuses the references. mItem is
     * rewritten on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        MessageContentBean mItem;
        TextView tv_title, tv_content, tv_crt_date, tv_msgcount;
        ImageView iv_msgicon, iv_good, iv_del, iv_pic;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            iv_pic = view.findViewById(R.id.iv_pic);
            tv_title = view.findViewById(R.id.tv_title);
            tv_content = view.findViewById(R.id.tv_content);
            tv_crt_date = view.findViewById(R.id.tv_crt_date);
            iv_msgicon = view.findViewById(R.id.iv_msgicon);
            tv_msgcount = view.findViewById(R.id.tv_msgcount);
            iv_good = view.findViewById(R.id.iv_good);
            iv_del = view.findViewById(R.id.iv_del);
        }

        @NonNull
        @SuppressLint("SetTextI18n")
        @Override
        public String toString() {
            return super.toString() + " '" + tv_title.getText() + "'";
        }
    }

    /**
     * The type argument carries one of the five part names set in onBindViewHolder, so a single
     * callback can tell taps on different parts of a card apart.
     */
    public interface AdapterCallback {

        void onClickCallback(MessageContentBean content, int position, String type);
        void onSelected(MessageContentBean content, int position);
    }

    /**
     * Matches posts by message number, and a matched post counts as unchanged only when equals
     * holds. With the null payload from getChangePayload, a changed post is rebound in full.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<MessageContentBean> oldPosts;
        private final List<MessageContentBean> newPosts;

        public ContentDiffCallback(List<MessageContentBean> oldPosts, List<MessageContentBean> newPosts) {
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
            //取得contentList中為同一資料的每一筆
            return oldPosts.get(oldItemPosition).getMsgNo() == newPosts.get(newItemPosition).getMsgNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            //呼叫equals比對
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
