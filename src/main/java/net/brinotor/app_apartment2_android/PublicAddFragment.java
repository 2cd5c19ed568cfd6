/*
 * Shows a form for creating or editing one shared facility: a name, start and end times, a coin
 * amount, an enabled switch and one picture. The fragment arguments choose "new" or "edit" mode,
 * and edit mode fills the form from a serialized PublicListBean.Content. A picture taken from the
 * gallery or the camera is scaled down, encoded as PNG, and kept as Base64 text in selImage. The
 * toolbar's publish or modify item runs PostImg, which uploads selImage and stores the returned
 * number in pictureNo. PostImg then starts SendMsg or EditPublic, which send the form with that
 * number; success notifies postCallBack and pops the back stack, and any failure goes through
 * notSaved.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Uses onActivityCreated rather than onCreateView for setup, because setView looks views up
 * through getView(), which is only non-null once the inflated layout has been returned.
 */
public class PublicAddFragment extends Fragment implements View.OnClickListener {
    private View view_root;
    private View view_sel_pic;
    private View view_sel_camera;
    private ImageView iv_pic;
    private ImageView iv_pic_camera;
    private ImageView iv_pic_big;
    private EditText et_title;

    private TextView tv_sddate_title, tv_eddate_title;
    private TextView tv_sddate, tv_eddate;

    private EditText et_coin;

    private Switch mSwitch;

    private String TAG = "AnnoPostFragment";
    /**
     * Identifies gallery results in onActivityResult and also selects the gallery branch in
     * bmpToBase64.
     */
    private int GALLERY_REQUEST_CODE = 200;
    /**
     * Used for two things: as the permission request code in requestCameraPermission, and as the
     * type bmpToBase64 receives for any camera picture.
     */
    static final int CAMERA_REQUEST_CODE = 100;
    /**
     * Request code for the full-size capture that writes into the file made by createImageFile.
     */
    static final int CAMERA_REQUEST_CODE_FULL = 101;
    /**
     * Set by createImageFile before the camera starts, and read by setPic when the result arrives,
     * so it must survive until then.
     */
    private String currentPhotoPath;

    /**
     * Called without a null check after every successful save, so it must be set before the user
     * can publish.
     */
    private PostCallBack postCallBack;

    private UserBean.Content userBeanContent;

    private ProgressBar pb_loading;
    private Toolbar toolbar;

    /**
     * Only "new" and "edit" have effects: they choose the toolbar title and menu, whether setData
     * runs, and which request PostImg starts; any other value gives no menu and no save.
     */
    private String tag_post_mode = "new";//new edit
    /**
     * Read only in edit mode, by setData and for the pf_no parameter of EditPublic, so edit mode
     * requires a "content" argument.
     */
    private PublicListBean.Content content;

    /**
     * Supplies the base server address and login type used by SendMsg and EditPublic.
     */
    private ServerAddress serverAddress = new ServerAddress();

    public void setPostCallBack(PostCallBack postCallBack) {
        this.postCallBack = postCallBack;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With pan mode the window slides up to keep the focused field above the keyboard instead
        // of being resized.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return inflater.inflate(R.layout.fragment_public_add, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing POST_MODE falls back to "new", so a fragment without arguments opens an
            // empty create form.
            tag_post_mode = bundle.getString("POST_MODE", "new");
            content = (PublicListBean.Content) bundle.getSerializable("content");
        }

        // The signed-in user's mobile number, password, ac_no and sa_no are read from here when
        // the requests are built.
        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        setToolBar();
        setView();
        // setData must follow setView because it writes into the views that setView looks up.
        if (tag_post_mode.equals("edit")) {
            setData(content);
        }
    }

    /**
     * Fills the form from an existing record; getPfEnabled and getPicData must be non-null, or the
     * comparisons below throw.
     */
    private void setData(PublicListBean.Content content) {
        et_title.setText(content.getPfName());

        tv_sddate.setText(content.getPfStime());
        tv_eddate.setText(content.getPfEtime());

        // Concatenating with an empty string turns the coin value into text whatever its type.
        et_coin.setText(content.getPfCoin()+"");

        // Only the exact value "T" turns the switch on; anything else leaves it off, matching what
        // getEnable sends back.
        if (content.getPfEnabled().equals("T")) {
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
        }
        // A picture is shown only when the stored Base64 is longer than five characters. Copying
        // it into selImage means that saving without picking a new picture uploads the same image
        // again.
        if (content.getPicData().length()>5) {
            Bitmap bitmap = base64ToBmp(content.getPicData());
            iv_pic_big.setImageBitmap(bitmap);
            selImage = content.getPicData();
        }
    }


    /**
     * Uses the activity's shared toolbar, so the menu inflated here stays there until onDestroy
     * clears it.
     */
    private void setToolBar() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        if (tag_post_mode.equals("new")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("新增公設");
            toolbar.inflateMenu(R.menu.toolbar_menu_add_post);
        } else if (tag_post_mode.equals("edit")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("編輯公設");
            toolbar.inflateMenu(R.menu.toolbar_menu_edit_post);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Menu items are matched by their title text, so the titles in both menu resources
                // must equal these case labels exactly. Both labels behave the same; the mode
                // decides later which request is sent.
                switch (menuItem.getTitle().toString()) {
                    case "發布":
                        if (et_title.getText().length() > 0) {
                            // Only the name is required; the times and coin are sent as typed,
                            // even if empty. The progress bar shown here stays up until
                            // onPostExecute or notSaved hides it.
                            new PostImg().execute();
                            hidekeyboard();
                            et_title.clearFocus();
                            pb_loading.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(getContext(), "請輸入公設名稱", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "修改":
                        if (et_title.getText().length() > 0) {
                            new PostImg().execute();
                            hidekeyboard();
                            et_title.clearFocus();
                            pb_loading.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getContext(), "請輸入公設名稱", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                // Returning false leaves the click unconsumed, so other listeners may still handle
                // it.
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

    /**
     * The toolbar belongs to the activity and outlives this fragment, so the title is reset and
     * the inflated items are removed here. Any exception, such as an activity that is already
     * gone, is printed and ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("社區公告");
            if (toolbar != null) {
                toolbar.getMenu().clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view the other methods use; the click listeners registered here all feed
     * onClick.
     */
    private void setView() {
        view_root = getView().findViewById(R.id.root_view);
        view_sel_pic = getView().findViewById(R.id.view_sel_photo);
        view_sel_camera = getView().findViewById(R.id.view_sel_camera);
        iv_pic = getView().findViewById(R.id.iv_pic);
        iv_pic_camera = getView().findViewById(R.id.iv_pic_camera);
        iv_pic_big = getView().findViewById(R.id.iv_pic_big);
        mSwitch = getView().findViewById(R.id.switch1);
        et_title = getView().findViewById(R.id.et_title);
        pb_loading = getView().findViewById(R.id.pb_loading);


        tv_sddate_title = getView().findViewById(R.id.tv_sddate_title);
        tv_sddate = getView().findViewById(R.id.tv_sddate);
        tv_eddate_title = getView().findViewById(R.id.tv_eddate_title);
        tv_eddate = getView().findViewById(R.id.tv_eddate);

        et_coin = getView().findViewById(R.id.et_coin);


        view_sel_pic.setOnClickListener(this);
        view_sel_camera.setOnClickListener(this);
        tv_sddate_title.setOnClickListener(this);
        tv_eddate_title.setOnClickListener(this);
        tv_eddate.setOnClickListener(this);
        tv_sddate.setOnClickListener(this);

        tv_eddate_title.setVisibility(View.VISIBLE);
        tv_eddate.setVisibility(View.VISIBLE);
        // New records start enabled ("T"); setData may then change this in edit mode.
        mSwitch.setChecked(true);
    }

    /**
     * Each title label and its value text open the same picker. "SDATE" or "EDATE" tells the
     * listener which TextView receives the chosen time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_sel_photo:
                pickFromGallery();
                break;
            case R.id.view_sel_camera:
                pickFormCamera();
                break;
            case R.id.tv_sddate_title:
                showTimePickDialog("SDATE");
                break;
            case R.id.tv_sddate:
                showTimePickDialog("SDATE");
                break;
            case R.id.tv_eddate_title:
                showTimePickDialog("EDATE");
                break;
            case R.id.tv_eddate:
                showTimePickDialog("EDATE");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled, so a cancelled pick or capture leaves the previous selImage
        // and preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {
                Uri uri = intent.getData();
                if (uri != null) {
                    try {
                        // Loads the picked image at full resolution; bmpToBase64 scales it down
                        // afterwards.
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        bmpToBase64(bmp, GALLERY_REQUEST_CODE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                bmpToBase64(bmp, CAMERA_REQUEST_CODE);
            } else if (requestCode == CAMERA_REQUEST_CODE_FULL) {
                Log.d(TAG, "currentPhotoPath = " + currentPhotoPath);
                // setPic decodes the file the camera just wrote. It is passed on with
                // CAMERA_REQUEST_CODE so bmpToBase64 takes its camera branch.
                Bitmap bitmap = setPic();
                bmpToBase64(bitmap, CAMERA_REQUEST_CODE);
            }

        }
    }

    /**
     * getCurrentFocus() can be null when nothing has focus; the catch then absorbs the exception
     * and the keyboard stays as it is.
     */
    private void hidekeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Month values from Calendar and DatePicker start at 0, hence the +1. Parts are not
     * zero-padded, so month index 2 and day 5 give "YYYY-3-5".
     */
    private void showDatePickDialog(final String type) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                String date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(dayOfMonth);
                Log.d(TAG, "showDatePickDialog() " + date);

                if (type.equals("SDATE")) {
                    tv_sddate.setText(date);
                } else if (type.equals("EDATE")) {
                    tv_eddate.setText(date);
                }

            }
        }, year, month, day);
        datePickerDialog.show();
    }

    private void showTimePickDialog(final String type) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The dialog opens at 12:00 in 24-hour mode, not at the hour and minute read above.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The hour is unpadded and the minute is padded to two digits: 9 and 5 give
                // "9:05", 14 and 30 give "14:30".
                String date = String.valueOf(hourOfDay) + ":" + String.format("%02d", minute);
                if (type.equals("SDATE")) {
                    tv_sddate.setText(date);
                } else if (type.equals("EDATE")) {
                    tv_eddate.setText(date);
                }

            }
        }, 12, 0, true);
        timePickerDialog.show();

    }

    /**
     * Builds today's date in the same unpadded year-month-day format that showDatePickDialog uses.
     */
    private String getNowDate() {
        String date;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(day);
        Log.d(TAG, "getNowDate() " + date);
        return date;
    }

    /**
     * The MIME extra limits the chooser to JPEG and PNG. The result comes back to onActivityResult
     * under GALLERY_REQUEST_CODE.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * Holds the Base64 PNG that PostImg uploads. It stays empty until a picture is picked or
     * loaded by setData, and the empty string is still posted in that case.
     */
    private String selImage = "";

    /**
     * bmp must be non-null. The full bitmap goes to the large preview and the small icons are
     * blanked; only the scaled copy is encoded and kept.
     */
    private String bmpToBase64(Bitmap bmp, int type) {
        iv_pic.setImageDrawable(null);
        iv_pic_camera.setImageDrawable(null);
        if (type == GALLERY_REQUEST_CODE) {
            Glide.with(this)
                    .load(bmp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .into(iv_pic_big);
        } else if (type == CAMERA_REQUEST_CODE) {
            Glide.with(this)
                    .load(bmp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .into(iv_pic_big);
        }

        // Caps the longer side at 640 pixels before encoding, which keeps the upload body small.
        Bitmap scaled = reBitmapSize(bmp, 640);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 40 does not change the output.
        scaled.compress(Bitmap.CompressFormat.PNG, 40, stream);

        byte[] bitmapBytes = stream.toByteArray();
        // DEFAULT inserts line breaks into the Base64 text; base64ToBmp decodes with the same
        // flag.
        String base64Str = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        selImage = base64Str;
        return base64Str;
    }

    /**
     * Returns the input unchanged when both sides are below size. Otherwise it draws a copy whose
     * longer side equals size, keeping the aspect ratio. For example, 1920x1080 at 640 scales by
     * 0.333 to 640x360, and 1000x2000 scales by 0.32 to 320x640.
     */
    private Bitmap reBitmapSize(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width >= size || height >= size) {
            //要縮放的尺寸
            int newWidth = size;
            int newHeight = size;

            //計算縮放比例
            float scaleWidth;
            float scaleHeight;

            // When the longer side is exactly size, for example 640x300, the scale stays 1 and the
            // original bitmap is returned below.
            if (width > height) {
                if (width <= size) {
                    scaleWidth = 1;
                    scaleHeight = 1;
                } else {
                    scaleWidth = (newWidth) / (float) (width);
                    scaleHeight = (newWidth) / (float) (width);
                }
            } else {
                if (height <= size) {
                    scaleWidth = 1;
                    scaleHeight = 1;
                } else {
                    scaleWidth = (newHeight) / (float) (height);
                    scaleHeight = (newHeight) / (float) (height);
                }
            }


            if (scaleHeight < 1.0) {
                int newWidth2 = (int) (scaleWidth * width);
                int newHeight2 = (int) (scaleHeight * height);

                //縮放後尺寸為 0 時改以 1024 為基準重新計算
                if (newWidth2 <= 0 || newHeight2 <= 0) {
                    // Handles very thin images whose short side truncates to 0. The longer side is
                    // then targeted at 1024: 2000x2 gives 640x0 at 0.32, but 1024x1 at 0.512.
                    if (width > height && width > size) {
                        scaleWidth = 1024 / (float) (width);
                        scaleHeight = 1024 / (float) (width);
                    } else if (height > size) {
                        scaleWidth = 1024 / (float) (height);
                        scaleHeight = 1024 / (float) (height);
                    }
                    newWidth2 = (int) (scaleWidth * width);
                    newHeight2 = (int) (scaleHeight * height);
                }


                //得到新的圖片
                Bitmap newbm = Bitmap.createBitmap(newWidth2, newHeight2, Bitmap.Config.ARGB_8888);
                // The source rectangle covers the whole input and the destination the whole new
                // bitmap, so drawing does the scaling. A drawing error is printed, and the
                // possibly blank bitmap is still returned.
                Canvas c = new Canvas(newbm);
                try {
                    c.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, newWidth2, newHeight2), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return newbm;
            }
        }

        return bitmap;
    }

    /**
     * Without the camera permission it asks for it, and onRequestPermissionsResult calls back here
     * once it is granted. A missing camera app is caught and printed without any message to the
     * user.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private void pickFormCamera() {
        if (hasCameraPermission()) {
            try {
                pickFormCamera_();
            } catch (ActivityNotFoundException exception) {
                exception.printStackTrace();
            }

        } else requestCameraPermission();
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
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }


    private void requestEXTERNALPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }


    /**
     * On a grant it calls pickFormCamera again, which now passes the check and starts the capture.
     * A denial does nothing; other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // 使用者允許後才開相機，與已有權限時一樣拍全尺寸照片
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFormCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @SuppressLint("QueryPermissionsNeeded")
    private void pickFormCamera_() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Continues only when some app can handle the capture intent; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The camera writes the full photo to this file through a content URI. getUriForFile
            // needs a provider declared with this exact authority whose paths cover the pictures
            // directory.
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(),
                                "net.brinotor.app_apartment_android.fileprovider",
                                photoFile));
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE_FULL);
            }
        }
    }


    /**
     * Creates an empty uniquely named .jpg file in the app's external pictures folder, and records
     * its path for setPic.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TAIWAN).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number between the prefix and the suffix, so two shots in
        // the same second still get separate files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Decodes twice: once reading only the bounds, then again with a sample factor near a
     * 720-pixel target. For a 4032x3024 photo the integer ratios are 5 and 4, so the factor is 4,
     * giving about 1008x756. The result returns null if the file cannot be decoded.
     */
    private Bitmap setPic() {
        // Target size used to pick the sample factor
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
        // Decode the image file into a downsampled Bitmap
        bmOptions.inJustDecodeBounds = false;
        // The smaller ratio is used so neither side drops below the target, and the factor is
        // never below 1, so small photos decode at full size.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        return bitmap;
    }


    /**
     * The host receives this after a successful create or edit, just before the fragment pops
     * itself off the back stack.
     */
    interface PostCallBack {
        void postReturn();
    }

    /**
     * Sends the create request once PostImg has set pictureNo. The outcome is decided by
     * messageBean, not by the returned "success" or "error" string.
     */
    private class SendMsg extends AsyncTask<Void, Integer, String> {
        String title = "";
        String msg = "";
        String pf_sDate = "";
        String pf_eDate = "";
        String pf_coin = "";
        MessageBean messageBean;

        /**
         * Reads the views on the UI thread so that doInBackground works only with these copied
         * strings.
         */
        @Override
        protected void onPreExecute() {
            title = et_title.getText().toString();
            pf_sDate = tv_sddate.getText().toString();
            pf_eDate = tv_eddate.getText().toString();
            pf_coin = et_coin.getText().toString();


        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(serverAddress.getServer());
                stringBuffer.append("/Wisdomoflife_app_Web/Public_facilityAction.do?");
                stringBuffer.append("method=manageAppendPublicFacility");
                // Credentials go through PostQuery.enc. Only the name is URL-encoded here; the
                // times, the coin and pictureNo are appended as they are.
                stringBuffer.append("&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()));
                stringBuffer.append("&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()));
                stringBuffer.append("&login_type=" + serverAddress.getLogin_type());

                stringBuffer.append("&pf_name=" + URLEncoder.encode(title, "UTF-8"));
                stringBuffer.append("&pf_stime=" + pf_sDate);
                stringBuffer.append("&pf_etime=" + pf_eDate);
                stringBuffer.append("&pf_pic_no=" + pictureNo);
                stringBuffer.append("&ac_no=" + userBeanContent.getAcNo());
                stringBuffer.append("&sa_no=" + userBeanContent.getSaNo());
                stringBuffer.append("&coin=" + pf_coin);
                stringBuffer.append("&pf_enabled=" + getEnable());

                // Building the URL also checks the string, so a malformed address ends in the
                // catch with messageBean left null.
                URL url = new URL(stringBuffer.toString());

                int retryCount = 3;
                long retryInterval = 3000;
                // Up to three attempts, three seconds apart, on a client with 30-second connect
                // and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(retryCount).retryInterval(retryInterval).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().
                        retryOnConnectionFailure(true).
                        addInterceptor(myOkHttpRetryInterceptor).
                        connectTimeout(30, TimeUnit.SECONDS).
                        readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SendMsg", String.valueOf(url.toString().length()));

                okhttp3.Request request = PostQuery.of(stringBuffer.toString());
                Call call = okHttpClient.newCall(request);
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(call);
                String result = response.body().string();
                Log.d("SendMsg", result);

                Gson gson = new Gson();
                // An empty body makes Gson return null, which onPostExecute treats the same as a
                // network failure.
                messageBean = gson.fromJson(result, new TypeToken<MessageBean>() {
                }.getType());


                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A missing reply or any status other than "1" keeps the form open and shows the
            // reason through notSaved.
            if (messageBean == null || !messageBean.getStatus().equals("1")) {
                notSaved(messageBean);
                return;
            }
            et_title.setText("");
            postCallBack.postReturn();
            iv_pic.setImageResource(android.R.color.transparent);
            et_title.clearFocus();
            pb_loading.setVisibility(View.GONE);
            // The form is reset and the host notified first; the back-stack pop is skipped if the
            // fragment has already left its activity.
            if (getActivity() == null) return;
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }

    /**
     * Same flow as SendMsg, but it calls the modify method and identifies the record by content's
     * pf_no.
     */
    private class EditPublic extends AsyncTask<Void, Integer, String> {
        String title = "";
        String msg = "";
        String pf_sDate = "";
        String pf_eDate = "";

        MessageBean messageBean;
        String pf_coin = "";
        @Override
        protected void onPreExecute() {
            title = et_title.getText().toString();
            pf_sDate = tv_sddate.getText().toString();
            pf_eDate = tv_eddate.getText().toString();
            pf_coin = et_coin.getText().toString();


        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(serverAddress.getServer());
                stringBuffer.append("/Wisdomoflife_app_Web/Public_facilityAction.do?");
                stringBuffer.append("method=manageModfiyPublicFacility");
                stringBuffer.append("&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()));
                stringBuffer.append("&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()));
                stringBuffer.append("&login_type=" + serverAddress.getLogin_type());

                stringBuffer.append("&pf_name=" + URLEncoder.encode(title, "UTF-8"));
                stringBuffer.append("&pf_stime=" + pf_sDate);
                stringBuffer.append("&pf_etime=" + pf_eDate);
                stringBuffer.append("&pf_pic_no=" + pictureNo);
                stringBuffer.append("&ac_no=" + userBeanContent.getAcNo());
                stringBuffer.append("&sa_no=" + userBeanContent.getSaNo());
                stringBuffer.append("&coin=" + pf_coin);

                stringBuffer.append("&pf_no=" + content.getPfNo());
                stringBuffer.append("&pf_enabled=" + getEnable());


                URL url = new URL(stringBuffer.toString());

                int retryCount = 3;
                long retryInterval = 3000;
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(retryCount).retryInterval(retryInterval).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().
                        retryOnConnectionFailure(true).
                        addInterceptor(myOkHttpRetryInterceptor).
                        connectTimeout(30, TimeUnit.SECONDS).
                        readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("EditPublic", String.valueOf(url.toString().length()));

                okhttp3.Request request = PostQuery.of(stringBuffer.toString());
                Call call = okHttpClient.newCall(request);
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(call);
                String result = response.body().string();
                Log.d("EditPublic", result);

                Gson gson = new Gson();
                messageBean = gson.fromJson(result, new TypeToken<MessageBean>() {
                }.getType());


                // Completion is delayed by one second after the reply is parsed, before
                // onPostExecute runs.
                Thread.sleep(1000);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (messageBean == null || !messageBean.getStatus().equals("1")) {
                notSaved(messageBean);
                return;
            }
            et_title.setText("");
            postCallBack.postReturn();
            iv_pic.setImageResource(android.R.color.transparent);
            et_title.clearFocus();
            pb_loading.setVisibility(View.GONE);
            if (getActivity() == null) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Reset at the start of each PostImg, set from its reply, and read by SendMsg or EditPublic on
     * their background thread.
     */
    private String pictureNo = "";

    /**
     * Returns null for malformed Base64 or for bytes that are not an image; setImageBitmap(null)
     * then leaves the preview empty.
     */
    private Bitmap base64ToBmp(String base64Data) {
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * First step of every save: it posts selImage as the form field pic_no_str to the picture
     * server and reads back a picture number.
     */
    private class PostImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            // Clears any number left from an earlier attempt before this upload begins.
            pictureNo = "";
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                ServerAddress serverAddress = new ServerAddress();
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(serverAddress.getPic_server());

                URL url = new URL(stringBuffer.toString());

                int retryCount = 3;
                long retryInterval = 3000;
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(retryCount).retryInterval(retryInterval).build();
                // A default OkHttpClient is used, so this upload runs with the library's default
                // timeouts.
                OkHttpClient okHttpClient = new OkHttpClient();
                Log.d("PostImg", url.toString().length() + " " + url);


                FormBody formBody = new FormBody.Builder()
                        .add("pic_no_str", selImage)
                        .build();

                Call call = okHttpClient.newCall(new Request.Builder().
                        url(stringBuffer.toString()).
                        addHeader("Content-Type","plain/text").
                        post(formBody).
                        build());
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(call);
                String result = response.body().string();
                Log.d("PostImg", result);
                Gson gson = new Gson();
                pictureNoBean = gson.fromJson(result, new TypeToken<PictureNoBean>() {
                }.getType());

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a completed call with a parsed reply continues. Anything else shows the generic
            // server-error toast, and neither save request is sent.
            if (s.equals("success") && pictureNoBean != null) {
                pictureNo = pictureNoBean.getPictureno();

                if (tag_post_mode.equals("new")) {
                    new SendMsg().execute();
                } else if (tag_post_mode.equals("edit")) {
                    new EditPublic().execute();
                }

            } else {
                notSaved(null);
            }
        }
    }

    /**
     * 未儲存：留在表單，停止讀取並顯示伺服器的原因（無回覆時為伺服器錯誤）
     */
    private void notSaved(MessageBean messageBean) {
        pb_loading.setVisibility(View.GONE);
        // The tasks can finish after the fragment has detached, so the toast is shown only while a
        // context exists.
        if (getContext() != null) {
            Toast.makeText(getContext(), messageBean == null ? "伺服器錯誤請稍後再試" : "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives "T" when the switch is on or was never looked up, and "F" otherwise; these are the
     * letters setData reads back.
     */
    private String getEnable() {
        String s = "T";
        if (mSwitch != null) {
            if (mSwitch.isChecked()) {
                s = "T";
            } else {
                s = "F";
            }
        }
        return s;
    }
}
