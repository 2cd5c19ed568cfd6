/*
 * Lets the user write a message-board post with a title, a body, a public or private choice and an
 * optional image taken from the gallery or the camera, and then sends it. A picked image is shown
 * in a preview, scaled so its longer side is at most 640 px, compressed to PNG and kept as Base64
 * text in selImage. The toolbar's publish item always starts PostImg first, which posts selImage
 * to the picture server and stores the returned number in pictureNo. PostImg's onPostExecute then
 * starts SendMsg, which sends the text fields, account fields, pictureNo and direct_message and
 * parses a MessageBean. On status "1" the host's PostCallBack runs and the fragment pops itself
 * off the back stack; a failure hides the spinner and shows a toast.
 */
package net.brinotor.app_apartment2_android;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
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

public class MsgPostFragment extends Fragment implements RadioButton.OnCheckedChangeListener,View.OnClickListener {
    /**
     * Request codes for the thumbnail camera intent and the full-size capture written to a file;
     * CAMERA_REQUEST_CODE also serves as the permission request code and as the source id that
     * routes a preview to iv_pic_camera.
     */
    static final int CAMERA_REQUEST_CODE = 100;
    static final int CAMERA_REQUEST_CODE_FULL = 101;

    private String TAG = "MsgPostFragment";
    private View view_root,view_sel_pic,view_sel_camera;
    private ImageView iv_pic,iv_pic_camera;
    private ProgressBar pb_loading;
    private EditText et_title,et_msg;
    private RadioButton rb_msg_public,rb_msg_private;
    /**
     * Request code for the gallery picker; bmpToBase64 also receives it as the source id that
     * routes the preview to iv_pic.
     */
    private int GALLERY_REQUEST_CODE = 200;
    /**
     * Absolute path of the temp file made by createImageFile; setPic decodes from it when the
     * full-size capture returns, so it has to be set before the camera activity starts.
     */
    private String currentPhotoPath;
    private UserBean.Content userBeanContent;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Base64 PNG of the most recently picked image, written by bmpToBase64 and posted by PostImg;
     * if no image was picked it stays empty and PostImg still posts the empty field.
     */
    private String selImage = "";
    /**
     * Picture number issued by the picture server; PostImg clears it before each upload and
     * SendMsg appends it without encoding as pic_no.
     */
    private String pictureNo = "";
    /**
     * Sent as direct_message; SendMsg.onPreExecute sets it to "F" when the public button is
     * checked and to "T" otherwise.
     */
    private String direct_message = "F";
    private Toolbar toolbar;

    /**
     * Host receiver for a successful post; it should be set before the user can publish, because
     * SendMsg.onPostExecute invokes it on the success path.
     */
    private PostCallBack postCallBack;
    public void setPostCallBack(PostCallBack postCallBack) {
        this.postCallBack = postCallBack;
    }
    /**
     * Implemented by the host to react once a post is accepted; it is invoked before this fragment
     * pops itself off the back stack.
     */
    interface PostCallBack{
        void postReturn();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_NOTHING stops the host window from resizing or panning when the keyboard opens;
        // it changes the activity's window, and this fragment does not restore it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        View rootView = inflater.inflate(R.layout.fragment_msg_post,container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The logged-in user's account fields are loaded first because SendMsg reads them to build
        // its query; view and toolbar setup follow because they need getView() and the activity's
        // toolbar to exist.
        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        setToolBar();
        setView();
    }

    private void setToolBar() {
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = compatActivity.getSupportActionBar();
        // Title shown while composing; onDestroy puts back the board title and clears the menu
        // inflated below.
        actionBar.setTitle("建立留言");

        toolbar = getActivity().findViewById(R.id.toolbar);
        // Adds the post menu to the activity's shared toolbar; onDestroy clears it again so later
        // visits do not add the items a second time.
        toolbar.inflateMenu(R.menu.toolbar_menu_add_post);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Menu items are matched by their displayed title text, not by id, so changing
                // that title in resources means this case no longer matches.
                switch (item.getTitle().toString()) {
                    case "發布":
                        // Title and body must both be non-empty, while the image is optional; the
                        // spinner shown here stays until PostImg or SendMsg hides it in
                        // onPostExecute.
                        if (et_title.getText().length() > 0 && et_msg.getText().length()>0)
                        {
                            new PostImg().execute();
                            hidekeyboard();
                            et_title.clearFocus();
                            pb_loading.setVisibility(View.VISIBLE);
                        }
                        else {
                            Toast.makeText(getContext(),"請輸入留言",Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while restoring the toolbar, such as a missing support action bar, is caught
        // and only logged.
        try {
            AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = compatActivity.getSupportActionBar();
            actionBar.setTitle("留言版");
            if(toolbar!=null) {
                toolbar.getMenu().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up views in the inflated layout and registers this fragment as the click and
     * checked-change listener; it needs getView(), so it can only run after onCreateView.
     */
    private void setView() {
        view_root = getView().findViewById(R.id.root_view);
        view_sel_pic = getView().findViewById(R.id.view_sel_photo);
        view_sel_camera = getView().findViewById(R.id.view_sel_camera);
        iv_pic = getView().findViewById(R.id.iv_pic);
        iv_pic_camera = getView().findViewById(R.id.iv_pic_camera);
        et_title = getView().findViewById(R.id.et_title);
        et_msg = getView().findViewById(R.id.et_msg);
        rb_msg_public = getView().findViewById(R.id.rb_msg_public);
        rb_msg_private = getView().findViewById(R.id.rb_msg_private);
        pb_loading = getView().findViewById(R.id.pb_loading);
        view_sel_pic.setOnClickListener(this);
        view_sel_camera.setOnClickListener(this);
        rb_msg_public.setOnCheckedChangeListener(this);
        rb_msg_private.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The gallery and camera tiles both route here; clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.view_sel_photo:
                pickFromGallery();
                break;
            case R.id.view_sel_camera:
                pickFormCamera();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two RadioButtons are kept exclusive by hand: checking one unchecks the other, and
        // the callback that follows has isChecked false, so it does nothing and no loop occurs.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.rb_msg_public:
                    if(rb_msg_private.isChecked())
                    {
                        rb_msg_private.setChecked(false);
                    }
                    break;

                case R.id.rb_msg_private:
                    if(rb_msg_public.isChecked())
                    {
                        rb_msg_public.setChecked(false);
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so any earlier preview and selImage stay as
        // they were.
        if (resultCode == RESULT_OK) {
            if(requestCode==GALLERY_REQUEST_CODE){
                // A gallery pick is decoded at full size through the content resolver and then
                // handed to bmpToBase64 with the gallery id; a read failure is only logged.
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    // Load image to an imageView by Android previous Bitmap Operation
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                        bmpToBase64(bitmap, GALLERY_REQUEST_CODE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(requestCode==CAMERA_REQUEST_CODE){
                // Thumbnail capture, started from the permission callback: the camera returns a
                // small bitmap in the "data" extra and writes no file.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                bmpToBase64(bitmap,CAMERA_REQUEST_CODE);
            }
            else if(requestCode==CAMERA_REQUEST_CODE_FULL){
                // Full-size capture: the camera wrote to currentPhotoPath, setPic decodes that
                // file downsampled, and CAMERA_REQUEST_CODE is passed so the preview goes to
                // iv_pic_camera.
                Log.d(TAG,"currentPhotoPath = "+currentPhotoPath);
                Bitmap bitmap = setPic();
                bmpToBase64(bitmap,CAMERA_REQUEST_CODE);

            }
        }
    }
    private void hidekeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus; the resulting exception is
            // caught and only logged.
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    private void pickFormCamera() {
        // With camera permission the full-size file flow runs; otherwise a permission request is
        // made, and if it is granted onRequestPermissionsResult starts the thumbnail flow.
        if(hasCameraPermission()){
            try {
                takeFullSizePhoto();

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            requestCameraPermission();
        }
    }
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // CAMERA_REQUEST_CODE is reused as the permission request code so
        // onRequestPermissionsResult can match it.
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                CAMERA_REQUEST_CODE);
    }
    private void requestEXTERNALPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case CAMERA_REQUEST_CODE:
                // A grant starts ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT, so the result comes
                // back as a thumbnail under CAMERA_REQUEST_CODE; a denial does nothing, and a
                // missing camera app is swallowed.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    private void takeFullSizePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the temp file into a content URI that the camera app can
                // write to; getUriForFile throws IllegalArgumentException if the authority string
                // does not match a provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "net.brinotor.app_apartment_android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result arrives under CAMERA_REQUEST_CODE_FULL, with the image in the file
                // and not in the returned intent.
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE_FULL);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TAIWAN).format(new Date());
        // The prefix is JPEG_ plus a yyyyMMdd_HHmmss timestamp; createTempFile adds a unique part
        // before .jpg, so two shots taken in the same second do not collide.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is unavailable, and createTempFile
        // then falls back to the default temp directory.
        File storageDir = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Stored so that onActivityResult can find the captured file once the camera returns.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Clears both previews and then loads the bitmap into the one that matches sourceId, so only
     * one preview shows; it then scales the image to a 640 bound, PNG-encodes it and stores the
     * Base64 text in selImage, which it also returns.
     */
    private String bmpToBase64(Bitmap bitmap, int sourceId) {
        iv_pic.setImageDrawable(null);
        iv_pic_camera.setImageDrawable(null);

        if(sourceId==GALLERY_REQUEST_CODE) {
            Glide.with(this)
                    .load(bitmap)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .into(iv_pic);
        }
        else if(sourceId==CAMERA_REQUEST_CODE){
            Glide.with(this)
                    .load(bitmap)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .into(iv_pic_camera);
        }
        // Glide was handed the original bitmap, so the preview shows full resolution while only
        // the encoded upload uses the scaled copy.
        bitmap = reBitmapSize(bitmap,640);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,40,stream);
        byte[] img = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks every 76 characters; FormBody URL-encodes them along
        // with the rest of the field.
        selImage = Base64.encodeToString(img,Base64.DEFAULT);
        return selImage;
    }

    /**
     * Returns a bitmap whose longer side is at most max and keeps the aspect ratio: 1280x960 with
     * max 640 scales by 0.5 to 640x480, 800x800 takes the height branch and becomes 640x640, and
     * 640x480 ends with scale 1 and is returned as is.
     */
    private Bitmap reBitmapSize(Bitmap bitmap,int max) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        /* 如果比640還小就不用處理 */
        if (width<max && height<max) {
            return bitmap;
        }

        /* 調整尺寸 */
        /* 寬大於max */
        float sizeScale = 1;
        if (width>height && width>max){
            sizeScale = (float) max/(float) width;
        }
        /* 高大於max */
        else if (height>max){
            sizeScale = (float) max/(float) height;
        }

        /* 不用轉了嘛 */
        if(sizeScale>=1)
        {
            return bitmap;
        }

        /* 轉換 */
        int newWidth = (int) (width*sizeScale);
        int newHeight = (int) (height*sizeScale);

        /* 避免小數導致轉不出來 */
        if(newWidth<=0 || newHeight<=0)
        {
            // Retries with a 1024 bound in place of max: 6400x8 at max 640 scales by 0.1 to 640x0,
            // then by 0.16 to 1024x1.
            if (width>height && width>max){
                sizeScale = (float) 1024/(float) width;
            }
            /* 高大於max */
            else if (height>max){
                sizeScale = (float) 1024/(float) height;
            }
            newWidth = (int) (width*sizeScale);
            newHeight = (int) (height*sizeScale);
        }

        /* 這行的意思是Alpha, Red, Green, Blue.*/
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth,newHeight,Bitmap.Config.ARGB_8888);
        // Draws the whole source rectangle into the smaller destination rectangle, so the canvas
        // does the scaling; if drawing throws, the blank ARGB_8888 bitmap is still returned and
        // gets encoded.
        Canvas canvas = new Canvas(scaledBitmap);

        try {
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, width,height),
                    new Rect(0, 0, newWidth,newHeight),null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return scaledBitmap;
    }


    /**
     * Decodes currentPhotoPath in two passes: the first reads only the size, the second applies a
     * whole-number inSampleSize. A 4032x3024 photo gives min(5,4)=4 and decodes at about 1008x756,
     * while a photo under 720 on either side uses factor 1.
     */
    private Bitmap setPic() {
        // Get the dimensions of the View
        int targetW = 720;
        int targetH = 720;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.max(1, Math.min(photoW / targetW, photoH / targetH));

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        return bitmap;
    }

    /**
     * Second publishing step, started by PostImg: it reads the form on the UI thread, sends it
     * with the account fields and pictureNo, and parses the reply into messageBean.
     */
    private class SendMsg extends AsyncTask<Void, Integer, String> {

        String title = "";
        String msg = "";

        MessageBean messageBean;

        @Override
        protected void onPreExecute() {
            // The views are read here because doInBackground runs off the main thread and must not
            // touch them.
            title = et_title.getText().toString();
            msg = et_msg.getText().toString();
            if(rb_msg_public.isChecked()){
                direct_message = "F";
            }
            else {
                direct_message = "T";
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Title and body are URL-encoded as UTF-8 and the login fields go through
                // PostQuery.enc; pictureNo, sa_no and direct_message are appended unchanged.
                String url = serverAddress.getServer() + "/Wisdomoflife_app_Web/message_boardAction.do?" +
                        "method=Message_board_Add" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&messag_borad_title=" + URLEncoder.encode(title, "UTF-8") +
                        "&messag_borad_str=" + URLEncoder.encode(msg, "UTF-8") +

                        "&pic_no=" + pictureNo +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&direct_message=" + direct_message;
                        ;
                URL httpUrl = new URL(url);
                //MyOkHttpRetryInterceptor 判斷伺服器是否連接的上 與retry機制
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3).retryInterval(3000).build();
                // The client retries failed connections, adds the interceptor built above with 3
                // executions and a 3000 interval, and uses 30-second connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SendMsg",httpUrl.toString().length()+" "+httpUrl.getPath());
                // The request is built by PostQuery.of(url); httpUrl only feeds the log line
                // above.
                Request request = PostQuery.of(url);
                // FirebasePerfOkHttpClient.execute runs the call synchronously on this background
                // thread and records it for Firebase Performance Monitoring.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                String dataJson = response.body().string();
                Log.d("SendMsg",dataJson);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() { }.getType();
                // Any exception, including a body that is not JSON, is logged and gives "error"
                // with messageBean left null; onPostExecute checks messageBean, not the returned
                // string.
                messageBean = gson.fromJson(dataJson,type);

            }catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
                return "success";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Status "1" marks success; the form is cleared before the failure check below.
            if(messageBean!=null) {
                if (messageBean.getStatus().equals("1")) {
                    et_title.setText("");
                    et_msg.setText("");
                }
            }
            if ((messageBean == null || !messageBean.getStatus().equals("1")) && isAdded()) {
                //發布失敗：留在此頁並提示
                pb_loading.setVisibility(View.GONE);
                // The server's own message is shown when a reply was parsed; the fixed
                // connection-error text is shown when nothing was parsed.
                Toast.makeText(getContext(), messageBean == null ? "連線錯誤，請稍後再試!" : messageBean.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Success path: notify the host, clear the gallery preview and focus, hide the
            // spinner, then pop this fragment if it is still attached, which removes it and so
            // leads to onDestroy resetting the toolbar.
            postCallBack.postReturn();
            iv_pic.setImageResource(android.R.color.transparent);
            et_title.clearFocus();
            et_msg.clearFocus();
            pb_loading.setVisibility(View.GONE);
            if (isAdded()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * First publishing step: posts selImage as the form field pic_no_str to the picture server,
     * parses a PictureNoBean, and on success passes its number on to SendMsg.
     */
    private class PostImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;
        @Override
        protected void onPreExecute() {
            // Clearing the number before uploading means a failed upload cannot reuse the number
            // from an earlier post.
            pictureNo = "";
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = "" + new ServerAddress().getPic_server();
                URL httpUrl = new URL(url);
                //MyOkHttpRetryInterceptor 判斷伺服器是否連接的上 與retry機制
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3).retryInterval(3000).build();
                OkHttpClient client = new OkHttpClient();
                Log.d("PostImg",httpUrl.toString().length()+" "+httpUrl);

                RequestBody requestBody = new FormBody.Builder()
                        .add("pic_no_str", selImage)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "plain/text")
                        .post(requestBody)
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String dataJson = response.body().string();
                Log.d("PostImg",dataJson);
                Gson gson = new Gson();
                Type type = new TypeToken<PictureNoBean>() { }.getType();
                pictureNoBean = gson.fromJson(dataJson,type);
                // "success" only means a reply was read and parsed without an exception; no status
                // field inside PictureNoBean is checked here.
                return "success";
            }catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equals("success")) {
                // Stores the server-issued number and chains SendMsg, whose onPostExecute then
                // hides the spinner or leaves the page.
                pictureNo = pictureNoBean.getPictureno();
                new SendMsg().execute();
            }
            else if (isAdded()) {
                // A failed upload ends the attempt here: SendMsg is never started, and the form
                // keeps its contents for a retry.
                pb_loading.setVisibility(View.GONE);
                Toast.makeText(getContext(),"連線錯誤，請稍後再試!",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
