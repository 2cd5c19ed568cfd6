/*
 * Binds a list of IP camera entries to card rows that show the building name and the camera name,
 * and reports a tapped row to the AdapterCallback given at construction. setData refills the list
 * in place. DiffUtil then works out which rows were inserted, removed, moved or changed, using
 * ipcamNo for identity and equals for content, so only those rows are redrawn. The adapter keeps
 * the very list reference it was given, so setData clears and refills the caller's list too.
 * getItemCount treats a null list as empty.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AcIpCamBean;

public class AcIpCamRecyclerViewAdapter extends RecyclerView.Adapter<AcIpCamRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<AcIpCamBean.Content> contentList;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private AdapterCallback clickListener;

    public AcIpCamRecyclerViewAdapter(Context context,
                                      List<AcIpCamBean.Content> contentList,
                                      AdapterCallback clickListener ) {
        this.contentList = contentList;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_ipcam, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position ) {

        // The holder keeps the bound entry so that the click listener passes the entry this row
        // currently shows.
        holder.mContent  = contentList.get(position);

        // Concatenating with "" shows a null name as the text "null" instead of throwing.
        holder.tv_building_name.setText( ""+ contentList.get(position).getBuildingName() );
        holder.tv_ipcam_name.setText( ""+ contentList.get(position).getIpcamName() );
        holder.mView.setOnClickListener( view -> {
            if(null != clickListener    ){
                clickListener.onClickCallback(holder.mContent, position);
            }

        });
    }

    private String strDateFormat( String strData){
        String str_strDate = "";

        SimpleDateFormat spreadFormatFrom = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat spreadFormatTo   = new SimpleDateFormat("yyyy-MM-dd, hh:mma");
        Date tempDate ;

        try {
            tempDate = spreadFormatFrom.parse( strData ) ;
            str_strDate = spreadFormatTo.format(tempDate ) ;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str_strDate;
    }

    public void setData(AcIpCamBean data)  {

        if(contentList!=null) {
            // The diff has to be computed before contentList is cleared, because the callback
            // reads the old entries from that same list object.
            final ContentDiffCallback diffCallback = new ContentDiffCallback(contentList, data.getContent());
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            contentList.clear();
            contentList.addAll(data.getContent());
            // Updates are dispatched only after the list holds the new entries, since RecyclerView
            // can rebind rows as soon as it is notified.
            diffResult.dispatchUpdatesTo(this);
        }else{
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
        /**
         * The whole card view, used as the click target for the row.
         */
        final View mView;
        final TextView tv_building_name;
        final TextView tv_ipcam_name;

        AcIpCamBean.Content mContent;


        private ViewHolder(View view) {
            super(view);
            mView = view;

            tv_building_name = (TextView) view.findViewById(R.id.tv_building_name);
            tv_ipcam_name = (TextView) view.findViewById(R.id.tv_ipcam_name);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_ipcam_name.getText() + "'";
        }

    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<AcIpCamBean.Content> oldPosts;
        private final List<AcIpCamBean.Content> newPosts;

        public ContentDiffCallback(List<AcIpCamBean.Content> oldPosts, List<AcIpCamBean.Content> newPosts) {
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
            // Rows count as the same camera when ipcamNo matches. A matched row stays in place and
            // is rebound if equals reports a change, instead of being removed and inserted again.
            return oldPosts.get(oldItemPosition).getIpcamNo() == newPosts.get(newItemPosition).getIpcamNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // This relies on Content.equals, so which rows are rebound depends on what that method
            // compares.
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The base class returns null, so a changed row is rebound in full rather than
            // partially.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Implemented by the screen that owns the list. onClickCallback receives the tapped entry and
     * its adapter position.
     */
    public interface AdapterCallback{
        void onClickCallback(AcIpCamBean.Content mEventItem, int position);
        void onSelected(AcIpCamBean.Content mEventItem, int position);
    }

}
