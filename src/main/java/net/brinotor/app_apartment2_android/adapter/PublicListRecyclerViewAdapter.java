/*
 * Binds a list of public facilities to cards that show a name and a picture decoded from base64
 * text. Taps on the card, its booking and history buttons and its more icon go to an
 * AdapterCallback, each with its own type string. The adapter keeps the list it was given by
 * reference, and setData diffs that list against new content before refilling it in place.
 * userType decides for every row whether the more icon or the booking button is visible.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PublicListBean;

public class PublicListRecyclerViewAdapter extends RecyclerView.Adapter<PublicListRecyclerViewAdapter.ViewHolder> {

    private List<PublicListBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;
    /**
     * onBindViewHolder calls equals on this value for every row, so the constructor must pass a
     * non-null string; the constructor always replaces the "" default.
     */
    private String userType = "";
    public PublicListRecyclerViewAdapter(Context context, List<PublicListBean.Content> contentList, String userType, AdapterCallback clickListener) {
        // The caller's list is stored, not copied, so the clear and addAll in setData also change
        // the list the caller holds.
        this.contentList = contentList;
        this.context = context;

        this.clickListener = clickListener;
        this.userType = userType;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_public_list,
                parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The bound item is kept on the holder so the click lambdas below report this row's
        // content, together with the position captured at this bind.
        holder.mItem = contentList.get(position);
        holder.tv_public_name.setText(contentList.get(position).getPfName());

        try{
            // decodeToBitmap returns null for a missing or undecodable picture, and that null is
            // handed to Glide as the model. An exception thrown while starting the load is only
            // logged, and the image view keeps whatever it showed before.
            Glide.with(context)
                    .load(decodeToBitmap(contentList.get(position).getPicData()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .error(R.drawable.ic_logo_500)
                    .into(holder.iv_public);
        }catch (Exception e){
            e.printStackTrace();
            
        }
        // Each target reports a fixed type string ("BOOKING", "HISTORY", "ROOT_VIEW" or "EDIT"),
        // so one callback method serves all four; with a null callback, taps do nothing.
        holder.bt_booking.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position,"BOOKING");
            }
        });
        holder.bt_history.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position,"HISTORY");
            }
        });
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position,"ROOT_VIEW");
            }
        });
        // Both branches set visibility because holders are recycled and would otherwise keep an
        // earlier row's state. With userType "M" the more icon shows and booking hides; any other
        // value does the opposite. The history button stays as inflated in both cases.
        if(userType.equals("M")){
            holder.iv_more.setVisibility(View.VISIBLE);
            holder.bt_booking.setVisibility(View.GONE);
        } else {
            holder.iv_more.setVisibility(View.GONE);
            holder.bt_booking.setVisibility(View.VISIBLE);
        }
        holder.iv_more.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "EDIT");
            }
        });
    }//onBindViewHolder

    /**
     * The diff callback reads contentList by reference, so the diff must be calculated before the
     * list is cleared; clearing first would make every old row look removed. A null contentList is
     * simply replaced by the new content.
     */
    public void setData(PublicListBean publiclistbean){

        if(contentList != null){

            final ContentDiffCallback diffCallback = new ContentDiffCallback(contentList,
                    publiclistbean.getContent());
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

            contentList.clear();
            contentList.addAll(publiclistbean.getContent());
            diffResult.dispatchUpdatesTo(this);
        }else {
            contentList = publiclistbean.getContent();
        }

        // After the diff updates are dispatched, the whole list is also reported changed, which
        // rebinds every visible row.
        this.notifyDataSetChanged();

    }

    /**
     * Strips only the PNG data-URI prefix before base64 decoding, so any other prefix stays in the
     * text. Returns null for null input, for a decode that throws, or when BitmapFactory cannot
     * read the bytes.
     */
    private Bitmap decodeToBitmap(String photo) {
        Bitmap bmp = null;

        if(photo == null){
            return null;
        }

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
        TextView tv_public_name;
        ImageView iv_public,iv_more;
        Button bt_booking, bt_history;
        PublicListBean.Content mItem;

        private ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            tv_public_name = mView.findViewById(R.id.tv_title);
            iv_public = mView.findViewById(R.id.iv_pic);
            bt_booking = mView.findViewById(R.id.bt_booking);
            bt_history = mView.findViewById(R.id.bt_history);
            iv_more = mView.findViewById(R.id.iv_more);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_public_name.getText() + "'";
        }
    }//ViewHolder

    @Override
    public int getItemCount() {
        // A null list, which the constructor can receive, counts as empty.
        if(contentList != null){
            return contentList.size();
        }else{
            return 0;
        }
    }

    /**
     * Rows match when their getPfNo values compare equal with ==, and they count as unchanged when
     * equals holds. getChangePayload defers to DiffUtil's default, which returns null, so a
     * changed row is rebound whole.
     */
    class ContentDiffCallback extends DiffUtil.Callback{

        private final List<PublicListBean.Content> oldPosts;
        private final List<PublicListBean.Content> newPosts;
        public ContentDiffCallback(List<PublicListBean.Content> oldPosts, List<PublicListBean.Content> newPosts){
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
            return oldPosts.get(oldItemPosition).getPfNo() == newPosts.get(newItemPosition).getPfNo();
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

    public interface AdapterCallback {
        void onSelected(PublicListBean.Content item, int position);
        void onClickCallback(PublicListBean.Content item, int position, String type);
    }
}
