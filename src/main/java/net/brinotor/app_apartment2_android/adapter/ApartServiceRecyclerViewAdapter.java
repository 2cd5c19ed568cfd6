/*
 * Binds a list of apartment service entries to rows that each show a Glide-loaded image and a
 * count badge, and passes row taps to a callback supplied by the caller. The constructor takes its
 * row list from the bean. Later, setData diffs new content against that list, refills it in place
 * and notifies the view. The nested ContentDiffCallback matches rows by id and compares them with
 * equals.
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

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.ApartServiceBean;

public class ApartServiceRecyclerViewAdapter extends RecyclerView.Adapter<ApartServiceRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private ApartServiceBean apartServiceBean;
    private AdapterCallback clickListener;
    private List<ApartServiceBean.Content> contentList;

    public ApartServiceRecyclerViewAdapter(Context context, ApartServiceBean data, AdapterCallback callback) {
        apartServiceBean = data;
        // Rows come from whatever list getContent returns; a null list yields zero rows through
        // getItemCount until setData supplies one.
        contentList = apartServiceBean.getContent();
        this.context = context;
        clickListener = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The holder keeps the bound entry so the click listener reports the entry this row
        // currently shows.
        holder.mContent = contentList.get(position);

        // A failed image load shows the white color resource; the catch only covers exceptions
        // thrown while building the request, which are logged and skipped.
        try {
            Glide.with(context).load(holder.mContent.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .error(R.color.white)
                    .into(holder.iv_pic);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each bind replaces the previous listener, and the reported position is the one captured
        // at this bind.
        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onClickCallback(holder.mContent, position);
            }
        });

        // The menu count is compared as a string: exactly "0" hides the badge with GONE so it
        // takes no space, while any other value, such as "3", becomes the badge text.
        if (contentList.get(position).getMenu_count().equals("0")) {
            holder.tv_badge.setVisibility(View.GONE);
        } else {
            holder.tv_badge.setText(contentList.get(position).getMenu_count());
            holder.tv_badge.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reparses a "yyyy-MM-dd hh:mm:ss" string into "yyyy-MM-dd, hh:mma"; on a parse failure the
     * trace is logged and an empty string is returned.
     */
    private String strDateFormat(String str_date) {
        String strDate = "";
        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(str_date);
            strDate = new SimpleDateFormat("yyyy-MM-dd, hh:mma").format(date1);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    public void setData(ApartServiceBean data) {

        if (contentList != null) {
            // The callback's old side is this same list, so the diff must be computed before clear
            // and addAll change it.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, data.getContent()));
            contentList.clear();
            contentList.addAll(data.getContent());
            // Dispatching after the refill keeps getItemCount in step with the change events;
            // notifyDataSetChanged then rebinds every row as well.
            diffResult.dispatchUpdatesTo(this);
            notifyDataSetChanged();
        } else {
            contentList = data.getContent();
        }
    }

    /**
     * Strips a PNG data-URI prefix, decodes the rest as Base64 and builds a bitmap; an exception
     * gives null, and so do bytes BitmapFactory cannot decode.
     */
    private Bitmap decodeToBitmap(String encodedData) {
        byte[] decodedByteArray;
        Bitmap bitmap;
        try {
            encodedData = encodedData.replace("data:image/png;base64,", "");
            decodedByteArray = Base64.decode(encodedData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);

            return bitmap;
        } catch (Exception e) {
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

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView iv_pic;
        TextView tv_badge;
        ApartServiceBean.Content mContent;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            iv_pic = view.findViewById(R.id.iv_pic);
            tv_badge = view.findViewById(R.id.tv_badge);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }

    /**
     * Rows are the same item when their ids match and unchanged when Content.equals holds; the
     * default null payload means a changed row is rebound in full.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<ApartServiceBean.Content> oldPosts;
        private final List<ApartServiceBean.Content> newPosts;

        public ContentDiffCallback(List<ApartServiceBean.Content> oldPosts, List<ApartServiceBean.Content> newPosts) {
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
            return oldPosts.get(oldItemPosition).getId() == newPosts.get(newItemPosition).getId();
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

    /**
     * Implemented by the host; this adapter only ever calls onClickCallback.
     */
    public interface AdapterCallback {
        void onClickCallback(ApartServiceBean.Content content, int pos);

        void onSelected(ApartServiceBean.Content content, int pos);
    }
}
