/*
 * Shows the logged-in household's QR code at full screen brightness. onActivityCreated sets the
 * title and views. If LoginUtil reports a login, it builds the code text from sa_no and ac_no and
 * draws a 900x900 QR bitmap through QrCodeRegActivity.encodeAsBitmap; otherwise it shows a login
 * prompt. onResume saves the window brightness and raises it to full, and onPause writes the saved
 * value back, so the two must stay paired.
 */
package net.brinotor.app_apartment2_android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.zxing.BarcodeFormat;

import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;

/**
 * 我的條碼: a QR code of the logged-in household (sa_no and ac_no from CustInfo) with the
 * household name under it. The screen runs at full brightness while it is shown.
 */
public class BarcodeFragment extends Fragment {
    /**
     * Starts as an empty bean so it is never null before a login is read.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * -1 is the window value for following the system brightness; this field holds the value saved
     * in onResume.
     */
    float brightnes_o = -1f;

    private ImageView iv_my_code;
    private TextView tv_household;

    public BarcodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setToolBar();
        setView();

        LoginUtil loginUtil = new LoginUtil(getContext());
        if (loginUtil.checkLogin()) {
            userBeanContent = loginUtil.getUserBeanContent();
            setCode(userBeanContent);
        } else {
            tv_household.setText("請先登入帳號");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /**記下目前裝置的亮度，條碼顯示時調到最亮**/
        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
        brightnes_o = lp.screenBrightness;
        lp.screenBrightness = 1.0f;
        this.getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onPause() {
        super.onPause();
        /**還原裝置的亮度**/
        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
        lp.screenBrightness = brightnes_o;
        this.getActivity().getWindow().setAttributes(lp);
    }

    private void setView() {
        iv_my_code = this.getView().findViewById(R.id.iv_my_code);
        tv_household = this.getView().findViewById(R.id.tv_household);
    }

    private void setToolBar() {
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("我的條碼");
    }

    private void setCode(UserBean.Content content) {
        // 條碼內容：住戶編號與社區編號
        String code = "sa_no=" + content.getSaNo() + "&ac_no=" + content.getAcNo();

        // Joins the community name and household name with a line break, skipping whichever is
        // missing; if both are missing the label is empty.
        String name = "";
        if (content.getAcName() != null && content.getAcName().length() > 0) {
            name += content.getAcName();
        }
        if (content.getSaName() != null && content.getSaName().length() > 0) {
            name += (name.length() > 0 ? "\n" : "") + content.getSaName();
        }
        tv_household.setText(name);

        Bitmap bitmap = QrCodeRegActivity.encodeAsBitmap(code, BarcodeFormat.QR_CODE, 900, 900);
        // If Glide cannot load the bitmap, the launcher icon is shown instead.
        Glide.with(this)
                .load(bitmap)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .error(R.mipmap.ic_launcher)
                .into(iv_my_code);
    }
}
