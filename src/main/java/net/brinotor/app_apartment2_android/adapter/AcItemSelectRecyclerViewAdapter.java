/*
 * Shows a list of UserBean content entries as checkable rows, each labelled with a location string
 * built from the entry's fields. Selection lives in each entry's select flag, not in the views.
 * onBindViewHolder restores a recycled row's checkbox from that flag, and both the row tap and the
 * checkbox write it back. setData replaces the rows in place through DiffUtil. getContentList
 * hands out that same list, so callers read the selection flags from it, while taps also reach the
 * host through AdapterCallback before the toggle.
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
import net.brinotor.app_apartment2_android.bean.UserBean;

public class AcItemSelectRecyclerViewAdapter extends RecyclerView.Adapter<AcItemSelectRecyclerViewAdapter.ViewHolder> {

    /**
     * Backing list, held by reference from the constructor; setData edits it in place once it
     * exists, and the selection flags live in its entries.
     */
    private List<UserBean.Content> contentList;
    private Context context;
    /**
     * May be null, in which case row taps neither call back nor toggle the selection.
     */
    private AdapterCallback clickListener;

    public AcItemSelectRecyclerViewAdapter(Context context, List<UserBean.Content> items, AdapterCallback clickListener){
        this.contentList = items;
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
        // Pieces are appended in order: name, building padded by spaces, floor followed by 樓, then
        // "-" and the apartment number. With name "A", building "B", floor "3" and apartment "5"
        // the text is "A B 3樓-5", and empty pieces are skipped.
        String acInfo = "";
        try {
            if(contentList.get(position).getAcName().length() > 0){
                acInfo += contentList.get(position).getAcName();
            }

            if(contentList.get(position).getBuildingName().length() > 0){
                acInfo += " " + contentList.get(position).getBuildingName() + " ";
            }

            if(contentList.get(position).getFloorNo().length() > 0){
                acInfo += contentList.get(position).getFloorNo() + "樓";
            }

            if(contentList.get(position).getApartmentNoStr().length() > 0){
                acInfo += "-" + contentList.get(position).getApartmentNoStr();
            }

        }catch (Exception e){
            // If a getter throws, the label keeps whatever pieces were appended before it and is
            // still shown.
            e.printStackTrace();
        }
        holder.tv_ac_name.setText(acInfo);
        // The callback runs before the toggle, and the toggle only happens when a callback is set.
        // The position is read at tap time, since a diff may have moved the row without rebinding it.
        holder.mView.setOnClickListener(view -> {
            Log.d("9999", "setOnClickListener");
            int pos = holder.getAdapterPosition();
            if(null != clickListener && pos != RecyclerView.NO_POSITION){
                Log.d("9999", "null != clickListener");
                clickListener.onClickCallback(holder.mContent,pos);
                // setChecked here also fires the check-change listener attached below, which
                // writes the same flag, so flag and checkbox agree after either branch.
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
        // The checkbox mirrors the flag of the item now at this position, whatever state the
        // recycled view was left in.
        if (contentList.get(position).isSelect()) {
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }
        // Direct taps on the checkbox write through to the item at the current adapter position
        // but do not reach clickListener.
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
     * Reparses a "yyyy-MM-dd hh:mm:ss" string into "yyyy-MM-dd, hh:mma" in the Taiwan locale,
     * where hh is the 12-hour field and a adds the AM/PM marker. A ParseException is caught and
     * yields an empty string.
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
     * The diff must be calculated before clear(), because the callback holds this same list as its
     * old side. Once it is emptied, old and new would be the same data. With no list yet, the new
     * one is adopted directly and the whole list is reported changed.
     */
    public void setData(UserBean userBean){

        if(contentList != null){
            // addAll below copies the entry references out of the bean's list, so later adds or
            // removals on that list do not reach the adapter.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, userBean.getContent()));
            contentList.clear();
            contentList.addAll(userBean.getContent());
            diffResult.dispatchUpdatesTo(this);
        }else{
            // Here the bean's list itself becomes the backing list and stays shared with the
            // caller, unlike the copy made in the other branch.
            this.contentList = userBean.getContent();
            notifyDataSetChanged();
        }

    }

    /**
     * Removes the PNG data-URI prefix, Base64-decodes the rest and turns the bytes into a Bitmap.
     * Malformed Base64 throws and yields null, and BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    private Bitmap decodeToBitmap(String encodedString) {

        try {
            String partBase64 = "data:image/png;base64,";
            encodedString = encodedString.replace(partBase64, "");
            byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int getItemCount() {
        // Zero while no list is held, so nothing is drawn until a list is supplied.
        if(contentList != null)
            return contentList.size();
        else
            return 0;
    }

    /**
     * Returns the live backing list, so select flags changed by taps are visible to the caller.
     */
    public List<UserBean.Content> getContentList(){
        return contentList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tv_ac_name;
        CheckBox checkBox;
        /**
         * The entry last bound to this holder; the row tap passes it to the callback.
         */
        UserBean.Content mContent;

        private ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tv_ac_name = (TextView) itemView.findViewById(R.id.tv_ac_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox2);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_ac_name.getText() + "'";
        }
    }

    /**
     * Entries count as the same item when getAcNo matches, and as unchanged when equals holds, so
     * an edited entry is rebound in place instead of removed and reinserted.
     */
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
            return oldPosts.get(oldItemPosition).getAcNo() == newPosts.get(newItemPosition).getAcNo();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldPosts.get(oldItemPosition).equals(newPosts.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // The base class returns null, so changed rows are rebound in full rather than with a
            // partial payload.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * onClickCallback receives the tapped entry and its current adapter position, before the row's
     * selection flips.
     */
    public interface AdapterCallback {
        void onClickCallback(UserBean.Content content, int position);
        void onSelected(UserBean.Content content, int position);
    }

}
