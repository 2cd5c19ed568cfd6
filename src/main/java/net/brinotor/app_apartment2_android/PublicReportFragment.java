/*
 * Runs the public facility repair screen: it loads the user's login details, fetches the
 * facilities that can be reported into a spinner and the repair records into a list, and submits
 * new repair reports with an optional photo. Each server call is an AsyncTask. Its onPreExecute
 * and onPostExecute touch views on the main thread, while doInBackground builds an OkHttp request
 * and parses the JSON reply with Gson into a field. A report with a picked photo takes two calls
 * in order: PostImg uploads the Base64 image and stores the returned picture number, then SendMsg
 * sends the report carrying it. The fields selImage, pictureNo and list_status carry state between
 * clicks, the gallery result and these tasks.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.ArrayAdapterSpn;
import net.brinotor.app_apartment2_android.adapter.PublicRpRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.PublicRpBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
    公設報修
 */


public class PublicReportFragment extends Fragment implements View.OnClickListener, PublicRpRecyclerViewAdapter.AdapterCallback {

    private final String TAG = PublicReportFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in pickFromGallery and matched in
     * onActivityResult; results with any other code are ignored there.
     */
    private int GALLERY_REQUEST_CODE = 0b11101001; // 上傳圖片
    private RecyclerView rv_list;

    private Spinner sp_public; // 可報修設施
    private EditText et_rp_content; // 報修描述
    private Button bt_uppic, bt_send,bt_ep,bt_np; // 上傳照片、送出
    private ImageView iv_pic;
    /**
     * Replaced in onActivityCreated by the logged-in user's data, whose mobile, password and sa
     * number go into each facility query.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    private ServerAddress serverAddress = new ServerAddress();
    private PublicRpRecyclerViewAdapter publicRpRecyclerViewAdapter;
    private PublicListBean publicListBean; // 從server取得list (可報修設施也稱公設）
    private PublicRpBean publicRpBean; // 從server取得list (報修紀錄）

    private ProgressBar progressBar;
    private TextView tv_no_data,tv_nodata; // tv_no_data:報修清單的顯示，tv_nodata:圖片的顯示

    /**
     * Base64 text of the shrunk photo, set by bmpToBase64. An empty string means no photo, which
     * makes a send skip PostImg. It is reset to empty after each SendMsg.
     */
    private String selImage=""; // 選擇的圖片
    /**
     * Picture number sent as pfr_pic_no. The literal text "null" goes into the query when no photo
     * was uploaded, and PostImg replaces it with the server's number on success.
     */
    private String pictureNo="null";
    private String list_status= "3"; //3: 進行中;4:已完成

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_public_report, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters. The user data must be loaded before the two tasks build their URLs, and
        // setView must bind progressBar and the buttons before GetReportList's onPreExecute uses
        // them. Both tasks go through AsyncTask.execute, which queues them on the default serial
        // executor, so the facility list is fetched before the report list.
        super.onActivityCreated(savedInstanceState);
        setToolBar();
        userBeanContent = new LoginUtil(getActivity()).getUserBeanContent();
        setView();
        new GetPublicList().execute();
        new GetReportList().execute();
    }

    /**
     * 當fragment第一次建立時，初始化toolbar
     */
    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("公設報修");

    }

    /**
     * 使用fragment_public_report.xml，建立view
     */
    private void setView() {
        // getView is only non-null after onCreateView has returned the inflated layout, so views
        // are bound here rather than in onCreate.
        rv_list = getView().findViewById(R.id.rv_list);
        sp_public = getView().findViewById(R.id.sp_public);
        et_rp_content = getView().findViewById(R.id.et_rp_content);
        bt_uppic = getView().findViewById(R.id.bt_uppic);
        bt_send = getView().findViewById(R.id.bt_send);
        bt_ep = getView().findViewById(R.id.bt_ep);
        bt_np = getView().findViewById(R.id.bt_np);
        iv_pic = getView().findViewById(R.id.iv_pic);
        progressBar = getView().findViewById(R.id.progressBar);
        tv_no_data = getView().findViewById(R.id.tv_no_data);
        tv_nodata = getView().findViewById(R.id.tv_nodata);

        // All four buttons share this fragment as their listener; onClick tells them apart by view
        // id.
        bt_uppic.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        bt_ep.setOnClickListener(this);
        bt_np.setOnClickListener(this);

    }

    /**
     * 按下報修清單下的「進行中」、「已完成」，查詢相對應的清單
     * 按下「上傳圖片」、「送出」，做動作
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bt_ep:
                // Switching tabs only changes list_status. GetReportList reads it both to
                // highlight the chosen button and as pfr_status in its query.
                list_status="3";
                new GetReportList().execute();
                break;
            case R.id.bt_np:
                list_status="4";
                new GetReportList().execute();
                break;
            case R.id.bt_uppic: // 上傳照片
                pickFromGallery();
                break;
            case R.id.bt_send: // 送出報修
                // An empty description stops here with a toast. No task starts and the photo stays
                // selected.
                if(et_rp_content.getText().length()>0){// 需輸入內容
                    if(selImage.length()>0){ // 有圖片，就上傳圖片
                        // PostImg disables both buttons and chains into SendMsg once it has a
                        // picture number; the direct SendMsg path leaves the buttons enabled.
                        new PostImg().execute();
                    }else {
                        new SendMsg().execute();
                    }

                    // The keyboard is hidden right after the task starts, not when it finishes.
                    hidekeyboard();
                    et_rp_content.clearFocus(); // 清除focus

                }else{
                    Toast.makeText(getContext(), "請輸入留言", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * 設定報修清單
     */
    private void setlist() {
        // Builds a new layout manager and adapter on every call, so each successful GetReportList
        // replaces the whole list. It relies on publicRpBean being non-null, which onPostExecute
        // checks before calling.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        publicRpRecyclerViewAdapter = new PublicRpRecyclerViewAdapter(getContext(), publicRpBean.getContent(),this);

        rv_list.setAdapter(publicRpRecyclerViewAdapter);
    }

    /**
     * 從系統的圖片庫中選取一張圖片,然後把路徑回傳(data.getData)
     * 透過data.getData解析這個路徑取得圖像的位元，然後設定在ImageView當中
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Needs both a successful result and the matching request code; a cancelled pick leaves
        // selImage and the preview unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE) { // 圖片要求
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // Loads the picked image at full size; bmpToBase64 then shows it and shrinks a
                    // copy before encoding. An IOException is only printed, leaving the previous
                    // selection in place.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    bmpToBase64(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 選擇從圖片庫裡選擇圖片時，開啟系統的功能-intent
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // 指定查看的類型
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // 透過startActivityForResult取得回傳資料
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * 依照Options 縮放
     * @param path
     * @return
     */
    private Bitmap getResizedBitmap(String path) {

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;

        final int MAX_SIZE = 2048;
        int powerOf2 = 1;

        while(width > MAX_SIZE){
            width /= 2;
            height /= 2;
            powerOf2 *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = powerOf2;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        float resizeScale = 1.0F;

        if(width > 1024){
            resizeScale = (float)1024 / (float)width;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(resizeScale, resizeScale);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    /**
     * 將bitmap轉乘base64
     * @param bitmap
     */
    private String bmpToBase64(Bitmap bitmap) {
        // The preview is shown from the original bitmap, so the image on screen is not the
        // 480-pixel copy that is uploaded.
        Glide.with(this).load(bitmap).transition(DrawableTransitionOptions.withCrossFade()).centerInside().into(iv_pic); // 顯示圖片
        bitmap = reBitmapSize(bitmap, 480); // 縮圖
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 40 has no effect on the output; only the 480-pixel
        // scaling limits the byte size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, bos);
        byte[] bytes = bos.toByteArray(); // 轉變成為 byte 陣列
        // 轉變成為 Base64
        String value = Base64.encodeToString(bytes, Base64.DEFAULT);
        // Setting selImage is what sends the next report through PostImg; onActivityResult does
        // not use the return value.
        selImage=value;
        return value;
    }

    /**
     * 縮圖，Bitmap縮圖
     * @param bitmap
     * @param maxLength
     * @return
     */
    private Bitmap reBitmapSize(Bitmap bitmap, int maxLength) {
        // Scales the bitmap so its longer side becomes maxLength, keeping the aspect ratio. For
        // example, with maxLength 480 a 1920 by 1080 bitmap gives rate 480/1920 = 0.25 and a 480
        // by 270 result, while a 300 by 200 bitmap is returned unchanged.
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();

        // Both sides must be under the limit to return early. A side exactly equal to maxLength
        // falls through, but rate then stays 1.0 and the check below still returns the original.
        if(realWidth < maxLength && realHeight < maxLength) {
            return bitmap;
        }

        float rate = 1.0F;

        // When the sides are equal, the else branch uses the height, which gives the same rate:
        // for 2000 by 2000 the rate is 480/2000 = 0.24 and the result is 480 by 480.
        if(realWidth > realHeight && realWidth > maxLength) {
            rate = (float)maxLength / (float)realWidth;
        } else if(realHeight > maxLength) {
            rate = (float)maxLength / (float)realHeight;
        }

        if(rate >= 1.0F) {
            return bitmap;
        } else {
            int newWidth = (int)(realWidth * rate);
            int newHeight = (int)(realHeight * rate);

            // A very thin image can truncate one side to zero, which Bitmap.createBitmap rejects.
            // The rate is then recomputed against 1024 instead of maxLength to give a larger
            // result.
            if(newWidth <= 0 || newHeight <= 0) {
                if(realWidth > realHeight && realWidth > maxLength) {
                    rate = (float)1024 / (float)realWidth;
                } else if(realHeight > maxLength) {
                    rate = (float)1024 / (float)realHeight;
                }

                newWidth = (int)(realWidth * rate);
                newHeight = (int)(realHeight * rate);
            }

            // Draws the whole source into a new ARGB_8888 bitmap of the target size; the source
            // bitmap is not recycled here.
            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(newBitmap);

            try {
                localCanvas.drawBitmap(bitmap, new Rect(0, 0, realWidth, realHeight), new Rect(0, 0, newWidth, newHeight), null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return newBitmap;
        }
    }

    /**
     * 離開編輯，就隱藏
     */
    private void hidekeyboard(){
        try{
            // getActivity can be null after detach, and getCurrentFocus can be null when no view
            // has focus. Either exception is caught and only printed, so the keyboard simply stays
            // open.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onSelected(PublicRpBean.Content item, int position) {

    }

    @Override
    public void onClickCallback(PublicRpBean.Content item, int position, String mode) {

    }

    /**
     * 送出報修（不含圖片）
     */
    private class SendMsg extends AsyncTask<Void, Integer, String> {
        /**
         * Parsed server reply. It stays null when the request or parsing fails, which makes
         * onPostExecute skip clearing the description.
         */
        MessageBean messageBean;
        int pf_no=0; // 設施編號
        String rp_content=""; // 報修描述

        @Override
        protected void onPreExecute() {
            // Reads the spinner and the text on the main thread before doInBackground runs. If the
            // facility list has not loaded or nothing is selected, the lookup throws, the
            // exception is printed and pf_no stays 0.
            try{
                pf_no=publicListBean.getContent().get(sp_public.getSelectedItemPosition()).getPfNo();
                rp_content=et_rp_content.getText().toString();
            }catch ( Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {

                // The description is URL-encoded as UTF-8 so characters such as & or spaces do not
                // break the query; pictureNo and the sa number are appended unchanged.
                String path = serverAddress.getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?" +
                        "method=Public_facility_repair_add" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&pf_no=" + pf_no+
                        "&pfr_content="+URLEncoder.encode(rp_content, "UTF-8")+
                        "&pfr_pic_no="+pictureNo+
                        "&sa_no=" + userBeanContent.getSaNo();

                URL url = new URL(path);

                // 嘗試連線3次
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                // A fresh client is built for each task, with 30-second connect and read timeouts,
                // longer than the 20 seconds the list queries use.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // 不記錄含密碼的查詢字串
                Log.d("SendMsg", url.toString().length() + " " + url.getPath());

                Request request = PostQuery.of(path);

                // FirebasePerfOkHttpClient.execute runs the call synchronously and records it for
                // Firebase Performance Monitoring, so it has to stay in doInBackground.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                // A body that is not JSON makes Gson throw, which turns result into error and
                // leaves messageBean null.
                result = response.body().string();
                Log.d("SendMsg", result);

                Gson gson = new Gson();
                Type contactType = new TypeToken<MessageBean>() {
                }.getType();
                messageBean = gson.fromJson(result, contactType);

                // The returned string only marks whether parsing finished; onPostExecute decides
                // by messageBean instead.
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stops if the fragment is no longer attached, before any view is touched.
            if (getContext() == null) return;

            // Only status "1" clears the description; any other reply keeps the text so it can be
            // sent again.
            if (messageBean!= null) {
                if (messageBean.getStatus().equals("1")) {
                    et_rp_content.setText("");
                }
            }

            // The photo preview and selection are reset after every send, whether it succeeded or
            // not, so the next report starts without a picture.
            iv_pic.setImageResource(android.R.color.transparent);
            selImage = "";
            pictureNo = "null";
            // Re-enables the buttons PostImg disabled; on the direct path they were never
            // disabled, so this has no visible effect.
            bt_send.setEnabled(true); // 解除按鈕上鎖
            bt_uppic.setEnabled(true); // 解除按鈕上鎖
            et_rp_content.clearFocus(); // 清除focus
            // Reloads the list for the current list_status so a new report shows up.
            new GetReportList().execute();

        }

    }

    /**
     * 先將圖片上傳，然後回傳pictureno，然後把此no給要報修用，然後再呼叫顯示列表mothed
     */
    private class PostImg extends AsyncTask<Void, Integer, String> {
        /**
         * Holds the upload reply; it stays null after a network or parse failure.
         */
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            bt_send.setEnabled(false); // 將送出按鈕上鎖
            bt_uppic.setEnabled(false); // 將上傳按鈕上鎖
            // Cleared first so that a failed upload never sends a stale picture number.
            pictureNo="null";
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                // Uses a fresh ServerAddress and its picture server rather than the fragment's
                // main server.
                String path = new ServerAddress().getPic_server() + "/wisdomofilefePic";

                URL url = new URL(path);

                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                OkHttpClient client = new OkHttpClient();

                Log.d("PostImg", url.toString().length() + " " + url);
                // The Base64 image goes in the POST body as the single form field pic_no_str, not
                // in the query string.
                RequestBody body = new FormBody.Builder()
                        .add("pic_no_str", selImage).build();

                Request request = new Request.Builder().url(path).addHeader("Content-Type", "plain/text").post(body).build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();
                Log.d("PostImg", result);

                Gson gson = new Gson();
                Type contactType = new TypeToken<PictureNoBean>() {
                }.getType();
                pictureNoBean = gson.fromJson(result, contactType);

                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only a parsed reply moves on. The picture number is stored in the shared field
            // before SendMsg starts, because SendMsg reads pictureNo when it builds its URL. The
            // buttons stay disabled until SendMsg finishes.
            if (result.equals("success") && pictureNoBean != null) {
                pictureNo=pictureNoBean.getPictureno();
                new SendMsg().execute();
            }else{
                // On failure the report is not sent at all. selImage is kept, so the next send
                // tries the upload again.
                pictureNo="null";
                bt_send.setEnabled(true); // 解除按鈕上鎖
                bt_uppic.setEnabled(true); // 解除按鈕上鎖
            }

        }

    }

    /**
     * 取得報修清單，包含進行中、已完成
     */
    private class GetReportList extends AsyncTask<Void, Integer, String> {


        @Override
        protected void onPreExecute() {
            // Shows the progress bar and hides the empty-list text while loading.
            progressBar.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);

            // Marks the active tab: the _now drawable goes on the button that matches list_status,
            // and the plain one on the other.
            if(list_status.equals("3")){
                bt_ep.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.shap_button_vote_now));
                bt_np.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.shap_button_vote));
            }else{
                bt_np.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.shap_button_vote_now));
                bt_ep.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.shap_button_vote));
            }



        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {

                // pfr_status carries list_status, 3 or 4, so the server returns only that group.
                String path = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?" +
                        "method=Public_facility_repair_search" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo()+
                        "&pfr_status=" + list_status;

                URL url = new URL(path);

                // 嘗試連線2次
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(2)
                        .retryInterval(1000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                // 不記錄含密碼的查詢字串
                Log.d("GetReportList", url.getPath() + "");

                // Passes the URL object here, while SendMsg passes the path string to
                // PostQuery.of.
                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();
                Log.d("GetReportList", result);

                Gson gson = new Gson();
                Type annoType = new TypeToken<PublicRpBean>() {
                }.getType();
                // Overwrites the shared field only when parsing succeeds; if the call fails,
                // publicRpBean keeps the previous list.
                publicRpBean = gson.fromJson(result, annoType);

                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The progress bar is hidden whatever the outcome, but a null reply or a status other
            // than "1" leaves the old list on screen.
            progressBar.setVisibility(View.GONE);

            if (publicRpBean != null) {
                Log.d("GetReportList", "公設報修清單：" + publicRpBean.getMessage());
                if (publicRpBean.getStatus().equals("1")) { // 公設報修清單
                    Log.d(TAG, "publicRpBean " + publicRpBean.getContent().size());

                    // An empty content list still goes through setlist, so the old rows are
                    // replaced by an empty list and tv_no_data shows.
                    if (publicRpBean.getContent().size() == 0) {
                        tv_no_data.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_data.setVisibility(View.GONE);
                    }

                    setlist();

                }
            }
        }

    }

    /**
     * 取得可報修設施名單，存到spinner
     */
    private class GetPublicList extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {

                // type=1 is a fixed value sent with every facility list request.
                String path = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?" +
                        "method=Public_list" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&type=1";

                URL url = new URL(path);

                // 嘗試連線2次
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(2)
                        .retryInterval(1000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                // 不記錄含密碼的查詢字串
                Log.d("GetPublicList", url.getPath() + "");

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();
                Log.d("GetPublicList", result);

                Gson gson = new Gson();
                Type annoType = new TypeToken<PublicListBean>() {
                }.getType();
                // Stored in the shared field that SendMsg later indexes by spinner position, so
                // the spinner order and this list must match.
                publicListBean = gson.fromJson(result, annoType);

                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all view work once the fragment has left its activity.
            if (getActivity() == null) return;

            if (publicListBean != null) {
                Log.d("GetPublicList", "公設：" + publicListBean.getMessage());
                if (publicListBean.getStatus().equals("1")) { // 可報修設施名單

                    // The spinner rows come from the same content list that SendMsg reads pf
                    // numbers from, which keeps the positions aligned.
                    ArrayAdapter adapter = new ArrayAdapterSpn(getActivity(), R.layout.item_sp_public, publicListBean.getContent(), sp_public);
                    sp_public.setAdapter(adapter);


                }

            }
        }

    }


}
