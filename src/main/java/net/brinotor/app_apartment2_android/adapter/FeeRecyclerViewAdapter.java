/*
 * Shows management-fee records as cards with a title, an amount, a paid or unpaid status and a due
 * or payment date, and reports card taps to a callback supplied by the caller. setData diffs new
 * records against the current list, matching them by fee number, then refills that list in place
 * and dispatches the changes. Each holder records its status view's layout color when created, so
 * binding can restore it after that holder has shown a row in red.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.FeeBean;

public class FeeRecyclerViewAdapter extends RecyclerView.Adapter<FeeRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private AdapterCallback clickListener;
    private List<FeeBean.Content> contentList;

    /**
     * The given list is used directly as the row source; null is allowed and counts as zero rows.
     */
    public FeeRecyclerViewAdapter(Context context, List<FeeBean.Content> data, AdapterCallback callback) {
        contentList = data;
        this.context = context;
        clickListener = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_fee, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.mContent = contentList.get(position);
        // The title joins the label for management fee with getMfVol, and the amount line below
        // joins the label for payment amount with getMfFee.
        holder.tv_title.setText("管理費" + contentList.get(position).getMfVol());

        // A zero fee hides the amount with INVISIBLE, which keeps its space in the card, though
        // its text is still set below.
        if (contentList.get(position).getMfFee() == 0) {
            holder.tv_fee.setVisibility(View.INVISIBLE);
        } else {
            holder.tv_fee.setVisibility(View.VISIBLE);
        }
        holder.tv_fee.setText("繳費金額：" + contentList.get(position).getMfFee());

        // Only the exact status "N" marks a record unpaid, showing red text and the payment
        // deadline. Any other value, including "n", counts as paid and shows the payment date in
        // the layout's own color, which a recycled holder needs after showing red.
        if (contentList.get(position).getMfStatus().equals("N")) {
            holder.tv_status.setText("未繳費");
            holder.tv_status.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.tv_date.setText("繳費期限：" + strDateFormat(contentList.get(position).getMfDaedline()));
        } else {
            holder.tv_status.setText("已繳費");
            holder.tv_status.setTextColor(holder.defaultStatusColor);
            holder.tv_date.setText("繳費日期：" + strDateFormat(contentList.get(position).getMfPaymentDate()));
        }

        holder.mView.setOnClickListener(view -> {
            if (clickListener != null) {
                // The position is read at tap time, so it follows later inserts and removals, and
                // it can be NO_POSITION while the row is being removed.
                clickListener.onClickCallback(holder.mContent, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Reduces a "yyyy-MM-dd hh:mm:ss" string to its date part; on a parse failure the error is
     * logged and the label gets an empty date.
     */
    private String strDateFormat(String str_date) {
        String strDate = "";
        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(str_date);
            strDate = new SimpleDateFormat("yyyy-MM-dd").format(date1);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    public void setData(FeeBean data) {

        if (contentList != null) {
            // The callback's old side is this very list, so the diff has to run before clear and
            // addAll overwrite it.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContentDiffCallback(contentList, data.getContent()));
            contentList.clear();
            contentList.addAll(data.getContent());
            // Dispatching after the refill lets RecyclerView see counts that already match the new
            // list.
            diffResult.dispatchUpdatesTo(this);
        } else {
            // On first use the adapter adopts the given list itself, and every row is new.
            contentList = data.getContent();
            notifyDataSetChanged();
        }
    }

    /**
     * Removes a PNG data-URI prefix and decodes the Base64 remainder into a bitmap, returning null
     * when decoding throws or the bytes are not an image.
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
        TextView tv_title, tv_fee, tv_date, tv_status;
        FeeBean.Content mContent;
        // Status color from the layout, used to reset recycled holders
        int defaultStatusColor;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_title = view.findViewById(R.id.tv_title);
            tv_fee = view.findViewById(R.id.tv_fee);
            tv_date = view.findViewById(R.id.tv_date);
            tv_status = view.findViewById(R.id.tv_status);
            defaultStatusColor = tv_status.getTextColors().getDefaultColor();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_title.getText() + "'";
        }
    }

    /**
     * Records are matched by getMfNo and treated as unchanged when Content.equals holds; the
     * default null payload means a changed row is rebound in full.
     */
    class ContentDiffCallback extends DiffUtil.Callback {

        private final List<FeeBean.Content> oldPosts;
        private final List<FeeBean.Content> newPosts;

        public ContentDiffCallback(List<FeeBean.Content> oldPosts, List<FeeBean.Content> newPosts) {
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
            return oldPosts.get(oldItemPosition).getMfNo() == newPosts.get(newItemPosition).getMfNo();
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

    public interface AdapterCallback {
        void onClickCallback(FeeBean.Content content, int pos);

        void onSelected(FeeBean.Content content, int pos);
    }
}
