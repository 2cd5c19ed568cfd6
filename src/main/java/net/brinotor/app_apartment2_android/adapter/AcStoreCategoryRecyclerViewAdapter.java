/*
 * Shows store categories, one row each, made up of the category's type name, a "more" view and a
 * horizontal inner list of the category's items. The inner list is driven by
 * AcStoreCategoryitemAdapter, which receives the item callback given to this adapter's
 * constructor. Taps on "more" go to this adapter's own AdapterCallback. setData replaces the
 * categories through DiffUtil once a list is held.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AcStoreRecommBean;

public class AcStoreCategoryRecyclerViewAdapter extends RecyclerView.Adapter<AcStoreCategoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Category list held by reference; later setData calls refill this same instance.
     */
    private List<AcStoreRecommBean.Content> contentList;
    private Context context;
    private AdapterCallback clickListener;
    /**
     * Not used by this adapter itself; it is passed to every inner item adapter so item taps reach
     * the host.
     */
    private AcStoreCategoryitemAdapter.AdapterCallback itemAdapterCallback;

    public AcStoreCategoryRecyclerViewAdapter(Context context, List<AcStoreRecommBean.Content> items, AdapterCallback clickListener, AcStoreCategoryitemAdapter.AdapterCallback itemAdapterCallback){
        this.contentList = items;
        this.context = context;
        this.clickListener = clickListener;
        this.itemAdapterCallback = itemAdapterCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ac_store_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.mContent = contentList.get(position);
        // Appending "" turns the value into text, so a null type name shows as "null".
        holder.tv_type_name.setText( contentList.get(position).getTypeName() + "");
        // Each bind gives the inner list a new horizontal layout manager and a new adapter over
        // this category's items, so a recycled row never keeps the previous category's items.
        final LinearLayoutManager manager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
        holder.rv_list.setLayoutManager(manager);
        AcStoreCategoryitemAdapter adapter = new AcStoreCategoryitemAdapter(context,holder.mContent.getItemcontent(),itemAdapterCallback);
        holder.rv_list.setAdapter(adapter);

        // The reported position is the one captured when this row was bound, not one read at tap
        // time.
        holder.tv_more.setOnClickListener(view -> {
           if(null!=clickListener){

               clickListener.onClickCallback(holder.mContent,position);
           }
        });

    }

    private String strDateFormat(String date){
        // No locale is given, so parsing and the AM/PM text follow the device's default locale. A
        // ParseException is caught and yields an empty string.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String RESULT = "";
        try {
            Date dateTemp = SDF.parse(date);
            SimpleDateFormat formatT =  new SimpleDateFormat("yyyy-MM-dd, hh:mma");
            RESULT=formatT.format(dateTemp);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return RESULT;
    }

    /**
     * With a list already held, the diff is computed before clear(), because the diff callback
     * reads that same list as its old side. The first call instead adopts the bean's list as the
     * backing list.
     */
    public void setData(AcStoreRecommBean AcStoreRecommBean){

        if(contentList != null){
            // addAll below copies the entry references, so the adapter keeps its own list object
            // across calls.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, AcStoreRecommBean.getContent()));
            contentList.clear();
            contentList.addAll(AcStoreRecommBean.getContent());
            diffResult.dispatchUpdatesTo(this);
        }else{
            this.contentList = AcStoreRecommBean.getContent();
        }

    }

    /**
     * Strips the PNG data-URI prefix, Base64-decodes the remainder and decodes the bytes to a
     * Bitmap. It returns null on a thrown exception or when BitmapFactory cannot read the data.
     */
    private Bitmap decodeToBitmap(String encodedString) {

        try {
            String partBase64 = "data:image/png;base64,";
            encodedString = encodedString.replace(partBase64, "");
            byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            return bitmap;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int getItemCount() {
        // No categories are shown while the list is null.
        if(contentList != null)
            return contentList.size();
        else
            return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        /**
         * Category bound to this holder; its item list feeds the inner adapter and it is passed on
         * "more" taps.
         */
        AcStoreRecommBean.Content mContent;
        TextView tv_type_name;
        TextView tv_more;

        RecyclerView rv_list;

        private ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tv_type_name = (TextView) itemView.findViewById(R.id.tv_type_name);
            tv_more = (TextView) itemView.findViewById(R.id.tv_more);

            rv_list = (RecyclerView) itemView.findViewById(R.id.rv_list);


        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_type_name.getText() + "'";
        }
    }

    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<AcStoreRecommBean.Content> oldPosts;
        private final List<AcStoreRecommBean.Content> newPosts;

        public ContentDiffCallback(List<AcStoreRecommBean.Content> oldPosts, List<AcStoreRecommBean.Content> newPosts) {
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
            // Categories are the same item when getTypeNo matches; equals then decides whether the
            // row is rebound.
            return oldPosts.get(oldItemPosition).getTypeNo() == newPosts.get(newItemPosition).getTypeNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Returns the base class's null, so changed rows get a full rebind, which also
            // rebuilds their inner lists.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    public interface AdapterCallback {
        /**
         * onClickCallback is invoked from the "more" view with the row's category and bound
         * position.
         */
        void onClickCallback(AcStoreRecommBean.Content content, int position);
        void onSelected(AcStoreRecommBean.Content content, int position);
    }

}
