/*
 * Collects an announcement form and submits it in two background steps. A toolbar menu click runs
 * checkInput, shows pb_loading and starts PostImg, which posts selImage to the picture server as
 * the form field pic_no_str. On a parsed reply, PostImg stores the returned number in pictureNo
 * and starts SendPost. SendPost sends the text, end date and picture number to AnnouncementAction
 * and reads a MessageBean. pb_loading also serves as the busy flag: it stays visible from the
 * click until a step fails or the form pops. Subclasses change the layout, titles, checks, method
 * name and target parameter through the protected hooks.
 */
package net.brinotor.app_apartment2_android;

import static android.app.Activity.RESULT_OK;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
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

/**
 * A manager's new or edited community announcement: title, content, end date and an optional
 * picture. It is added over the announcement list; after a successful post it calls
 * PostCallBack.postReturn and pops itself. Arguments: none (new), or POST_MODE "edit" with the
 * AnnouncementBean.Content to edit as "content".
 */
public class AnnoPostFragment extends Fragment implements View.OnClickListener {
    private String TAG = "AnnoPostFragment";
    /**
     * Matched in onActivityResult to tell the gallery result apart from any other result delivered
     * to this fragment.
     */
    private int GALLERY_REQUEST_CODE = 200;

    private View view_sel_pic;
    private ImageView iv_pic;
    private ProgressBar pb_loading;
    private EditText et_title, et_content;
    private TextView tv_edate;
    private Toolbar toolbar;

    /**
     * Logged-in user read in onActivityCreated; SendPost takes the account, password, sa_no and,
     * by default, ac_no from it.
     */
    protected UserBean.Content userBeanContent;
    protected ServerAddress serverAddress = new ServerAddress();
    /**
     * Only "edit" changes behaviour; any other value acts as new, and onActivityCreated forces it
     * back to "new" when no content argument arrives.
     */
    protected String tag_post_mode = "new";//new edit
    /**
     * Announcement being edited; it is non-null whenever tag_post_mode is "edit", because
     * onActivityCreated resets the mode otherwise, and its ann_no is sent on edit.
     */
    protected AnnouncementBean.Content content;

    /**
     * Base64 text of the picture to upload, taken either from the edited announcement or from a
     * gallery pick; it stays empty when there is none, and PostImg sends it either way.
     */
    private String selImage = "";
    /**
     * Number returned by the picture server; it is cleared before each upload and sent to
     * AnnouncementAction as pic_no.
     */
    private String pictureNo = "";

    /**
     * Called only after the server accepts a post, just before this form pops itself; it may stay
     * null.
     */
    private PostCallBack postCallBack;

    public void setPostCallBack(PostCallBack postCallBack) {
        this.postCallBack = postCallBack;
    }

    interface PostCallBack {
        void postReturn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Panning the window instead of resizing it keeps the keyboard from squeezing the form's
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * The form layout; it must hold the ids looked up in setView.
     */
    protected int getLayoutId() {
        return R.layout.fragment_anno_post;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are read before setToolBar and setView because the menu, titles and
        // prefilled fields all depend on the mode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            tag_post_mode = bundle.getString("POST_MODE", "new");
            content = (AnnouncementBean.Content) bundle.getSerializable("content");
        }
        // An edit request without content falls back to new mode, so later code can rely on
        // content whenever the mode is edit.
        if (content == null) {
            tag_post_mode = "new";
        }
        Log.d(TAG, "POST_MODE = " + tag_post_mode);

        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        setToolBar();
        setView();
        if (tag_post_mode.equals("edit")) {
            setData(content);
        } else {
            //預設結束日期為一個月後
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);
            // Calendar.MONTH is zero-based and formatDate adds one; adding a month to the 31st of
            // January clamps to the last day of February rather than rolling into March.
            tv_edate.setText(formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)));
        }
    }

    /**
     * Title of the toolbar while the form is shown.
     */
    protected String getPostTitle() {
        return tag_post_mode.equals("edit") ? "編輯公告" : "新增公告";
    }

    /**
     * Title of the list underneath, put back when the form closes.
     */
    protected String getListTitle() {
        return "社區公告";
    }

    protected void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getPostTitle());
        // The menu is cleared first so items from the list screen underneath do not remain next to
        // this form's item.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        if (tag_post_mode.equals("edit")) {
            toolbar.inflateMenu(R.menu.toolbar_menu_edit_post);
        } else {
            toolbar.inflateMenu(R.menu.toolbar_menu_add_post);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Items are matched by their visible titles, so these strings must equal the
                // titles in both menu resources; any other item falls through and does nothing.
                switch (menuItem.getTitle().toString()) {
                    case "發布":
                    case "修改":
                        //上傳中不重複送出
                        if (pb_loading.getVisibility() == View.VISIBLE) {
                            break;
                        }
                        if (checkInput()) {
                            hidekeyboard();
                            et_title.clearFocus();
                            et_content.clearFocus();
                            // Shown before PostImg starts; it is hidden again only when a step
                            // fails, and it is left shown when the form pops on success.
                            pb_loading.setVisibility(View.VISIBLE);
                            new PostImg().execute();
                        }
                        break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the list screen's title and clears this form's menu; any exception, such as
        // one from a detached activity, is only logged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getListTitle());
            if (toolbar != null) {
                toolbar.getMenu().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setView() {
        // Runs after onCreateView because it reads getView(); subclasses call super first and then
        // look up their own views.
        view_sel_pic = getView().findViewById(R.id.view_sel_photo);
        iv_pic = getView().findViewById(R.id.iv_pic);
        et_title = getView().findViewById(R.id.et_title);
        et_content = getView().findViewById(R.id.et_content);
        tv_edate = getView().findViewById(R.id.tv_edate);
        pb_loading = getView().findViewById(R.id.pb_loading);

        view_sel_pic.setOnClickListener(this);
        tv_edate.setOnClickListener(this);
    }

    private void setData(AnnouncementBean.Content content) {
        et_title.setText(content.getTitle());
        //內容為HTML，編輯時以純文字顯示
        if (content.getContent() != null) {
            et_content.setText(HtmlCompat.fromHtml(content.getContent(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    .toString().trim());
        }
        //結束日期只取 yyyy-MM-dd
        String edate = content.getEdate();
        // Only the first ten characters are kept, so a timestamp with a time part shows just its
        // date; shorter strings pass through unchanged, and null shows as empty.
        if (edate != null && edate.length() >= 10) {
            edate = edate.substring(0, 10);
        }
        tv_edate.setText(edate == null ? "" : edate);

        //保留原有的圖片，發布時重新上傳
        Bitmap bitmap = base64ToBmp(content.getPic());
        if (bitmap != null) {
            iv_pic.setImageBitmap(bitmap);
            iv_pic.setVisibility(View.VISIBLE);
            // selImage is set only when the stored text decodes to an image, so a picture that
            // cannot be decoded is not uploaded again.
            selImage = content.getPic();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles only the two views registered in setView; VillagePostFragment routes its own
        // view before calling this.
        switch (v.getId()) {
            case R.id.view_sel_photo:
                pickFromGallery();
                break;
            case R.id.tv_edate:
                showDatePickDialog();
                break;
        }
    }

    /**
     * Checks the form before posting and tells the user what is missing.
     */
    protected boolean checkInput() {
        // Whitespace-only input counts as empty, and only the first missing field is reported.
        if (et_title.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), "請輸入標題", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (et_content.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), "請輸入內容", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The AnnouncementAction method for this mode.
     */
    protected String getPostMethod() {
        return tag_post_mode.equals("edit") ? "manageModifyAnn" : "manageAppendAnn";
    }

    /**
     * The parameter naming the community that receives the announcement.
     */
    protected String getTargetParam() throws UnsupportedEncodingException {
        // The leading & is needed because SendPost appends this directly to the query string; the
        // throws clause serves overrides that URL-encode.
        return "&ac_no=" + userBeanContent.getAcNo();
    }

    private void showDatePickDialog() {
        // The picker opens on today's date, not on the date already shown in tv_edate.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_edate.setText(formatDate(year, month, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    //月份從0開始
    private String formatDate(int year, int month, int day) {
        // Gives zero-padded yyyy-MM-dd: year 9, month 0, day 5 becomes 0009-01-05.
        return String.format(Locale.TAIWAN, "%04d-%02d-%02d", year, month + 1, day);
    }

    private void hidekeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and a missing Uri are ignored, which leaves any
        // earlier picture in selImage.
        if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST_CODE && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    // Loads the full-size image on the main thread; an IOException leaves the
                    // previous picture in place.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    // The return value is not needed because bmpToBase64 stores its result in
                    // selImage itself.
                    bmpToBase64(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the full bitmap in iv_pic, shrinks it to at most 640 pixels on the long side, and
     * stores it in selImage as Base64 PNG. PNG compression is lossless, so the quality value 40
     * does not change the bytes.
     */
    private String bmpToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap keeps whatever selImage already holds.
            return selImage;
        }
        iv_pic.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(bitmap)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(iv_pic);

        bitmap = reBitmapSize(bitmap, 640);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, stream);
        // Base64.DEFAULT inserts line breaks into the text; base64ToBmp decodes with the same
        // flag.
        selImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        return selImage;
    }

    /* 長邊大於max時等比例縮小 */
    private Bitmap reBitmapSize(Bitmap bitmap, int max) {
        // Example: 1920x1080 with max 640 gives a scale of 640/1920 = 0.333, so the result is
        // 640x360. Math.max(1, …) keeps a very thin image from scaling to a zero width or height.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= max && height <= max) {
            return bitmap;
        }
        float sizeScale = (float) max / (float) Math.max(width, height);
        int newWidth = Math.max(1, (int) (width * sizeScale));
        int newHeight = Math.max(1, (int) (height * sizeScale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private Bitmap base64ToBmp(String base64Data) {
        // Strings of five characters or fewer are treated as having no picture.
        if (base64Data == null || base64Data.length() <= 5) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and malformed Base64
            // throws and is caught, so either case ends in null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plain text to HTML: special characters escaped, line breaks kept as br.
     */
    private String textToHtml(String text) {
        // htmlEncode runs first so the inserted br tags are not escaped: "a<b" followed by a
        // newline and "c" becomes "a&lt;b<br>c".
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    private OkHttpClient getClient() {
        //MyOkHttpRetryInterceptor 判斷伺服器是否連接的上 與retry機制
        MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                .executionCount(3).retryInterval(3000).build();
        // A new client is built on every call, with the interceptor set to executionCount 3 and
        // retryInterval 3000, plus 30-second connect and read timeouts.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(myOkHttpRetryInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Second step, started only by PostImg after a successful upload; onPreExecute copies the form
     * on the main thread so that doInBackground never touches views.
     */
    private class SendPost extends AsyncTask<Void, Integer, String> {
        String title = "";
        String msg = "";
        String edate = "";
        MessageBean messageBean;

        @Override
        protected void onPreExecute() {
            title = et_title.getText().toString().trim();
            // Content is sent as HTML, the reverse of setData, which strips the HTML for editing.
            msg = textToHtml(et_content.getText().toString().trim());
            edate = tv_edate.getText().toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // All values go into the query string. Title, content and end date are URL-encoded
                // here, the login fields go through PostQuery.enc, and getTargetParam supplies the
                // community part.
                String url = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?" +
                        "method=" + getPostMethod() +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        getTargetParam() +
                        "&title=" + URLEncoder.encode(title, "UTF-8") +
                        "&content=" + URLEncoder.encode(msg, "UTF-8") +
                        "&edate=" + URLEncoder.encode(edate, "UTF-8") +
                        "&pic_no=" + pictureNo;
                if (tag_post_mode.equals("edit")) {
                    // content is non-null here because onActivityCreated resets edit mode to new
                    // when no content is supplied.
                    url += "&ann_no=" + content.getAnnNo();
                }
                URL httpUrl = new URL(url);
                OkHttpClient client = getClient();
                //記錄時不含查詢字串(含密碼)
                Log.d("SendPost", httpUrl.getPath() + " " + getPostMethod());
                Request request = PostQuery.of(httpUrl);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                // A failed request or an unparsable body is caught and leaves messageBean null;
                // onPostExecute decides only by messageBean, not by the returned string.
                String dataJson = response.body().string();
                Log.d("SendPost", dataJson);
                Gson gson = new Gson();
                Type listType = new TypeToken<MessageBean>() { }.getType();
                messageBean = gson.fromJson(dataJson, listType);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all UI work when the fragment was removed while the request ran.
            if (!isAdded()) {
                return;
            }
            pb_loading.setVisibility(View.GONE);
            // Status "1" means the post was accepted: the form is cleared, the callback runs, and
            // the form pops. Otherwise the server's message is shown if there is one, or else a
            // generic connection error, and the form stays open for another try.
            if (messageBean != null && "1".equals(messageBean.getStatus())) {
                et_title.setText("");
                et_content.setText("");
                if (postCallBack != null) {
                    postCallBack.postReturn();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (messageBean != null && messageBean.getMessage() != null && messageBean.getMessage().length() > 0) {
                Toast.makeText(getContext(), messageBean.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "連線錯誤，請稍後再試!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First step: it runs on every submit, sending an empty field when there is no picture, and
     * only its success starts SendPost.
     */
    private class PostImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            // Cleared so that a number from an earlier attempt is never sent with this post.
            pictureNo = "";
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = "" + new ServerAddress().getPic_server();
                URL httpUrl = new URL(url);
                OkHttpClient client = getClient();
                Log.d("PostImg", httpUrl.toString().length() + " " + httpUrl);

                RequestBody requestBody = new FormBody.Builder()
                        .add("pic_no_str", selImage)
                        .build();
                Request request = new Request.Builder()
                        .url(httpUrl)
                        .post(requestBody)
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String dataJson = response.body().string();
                Log.d("PostImg", dataJson);
                Gson gson = new Gson();
                Type listType = new TypeToken<PictureNoBean>() { }.getType();
                pictureNoBean = gson.fromJson(dataJson, listType);
                // Only a parsed, non-null reply counts as success; any exception gives "error".
                return pictureNoBean != null ? "success" : "error";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            if (result.equals("success")) {
                // A null picture number becomes an empty string, so SendPost sends pic_no without
                // a value.
                pictureNo = pictureNoBean.getPictureno() == null ? "" : pictureNoBean.getPictureno();
                new SendPost().execute();
            } else {
                // Hiding the indicator on failure lets the menu item submit again, since the click
                // handler ignores clicks while it is visible.
                pb_loading.setVisibility(View.GONE);
                Toast.makeText(getContext(), "圖片上傳失敗，請稍後再試!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
