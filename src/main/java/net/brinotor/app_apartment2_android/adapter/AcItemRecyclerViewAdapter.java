/*
 * Binds a list of user entries to rows that show one composed name line and a background colour.
 * The row whose saNo equals the saNo given at construction is highlighted, and userType decides
 * whether floor and apartment join the name. setData swaps in a new list through DiffUtil so only
 * changed rows are rebound. A tap on a row hands its entry and position to the AdapterCallback.
 * The list reference passed in is the one setData clears and refills.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.UserBean;

public class AcItemRecyclerViewAdapter extends RecyclerView.Adapter<AcItemRecyclerViewAdapter.ViewHolder> {

    private Context context;
    /**
     * userType "M" hides floor and apartment, and any other value shows them.
     */
    private String userType = "U";
    /**
     * Zero means no row is highlighted. Otherwise a row is highlighted only when its saNo equals
     * this value.
     */
    private int nowSaNo = 0;
    private List<UserBean.Content> contentList;
    private AdapterCallback clickListener;

    public AcItemRecyclerViewAdapter(Context context,
                                     List<UserBean.Content> contentList,
                                     String userType,
                                     int nowSaNo,
                                     AdapterCallback clickListener ) {
        this.contentList = contentList;
        this.userType = userType;
        this.context = context;
        this.nowSaNo = nowSaNo;
        this.clickListener = clickListener;
    }

    @Override // Inflates the row layout from xml when needed
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ac, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position ) {

        holder.mContent  = contentList.get(position);

        // Both branches set a colour because holders are recycled, and a reused row would
        // otherwise keep the highlight of the entry it showed before. With nowSaNo 12, only
        // entries with saNo 12 get bg_now_ac. With nowSaNo 0, every row is white.
        if( nowSaNo != 0 && contentList.get(position).getSaNo() == nowSaNo  ){
            holder.view_bg.setBackgroundColor( ContextCompat.getColor(context, R.color.bg_now_ac)  );
        }else{
            holder.view_bg.setBackgroundColor( ContextCompat.getColor(context, R.color.white) );
        }

        // Get User Information
        String tv_user_name = "";

        // For example, acName "A", building "B", floor "3" and apartment "5" give "A B 3樓-5". With
        // userType "M" the same entry gives "A B " with a trailing space. If a field is null,
        // length() throws, so the parts appended before it stay and the rest are skipped.
        try {

            if( contentList.get(position).getAcName().length()>0         ) tv_user_name += ""+ contentList.get(position).getAcName();
            if( contentList.get(position).getBuildingName().length() > 0 ) tv_user_name += " "+ contentList.get(position).getBuildingName() + " " ;
            if( !this.userType.equals("M") ) {
                if( contentList.get(position).getFloorNo().length() > 0      )    tv_user_name += contentList.get(position).getFloorNo() + "樓" ;
                if( contentList.get(position).getApartmentNoStr().length()>0 )    tv_user_name += "-" + contentList.get(position).getApartmentNoStr() ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Show
        holder.tv_ac_name.setText(  tv_user_name );


        // The listener is attached again on each bind. It reads holder.mContent when the click
        // happens, so the callback gets the entry the row shows at that moment.
        holder.mView.setOnClickListener( view -> {
            Log.d("9999", "setOnClickListener");
            if(null != clickListener    ){
                Log.d("9999", "null != clickListener");
                clickListener.onClickCallback(holder.mContent, position);
            }

        });
    }

    private String strDateFormat( String strData){
        String str_strDate = "";

        SimpleDateFormat spreadFormatFrom = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.TAIWAN);
        SimpleDateFormat spreadFormatTo   = new SimpleDateFormat("yyyy-MM-dd, hh:mma", Locale.TAIWAN);
        Date tempDate ;

        try {
            tempDate = spreadFormatFrom.parse( strData ) ;
            str_strDate = spreadFormatTo.format(tempDate ) ;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str_strDate;
    }

    public void setData(UserBean data)  {

        if(contentList!=null) {
            // The diff is computed while contentList still holds the old entries, since clearing
            // first would leave the callback with nothing to compare against.
            final ContentDiffCallback diffCallback = new ContentDiffCallback(contentList, data.getContent());
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            contentList.clear();
            contentList.addAll(data.getContent());
            // Notifying only after addAll means any row RecyclerView rebinds already reads the new
            // entries.
            diffResult.dispatchUpdatesTo(this);
        }else{
            // The first list given here is taken by reference, the same way the constructor stores
            // its list.
            contentList = data.getContent();
        }
    }

    private Bitmap decodeToBitmap(String encodedString) {
        try {
            String encodeImage = encodedString.replace("data:image/png;base64,", "");
            byte[] decodedString = Base64.decode(encodeImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Count
    @Override
    public int getItemCount() {
    if ( null != contentList )
        return contentList.size();
    else
        return 0;
    }

    // See Item[holder.]
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        /**
         * Background view that onBindViewHolder colours white or with the saNo highlight.
         */
        final View view_bg;
        final TextView tv_ac_name;

        /**
         * Entry last bound to this row, which the click listener hands to the callback.
         */
        UserBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            view_bg = view.findViewById(R.id.view_bg);
            tv_ac_name = (TextView) view.findViewById(R.id.tv_ac_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_ac_name.getText() + "'";
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<UserBean.Content> oldPosts;
        private final List<UserBean.Content> newPosts;

        public ContentDiffCallback(List<UserBean.Content> oldPosts, List<UserBean.Content> newPosts) {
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
            // Rows count as the same entry when acNo matches, while the highlight goes by saNo.
            // equals decides whether a matched row is rebound.
            return oldPosts.get(oldItemPosition).getAcNo() == newPosts.get(newItemPosition).getAcNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // A matched row is rebound only when equals reports a difference. Anything equals does
            // not compare keeps the text and colour from the earlier bind.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // A null payload from the base class means a changed row goes through a full
            // onBindViewHolder.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Implemented by the screen that owns the list. onClickCallback receives the tapped user entry
     * and the position it was bound at.
     */
    public interface AdapterCallback{
        void onClickCallback(UserBean.Content content, int position);
        void onSelected(UserBean.Content content, int position);
    }

}
