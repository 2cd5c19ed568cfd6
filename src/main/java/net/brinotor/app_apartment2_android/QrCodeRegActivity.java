/*
 * Shows a QR code of this device's identifier and polls the server until that identifier is bound
 * to an account. onCreate draws the code once and then starts GetBindStatus. Each run waits three
 * seconds and asks the server for the binding status, keyed by the same MD5 hex of ANDROID_ID that
 * the code encodes. It stores the parsed TokenBean in a shared field. onPostExecute, on the main
 * thread, reads that field and then moves to LoadingActivity, schedules the next run, or shows an
 * error dialog. onStop and the count_loop budget clear tag_loop, which ends the chain after the
 * current run.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.TokenBean;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.SystemManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QrCodeRegActivity extends AppCompatActivity {

    private String TAG = "QrCodeRegActivity";
    private ImageView iv_barcode;
    private ServerAddress serverAddress;

    private TokenBean tokenBean;

    private SystemManager systemManager;

    /**
     * Receives the window brightness saved in onStop; 1f is full brightness.
     */
    private float brightnes_o =1f;

    /**
     * Gates rescheduling in onPostExecute: once false, the running poll still finishes but no
     * further one is started.
     */
    private boolean tag_loop = true;
    /**
     * Poll budget, decremented once per finished poll; 300 polls with a 3 s wait before each give
     * at least 900 s (15 minutes) before polling stops by itself.
     */
    private int  count_loop = 300;

    /**
     * Fields are built when the instance is constructed, before onCreate runs.
     */
    public QrCodeRegActivity(){
        serverAddress = new ServerAddress();
        tokenBean = new TokenBean();
        systemManager = SystemManager.init(QrCodeRegActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reg);
        setBarcode();
        // The first poll starts only here, so an activity that is stopped and then shown again
        // does not resume polling.
        new GetBindStatus().execute();
    }

    @Override
    public void onStop(){
        super.onStop();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // Keeps the current window brightness in brightnes_o, then sets -1f, which makes the
        // window follow the user's system brightness again.
        brightnes_o = layoutParams.screenBrightness;
        layoutParams.screenBrightness = -1f;
        getWindow().setAttributes(layoutParams);

        tag_loop= false;

    }

    private void setToolBar(){
        getSupportActionBar().setTitle("開通條碼");
    }

    private void setBarcode(){
        iv_barcode = (ImageView)findViewById(R.id.iv_barcode);
        // GetBindStatus reads the same ANDROID_ID and hashes it the same way, so the QR content
        // equals the device_no sent to the server.
        String getAndroidId = Settings.Secure.getString(QrCodeRegActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "getAndroidId: "+getAndroidId);
        String androidIdMd5 = null;
        try {
            // If hashing throws, androidIdMd5 stays null; encodeAsBitmap then fails on
            // content.length() inside its try and returns null, so Glide gets a null model.
            androidIdMd5 = conventMD5(getAndroidId);
            Log.d(TAG, "getAndroidId_MD5: "+androidIdMd5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Glide shows the generated bitmap centred inside the ImageView with a cross-fade; the
        // launcher icon is set as the error image.
        Glide.with(QrCodeRegActivity.this)
                .load(encodeAsBitmap(androidIdMd5, BarcodeFormat.QR_CODE, 900, 900))
                .transition(new DrawableTransitionOptions().crossFade())
                .centerInside()
                .error(R.mipmap.ic_launcher_round)
                .into(iv_barcode);
    }



    /**
     * Returns null for empty content or when encoding throws, so callers must accept a null
     * bitmap; the bitmap takes the BitMatrix's actual size rather than the requested one.
     */
    public static Bitmap encodeAsBitmap(String content, BarcodeFormat format, int desiredWidth, int desiredHeight) {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        try {

            if (content.length() == 0) {
                return null;
            }

            // Stays null when every char is at most 0xFF; then no hints are passed and the
            // writer's default character set applies. An MD5 hex string holds only 0-9 and a-f, so
            // setBarcode always takes that path.
            String contentEncoding = null;
            //判断contents是否含有超出 0xFF 的字符，有则以 UTF-8 编码
            for (int i = 0; i < content.length(); ++i) {
                if (content.charAt(i) > 0xFF) {
                    contentEncoding = "UTF-8";
                    break;
                }
            }

            Map<EncodeHintType, Object> hints = null;
            if (contentEncoding != null) {
                hints = new HashMap<EncodeHintType, Object>(2);
                hints.put(EncodeHintType.CHARACTER_SET, contentEncoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result = writer.encode(content, format, desiredWidth,
                    desiredHeight, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            // Row-major ARGB buffer: pixel (x, y) sits at y * width + x, so for 900 x 900 the last
            // pixel (899, 899) is index 809999.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }

            // setPixels reads the buffer with stride width, matching the row layout built above.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * One poll per instance; an AsyncTask can execute only once, so onPostExecute creates a new
     * GetBindStatus to continue the chain.
     */
    private class GetBindStatus extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                Thread.sleep(3000); // 每次查詢前等待3秒
                String getAndroidId = Settings.Secure.getString(QrCodeRegActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                String strGetJsonUrl = serverAddress.getServer()+
                        "/Wisdomoflife_app_Web/AnnouncementAction.do?method=deviceNoGetAccount&device_no="+
                        conventMD5(getAndroidId);

                URL url = new URL(strGetJsonUrl);
//          使用RetryInterceptor攔截器
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(500) //每次重試的延遲時間
                        .build();
                // A new client is built for every poll, so nothing is reused between polls;
                // connect and read each time out after 30 s.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true) //連線失敗後是否重新連線
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("GetBindStatus", url + "");

                Request request = new Request.Builder()
                        .url(url).build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();//回傳內含虛擬帳號密碼，不寫入log


                Gson gson = new Gson();

                Type listType = new TypeToken<TokenBean>() {
                }.getType();

                // Written on the background thread and read in onPostExecute; Gson yields null for
                // an empty body, which onPostExecute treats as not yet bound.
                tokenBean = gson.fromJson(result, listType);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure reports error and ends polling, including a request that still fails
                // after retries or malformed JSON.
                return "error";
            }


        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Counted for every finished poll, success or error; when it reaches 0, the chain
            // stops after this run.
            count_loop--;
            if(count_loop==0)
                tag_loop = false;
            // Status "1" counts as bound: polling stops and LoadingActivity replaces this task.
            // Any other status, or a null bean, reschedules while tag_loop holds. An error result
            // shows the dialog and starts no further poll.
            if(result.equals("success")) {
                if(tokenBean!=null)
                    if(tokenBean.getStatus().equals("1")){
                        tag_loop = false;
                        goLoadingMain();
                    }
                if(tag_loop)
                    new GetBindStatus().execute();
            }else
                showMessageDialog("系統異常暫時無法使用開通服務，請稍後再試");
        }
    }

    /**
     * The confirm button opens the system screen where this package can be allowed to change
     * system settings, which autoBrightness needs.
     */
    private void showSettingDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeRegActivity.this);
        builder.setTitle("提示訊息");
        builder.setMessage(msg);
        builder.setPositiveButton("確認",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent writeSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSetting.setData(Uri.parse("package:" + getPackageName()));
                startActivity(writeSetting);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMessageDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(QrCodeRegActivity.this);
        builder.setTitle("提示訊息");
        builder.setMessage(msg);
        builder.setPositiveButton("確認",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the current task, so Back from LoadingActivity cannot
     * return to this screen.
     */
    private void goLoadingMain() {
        Intent intent = new Intent();
        intent.setClass(QrCodeRegActivity.this, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Writes the global brightness mode, which needs the write-settings permission; returns
     * whether putInt stored the value.
     */
    public static boolean autoBrightness(Context context, boolean isAutoAdjustment) {
        boolean result=Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, isAutoAdjustment?Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        return result;
    }

    public static void setBrightness(Activity activity, int brightness) {
        //设置当前窗口的属性
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // 0.003921569 is 1/255, so 255 maps to 1.0 and 128 to about 0.502.
        layoutParams.screenBrightness = brightness * 0.003921569F;  //将 0-255 的亮度值换算为 0-1
        activity.getWindow().setAttributes(layoutParams);
    }

    //將傳來的String轉為MD5十六進位字串
    public static String conventMD5(String inStr){
        // Null input throws NullPointerException, because only the two checked exceptions are
        // caught and rethrown as RuntimeException. The output is always 32 lowercase hex chars: 16
        // digest bytes, two digits each.
        MessageDigest md5 = null;
        byte[] byteArray = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byteArray = inStr.getBytes("UTF-8");

        } catch(NoSuchAlgorithmException e){
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        byte[] md5Bytes = md5.digest(byteArray);

        StringBuilder hexValue = new StringBuilder(md5Bytes.length*2);
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking turns a signed byte such as -1 into 255 ("ff"), where the raw value would be
            // negative. Values below 16 get a leading 0, so 0x0a becomes "0a" rather than "a".
            int val = md5Bytes[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
