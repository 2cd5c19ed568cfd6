/*
 * Fills each announcement card from one AnnouncementBean.Content. onBindViewHolder sets the title,
 * the body flattened from HTML, the date, the optional community name, the decoded picture, the
 * like label and color, the reply count and the edit link. It then attaches six click listeners,
 * and all of them report to one AdapterCallback with a type string. Pictures arrive as Base64 text
 * and are decoded and downsampled again on every bind, because no bitmap is kept between binds.
 * setData swaps in a copied list, and the cards change only after the caller's notify call.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.AnnouncementBean;

/**
 * Shows announcements in cardview_announcement cards. The list may be null until setData
 * supplies one, and getItemCount then reports 0. With showAcName (the village chief list) each
 * card also names its community.
 */
public class AnnouncementRecyclerViewAdapter extends RecyclerView.Adapter<AnnouncementRecyclerViewAdapter.ViewHolder> {

    /**
     * Null when the constructor gets null; getItemCount is then 0, so no bind reads it. setData
     * replaces the whole list rather than editing it in place.
     */
    private List<AnnouncementBean.Content> contentList;
    private Context context;
    private String userType;
    /**
     * May be null; every listener checks it before calling, so taps then do nothing.
     */
    private AdapterCallback clickListener;
    /**
     * When false, the community name stays hidden even if the item carries one.
     */
    private boolean showAcName;

    public AnnouncementRecyclerViewAdapter(Context context, List<AnnouncementBean.Content> items, String userType,
                                           AdapterCallback clickListener, boolean showAcName) {
        this.contentList = items;
        this.context = context;
        this.userType = userType;
        this.clickListener = clickListener;
        this.showAcName = showAcName;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_announcement, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Stored on the holder so the click listeners report the item last bound to this card.
        holder.mItem = contentList.get(position);
        AnnouncementBean.Content item = holder.mItem;

        // A null title or date shows an empty string rather than the text "null".
        holder.tv_anno_title.setText(item.getTitle() == null ? "" : item.getTitle());
        holder.tv_content.setText(htmlToText(item.getContent()));
        holder.tv_crt_date.setText(item.getCrtDate() == null ? "" : item.getCrtDate());

        //里長公告才顯示社區名稱
        if (showAcName && item.getAcName() != null && item.getAcName().length() > 0) {
            holder.tv_ac_name.setText(item.getAcName());
            holder.tv_ac_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_ac_name.setVisibility(View.GONE);
        }

        // Pictures that are missing or do not decode hide the image view. Both branches set
        // visibility because recycled holders keep the previous row's state.
        Bitmap bitmap = decodeToBitmap(item.getPic());
        if (bitmap != null) {
            holder.iv_pic.setImageBitmap(bitmap);
            holder.iv_pic.setVisibility(View.VISIBLE);
        } else {
            holder.iv_pic.setImageDrawable(null);
            holder.iv_pic.setVisibility(View.GONE);
        }

        //按讚數與是否已按讚
        if (isLiked(item.getGoodflag())) {
            holder.tv_good.setText("已讚 " + item.getGood());
            holder.tv_good.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            holder.tv_good.setText("讚 " + item.getGood());
            holder.tv_good.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        }

        //回覆數
        String dataCount = item.getDataCount();
        // A null or empty reply count shows "0"; any other text, numeric or not, is shown as
        // given.
        holder.tv_msgcount.setText((dataCount == null || dataCount.length() == 0) ? "0" : dataCount);

        //有修改、刪除或審核權限(管理員、發布者)時才顯示管理選單
        if (canEdit(item)) {
            holder.tv_edit.setVisibility(View.VISIBLE);
        } else {
            holder.tv_edit.setVisibility(View.GONE);
        }

        // The type string tells the callback which part was tapped: ROOT_VIEW, MSG_COUNT,
        // MSG_ICON, GOOD_ICON, PIC or EDIT. The position passed is the one from bind time.
        holder.mView.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "ROOT_VIEW");
            }
        });

        holder.tv_msgcount.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "MSG_COUNT");
            }
        });

        holder.tv_msgicon.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "MSG_ICON");
            }
        });

        holder.tv_good.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "GOOD_ICON");
            }
        });

        holder.iv_pic.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "PIC");
            }
        });

        holder.tv_edit.setOnClickListener(v -> {
            if (null != clickListener) {
                clickListener.onClickCallback(holder.mItem, position, "EDIT");
            }
        });
    }

    //更新資料，呼叫端再通知畫面更新
    public void setData(AnnouncementBean bean) {
        // The adapter keeps its own list, so it never clears or shares a list the bean still uses.
        List<AnnouncementBean.Content> newList = new ArrayList<>();
        // A null bean, or a bean with a null content list, leaves the adapter with an empty list,
        // so getItemCount returns 0 afterwards.
        if (bean != null && bean.getContent() != null) {
            newList.addAll(bean.getContent());
        }
        contentList = newList;
    }

    @Override
    public int getItemCount() {
        return (contentList == null) ? 0 : contentList.size();
    }

    private boolean isLiked(String goodFlag) {
        // Both "T" and "1" count as liked; null or any other value gives the gray unliked label.
        return "T".equals(goodFlag) || "1".equals(goodFlag);
    }

    private boolean canEdit(AnnouncementBean.Content item) {
        // The edit link shows if any one of the modify, delete or verify flags is exactly "1";
        // null flags count as no permission.
        return "1".equals(item.getAuthModify()) || "1".equals(item.getAuthDelete())
                || "1".equals(item.getAuthVerify());
    }

    /**
     * Announcement content is HTML; the card shows it as plain text.
     */
    private String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        // FROM_HTML_MODE_LEGACY turns tags into spans and line breaks, toString drops the spans,
        // and trim removes surrounding whitespace such as the breaks left by block tags. Example:
        // "<p>Water off</p>" becomes "Water off".
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * Decodes plain Base64; returns null when the text is missing or either the Base64 or the
     * image bytes are invalid.
     */
    private Bitmap decodeToBitmap(String encodedImage) {
        // Text of five characters or fewer is treated as no picture and never decoded.
        if (encodedImage == null || encodedImage.length() <= 5) {
            return null;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException here, and the catch turns it into
            // null.
            byte[] decodedByteArray = Base64.decode(encodedImage, Base64.DEFAULT);
            // Large pictures are sampled down to about 1024 px for the card.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the width and height into options, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);
            int sampleSize = 1;
            // Doubles the sample size while halving once more would still leave a side of at least
            // 1024 px. Example: for a 3000x2000 image, 3000/2 = 1500 ≥ 1024, so sampleSize becomes
            // 2. Then 3000/4 = 750 and 2000/4 = 500 end the loop, and the picture decodes at
            // 1500x1000.
            while (options.outWidth / (sampleSize * 2) >= 1024 || options.outHeight / (sampleSize * 2) >= 1024) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // Returns null when the bytes are not a decodable image, which hides the picture view.
            return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up every child view once per inflated card, so later binds reuse the references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        AnnouncementBean.Content mItem;
        TextView tv_anno_title, tv_ac_name, tv_content, tv_crt_date, tv_good, tv_msgicon, tv_msgcount, tv_edit;
        ImageView iv_pic;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            tv_anno_title = view.findViewById(R.id.tv_anno_title);
            tv_ac_name = view.findViewById(R.id.tv_ac_name);
            tv_content = view.findViewById(R.id.tv_content);
            iv_pic = view.findViewById(R.id.iv_pic);
            tv_crt_date = view.findViewById(R.id.tv_crt_date);
            tv_good = view.findViewById(R.id.tv_good);
            tv_msgicon = view.findViewById(R.id.tv_msgicon);
            tv_msgcount = view.findViewById(R.id.tv_msgcount);
            tv_edit = view.findViewById(R.id.tv_edit);
        }

        @NonNull
        @Override
        public String toString() {
            // Adds the title to the default text so log output can tell the holders apart.
            return super.toString() + " '" + tv_anno_title.getText() + "'";
        }
    }

    /**
     * onClickCallback receives the tapped row's item, its bind-time position and one of the type
     * strings set in onBindViewHolder.
     */
    public interface AdapterCallback {
        void onClickCallback(AnnouncementBean.Content content, int position, String clickType);
        void onSelected(AnnouncementBean.Content content, int position);
    }
}
