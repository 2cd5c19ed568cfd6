/*
 * Shows three fee barcodes passed in as arguments, both as text and as CODE_39 images, and forces
 * the screen to full brightness while they are visible. onActivityCreated binds the views, reads
 * the FeeBean argument, fills them in and raises the brightness; onStop then hands brightness
 * control back to the system setting. encodeAsBitmap turns each string into a black-and-white
 * bitmap, returning null on empty or unencodable input so that Glide shows its error image
 * instead.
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
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import net.brinotor.app_apartment2_android.bean.FeeBean;

public class FeeBarcodeFragment extends Fragment {
    /**
     * This empty default is what setCode receives when no arguments are set.
     */
    private FeeBean.Content feeBean = new FeeBean.Content();
    /**
     * Holds the window brightness that was read just before it is overridden.
     */
    float brightnes_o = 1.0f;

    public static FeeBarcodeFragment newInstance() {
        FeeBarcodeFragment fragment = new FeeBarcodeFragment();
        return fragment;
    }

    private ImageView iv_barcode_1,iv_barcode_2,iv_barcode_3;
    private TextView  tv_code_1,tv_code_2,tv_code_3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fee_barcode,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after onCreateView, because setView uses getView(), and before setCode, which
        // writes into the views it binds.
        setToolBar();
        setView();

        final Bundle mBundle = getArguments();
        if(mBundle!=null){
            feeBean = (FeeBean.Content)mBundle.getSerializable("FeeBean");
        }

        setCode(feeBean);

        /**取得目前裝置的亮度**/
        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
        brightnes_o = lp.screenBrightness;
        // 1.0f is full window brightness, which makes the barcodes easier for a scanner to read.
        lp.screenBrightness =  1.0f;
        this.getActivity().getWindow().setAttributes(lp);


    }

    @Override
    public void onStop() {
        super.onStop();

        /**取得目前裝置的亮度**/
        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
        brightnes_o = lp.screenBrightness;
        // -1f tells the window to follow the user's brightness preference again.
        lp.screenBrightness =  -1f;
        this.getActivity().getWindow().setAttributes(lp);
    }

    private void setView(){
        iv_barcode_1 = this.getView().findViewById(R.id.iv_barcode_1);
        iv_barcode_2 = this.getView().findViewById(R.id.iv_barcode_2);
        iv_barcode_3 = this.getView().findViewById(R.id.iv_barcode_3);

        tv_code_1 = this.getView().findViewById(R.id.tv_code_1);
        tv_code_2 = this.getView().findViewById(R.id.tv_code_2);
        tv_code_3 = this.getView().findViewById(R.id.tv_code_3);
    }

    private void setToolBar(){
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle("管理費");
    }

    private void setCode(FeeBean.Content feeBean){
        tv_code_1.setText(feeBean.getBarcode1());
        tv_code_2.setText(feeBean.getBarcode2());
        tv_code_3.setText(feeBean.getBarcode3());

        // Each code is drawn at 1000x250. When encodeAsBitmap returns null, the error drawable is
        // shown in its place.
        Glide.with(this)
                .load(encodeAsBitmap(feeBean.getBarcode1(),BarcodeFormat.CODE_39, 1000, 250))
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .error(R.mipmap.ic_launcher_round)
                .into(iv_barcode_1);

        Glide.with(this)
                .load(encodeAsBitmap(feeBean.getBarcode2(),BarcodeFormat.CODE_39, 1000, 250))
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .error(R.mipmap.ic_launcher_round)
                .into(iv_barcode_2);

        Glide.with(this)
                .load(encodeAsBitmap(feeBean.getBarcode3(),BarcodeFormat.CODE_39, 1000, 250))
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .error(R.mipmap.ic_launcher_round)
                .into(iv_barcode_3);

    }

    /**
     * Returns null rather than throwing: empty input returns early, and a null string or an
     * encoder failure is caught below.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) {
        try {
            if (contents.length()==0) {
                return null;
            }

            HashMap<EncodeHintType, Object> hints = null;
            String encoding = null;
            for (int i = 0; i < contents.length(); i++) {
                // The UTF-8 hint is added only if some character is above 0xFF; for example, "A12"
                // passes no hints and uses the writer's default.
                if (contents.charAt(i) > 0xFF) {
                    encoding = "UTF-8";
                    break;
                }
            }
            if (encoding != null) {
                hints = new HashMap<EncodeHintType, Object>(2);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            // Throws for characters the chosen format cannot encode, which lands in the catch and
            // yields null.
            BitMatrix result = writer.encode(contents, format, desiredWidth,
                    desiredHeight, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            // Pixels are stored row by row, at index y*width+x; a 1000x250 matrix needs 250000
            // entries.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set bits become opaque black and clear bits opaque white.
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception iae) {
            return null;
        }
    }

}
