/*
 * Binds a list of mail records to card rows in a RecyclerView, each showing type, formatted
 * creation time, pick-up status, serial number and an optional Base64 picture. onCreateViewHolder
 * inflates one card per row, and onBindViewHolder fills it from the item at that position, using
 * strDateFormat for the time and decodeToBitmap before Glide loads the picture. The list handed to
 * the constructor is held by reference, and setData later refills that same list and lets DiffUtil
 * report the changes. A tap on a row goes to the AdapterCallback with the bound item and its
 * current adapter position.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.annotation.SuppressLint;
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
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.MailBean;

public class MailRecyclerViewAdapter extends RecyclerView.Adapter<MailRecyclerViewAdapter.ViewHolder> {

    private List<MailBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    /**
     * items is stored, not copied, so setData's clear and addAll also change the caller's list.
     * items may be null; the adapter then shows no rows until setData assigns one.
     */
    public MailRecyclerViewAdapter(Context context, List<MailBean.Content> items, AdapterCallback clickListener) {
        this.contentList = items;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_mail, parent, false);

        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The bound item is kept on the holder so the click listener reads whatever item the row
        // shows at tap time.
        holder.mContent = contentList.get(position);
        holder.tv_mail_type.setText(contentList.get(position).getMailType());
        holder.tv_crt_date.setText(strDateFormat(contentList.get(position).getCrtDate()));

        // Only the exact value "T" counts as collected, and any other status shows the uncollected
        // label in red. Both branches set a color, so a recycled row never keeps the red from an
        // earlier item.
        if(contentList.get(position).getMailStatus().equals("T")) {
            holder.tv_mail_status.setText("已領取");
            holder.tv_mail_status.setTextColor(holder.defaultStatusColor);
        } else {
            holder.tv_mail_status.setText("未領取");
            holder.tv_mail_status.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        holder.tv_number.setText(String.valueOf(contentList.get(position).getSerialnumber()));

        // A missing picture skips loading and clears what a recycled holder showed. When
        // decodeToBitmap returns null for bad data, Glide shows pic_mail_500 instead.
        if(contentList.get(position).getMailPicStr() != null) {

            try{
                Glide.with(context)
                        .load(decodeToBitmap(contentList.get(position).getMailPicStr()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerInside()
                        .error(R.drawable.pic_mail_500)
                        .into(holder.iv_mail);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            Glide.with(context).clear(holder.iv_mail);
        }

        // A new listener replaces the previous one on every bind. getAdapterPosition is read at
        // tap time, so it can differ from the bind-time position after a diff has moved the row.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mContent, holder.getAdapterPosition());
            }
        });

    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and rewrites it as "yyyy-MM-dd, hh:mma"; with Locale.TAIWAN the
     * a field prints 上午 or 下午. Text that cannot be parsed yields an empty string.
     */
    private String strDateFormat(String dateTime){
        String strDate = "";
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        try {
            // The parse starts at the beginning of the text and ignores any trailing text, so a
            // value with a fractional-second suffix still parses. Example: a clock time of
            // 14:05:09 is printed as 02:05 followed by the afternoon marker.
            Date date = parserSDF.parse(dateTime);
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd, hh:mma", Locale.TAIWAN);
            strDate = timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strDate;
    }

    /**
     * Replaces the shown mails. The diff must be calculated before clear and addAll, because it
     * reads the old entries from this same list; the list object itself is kept and refilled. When
     * no list exists yet, the bean's list is adopted as is and the whole list is reported changed.
     */
    public void setData(MailBean bean) {

        if (contentList != null) {

            //呼叫更新方法
            DiffUtil.DiffResult diffResult =
                    DiffUtil.calculateDiff(new ContentDiffCallback(contentList, bean.getContent()));

            contentList.clear();
            contentList.addAll(bean.getContent());
            // dispatchUpdatesTo issues the insert, remove, move and change calls worked out from
            // the old and new lists, so the list must already hold the new entries at this point.
            diffResult.dispatchUpdatesTo(this);

        } else {
            contentList = bean.getContent();
            notifyDataSetChanged();
        }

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

        // A null list counts as zero rows, so the adapter can be attached before setData runs.
        if (contentList != null) {
            return contentList.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up each child view once per inflated card so binds reuse the references.
     * defaultStatusColor is read here, before any bind changes the status text color.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        MailBean.Content mContent;
        TextView tv_mail_type, tv_trace_code, tv_crt_date, tv_mail_status, tv_number;
        ImageView iv_mail;
        // Status color from the layout, used to reset recycled holders
        int defaultStatusColor;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_mail_type = view.findViewById(R.id.tv_mail_type);
            tv_trace_code  = view.findViewById(R.id.tv_trace_code);
            tv_crt_date  = view.findViewById(R.id.tv_crt_date);
            tv_mail_status = view.findViewById(R.id.tv_mail_status);
            iv_mail = view.findViewById(R.id.iv_mail);
            tv_number = view.findViewById(R.id.tv_number_1);
            defaultStatusColor = tv_mail_status.getTextColors().getDefaultColor();
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + tv_trace_code.getText() + "'";
        }
    }

    /**
     * Compares the shown list with the incoming one. Rows are matched by mail number, and a
     * matched row is rebound only when equals reports a difference.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<MailBean.Content> oldPosts;
        private final List<MailBean.Content> newPosts;

        public ContentDiffCallback(List<MailBean.Content> oldPosts, List<MailBean.Content> newPosts) {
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
            return oldPosts.get(oldItemPosition).getMailNo() == newPosts.get(newItemPosition).getMailNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            //呼叫equals比對

            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        /**
         * Returning the superclass's null payload means a changed row is rebound in full rather
         * than partially.
         */
        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Implemented by the screen that owns the list; this adapter calls onClickCallback from the
     * row click listener.
     */
    public interface AdapterCallback {

        void onClickCallback(MailBean.Content content, int position);
        void onSelected(MailBean.Content content, int position);
    }

}
