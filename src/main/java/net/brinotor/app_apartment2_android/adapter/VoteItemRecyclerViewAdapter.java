/*
 * Lists the options of a single vote as cards, each with a radio button, a vote count in
 * parentheses and a progress bar scaled to the vote's total. Each bind reads the shared
 * voteListContent (its items, the user's voted status and voted item number) together with the
 * adapter's vote_status to decide the checked option, whether results are visible and the card
 * highlight. Taps go to the callback with the bound item and its position. A static helper turns a
 * yyyy-MM-dd deadline into a days-remaining label, and smaller private helpers format dates,
 * percentages and Base64 images.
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.VoteListBean;

public class VoteItemRecyclerViewAdapter extends RecyclerView.Adapter<VoteItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The same list object getVoteitem returned at construction; binding reads both this and
     * voteListContent.getVoteitem(), which agree only while getVoteitem keeps returning that list.
     */
    private List<VoteListBean.Voteitem> itemList;
    private VoteListBean.Content voteListContent;
    private Context context;
    private AdapterCallback clickListener;
    /**
     * Only "F" is tested during binding; any other value is handled as an ongoing vote.
     */
    private String vote_status = "T"; // 投票狀態(T:進行中;F:已結束)

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; getTimeAgo compares against this value.
     */
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    /**
     * This is the constructor that takes the list to show data and a listener
     *
     *
     * @param content       the vote whose items are listed
     * @param clickListener listener to handle user click event
     */
    public VoteItemRecyclerViewAdapter(Context context, VoteListBean.Content content,String vote_status, AdapterCallback clickListener) {
        // getVoteitem is called at once on the next line, so a null content throws here.
        this.voteListContent = content;
        this.itemList = voteListContent.getVoteitem();
        this.context = context;
        this.clickListener = clickListener;

        // The value passed in replaces the "T" default.
        this.setVote_status(vote_status);  //設定投票狀態
    }

    @Override
    public VoteItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_vote_item, parent, false);
        return new VoteItemRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoteItemRecyclerViewAdapter.ViewHolder holder, final int position) {

        holder.mContent = voteListContent.getVoteitem().get(position);
        holder.tv_title.setText((position+1)+". "+voteListContent.getVoteitem().get(position).getVoteItemName()+"");
        // Shows the raw vote count in parentheses, for example "(3)", not a percentage.
        holder.tv_item_percent.setText("("+itemList.get(position).getVoteItemCount()+")");
        // The bar's maximum is the vote's total and its progress is this option's count, for
        // example 3 of a total of 8.
        holder.numberProgressBar.setMax(voteListContent.getVotecount());
        holder.numberProgressBar.setProgress(itemList.get(position).getVoteItemCount());

        // The checked state is set in every branch because holders are recycled; a row left unset
        // would keep the previous row's check.
        if(voteListContent.getVotedStatus().equals("T")){ // 檢查是否已經投過票
            // The voted item number is a String, so the option's number is converted before
            // comparing, for example 2 becomes "2".
            if(voteListContent.getVotedItemNo().equals(String.valueOf(itemList.get(position).getVoteItemNo())))
                holder.radioButton.setChecked(true); // 把自己投的內容選取
            else
                holder.radioButton.setChecked(false);
        }else{
            holder.radioButton.setChecked(false);
        }

        // This visibility is overridden by the vote_status block below, which runs last. For
        // example, an ongoing vote the user has voted in is shown here, then hidden there, so
        // results end up visible only for ended votes.
        if(voteListContent.getVotedStatus().equals("F")){ // 如果沒投過投票就不顯示開票進度，投過票才顯示開票進度
            holder.tv_item_percent.setVisibility(View.GONE);
            holder.numberProgressBar.setVisibility(View.GONE);
        }else{
            holder.tv_item_percent.setVisibility(View.VISIBLE);
            holder.numberProgressBar.setVisibility(View.VISIBLE);
        }

        // For an ended vote the radio is hidden, the results are shown, and the option the user
        // voted for is given a highlighted background; the others get the card's white again, as a
        // recycled holder may still be highlighted.
        if(vote_status.equals("F")) {
            holder.radioButton.setVisibility(View.GONE);
            holder.tv_item_percent.setVisibility(View.VISIBLE);
            holder.numberProgressBar.setVisibility(View.VISIBLE);

            // Same String comparison as above, applied to choose the highlight.
            if(voteListContent.getVotedItemNo().equals(String.valueOf(itemList.get(position).getVoteItemNo()))){
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bg_card_blue2));
            } else {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

        }else{
            // While the vote is ongoing, results stay hidden even if the user has already voted.
            holder.tv_item_percent.setVisibility(View.GONE);
            holder.numberProgressBar.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(view -> {
            // Reports the position captured at bind time.
            if (clickListener != null) clickListener.onClickCallback(holder.mContent, position);
        });

    }

    private String strDateFormat(String strDate){
        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd hh:mm:ss");
        java.util.Date apiD = null;
        String dateStr = "";
        try {
            apiD = parseFormat.parse(strDate );

            SimpleDateFormat displayFormat = new SimpleDateFormat(
                    "yyyy-MM-dd, hh:mma");
            dateStr = displayFormat.format(apiD);
        } catch (ParseException e) {
            e.printStackTrace(); }
        return dateStr;
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<VoteListBean.Voteitem> oldPosts;
        private final List<VoteListBean.Voteitem> newPosts;

        public ContentDiffCallback(List<VoteListBean.Voteitem> oldPosts, List<VoteListBean.Voteitem> newPosts) {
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
            // Options are matched by comparing their vote item numbers with ==.
            return oldPosts.get(oldItemPosition).getVoteItemNo() == newPosts.get(newItemPosition).getVoteItemNo();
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

    public void setData(VoteListBean.Content content) {
    }

    private String getPercent(int int_all,int int_num){

        Log.d("getPercent","int_all="+int_all+"" + " int_num="+int_num+"");
        // The cast comes before the division, so 3 of 8 gives 0.375 rather than integer 0. A zero
        // total does not throw, since double division yields Infinity or NaN.
        double fen = (double)int_num/int_all;
        String str = "";
        try {
            Log.d("getPercent","fen="+fen+"");
            // Multiplies by 100 and keeps one decimal, so 0.375 is formatted as "37.5%".
            DecimalFormat df = new DecimalFormat("##.0%");
          str = df.format(fen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // 字串轉int
    public  int parseToInt(String str){
        // Returns 0 for null, empty, non-numeric or out-of-range text, so a failure cannot be told
        // apart from a real "0".
        int value=0;
        try {
            value = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Convert a base 64 representation to bitmap.
     *
     * @param encodedString
     * @return bitmap (from given string)
     */
    private Bitmap decodeToBitmap(String encodedString) {
        try {
            // Strips the PNG data-URL prefix, if present, before decoding; any exception yields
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
        // A null vote counts as zero rows.
        return voteListContent != null ? voteListContent.getVoteitem().size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public VoteListBean.Voteitem mContent;
        public View mView;
        TextView tv_title;
        RadioButton radioButton;
        TextView tv_item_percent;
        NumberProgressBar numberProgressBar;

        Timer timer;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            // The card whose background is changed to highlight the user's own option once the
            // vote has ended.
            cardView = view.findViewById(R.id.card_view);
            tv_title = view.findViewById(R.id.tv_title);
            radioButton = view.findViewById(R.id.radioButton);
            tv_item_percent = view.findViewById(R.id.tv_item_percent); //出票總數
            numberProgressBar = view.findViewById(R.id.pb_item_percent); //出票比例
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_title.getText() + "'";
        }
    }

    /**
     * 計算距離截止日的天數文字
     *
     * @param strDate yyyy-MM-dd
     * @return N天後截止
     */
    public static String getTimeAgo (String strDate) {

        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.TAIWAN);
        java.util.Date apiD = null;
        long time = 0;
        long differTimestamp = 0;

        try {
            // The date parses to local midnight of that day.
            apiD = parseFormat.parse(strDate );

            time = apiD.getTime();
            // getTime is already in milliseconds; this multiply only changes parsed dates whose
            // value is below 10^12.
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = currentDate().getTime();

            SimpleDateFormat timeFormat = new SimpleDateFormat("ahh:mm", Locale.TAIWAN);

            // Positive when the deadline is still ahead. For example, 2.5 days ahead gives 2 whole
            // days plus 1, shown as 3 days. Any gap under one day, including a deadline already
            // past, shows as 1 day. Only a gap of exactly DAY_MILLIS shows the date itself.
            differTimestamp = (time - now);

            if(differTimestamp > DAY_MILLIS){
                return (differTimestamp / DAY_MILLIS + 1)+"天後截止";

            }else if(differTimestamp < DAY_MILLIS){
                return "1天後截止";

            }else{
                SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                return displayFormat.format(apiD)+"截止";
            }

        } catch (Exception e) {
            // A parse failure or a null input gives an empty string.
            e.printStackTrace();
            return "";
        }
    }
    private static Date currentDate() {
        // The current time in the default time zone, compared against the parsed deadline.
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    public String getVote_status() {
        return vote_status;
    }

    public void setVote_status(String vote_status) {
        // Changing the status does not rebind anything; rows already bound keep their look until
        // they are bound again.
        this.vote_status = vote_status;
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
        void onSelected(VoteListBean.Voteitem selectedDataSet, int position);

        /**
         * implement callback method
         *
         * @param selectedDataSet selected contents of data in list
         * @param position        position of  data in list
         */
        void onClickCallback(VoteListBean.Voteitem selectedDataSet, int position);
    }

}
