/*
 * Shows VillageBean content entries as checkable rows labelled with the entry's name. The
 * selection state is kept in each entry's select flag and restored from it on every bind. The
 * constructor keeps the passed bean but does not read its entries, so the row list stays empty
 * until setData is called. The first setData adopts the bean's list, and later calls replace its
 * contents in place through DiffUtil. getContentList exposes the list, and with it the flags
 * written by row taps and checkbox taps.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.VillageBean;

public class AcSelectRecyclerViewAdapter extends RecyclerView.Adapter<AcSelectRecyclerViewAdapter.ViewHolder> {

    /**
     * Null until the first setData; afterwards the same list instance is refilled by each later
     * call.
     */
    private List<VillageBean.Content> contentList;
    /**
     * Stored from the constructor only; rows come from contentList, not from this bean.
     */
    private VillageBean villageBean;
    private Context context;
    /**
     * When null, tapping a row neither calls back nor changes the selection.
     */
    private AcSelectRecyclerViewAdapter.AdapterCallback clickListener;

    public AcSelectRecyclerViewAdapter(Context context, VillageBean villageBean, AcSelectRecyclerViewAdapter.AdapterCallback clickListener){
        this.villageBean = villageBean;
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ac_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.mContent = contentList.get(position);
        // Only the name is shown, and an empty name leaves the label blank. If getAcName throws,
        // the label also stays empty.
        String acInfo = "";
        try {
            if(contentList.get(position).getAcName().length() > 0){
                acInfo += contentList.get(position).getAcName();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        holder.tv_ac_name.setText(acInfo);
        // The callback runs first, then the checkbox and the item's flag flip together. Nothing
        // flips when no callback is set. The position is read at tap time, since a diff may have
        // moved the row without rebinding it.
        holder.mView.setOnClickListener(view -> {
            Log.d("9999", "setOnClickListener");
            int pos = holder.getAdapterPosition();
            if(null != clickListener && pos != RecyclerView.NO_POSITION){
                Log.d("9999", "null != clickListener");
                clickListener.onClickCallback(holder.mContent,pos);
                // setChecked fires the check-change listener attached further down, which stores
                // the same value, so the flag is written twice with one result.
                if(!holder.checkBox.isChecked()){
                    holder.checkBox.setChecked(true);
                    contentList.get(pos).setSelect(true);
                }else {
                    holder.checkBox.setChecked(false);
                    contentList.get(pos).setSelect(false);
                }
            }
        });
        // Drop the listener of a recycled holder so restoring the state doesn't touch its previous item
        holder.checkBox.setOnCheckedChangeListener(null);
        // The recycled checkbox is forced to this entry's stored flag, overriding the state left
        // by its previous row.
        if (contentList.get(position).isSelect()) {
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }
        // A tap on the checkbox itself updates the flag of the entry at the current adapter
        // position but does not notify clickListener.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = holder.getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION){
                    return;
                }
                if(isChecked){
                    contentList.get(pos).setSelect(true);
                }else{
                    contentList.get(pos).setSelect(false);
                }
            }
        });

    }

    /**
     * Converts "yyyy-MM-dd hh:mm:ss" text to "yyyy-MM-dd, hh:mma" using the Taiwan locale, with
     * 12-hour fields and an AM/PM marker. An empty string is returned if parsing raises
     * ParseException.
     */
    private String strDateFormat(String date){
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.TAIWAN);
        String RESULT = "";
        try {
            Date dateTemp = SDF.parse(date);
            SimpleDateFormat formatT =  new SimpleDateFormat("yyyy-MM-dd, hh:mma", Locale.TAIWAN);
            RESULT=formatT.format(dateTemp);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return RESULT;
    }

    /**
     * The first call adopts the bean's list and reports the whole list changed. Later calls diff
     * against the held list before emptying it, since the callback shares that list instance.
     */
    public void setData(VillageBean villageBean){

        if(contentList != null){
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, villageBean.getContent()));
            contentList.clear();
            // addAll copies the new entries into the held list, so that list stays the adapter's
            // own after this call.
            contentList.addAll(villageBean.getContent());
            diffResult.dispatchUpdatesTo(this);
        }else{
            // The bean's own list is adopted, so the caller and adapter share it from here on.
            this.contentList = villageBean.getContent();
            notifyDataSetChanged();
        }

    }

    /**
     * Drops the PNG data-URI prefix, decodes the Base64 text and builds a Bitmap from the bytes.
     * It returns null when decoding throws, or when BitmapFactory cannot read the bytes.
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
        // Returns 0 before the first setData because the constructor never assigns contentList.
        if(contentList != null)
            return contentList.size();
        else
            return 0;
    }

    /**
     * Gives the caller the live list, null before the first setData.
     */
    public List<VillageBean.Content> getContentList(){
        return contentList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tv_ac_name;
        CheckBox checkBox;
        /**
         * The entry bound last, handed to onClickCallback on a row tap.
         */
        VillageBean.Content mContent;

        private ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tv_ac_name = itemView.findViewById(R.id.tv_ac_name);
            checkBox = itemView.findViewById(R.id.checkBox2);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_ac_name.getText() + "'";
        }
    }

    /**
     * Identity is getAcNo and content equality is equals, so DiffUtil moves matching entries and
     * rebinds those whose contents differ.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<VillageBean.Content> oldPosts;
        private final List<VillageBean.Content> newPosts;

        public ContentDiffCallback(List<VillageBean.Content> oldPosts, List<VillageBean.Content> newPosts) {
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
            return oldPosts.get(oldItemPosition).getAcNo() == newPosts.get(newItemPosition).getAcNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Null from the base class, so DiffUtil requests a full rebind for changed rows.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    public void setSelAc(){

    }

    public interface AdapterCallback {
        /**
         * Called with the tapped entry and its adapter position before the checkbox and flag flip.
         */
        void onClickCallback(VillageBean.Content content, int position);
        void onSelected(VillageBean.Content content, int position);
    }

}
