/*
 * Shows a list of time slots, colouring each one by its use statuses and labelling it with the
 * slot time and the value of getSaNickName. list_pt is a static field, so every instance of this
 * adapter shares one list. The constructor, notifyChange and setData all clear and refill that
 * list in place. A tap on a slot goes to onClickCallback and a focus gain goes to onSelected, each
 * with the position captured when the row was bound.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PublicTimeBean;

public class PublicTimeRecyclerAdapter extends RecyclerView.Adapter<PublicTimeRecyclerAdapter.ViewHolder>
        implements View.OnClickListener, View.OnFocusChangeListener{

    private Context context;

    static ImageView sl_iv_check;
    static ImageView iv_bg;
    AdapterCallback clickListener;

    /**
     * Because the list is static, constructing a second adapter replaces the rows behind the first
     * one. The constructor copies the caller's items in rather than keeping the caller's list.
     */
    public static List<PublicTimeBean.PublicTimeContentBean> list_pt = new ArrayList<>();
    private List<Integer> list_selpos = new ArrayList<>();

    public PublicTimeRecyclerAdapter(Context context, List<PublicTimeBean.PublicTimeContentBean> list_pt, AdapterCallback clickListener) {
        this.context = context;

        this.list_pt.clear();
        this.list_pt.addAll(list_pt);
        this.clickListener = clickListener;
    }

    public void notifyChange(List<PublicTimeBean.PublicTimeContentBean> list_pt){
        this.list_pt.clear();
        this.list_pt.addAll(list_pt);
        // The new list may be longer or shorter than the old one, so the whole list is reported
        // changed, as setData does.
        this.notifyDataSetChanged();
    }

    @Override
    public PublicTimeRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pb_time, viewGroup, false);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final PublicTimeRecyclerAdapter.ViewHolder viewHolder, final int position) {

        // Tags the row view with the position it is bound to.
        viewHolder.itemView.setTag(position);

        // Use status "0" with sa use status "T" gives selector_button_border_my, "0" with any
        // other value gives selector_button_border_bked, and any other use status gives
        // shap_button_border. equals is called on getUseStatus, and on getSaUseStatus when the use
        // status is "0", so those values must be non-null.
        if(list_pt.get(position).getUseStatus().equals("0")) {
            if(list_pt.get(position).getSaUseStatus().equals("T")){
                viewHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_button_border_my));
            }else {
                viewHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_button_border_bked));
            }
        }else{
            viewHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.shap_button_border));
        }
        viewHolder.itemView.setOnFocusChangeListener(this);

        viewHolder.tv_group_name.setText(list_pt.get(position).getTimeStr());
        viewHolder.tv_bk_saname.setText(list_pt.get(position).getSaNickName());

        // clickListener is called without a null check, so this adapter needs a non-null callback.
        // The item is read from the shared list at tap time, using the position captured at bind.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClickCallback(list_pt.get(position), position);
            }
        });
        // Only a focus gain is reported; losing focus does nothing.
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    clickListener.onSelected(list_pt.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(list_pt != null){
            return list_pt.size();
        }else {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tv_group_name, tv_group_name2, tv_group_price, tv_group_unit,tv_bk_saname;
        public ImageView iv_sel_bg, iv_check;

        private SparseBooleanArray selectedItems = new SparseBooleanArray();

        public ViewHolder(View itemView) {
            super(itemView);
            tv_group_name = itemView.findViewById(R.id.tv_time);
            tv_bk_saname = itemView.findViewById(R.id.tv_bk_saname);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * A non-null list gets the new content copied into it, and then every row is reported changed.
     * A null list is replaced by the bean's content without any notification.
     */
    public void setData(PublicTimeBean publicTimeBean){

        if(list_pt != null){
            list_pt.clear();
            list_pt.addAll(publicTimeBean.getContent());
            notifyDataSetChanged();
        }else {
            list_pt = publicTimeBean.getContent();
        }
    }

    /**
     * onSelected fires when a row gains focus and onClickCallback when it is tapped, each with the
     * position captured at bind.
     */
    public interface AdapterCallback {
        void onSelected(PublicTimeBean.PublicTimeContentBean item, int position);
        void onClickCallback(PublicTimeBean.PublicTimeContentBean item, int position);
    }

    private String transformSpeed(String hsSpeed){

        List<String> listEpg = new ArrayList<>();
        String str_upSpeed = "";
        String str_dwSpeed = "";

        try{

            if(hsSpeed.indexOf("/") > 0){
                String arr[] = hsSpeed.split("/");
                listEpg = Arrays.asList(arr);
            }

            if(listEpg.size() > 1){
                str_upSpeed = String.valueOf((Integer.valueOf(listEpg.get(0).replace("K", "")) / 1000));
                str_dwSpeed = String.valueOf((Integer.valueOf(listEpg.get(1).replace("K", "")) / 1000));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return str_upSpeed +"M/" + str_dwSpeed + "M";
    }
}
