/*
 * Shows and edits the signed-in user's profile: avatar, nickname, phone and password. It also
 * offers logout and a link to TV binding. On start it loads the stored credentials through
 * LoginUtil into userBeanContent, then GetLogin logs in again with them. A successful reply is
 * saved to the local SQLite CustInfo table and copied into the views. Saving the profile sends the
 * old credentials with the new values, and re-runs GetLogin when the password changed. An avatar
 * change runs as a chain: gallery pick, scale and Base64 encode into selImage, PostImg uploads it
 * and stores the returned pictureNo, then UpdateImg links that number to the account and shows the
 * scaled bitmap. Logout calls the server, refreshes the stored menu list, deletes the stored user
 * and restarts LoadingActivity in a cleared task.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;
import net.brinotor.app_apartment2_android.utils.ProgressDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdateUserFragment extends Fragment implements View.OnClickListener{
    /**
     * Server addresses shared by every request task; LogOut also builds its own local instance for
     * the menu URL.
     */
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Last FCM token seen by getToken's listener; getToken returns it when waiting for a fresh
     * token fails.
     */
    String token = "";
    private String TAG = "UpdateUserFragment";
    private SQLiteDatabase db;
    private MyDBHelper myDBHelper;
    private ImageView iv_pic, iv_edit;
    private EditText et_nickname;
    private TextView tv_phone, tv_phone_a;
    private EditText et_pwd;
    private Button bt_pwd_save,bt_nickname_save,bt_logout;
    private Button bt_stb_bind;
    /**
     * Credentials every request authenticates with. They are loaded from LoginUtil in
     * onActivityCreated and overwritten after a phone change or a saved password change.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * Latest parsed server reply from GetLogin or SaveUserInfo. Its first Content element is what
     * gets displayed, stored and passed to ChangePhoneActivity.
     */
    private UserBean loginBean = new UserBean();
    private LoginUtil loginUtil;
    private ProgressDialog progressDialog;
    /**
     * The two request codes let onActivityResult tell a gallery pick from a phone change.
     */
    private int GALLERY_REQUEST_CODE = 200;
    private int PHONE_REQUEST_CODE = 300;
    /**
     * selImage holds the Base64 PNG of the picked avatar for PostImg; pictureNo holds the number
     * PostImg receives, which UpdateImg then sends.
     */
    private String selImage = "", pictureNo = "";
    /**
     * Scaled avatar, set by bmpToBase64 and shown by UpdateImg once the server accepts it.
     */
    private Bitmap selBitmap;

    /**
     * Result code a returning phone-change screen must use; any other code is treated as a
     * possible gallery result.
     */
    private int UPresultCode = 2012;

    /**
     * Both parameters are ignored; the fragment carries no arguments.
     */
    public static UpdateUserFragment newInstance(String param1, String param2) {
        UpdateUserFragment fragment = new UpdateUserFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();
        setView();
        loginUtil = new LoginUtil(getContext());
        loginUtil.checkLogin();
        userBeanContent = loginUtil.getUserBeanContent();
        new GetLogin().execute();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_setting, container, false);

        return view;
    }

    /**
     * Looks up every widget, applies the shared blue tint with white button text, and routes all
     * clicks to onClick.
     */
    private void setView() {
        iv_pic = (ImageView) getView().findViewById(R.id.iv_pic);
        iv_edit = (ImageView) getView().findViewById(R.id.iv_edit);
        et_nickname = (EditText) getView().findViewById(R.id.et_nickname);
        tv_phone = (TextView) getView().findViewById(R.id.tv_phone);
        tv_phone_a = (TextView) getView().findViewById(R.id.tv_phone_a);
        et_pwd = (EditText) getView().findViewById(R.id.et_pwd);
        bt_pwd_save = (Button) getView().findViewById(R.id.bt_pwd_save);
        bt_nickname_save = (Button) getView().findViewById(R.id.bt_nickname_save);
        bt_logout = (Button) getView().findViewById(R.id.bt_logout);
        bt_stb_bind = (Button) getView().findViewById(R.id.bt_stb_bind);

        tv_phone_a.setTextColor(0xFF0077AF);
        bt_pwd_save.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        bt_nickname_save.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        bt_logout.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        bt_stb_bind.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        bt_pwd_save.setTextColor(0xFFFFFFFF);
        bt_nickname_save.setTextColor(0xFFFFFFFF);
        bt_logout.setTextColor(0xFFFFFFFF);
        bt_stb_bind.setTextColor(0xFFFFFFFF);

        // The phone number and its label both open the phone-change screen; the phone is not
        // edited in place.
        tv_phone.setOnClickListener(this);
        tv_phone_a.setOnClickListener(this);
        iv_pic.setOnClickListener(this);
        bt_pwd_save.setOnClickListener(this);
        bt_nickname_save.setOnClickListener(this);
        bt_logout.setOnClickListener(this);
        bt_stb_bind.setOnClickListener(this);
        //------------------------------ Load edit Image ------------------
        Glide.with(this)
                .load(R.drawable.ic_edit)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .circleCrop()
                .into(iv_edit);
    }

    /**
     * Fills the views from the first Content of loginBean. An empty content list throws on get(0);
     * the catch only prints it, so the remaining fields keep their old text.
     */
    private void setUesrInfo() {
        try {
            // If the stored picture cannot be decoded, decodeToBitmap returns null and Glide falls
            // back to the launcher icon.
            Glide.with(this)
                    .load(decodeToBitmap(loginBean.getContent().get(0).getPicData()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .error(R.mipmap.ic_launcher_round)
                    .circleCrop()
                    .into(iv_pic);
            et_nickname.setText(loginBean.getContent().get(0).getSaNickname());
            tv_phone.setText(loginBean.getContent().get(0).getSaMobile());
            // The stored password is put into the editable field as is, so SaveUserInfo can detect
            // a change by comparing the two.
            et_pwd.setText(loginBean.getContent().get(0).getSaPassword());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Both save buttons run the same checks and the same SaveUserInfo, so nickname, phone and
        // password are always sent together.
        switch (v.getId()) {
            case R.id.iv_pic:
                pickFromGallery();
                break;
            case R.id.tv_phone:
                goChangePhone();
                break;
            case R.id.tv_phone_a:
                goChangePhone();
                break;
            case R.id.bt_pwd_save:
                if (et_nickname.getText().length() == 0) {
                    Toast.makeText(getContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show();
                } else if (tv_phone.getText().length() < 9) {
                    Toast.makeText(getContext(), "請輸入正確手機號碼", Toast.LENGTH_SHORT).show();
                } else if (et_pwd.getText().length() < 3) {
                    Toast.makeText(getContext(), "密碼需大於三碼", Toast.LENGTH_SHORT).show();
                } else {
                    new SaveUserInfo().execute();
                }

                break;
            case R.id.bt_nickname_save:
                if (et_nickname.getText().length() == 0) {
                    Toast.makeText(getContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show();
                } else if (tv_phone.getText().length() < 9) {
                    Toast.makeText(getContext(), "請輸入正確手機號碼", Toast.LENGTH_SHORT).show();
                } else if (et_pwd.getText().length() < 3) {
                    Toast.makeText(getContext(), "密碼需大於三碼", Toast.LENGTH_SHORT).show();
                } else {
                    new SaveUserInfo().execute();
                }

                break;
            case R.id.bt_logout:
                // Logout runs only after the user confirms in the dialog.
                showMsgDialog("您是否要登出？");
                break;
            case R.id.bt_stb_bind:
                Intent intent = new Intent();
                intent.setClass(getContext(), TvBindActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * The current loginBean travels to ChangePhoneActivity. Its reply comes back through
     * onActivityResult under PHONE_REQUEST_CODE.
     */
    private void goChangePhone() {
        Intent intent = new Intent();
        intent.setClass(getContext(), ChangePhoneActivity.class);
        intent.putExtra("LOGINBEAN", loginBean);
        startActivityForResult(intent, PHONE_REQUEST_CODE);
    }

    /**
     * Strips the PNG data-URI prefix if present and decodes the Base64 bytes. It returns null on
     * any exception, including a null string, and decodeByteArray itself returns null when the
     * bytes are not an image.
     */
    private Bitmap decodeToBitmap(String image) {
        try {
            byte[] decodeByte = Base64.decode(image.replace("data:image/png;base64,",""), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ACTION_PICK with a generic image type, narrowed to JPEG and PNG by EXTRA_MIME_TYPES. The
     * chosen Uri returns in onActivityResult.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Bitmap mBitmap = null;
        Log.d("UpdateUser", "onActivityResult requestCode＝" + requestCode + " resultCode=" + resultCode);
        if (resultCode == UPresultCode) {
            if(requestCode == PHONE_REQUEST_CODE){
                // data is dereferenced without a null check, so a 2012 result is expected to
                // always carry extras.
                Bundle bundle = data.getExtras();
                String Phone = bundle.getString("PHONE","");
                String PWD = bundle.getString("PWD","");
                Log.d("PHONE", "PHONE:" + Phone);
                // New phone and password replace the credentials, so the following GetLogin logs
                // in with them and rewrites the database row and the views.
                userBeanContent.setSaMobile(Phone);
                userBeanContent.setSaPassword(PWD);
                new GetLogin().execute();
            }

        }
        else if (requestCode == GALLERY_REQUEST_CODE) {
            // A cancelled pick usually has no data or Uri, so nothing is uploaded.
            if (data != null) {

                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        // Loads the full-size image on the main thread. An IOException skips the
                        // upload and keeps the current avatar.
                        mBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        selImage = bmpToBase64(mBitmap);
                        new PostImg().execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }

            }
        }
    }

    /**
     * Scales the bitmap to at most 300 px and compresses it to PNG, where the quality value has no
     * effect. The result is encoded with Base64.DEFAULT, which adds line breaks. It also stores
     * the scaled bitmap in selBitmap and the string in selImage.
     */
    private String bmpToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        selBitmap = reBitmapSize(bitmap, 300);
        byteArrayOutputStream = new ByteArrayOutputStream();
        selBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        selImage = Base64.encodeToString(bytes, Base64.DEFAULT);
        return selImage;
    }

    /**
     * Shrinks the bitmap so its longer side is Max_Size and never enlarges it. For example
     * 1200x800 gives scale 0.25 and 300x200; 800x1200 gives 200x300; 400x400 gives 300x300;
     * 300x300 is returned unchanged with scale 1.
     */
    private Bitmap reBitmapSize(Bitmap bmp, int Max_Size) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float scale = 1;
        Bitmap returnBmp = null;
        if (w < Max_Size && h < Max_Size) {
            returnBmp = bmp;
        } else {
            if (w > h && w > Max_Size) {
                scale = (float) Max_Size / w;
            } else if (h <= Max_Size) {
                scale = 1;
            } else {
                scale = (float) Max_Size / h;
            }

            if (scale < 1) {
                int neww = (int) (w * scale);
                int newh = (int) (h * scale);
                // Rounding can give a zero side for very thin images. In that case a scale to 1024
                // is used instead; for example 3000x5 first gives 300x0, then 1024/3000 gives
                // 1024x1.
                if (neww <= 0 || newh <= 0) {
                    if (w > h && w > Max_Size)
                        scale = 1024f / w;
                    else if (h > Max_Size)
                        scale = 1024f / h;
                    neww = (int) (w * scale);
                    newh = (int) (h * scale);
                }
                // Draws the whole source into a new ARGB_8888 bitmap of the target size. If
                // drawing fails, the blank bitmap is still returned.
                returnBmp = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(returnBmp);
                try {
                    canvas.drawBitmap(bmp, new Rect(0, 0, w, h), new Rect(0, 0, neww, newh), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                returnBmp = bmp;
            }
        }
        return returnBmp;
    }

    /**
     * Replaces the stored user: delUserData clears the old data, then exactly one CustInfo row is
     * inserted from the first Content element.
     */
    private void writeLoginToDB(UserBean loginBean) {
        UserBean.Content userBeanContent = loginBean.getContent().get(0);
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();
        myDBHelper.delUserData(db);
        ContentValues values = new ContentValues();
        // The stored login id is the mobile number when present, otherwise the virtual account
        // with its password. If both are empty it falls back to the empty mobile.
        if (userBeanContent.getSaMobile().length() > 0) {
            values.put("sa_mobile", userBeanContent.getSaMobile());
            values.put("sa_password", userBeanContent.getSaPassword());
        } else if (userBeanContent.getVirtualAccount().length() > 0) {
            values.put("sa_mobile", userBeanContent.getVirtualAccount());
            values.put("sa_password", userBeanContent.getVirtualPassword());
        } else {
            values.put("sa_mobile", userBeanContent.getSaMobile());
            values.put("sa_password", userBeanContent.getSaPassword());
        }
        values.put("ac_no", userBeanContent.getAcNo());
        values.put("sa_no", userBeanContent.getSaNo());
        values.put("ac_name", userBeanContent.getAcName());
        values.put("sa_nickname", userBeanContent.getSaNickname());
        values.put("pic_data", userBeanContent.getPicData());
        values.put("sa_info", userBeanContent.getSaInfo());
        values.put("sa_name", userBeanContent.getSaName());
        values.put("apartment_no", userBeanContent.getApartmentNoStr());
        values.put("floor_no", userBeanContent.getFloorNo());
        values.put("building_no", userBeanContent.getBuildingNo());
        values.put("building_name", userBeanContent.getBuildingName());

        // User type and role come from the top level of the reply, not from the Content element.
        values.put("user_type", loginBean.getUserType());
        values.put("role_id", loginBean.getRoleId());
        values.put("virtual_account", userBeanContent.getVirtualAccount());
        values.put("virtual_password", userBeanContent.getVirtualPassword());
        db.insert("CustInfo", null, values);
    }

    /**
     * Confirm starts LogOut; Cancel only closes the dialog.
     */
    private void showMsgDialog(String msg) {
        Log.d(TAG, "showMsgDialog " + msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(msg);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogOut().execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears the stored menu and inserts one Menu_list row per item. The one ContentValues is
     * reused, and each put overwrites the same four keys, so each row holds only the current item.
     * LogOut calls this on its background thread.
     */
    private void writeMenuListToDB(ApartServiceBean apartServiceBean) {
        Log.d("TAG", "writeMenuListToDB");
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();
        myDBHelper.delMemuListData(db);
        ContentValues values = new ContentValues();
        List<ApartServiceBean.Content> contentList = apartServiceBean.getContent();
        for (ApartServiceBean.Content content : contentList
        ) {
            values.put("id", content.getId());
            values.put("menu", content.getMenu());
            values.put("menu_name", content.getMenuName());
            values.put("img_url", content.getImgUrl());
            db.insert("Menu_list", null, values);
        }

    }

    //--------------------------------------------------------------- 手機登出
    private class LogOut extends AsyncTask<Void, Integer, String> {
        /**
         * These fields shadow the fragment's own, so logout replies never change the fragment's
         * loginBean or credentials.
         */
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        UserBean.Content userBeanContent = new UserBean.Content();
        ApartServiceBean apartServiceBean = new ApartServiceBean();
        UserBean loginBean = new UserBean();

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            LoginUtil loginUtil = new LoginUtil(getContext());
            // Credentials are read again from LoginUtil rather than taken from the fragment's
            // possibly updated userBeanContent.
            userBeanContent = loginUtil.getUserBeanContent();

        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Thread.sleep(1500);
                // getToken blocks this background thread up to 30 s for the FCM token, which is
                // sent as deviceSN together with the device model.
                String urlString = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=logout_sub&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword())
                        + "&user_type=" + userBeanContent.getUserType() + "&deviceSN=" + getToken() + "&devicePlatform=Android&deviceName=" + Build.MODEL;
                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(500)
                        .build();

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("LogOut", url.getPath());
                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String data = response.body().string();
                Log.d("LogOut", data);
                Gson gson = new Gson();
                Type userType = new TypeToken<UserBean>() {
                }.getType();
                loginBean = gson.fromJson(data, userType);
                // An empty content list gets a blank placeholder so the get(0) calls below do not
                // throw. The menu request then carries that placeholder's empty values.
                if (loginBean.getContent().size() <= 0) {
                    loginBean.getContent().add(new UserBean.Content());
                }
                Thread.sleep(1000);
                ServerAddress serverAddress = new ServerAddress();
                // The menu request uses the account returned by logout. login_type is read from
                // the fragment's serverAddress because the local variable shadows it.
                String urlString_menu = serverAddress.getServer() + "/Wisdomoflife_app_Web/menuAction.do?method=getMenu&login_sub_account=" + PostQuery.enc(loginBean.getContent().get(0).getSaMobile())
                        + "&login_sub_password=" + PostQuery.enc(loginBean.getContent().get(0).getSaPassword()) + "&login_type=" + UpdateUserFragment.this.serverAddress.getLogin_type() + "&sa_no=" + loginBean.getContent().get(0).getSaNo()
                        + "&user_type=" + loginBean.getUserType() + "&device=A";
                URL url_menu = new URL(urlString_menu);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor_menu = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient okHttpClient_menu = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor_menu)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("LoadList", url_menu.getPath());

                Request request_menu = PostQuery.of(url_menu);
                Response response_menu = FirebasePerfOkHttpClient.execute(okHttpClient_menu.newCall(request_menu));

                String data_menu = response_menu.body().string();
                Log.d("LoadList", data_menu);
                Gson gson_menu = new Gson();
                Type userType_menu = new TypeToken<ApartServiceBean>() {
                }.getType();
                apartServiceBean = gson_menu.fromJson(data_menu, userType_menu);
                writeMenuListToDB(apartServiceBean);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dissmis();
            // Deletes the stored user through the fragment's most recently opened database handle.
            myDBHelper.delUserData(db);
            Intent intent = new Intent();
            intent.setClass(getContext(), LoadingActivity.class);
            // NEW_TASK with CLEAR_TASK drops the current task's back stack, so Back cannot return
            // to this screen after logout.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
    }

    /**
     * Saves nickname, phone and password in one request. The values are read on the UI thread in
     * onPreExecute, so later edits do not affect a request already running.
     */
    private class SaveUserInfo extends AsyncTask<Void, Integer, String> {
        String pic = "", nickname = "", phone = "", pwd = "";
        boolean tag_pwd = false;

        @Override
        protected void onPreExecute() {
            bt_nickname_save.setEnabled(false);
            bt_pwd_save.setEnabled(false);
            pic = selImage;
            nickname = et_nickname.getText().toString();
            phone = tv_phone.getText().toString();
            pwd = et_pwd.getText().toString();
            // A password that differs from the stored one marks a password change. After a
            // successful save the new password becomes the login credential and GetLogin runs
            // again.
            if (!pwd.equals(userBeanContent.getSaPassword())) {
                tag_pwd = true;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Authenticates with the current stored credentials and sends the new values as
                // the update fields.
                String urlString = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_user_info&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword())
                        + "&sa_no=" + userBeanContent.getSaNo() + "&update_new_password=" + PostQuery.enc(pwd)
                        + "&update_nick_name=" + PostQuery.enc(nickname) + "&update_phone=" + phone + "&login_type=" + serverAddress.getLogin_type();

                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SaveUserInfo", url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String data = response.body().string();
                Log.d("SaveUserInfo", data);
                Gson gson = new Gson();
                Type userType = new TypeToken<UserBean>() {
                }.getType();
                // Overwrites the fragment's loginBean with the update reply; onPostExecute reads
                // its status.
                loginBean = gson.fromJson(data, userType);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only an "error"-free run with status "1" shows a success toast. Other outcomes are
            // silent, and both buttons are re-enabled in every case.
            if (result.equals("success")) {
                if (loginBean != null) {
                    if (loginBean.getStatus().equals("1")) {
                        Log.d("GetLogin", "登入：" + loginBean.getMessage());
                        Toast.makeText(getContext(), "資料儲存成功", Toast.LENGTH_SHORT).show();
                        if (tag_pwd) {
                            userBeanContent.setSaPassword(pwd);
                            new GetLogin().execute();
                        }
                    }
                }
            }
            bt_nickname_save.setEnabled(true);
            bt_pwd_save.setEnabled(true);
            progressDialog.dissmis();
        }
    }

    /**
     * Second step of an avatar change: tells the main server to attach pictureNo to the account
     * identified by sa_no. The reply is parsed, but success is decided only by the request
     * completing without an exception.
     */
    private class UpdateImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            bt_nickname_save.setEnabled(false);
            bt_pwd_save.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String urlString = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_image&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword())
                        + "&login_type=" + serverAddress.getLogin_type() + "&sa_no=" + userBeanContent.getSaNo() + "&pic_no=" + pictureNo;
                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("UpdateImg", url.toString().length() + " " + url.getPath());
                Request request = PostQuery.of(urlString);
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String data = response.body().string();
                Log.d("UpdateImg", data);
                Gson gson = new Gson();
                Type pictureNoBeanType = new TypeToken<PictureNoBean>() {
                }.getType();
                pictureNoBean = gson.fromJson(data, pictureNoBeanType);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the locally scaled bitmap is shown instead of reloading the picture from
            // the server.
            if (result.equals("success")) {
                Glide.with(getContext())
                        .load(selBitmap)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerInside()
                        .circleCrop()
                        .into(iv_pic);

            } else {
                Toast.makeText(getContext(), "圖片上傳失敗，請稍後再試!", Toast.LENGTH_SHORT).show();
            }
            // Closes the progress dialog PostImg opened and re-enables the buttons that PostImg
            // and this task disabled.
            progressDialog.dissmis();
            bt_nickname_save.setEnabled(true);
            bt_pwd_save.setEnabled(true);
        }
    }

    /**
     * First step of an avatar change: uploads selImage as form field pic_no_str to the picture
     * server and expects a PictureNoBean holding the new picture number.
     */
    private class PostImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            bt_nickname_save.setEnabled(false);
            bt_pwd_save.setEnabled(false);
            // Cleared so a number from an earlier upload cannot reach UpdateImg.
            pictureNo = "";
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                String urlString = serverAddress.getPic_server()+"/wisdomofilefePic";
                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("PostImg", url.toString().length() + " " + url);
                // FormBody URL-encodes the value, including the line breaks Base64.DEFAULT
                // inserted.
                RequestBody requestBody = new FormBody.Builder()
                        .add("pic_no_str", selImage)
                        .build();
                Request request = new Request.Builder().url(urlString)
                        .addHeader("Content-Type", "plain/text")
                        .post(requestBody)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String data = response.body().string();
                Log.d("PostImg", data);
                Gson gson = new Gson();
                Type pictureNoBeanType = new TypeToken<PictureNoBean>() {
                }.getType();
                pictureNoBean = gson.fromJson(data, pictureNoBeanType);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the dialog stays open and the buttons stay disabled while UpdateImg runs;
            // only failure cleans up here and shows a connection error.
            if (result.equals("success") && pictureNoBean != null) {
                pictureNo = pictureNoBean.getPictureno();
                new UpdateImg().execute();
            } else {

                progressDialog.dissmis();
                bt_nickname_save.setEnabled(true);
                bt_pwd_save.setEnabled(true);
                Toast.makeText(getContext(), "連線錯誤，請稍後再試!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Logs in again with userBeanContent's credentials. It runs at startup, after a phone change
     * and after a password change.
     */
    private class GetLogin extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String urlString = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=login_sub&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type();
                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("GetLogin", url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String data = response.body().string();
                Log.d("GetLogin", data);
                Gson gson = new Gson();
                Type userType = new TypeToken<UserBean>() {
                }.getType();
                // The fragment's loginBean is replaced from the background thread; onPostExecute
                // reads it after this method returns.
                loginBean = gson.fromJson(data, userType);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only status "1" stores the reply and refreshes the views. A failed request or
            // another status just closes the progress dialog, leaving the old data in place.
            if (result.equals("success")) {
                if (loginBean != null) {
                    if (loginBean.getStatus().equals("1")) {
                        Log.d("GetLogin", "登入：" + loginBean.getMessage());
                        writeLoginToDB(loginBean);
                        setUesrInfo();
                    }
                }
            }
            progressDialog.dissmis();
        }
    }

    /**
     * Starts a Firebase token request whose listener caches the token in the token field, then
     * waits up to 30 s for the result. Tasks.await throws on the main thread, on failure and on
     * timeout; each case returns the cached token, which is empty if none was ever fetched.
     */
    public String getToken() {
        Task<String> task = FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        token = task.getResult();
                        Log.d(TAG, "getToken() " + token);
                    }
                });
        try {
            // LogOut 在背景執行緒呼叫：等 token 取得後回傳，取不到時回傳目前已存的 token
            return Tasks.await(task, 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return token;
        }
    }
}
