/*
 * Binds repair reports on public facilities to cards that show labelled text fields, a formatted
 * creation time and an optional picture decoded from base64. A tap on a card goes to an
 * AdapterCallback with the type "ROOT_VIEW". The list given to the constructor is kept by
 * reference. Static helpers turn server timestamps in the pattern yyyy-MM-dd HH:mm:ss.S into
 * display text. getTimeFormat only drops the seconds, while getTimeAgo gives a relative Chinese
 * phrase and falls back to the full date and minute.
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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.PublicRpBean;

public class PublicRpRecyclerViewAdapter extends RecyclerView.Adapter<PublicRpRecyclerViewAdapter.ViewHolder> {

    private List<PublicRpBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;

    public PublicRpRecyclerViewAdapter(Context context, List<PublicRpBean.Content> contentList, AdapterCallback clickListener) {
        this.contentList = contentList;
        this.context = context;

        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_reprot,
                parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Each text field gets a fixed Chinese label prefix before the value from the content. The
        // creation time goes through getTimeFormat, which returns the raw string unchanged when it
        // does not parse.
        holder.mItem = contentList.get(position);
        holder.tv_title.setText("公設名稱：" + contentList.get(position).getPfName());
        holder.tv_content.setText("報修說明：" + contentList.get(position).getPfrContent());
        holder.tv_status.setText("報修狀態：" + contentList.get(position).getPfrStatus());
        holder.tv_crt_date.setText(getTimeFormat(contentList.get(position).getCrtTime()));
        holder.tv_memo.setText("備註：" + contentList.get(position).getMemo());

        // The picture shows only when picData is non-null and longer than five characters, so a
        // five-character string hides it and a six-character one is decoded. Every branch sets
        // visibility because holders are recycled and would otherwise keep the previous row's
        // picture state.
        if(contentList.get(position).getPicData() != null){

            if(contentList.get(position).getPicData().length() > 5){
                holder.iv_pic.setVisibility(View.VISIBLE);
                // If starting the Glide load throws, the picture is hidden. A picture that fails
                // to decode still reaches Glide, as a null model returned by decodeToBitmap.
                try{

                    Glide.with(context)
                            .load(decodeToBitmap(contentList.get(position).getPicData()))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerInside()
                            .error(R.drawable.ic_logo_500)
                            .into(holder.iv_pic);

                }catch (Exception e){
                    e.printStackTrace();
                    holder.iv_pic.setVisibility(View.GONE);
                }
            }else {
                holder.iv_pic.setVisibility(View.GONE);
            }
        }else {
            holder.iv_pic.setVisibility(View.GONE);
        }


        // Reports the item stored on the holder, with the position captured at this bind.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position,"ROOT_VIEW");
            }
        });
    }//onBindViewHolder

    /**
     * Has no null test of its own: a null photo throws inside the try and comes back as null, as
     * do bad base64 and bytes BitmapFactory cannot read. Only the PNG data-URI prefix is stripped.
     */
    private Bitmap decodeToBitmap(String photo) {
        Bitmap bmp = null;
        try {
            byte[] json_img = Base64.decode(photo.replace("data:image/png;base64,",""), Base64.DEFAULT);

            bmp = BitmapFactory.decodeByteArray(json_img, 0, json_img.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bmp;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView tv_title,tv_content,tv_status, tv_crt_date, tv_memo;
        ImageView iv_pic;
        PublicRpBean.Content mItem;

        private ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            iv_pic = mView.findViewById(R.id.iv_pic);
            tv_title = mView.findViewById(R.id.tv_title);
            tv_content = mView.findViewById(R.id.tv_content);
            tv_crt_date = mView.findViewById(R.id.tv_crt_date);
            tv_status = mView.findViewById(R.id.tv_status);
            tv_memo = mView.findViewById(R.id.tv_memo);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_title.getText() + "'";
        }
    }//ViewHolder

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(contentList != null){
            return contentList.size();
        }else{
            return 0;
        }
    }

    /**
     * These millisecond durations set the bucket limits in getTimeAgo; for example, DAY_MILLIS is
     * 86,400,000 and WEEK_MILLIS is 604,800,000.
     */
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    /**
     * Supplies the current instant that getTimeAgo uses as "now".
     */
    private static Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Parses the server pattern and rewrites it as "yyyy-MM-dd HH:mm" in the Taiwan locale,
     * dropping the seconds and fraction. Any exception, including one from null or differently
     * shaped input, returns the input unchanged. New formatters are created on every call because
     * SimpleDateFormat holds mutable parse state and is not thread-safe.
     */
    private static String getTimeFormat(String time){

        String time_format = "";
        String pattern = "yyyy-MM-dd HH:mm:ss.S";

        try{
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.TAIWAN);
            Date d = format.parse(time);

            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
            time_format = format2.format(d);

        } catch (Exception e) {
            e.printStackTrace();
            time_format = time;
            return time_format;
        }
        return time_format;
    }

    /**
     * Turns a timestamp in the server pattern into a phrase based on the gap between it and now. A
     * time in the future, or one that is not positive, is shown as "yyyy-MM-dd HH:mm" instead.
     */
    public static String getTimeAgo(String msg_date) {
        String string_str = "";
        String pattern = "yyyy-MM-dd HH:mm:ss.S";

        try{
            SimpleDateFormat format = new SimpleDateFormat(pattern,Locale.TAIWAN);

            Date d = format.parse(msg_date);
            long time = d.getTime();

            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = currentDate().getTime();

            if (time > now || time <= 0) {
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                string_str =  format2.format(d);
                return string_str;
            }

            // TODO: localize
            SimpleDateFormat format_hour = new SimpleDateFormat("ahh:mm", Locale.TAIWAN);
            // The buckets test the gap in order, so each branch sees only gaps at or above the
            // previous limit. Counts use integer division: a gap of 150,000 ms gives 150,000 /
            // 60,000 = 2, which yields "2分鐘前".
            final long diff = now - time;
            if (diff < MINUTE_MILLIS) {
                string_str = "幾秒鐘前";
            } else if (diff < 2 * MINUTE_MILLIS) {
                string_str = "1分鐘前";
            } else if (diff < 60 * MINUTE_MILLIS) {
                String min_str = String.valueOf((diff / MINUTE_MILLIS));
                string_str = min_str + "分鐘前";
            } else if (diff < 2 * HOUR_MILLIS) {
                string_str =  "1小時前";
            } else if (diff < 24 * HOUR_MILLIS) {
                String hour_str = String.valueOf((diff / HOUR_MILLIS));
                string_str =  hour_str + "小時前";
            } else if (diff < 2 * DAY_MILLIS) {
                string_str =  "昨天 " + format_hour.format(d);
            } else if (diff < 8 * DAY_MILLIS) {
                String day_str = String.valueOf((diff / DAY_MILLIS));
                string_str =  day_str + "天前 " + format_hour.format(d);
            } else if (diff < 3 * WEEK_MILLIS) {
                String week_str =  String.valueOf((diff / WEEK_MILLIS));
                string_str =  week_str + "週前 " + format_hour.format(d);
            } else {

                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                string_str =  format2.format(d);
            }

        } catch (Exception ex) {
            // string_str is still empty when parsing throws, because it is assigned only after the
            // parse succeeds.
            ex.printStackTrace();
            return string_str;
        }
        return string_str;
    }

    class ContentDiffCallback extends DiffUtil.Callback{

        private final List<MessageContentBean> oldPosts;
        private final List<MessageContentBean> newPosts;
        public ContentDiffCallback(List<MessageContentBean> oldPosts, List<MessageContentBean> newPosts){
            this.oldPosts = oldPosts;
            this.newPosts = newPosts;
        }

        @Override
        public int getOldListSize() {
            return  oldPosts.size();
        }

        @Override
        public int getNewListSize() {
            return newPosts.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).getMsgNo() == newPosts.get(newItemPosition).getMsgNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }


    }//ContentDiffCallback

    /**
     * This adapter reports only "ROOT_VIEW" through onClickCallback.
     */
    public interface AdapterCallback {
        void onSelected(PublicRpBean.Content item, int position);
        void onClickCallback(PublicRpBean.Content item, int position, String type);
    }
}
