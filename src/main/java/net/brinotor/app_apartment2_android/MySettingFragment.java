/*
 * Shows and edits the signed-in resident's profile (phone, password, nickname and picture) and
 * offers account switching, unbinding and logout. On start it loads the stored user through
 * LoginUtil and builds the toolbar and views. GetLogin then re-fetches the user from the server,
 * writes the matching entry to the local database and fills the views through setUesrInfo. A
 * picture change runs as a chain: gallery pick, resize and base64 in bmpToBase64, PostImg uploads
 * and gets a picture number, then UpdateImg links it to the account and shows the bitmap. Most of
 * the AsyncTasks share the fields userBean, userBeanContent, selImage, selBitmap, pictureNo and
 * progressDialog, so the order of these calls matters.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;
import net.brinotor.app_apartment2_android.utils.ProgressDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MySettingFragment extends Fragment implements View.OnClickListener {
    private String TAG="MySettingFragment";
    private TextView tv_phone,tv_pwd,tv_nickname,tv_bind_a,tv_change_ac_a,tv_logout_a,tv_logout_t,tv_pwd_a,tv_nick_a ;
    private EditText et_nickname,et_pwd;
    private ImageView iv_pic,iv_edit ;
    private ProgressDialog progressDialog;
    /**
     * GALLERY_REQUEST_CODE is final because it is a case label in onActivityResult's switch, which
     * needs a compile-time constant; the other two codes are only compared with ==.
     */
    private final int GALLERY_REQUEST_CODE=200;
    private int PHONE_REQUEST_CODE=300;
    /**
     * Custom result code that onActivityResult expects back from the phone registration screen;
     * any other result code is handled by the gallery branch instead.
     */
    private int UPresultCode=2012;
    private MyDBHelper myDBHelper;
    /**
     * Opened in onActivityResult's sibling onActivityCreated, and replaced by writeLoginToDB and
     * writeMenuListToDB, which each create a new helper and writable database before writing.
     */
    private SQLiteDatabase db;
    private Toolbar toolbar;
    private LoginUtil loginUtil;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * The account this screen shows; it starts empty, is replaced in onActivityCreated and after
     * an account switch, and its mobile and password are the credentials GetLogin, SaveUserInfo
     * and UpdateImg send.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * Last parsed server response from GetLogin or SaveUserInfo; setUesrInfo reads its account
     * count and the account-switch handler reads its user type and role.
     */
    private UserBean userBean=new UserBean();
    /**
     * Resized picked image, kept so UpdateImg can display it once the server call finishes.
     */
    private Bitmap selBitmap;
    /**
     * Picture that PostImg uploads: the server's picData after setUesrInfo, or the base64 of a
     * newly picked image after bmpToBase64.
     */
    private String selImage="0";
    /**
     * Picture number returned by PostImg; it is reset to empty when an upload starts and read by
     * UpdateImg.
     */
    private String pictureNo="";
    private View view_root,view_phone,view_nickname,view_pwd,view_bind,view_change_ac,view_logout;

    public static MySettingFragment newInstance(String param1, String param2) {
        MySettingFragment fragment = new MySettingFragment();
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_setting_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here: the user must be loaded before setToolBar and setView, which branch
        // on its user type and role, and GetLogin runs last because its result handler writes into
        // the views that setView binds.
        super.onActivityCreated(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();
        LoginUtil loginUtil = new LoginUtil(getContext()) ;
        loginUtil.checkLogin() ;
        userBeanContent = loginUtil.getUserBeanContent() ;
        setToolBar();
        setView();
        new GetLogin().execute();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // The toolbar belongs to the host activity, so the items this fragment inflated would
            // otherwise stay after it is destroyed; any failure here is only logged.
            if(toolbar!=null){
                toolbar.getMenu().clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void setToolBar(){
        toolbar = getActivity().findViewById(R.id.toolbar);
        // Clearing first keeps items from other screens, or from an earlier run of this method,
        // from piling up on the shared activity toolbar.
        toolbar.getMenu().clear();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("個人設定");
        //判斷手機號
        if(!userBeanContent.getUserType().equals("M")){
            // Only non-"M" users whose mobile is longer than three characters and starts with "09"
            // get the save menu; for example "0912345678" gets it, while "12345" or "09" does not.
            if(userBeanContent.getSaMobile().length()>3 && userBeanContent.getSaMobile().substring(0,2).equals("09")){
                toolbar.inflateMenu(R.menu.toolbar_menu_setting_save);
            }
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their title text, so renaming the "儲存" (save) or "註冊"
                // (register) titles would leave these branches unreached.
                switch (item.getTitle().toString()) {
                    case "儲存":
                        // Checks run in order and stop at the first failure: empty nickname, phone
                        // shorter than 9 characters, then password shorter than 3. Only when all
                        // three pass does SaveUserInfo start.
                        if (et_nickname.getText().length() == 0) {
                            Toast.makeText(getContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show();
                        } else if (tv_phone.getText().length() < 9) {
                            Toast.makeText(getContext(), "請輸入正確手機號碼", Toast.LENGTH_SHORT).show();
                        }  else if (et_pwd.getText().length() < 3) {
                            Toast.makeText(getContext(), "密碼需大於三碼", Toast.LENGTH_SHORT).show();
                        }else {
                            new SaveUserInfo().execute();
                        }
                        break;
                    case "註冊":
                        // Opens PhoneBingActivity with the current account; its reply comes back
                        // to onActivityResult under PHONE_REQUEST_CODE.
                        Intent intent_BuildingSearch = new Intent();
                        intent_BuildingSearch.setClass(getContext(), PhoneBingActivity.class);
                        intent_BuildingSearch.putExtra("LOGINBEAN",userBeanContent);
                        startActivityForResult(intent_BuildingSearch,PHONE_REQUEST_CODE);
                        break ;
                }
                return false;
            }
        });
    }
    private void setView(){
        // Every lookup goes through getView(), which is non-null here only because onCreateView
        // has already returned the inflated layout.
        view_root = getView().findViewById(R.id.view_root);
        iv_pic = getView().findViewById(R.id.iv_pic);
        iv_edit = getView().findViewById(R.id.iv_edit);
        tv_phone =(TextView) getView().findViewById(R.id.tv_phone);
        tv_pwd = getView().findViewById(R.id.tv_pwd);
        tv_nickname =getView().findViewById(R.id.tv_nickname);
        tv_bind_a =getView().findViewById(R.id.tv_bind_a);
        tv_change_ac_a =getView().findViewById(R.id.tv_change_ac_a);
        tv_logout_a =getView().findViewById(R.id.tv_logout_a);
        tv_logout_t =getView().findViewById(R.id.tv_logout_t);
        tv_pwd_a =getView().findViewById(R.id.tv_pwd_a);
        tv_nick_a =getView().findViewById(R.id.tv_nick_a);
        et_pwd =getView().findViewById(R.id.et_pwd);
        et_nickname = getView().findViewById(R.id.et_nickname);

        view_phone =getView().findViewById(R.id.view_phone);
        view_nickname = getView().findViewById(R.id.view_nickname);
        view_pwd = getView().findViewById(R.id.view_pwd);
        view_bind = getView().findViewById(R.id.view_bind);
        view_change_ac = getView().findViewById(R.id.view_change_ac);
        view_logout = getView().findViewById(R.id.view_logout);



        // All rows, arrows and texts share this fragment as their listener; onClick routes by view
        // id, and ids without a case fall to default and do nothing.
        tv_phone.setOnClickListener(this);
        tv_pwd.setOnClickListener(this);
        tv_nickname.setOnClickListener(this);
        tv_bind_a.setOnClickListener(this);
        tv_change_ac_a.setOnClickListener(this);
        tv_logout_a.setOnClickListener(this);
        tv_pwd_a.setOnClickListener(this);
        tv_nick_a.setOnClickListener(this);
        iv_pic.setOnClickListener(this);

        view_phone.setOnClickListener(this);
        view_nickname.setOnClickListener(this);
        view_pwd.setOnClickListener(this);
        view_bind.setOnClickListener(this);
        view_change_ac.setOnClickListener(this);
        view_logout.setOnClickListener(this);

        iv_edit.setOnClickListener(this);

        // "M" users get a read-only screen with the arrows and edit icon hidden and both fields
        // disabled. The bind row is hidden in both branches.
        if(userBeanContent.getUserType().equals("M")){
            view_bind.setVisibility(View.GONE);
            tv_pwd_a.setVisibility(View.GONE);
            tv_nick_a.setVisibility(View.GONE);
            et_pwd.setEnabled(false);
            et_nickname.setEnabled(false);
            iv_edit.setVisibility(View.GONE);
        }else{
            view_bind.setVisibility(View.GONE);
        }
        // Role "6" starts with the account-switch row hidden; setUesrInfo can still show it again
        // for non-"M" users whose last response holds more than one account.
        if(userBeanContent.getRoleId().equals("6")){
            view_change_ac.setVisibility(View.GONE);
        }
        // Runs on every layout pass and compares the root view's height with the visible window
        // frame. For example, a root of 2000 and a frame of 1100 give a gap of 900, which is
        // logged as the keyboard showing. A frame of 1950 gives 50, so focus is cleared from both
        // fields once the keyboard closes.
        view_root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        view_root.getWindowVisibleDisplayFrame(r);
                        int screenHeight = view_root.getRootView().getHeight();
                        int heightDifference = screenHeight - (r.bottom - r.top);
                        if (heightDifference > 500) {
                            Log.d(TAG, "onKeyboardShow");
                        } else {
                            Log.d(TAG, "onKeyboardHidden");
                            et_pwd.clearFocus();
                            et_nickname.clearFocus();
                        }
                    }
                });
    }
    /**
     * Fills the views from userBeanContent after GetLogin. Any exception here, such as from a null
     * field, is caught and logged, and the steps after it are left undone.
     */
    private void setUesrInfo(){
        try {
            // A missing or undecodable stored picture makes decodeToBitmap return null, and Glide
            // then shows the error drawable, the same one it uses for a failed load.
            Glide.with(this)
                    .load( decodeToBitmap(userBeanContent.getPicData()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerInside()
                    .error(R.mipmap.ic_launcher_round)
                    .circleCrop()
                    .into(iv_pic);
            // Keeps the current server picture as selImage until a new one is picked.
            selImage = userBeanContent.getPicData();
            if(userBeanContent.getUserType().equals("M")){
                tv_phone.setText( userBeanContent.getSaMobile());
                et_pwd.setText( userBeanContent.getSaPassword());
                et_nickname.setText( userBeanContent.getSaNickname());
            }else{
                // A non-"M" account counts as registered only when its mobile has more than three
                // characters and starts with "09". Otherwise the screen switches to the
                // unregistered state: placeholder text, disabled fields and no picture taps. The
                // logout label also changes, so onClick opens UnbindActivity instead of the logout
                // dialog.
                if(userBeanContent.getSaMobile().length()>3){
                    if(userBeanContent.getSaMobile().substring(0,2).equals("09")){
                        tv_phone.setText( userBeanContent.getSaMobile());
                        et_pwd.setText( userBeanContent.getSaPassword());
                        et_nickname.setText( userBeanContent.getSaNickname());
                    }else{
                        tv_phone.setText( "未註冊");
                        et_pwd.setText( "");
                        et_nickname.setText( "未註冊");
                        et_pwd.setEnabled(false);
                        et_nickname.setEnabled(false);
                        iv_edit.setOnClickListener(null);
                        iv_pic.setOnClickListener(null);
                        tv_logout_t.setText("解除綁定");
                    }
                }else {
                    tv_phone.setText( "未註冊");
                    et_pwd.setText( "");
                    et_nickname.setText( "未註冊");
                    et_pwd.setEnabled(false);
                    et_nickname.setEnabled(false);
                    iv_edit.setOnClickListener(null);
                    iv_pic.setOnClickListener(null);
                    tv_logout_t.setText("解除綁定");
                }


                /***有多戶才可切換戶***/
                if(userBean.getContent().size() ==1){
                    view_change_ac.setVisibility(View.GONE);
                }else{
                    view_change_ac.setVisibility(View.VISIBLE);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created; both account-switch rows launch SelectAcActivity through it.
     */
    ActivityResultLauncher<Intent> activityResultLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only an OK result that carries a "Content" extra switches accounts; a cancelled
            // selection leaves everything as it was.
            if (result.getResultCode() == Activity.RESULT_OK) {
                UserBean.Content UserBeanContent_scan = (UserBean.Content) (result.getData().getSerializableExtra("Content"));
                Log.d(TAG,"ActivityResultLauncher" );
                if (UserBeanContent_scan != null) {
                    userBeanContent = UserBeanContent_scan ;
                    // The selected account becomes userBeanContent, and its row is written through
                    // updateAcNo. GetLogin then reloads it from the server and MainActivity's
                    // drawer is refreshed, so the host activity has to be MainActivity for the
                    // cast. user_type and role_id come from userBean, the last server response,
                    // not from the picked entry.
                    ContentValues cv = new ContentValues();
                    cv.put("ac_name",UserBeanContent_scan.getAcName());
                    cv.put("ac_no",UserBeanContent_scan.getAcNo());
                    cv.put("apartment_no",UserBeanContent_scan.getApartmentNoStr());
                    cv.put("building_name",UserBeanContent_scan.getBuildingName());
                    cv.put("building_no",UserBeanContent_scan.getBuildingNo());
                    cv.put("floor_no",UserBeanContent_scan.getFloorNo());
                    cv.put("sa_name",UserBeanContent_scan.getSaName());
                    cv.put("sa_nickname",UserBeanContent_scan.getSaNickname());
                    cv.put("sa_no",UserBeanContent_scan.getSaNo());
                    cv.put("pic_data",UserBeanContent_scan.getPicData());
                    cv.put("sa_info",UserBeanContent_scan.getSaInfo());
                    cv.put("apartment_no",UserBeanContent_scan.getApartmentNoStr());
                    cv.put("user_type",userBean.getUserType());
                    cv.put("role_id",userBean.getRoleId());
                    cv.put("virtual_account",UserBeanContent_scan.getVirtualAccount());
                    cv.put("virtual_password",UserBeanContent_scan.getVirtualPassword());
                    myDBHelper.updateAcNo(db, cv);
                    new GetLogin().execute();
                    MainActivity m = (MainActivity) getActivity();
                    m.setDrawerLayout(UserBeanContent_scan);
                }
            }
        }
    });
    /***點擊事件***/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pic:
                // Tapping the picture opens the gallery only for non-"M" users. The edit icon has
                // no such check, but setView hides it for "M" users and setUesrInfo removes its
                // listener for unregistered ones.
                if(!userBeanContent.getUserType().equals("M")){
                    pickFromGallery();
                }
                break;
            case R.id.iv_edit:
                pickFromGallery();
                break;
            case R.id.tv_pwd_a:
                // Focus goes to the field first so that typed input lands there; toggleSoftInput
                // shows the keyboard when it is hidden and hides it when it is already open.
                et_pwd.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);//顯示小鍵盤
                }
                break;
            case R.id.tv_nick_a:
                // Same focus-then-keyboard sequence as the password arrow, aimed at the nickname
                // field.
                et_nickname.requestFocus();
                InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm1 != null) {
                    imm1.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);//顯示小鍵盤
                }
                break;
            case R.id.view_bind:
                Intent intent = new Intent();
                intent.setClass(getContext(), TvBindActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.view_change_ac:
                // Both account-switch rows build the same intent; the reply is handled by
                // activityResultLauncher, not by onActivityResult.
                Intent intent_changeAc_1 = new Intent();
                intent_changeAc_1.setClass(getActivity(), SelectAcActivity.class);
                intent_changeAc_1.putExtra("TypeTag","TAG_CHANGE_AC");
                activityResultLauncher.launch(intent_changeAc_1);
                break;
            case R.id.tv_change_ac_a:
                Intent intent_changeAc = new Intent();
                intent_changeAc.setClass(getActivity(), SelectAcActivity.class);
                intent_changeAc.putExtra("TypeTag","TAG_CHANGE_AC");
                activityResultLauncher.launch(intent_changeAc);
                break;
            case R.id.view_logout:
                // The label decides the action: "登出" (log out) asks for confirmation, while any
                // other text, such as the unbind label set by setUesrInfo, opens UnbindActivity.
                if(tv_logout_t.getText().equals("登出")){
                    showMsgDialog("您是否要登出？");
                }else {
                    Intent intentA = new Intent();
                    intentA.setClass(getContext(), UnbindActivity.class);
                    getActivity().startActivity(intentA);
                }
                break;
            default:
                break;
        }
    }
    private void goChangePhone() {
        Intent intent = new Intent();
        intent.setClass(getContext(), ChangePhoneActivity.class);
        intent.putExtra("LOGINBEAN",userBean);
        startActivityForResult(intent,PHONE_REQUEST_CODE);
    }
    /**解碼base64**/
    private Bitmap decodeToBitmap(String bitm){
        Bitmap bitmap ;
        try{
            // Removes a PNG data-URL prefix if present so that only the base64 payload is decoded.
            // Any exception, including a null input, yields null, and BitmapFactory itself returns
            // null for bytes it cannot decode.
            String base64 = bitm.replace("data:image/png;base64,","");
            byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap  = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }catch (Exception e){
               e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    private void pickFromGallery(){
        // ACTION_PICK is narrowed to JPEG and PNG through EXTRA_MIME_TYPES, and the result returns
        // to onActivityResult under GALLERY_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UpdateUser", "onActivityResult requestCode＝" + requestCode + " resultCode=" + resultCode);
        // Two kinds of result arrive here. The phone-registration reply is recognised by
        // UPresultCode together with PHONE_REQUEST_CODE. Gallery picks are recognised by their
        // request code under any other result code.
        if(resultCode == UPresultCode){
            if(requestCode == PHONE_REQUEST_CODE) {
                Bundle bundle = data.getExtras();
                // The new phone and password replace the current credentials, each defaulting to
                // empty when absent, and GetLogin logs in again with them.
                String phone = bundle.getString("PHONE", "");
                Log.d("PHONE", "PHONE:" + phone);
                userBeanContent.setSaMobile(phone);
                userBeanContent.setSaPassword(bundle.getString("PWD", ""));
                new GetLogin().execute();
            }
        }else{
            switch (requestCode) {
                case GALLERY_REQUEST_CODE:// 如果是直接從相簿獲取
                    // A cancelled pick brings no data or no URI and ends here with nothing
                    // changed.
                    if(data == null)
                        return;
                    Uri uri = data.getData();
                    if (uri == null)
                        return;
                    Bitmap bitmap = null;
                    try {
                        // Loads the full image; bmpToBase64 resizes it and fills selBitmap and
                        // selImage before PostImg starts the upload chain. A read failure is
                        // logged and nothing is uploaded.
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        bmpToBase64(bitmap);
                        new PostImg().execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    private String bmpToBase64(Bitmap bitmap) {
        String result = null;
        // Scales the image so its longer side is at most 300 pixels. PNG is lossless, so the
        // quality of 100 is ignored. Base64.DEFAULT wraps the output with line breaks.
        selBitmap = reBitmapSize(bitmap,300);
        // 将Bitmap转换成base64字符串
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        selBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        selImage = result;
        return result;
    }
    private Bitmap reBitmapSize(Bitmap bitmap,int MAX_LENGTH ){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Keeps the aspect ratio: 200x250 is returned untouched, while 1200x800 takes the width
        // branch with scale 0.25 and becomes 300x200.
        if(width < MAX_LENGTH && height < MAX_LENGTH) {
            return bitmap;
        }else {
            float scale = 1;
            // Only a side strictly above MAX_LENGTH sets a scale. 400x400 takes the height branch
            // at 0.75 and gives 300x300, while 300x300 keeps scale 1 and the original bitmap is
            // returned below.
            if (width > height && width > MAX_LENGTH) {
                //表示寬較大 要進行寬先縮放 等比例
                scale = MAX_LENGTH / (float) (width);
            }else if (height > MAX_LENGTH){
                //高較大進行高縮放 等比例
                scale = MAX_LENGTH / (float) (height);//得到縮放比例
            }else{
                scale = 1;
            }
            if(scale < 1){
                int scaledWidth = (int) (width * scale);
                int scaledHeight = (int) (height * scale);
                // A very thin image can round one side to 0, which createBitmap rejects, so the
                // scale is recomputed against 1024. For example, 10000x20 gives 300x0 at 0.03,
                // then 1024x2 at 0.1024.
                if(scaledWidth<=0 || scaledHeight <= 0){
                    //如果縮放過後的有為零 則依原始尺寸改以1024重新計算比例
                    if (width > height && width > MAX_LENGTH) {
                        //表示寬較大 要進行寬先縮放 等比例
                        scale = 1024 / (float) (width);
                    }else if (height > MAX_LENGTH){
                        //高較大進行高縮放 等比例
                        scale = 1024 / (float) (height);//得到縮放比例
                    }
                    scaledWidth = (int) (width * scale);
                    scaledHeight = (int) (height * scale);
                }
                //若須縮放
                Bitmap bmp = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);;
                // Draws the whole source into the smaller ARGB_8888 bitmap; a failed draw is only
                // logged and the blank bitmap is still returned.
                Canvas canvas = new Canvas(bmp);
                try {
                    canvas.drawBitmap(bitmap, new Rect(0, 0, width, height),
                            new Rect(0, 0, scaledWidth, scaledHeight), null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bmp;
            }
        }
        //如果不須縮放
        return bitmap;
    }
    /***寫入DB***/
    private void writeLoginToDB(UserBean loginBean,UserBean.Content content){
        // Replaces the stored user: delUserData runs before a single CustInfo row is inserted.
        // user_type and role_id come from the response and every other column from the chosen
        // entry.
        myDBHelper = new MyDBHelper(getContext()) ;
        db = myDBHelper.getWritableDatabase() ;
        myDBHelper.delUserData(db);
        ContentValues cv = new ContentValues();
        //手機註冊 不是手機註冊還保有虛擬帳號
        if(content.getSaMobile().length()>0){
            cv.put("sa_mobile",content.getSaMobile());
            cv.put("sa_password",content.getSaPassword());
        }else if(content.getVirtualAccount().length()>0){
            cv.put("sa_mobile",content.getVirtualAccount());
            cv.put("sa_password",content.getVirtualPassword());
        }else {
            cv.put("sa_mobile",content.getSaMobile());
            cv.put("sa_password",content.getSaPassword());
        }
        cv.put("ac_no",content.getAcNo());
        cv.put("sa_no",content.getSaNo());
        cv.put("ac_name",content.getAcName());
        cv.put("sa_nickname",content.getSaNickname());
        cv.put("pic_data",content.getPicData());
        cv.put("sa_info",content.getSaInfo());
        cv.put("sa_name",content.getSaName());
        cv.put("apartment_no",content.getApartmentNoStr());
        cv.put("floor_no",content.getFloorNo());
        cv.put("building_no",content.getBuildingNo());
        cv.put("building_name",content.getBuildingName());
        cv.put("user_type",loginBean.getUserType());
        cv.put("role_id",loginBean.getRoleId());
        cv.put("virtual_account",content.getVirtualAccount());
        cv.put("virtual_password",content.getVirtualPassword());

        db.insert("CustInfo", null, cv);
    }
    /**告警顯示**/
    private void showMsgDialog(String msg) {
        Log.d(TAG, "showMsgDialog " + msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(msg);

        // Only the positive button starts LogOut; the negative button does nothing beyond the
        // dialog's own dismissal.
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new LogOut().execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**寫入選單**/
    private void writeMenuListToDB(ApartServiceBean apartServiceBean){
        Log.d("TAG", "writeMenuListToDB");
        // Runs on LogOut's worker thread. It clears the menu table, then inserts one Menu_list row
        // per entry; one ContentValues is reused because every pass overwrites the same four keys.
        myDBHelper = new MyDBHelper(getContext()) ;
        db = myDBHelper.getWritableDatabase() ;
        myDBHelper.delMemuListData(db);
        ContentValues cv = new ContentValues();
        for(ApartServiceBean.Content content: apartServiceBean.getContent()) {
            cv.put("id", content.getId());
            cv.put("menu", content.getMenu());
            cv.put("menu_name", content.getMenuName());
            cv.put("img_url", content.getImgUrl());
            db.insert("Menu_list", null, cv);
        }
    }
   /**
    * Last FCM token the listener below received; it stays empty until a fetch succeeds.
    */
   String token="";
    private String getToken(){

        // The listener stores the token for later fallbacks, while Tasks.await blocks the calling
        // thread for up to 30 seconds. Tasks.await throws when called on the main thread, so this
        // may only run off it.
        Task<String> task = FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();
                        Log.d("getToken", token);
                    }
                });
        try {
            // LogOut 在背景執行緒呼叫：等 token 取得後回傳，取不到時回傳目前已存的 token
            return Tasks.await(task, 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return token;
        }
    }
    /***子帳號登入***/
    private class GetLogin extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        /**
         * Logs in again with userBeanContent's credentials on a worker thread; the progress dialog
         * spans onPreExecute to onPostExecute.
         */
        protected String doInBackground(Void... params) {
            try {
                // The account and password are passed through PostQuery.enc before going into the
                // query string, and login_type comes from ServerAddress.
                String query = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=login_sub&login_sub_account="+
                        PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+
                        PostQuery.enc(userBeanContent.getSaPassword())+"&login_type="+
                        serverAddress.getLogin_type();
                URL url = new URL(serverAddress.getServer()+query);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(3000) //設置重試間隔 3000
                        .build();
                // Besides the interceptor's retries, OkHttp retries connection failures itself,
                // and each attempt is bounded by 30-second connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)//添加失敗重連
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("GetLogin", url.getPath());
                Request getrequest = PostQuery.of(url);

                //重連三次
                Response getresponse = FirebasePerfOkHttpClient.execute(client.newCall(getrequest));
                String outGet = getresponse.body().string();
                Log.d("GetLogin", outGet);
                Gson gson = new Gson();
                Type type = new TypeToken<UserBean>() {}.getType();
                // Any network or parse exception returns "error" and leaves userBean unchanged; an
                // empty body parses to null, which onPostExecute checks for.
                userBean  = gson.fromJson(outGet,type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")){
                // Only status "1" is handled. "M" users match entries by account number and others
                // by SaNo, and each match is passed to writeLoginToDB. Because that method calls
                // delUserData before inserting, the last match written is the one left.
                if(userBean!=null && userBean.getStatus().equals("1")){
                    Log.d("GetLogin", "登入："+userBean.getMessage());
                    if(userBean.getUserType().equals("M")){
                        for(UserBean.Content content: userBean.getContent()){
                            if(content.getAcNo() == userBeanContent.getAcNo()){
                                writeLoginToDB(userBean, content);
                            }
                        }
                    }else{
                        for(UserBean.Content content: userBean.getContent()){
                            if(content.getSaNo() == userBeanContent.getSaNo()){
                                writeLoginToDB(userBean, content);
                            }
                        }
                    }

                    // Refreshes the views from userBeanContent rather than from the matched entry;
                    // only the account count is read from userBean.
                    setUesrInfo();
                }
            }
            // Dismissed whatever the outcome.
            progressDialog.dissmis();
        }
    }
    /***更新帳號***/
    private class SaveUserInfo extends AsyncTask<Void, Integer, String> {
        String pic = "";
        String nickname = "";
        String phone = "";
        String pwd = "";
        boolean tag_pwd = false;
        protected void onPreExecute() {
            // Snapshots the form on the UI thread so doInBackground never reads views; tag_pwd
            // records whether the typed password differs from the stored one.
            pic = selImage;
            nickname = et_nickname.getText().toString();
            phone = tv_phone.getText().toString();
            pwd = et_pwd.getText().toString();
            if(!pwd.equals(userBeanContent.getSaPassword())){
                tag_pwd = true;
            }
        }
        protected String doInBackground(Void... params) {
            try {
                // Authenticates with the current stored credentials and sends the new password,
                // nickname and phone alongside them.
                String query = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_user_info&login_sub_account="+
                               PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+
                               PostQuery.enc(userBeanContent.getSaPassword())+"&sa_no="+
                               userBeanContent.getSaNo()+"&update_new_password="+
                               PostQuery.enc(pwd)+"&update_nick_name="+
                               PostQuery.enc(nickname)+"&update_phone="+
                               phone+"&login_type="+
                               serverAddress.getLogin_type();
                URL url = new URL(serverAddress.getServer()+query);

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(3000) //設置重試間隔
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)//添加失敗重連
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SaveUserInfo", url.getPath());
                Request getrequest = PostQuery.of(url);
                //重連三次
                Response getresponse = FirebasePerfOkHttpClient.execute(client.newCall(getrequest));
                String outGet = getresponse.body().string();
                Log.d("SaveUserInfo", outGet);
                Gson gson = new Gson();
                Type type = new TypeToken<UserBean>() {}.getType();
                // The update response replaces userBean, which setUesrInfo later reads for its
                // account count.
                userBean = gson.fromJson(outGet,type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")){
                // On status "1" the nickname is updated locally. When the password changed, the
                // new one becomes the credential and GetLogin logs in again, so the stored row and
                // views follow the server.
                if(userBean!=null && userBean.getStatus().equals("1")){
                    Log.d("GetLogin", "登入："+userBean.getMessage());
                    Toast.makeText(getContext(),"資料儲存成功",Toast.LENGTH_SHORT).show();
                    userBeanContent.setSaNickname(nickname);
                    if(tag_pwd){
                        userBeanContent.setSaPassword(pwd);
                        new GetLogin().execute();
                    }

                }
            }
            progressDialog.dissmis();
        }
    }
    /***傳base64至後台轉網址***/
    private class PostImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;
        protected void onPreExecute() {
            // Shows the dialog that UpdateImg dismisses after a successful upload, and clears
            // pictureNo so a number from an earlier upload is not reused.
            progressDialog.show();
            pictureNo = "";
        }
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL(serverAddress.getPic_server());

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(1000) //設置重試間隔
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)//添加失敗重連
                        .writeTimeout(30,TimeUnit.SECONDS)
                        .connectTimeout(30,TimeUnit.SECONDS)
                        .build();

                Log.d("PostImg", url.toString().length()+" "+url);
                // The base64 image in selImage is sent as the form field pic_no_str to the picture
                // server, and the reply is parsed as a PictureNoBean.
                RequestBody formBody = new FormBody.Builder()
                        .add("pic_no_str", selImage)
                        .build();

                Request request = new Request.Builder()
                        .url(serverAddress.getPic_server())
                        .addHeader("Content-Type","plain/text")
                         .post(formBody)
                        .build();

                //重連三次
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String outGet = response.body().string();
                Log.d("PostImg", outGet);
                Gson gson = new Gson();
                Type type = new TypeToken<PictureNoBean>() {}.getType();
                pictureNoBean  = gson.fromJson(outGet,type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A parsed reply passes its picture number on to UpdateImg, which keeps the dialog
            // open. Otherwise the dialog closes here with a connection-error toast.
            if(result.equals("success") && pictureNoBean != null){
                pictureNo = pictureNoBean.getPictureno();
                new UpdateImg().execute() ;
            }else{
                progressDialog.dissmis();
                Toast.makeText(getContext(),"連線錯誤，請稍後再試!",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /***本機圖片縮圖進行更新***/
    private class UpdateImg extends AsyncTask<Void, Integer, String> {
        PictureNoBean pictureNoBean;
        protected void onPreExecute() {

        }
        protected String doInBackground(Void... params) {
            try {
                // Links pictureNo to the account through update_image, authenticated with the
                // current credentials and sa_no.
                String query = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_image&login_sub_account="+
                        PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+
                        PostQuery.enc(userBeanContent.getSaPassword())+"&login_type="+
                        serverAddress.getLogin_type()+"&sa_no="+
                        userBeanContent.getSaNo()+"&pic_no="+
                        pictureNo;
                URL url = new URL(serverAddress.getServer()+query);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(3000) //設置重試間隔
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)//添加失敗重連
                        .callTimeout(30,TimeUnit.SECONDS)
                        .writeTimeout(30,TimeUnit.SECONDS)
                        .connectTimeout(30,TimeUnit.SECONDS)
                        .readTimeout(30,TimeUnit.SECONDS)
                        .build();

                Log.d("UpdateImg", url.toString().length()+" "+url.getPath());
                Request getrequest = PostQuery.of(serverAddress.getServer()+query);

                Response getresponse = FirebasePerfOkHttpClient.execute(client.newCall(getrequest));
                String outGet = getresponse.body().string();
                Log.d("UpdateImg", outGet);
                Gson gson = new Gson();
                Type type = new TypeToken<PictureNoBean>() {}.getType();
                pictureNoBean  = gson.fromJson(outGet,type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "success" only means the request and parse did not throw; the parsed bean is not
            // read before the resized selBitmap is shown circle-cropped.
            if(result.equals("success")){
                Glide.with(getContext())
                .load(selBitmap)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()   //設置圖片大小與imageview一樣
                .circleCrop()
                .into(iv_pic);
            }else{
                Toast.makeText(getContext(),"圖片上傳失敗，請稍後再試!",Toast.LENGTH_SHORT).show();
            }
            progressDialog.dissmis();
        }
    }
    private class LogOut extends AsyncTask<Void, Integer, String> {
        /**
         * These fields shadow the fragment's userBeanContent and progressDialog, so this task
         * works on its own copy of the account and shows its own dialog.
         */
        UserBean.Content userBeanContent = new UserBean.Content();
        ApartServiceBean apartServiceBean = new ApartServiceBean();
        UserBean loginBean = new UserBean();
        ProgressDialog progressDialog = new ProgressDialog(getContext());

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            LoginUtil loginUtil = new LoginUtil(getContext()) ;
            // The account is reloaded from LoginUtil rather than taken from the screen.
            userBeanContent = loginUtil.getUserBeanContent() ;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(1500);
                // Sends the credentials, the user type, the FCM token as deviceSN and Build.MODEL
                // as deviceName; getToken can block this worker thread for up to 30 seconds.
                String query = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=logout_sub&login_sub_account="
                        + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&user_type=" + userBeanContent.getUserType() +
                        "&deviceSN=" + getToken() +
                        "&devicePlatform=Android&deviceName="+ Build.MODEL;
                java.net.URL url = new java.net.URL(serverAddress.getServer() + query);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(500) //設置重試間隔
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)//添加失敗重連
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("LogOut", url.getPath());
                Request getrequest = PostQuery.of(url);
                //重連三次
                Response getresponse = FirebasePerfOkHttpClient.execute(client.newCall(getrequest));
                String outGet = getresponse.body().string();
                Log.d("LogOut", outGet);
                //解析 json
                Gson gson = new Gson();
                Type type = new TypeToken<UserBean>() {}.getType();
                loginBean  = gson.fromJson(outGet,type);
                // An empty content list gets one blank entry so the get(0) calls below have an
                // entry to read.
                if(loginBean.getContent().size()<=0){
                   loginBean.getContent().add(new UserBean.Content());
                }

                Thread.sleep(1000);
                ServerAddress serverAddress2 = new ServerAddress();
                // The menu request uses the first entry returned by logout together with its user
                // type and device=A, with the host taken from a second ServerAddress. The parsed
                // list replaces Menu_list through writeMenuListToDB.
                String query2 = "/Wisdomoflife_app_Web/menuAction.do?method=getMenu&login_sub_account="+PostQuery.enc(loginBean.getContent().get(0).getSaMobile())+
                        "&login_sub_password="+PostQuery.enc(loginBean.getContent().get(0).getSaPassword())+
                        "&login_type="+serverAddress.getLogin_type()+
                        "&sa_no="+loginBean.getContent().get(0).getSaNo()+
                        "&user_type="+loginBean.getUserType()+"&device=A";
                java.net.URL url2 = new java.net.URL(serverAddress2.getServer()+query2);

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor2 = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//設置執行的次數
                        .retryInterval(3000) //設置重試間隔 3000
                        .build();
                OkHttpClient client2 = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor2)//添加失敗重連
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("LoadList", url2.getPath());
                Request getrequest2 = PostQuery.of(url2);
                //重連三次
                Response getresponse2 = FirebasePerfOkHttpClient.execute(client2.newCall(getrequest2));
                String outGet2 = getresponse2.body().string();
                Log.d("LoadList", outGet2);
                //解析 json
                Gson gson2 = new Gson();
                Type type2 = new TypeToken<ApartServiceBean>() {
                }.getType();
                apartServiceBean = gson2.fromJson(outGet2, type2);
                writeMenuListToDB(apartServiceBean);




                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whatever the result: the dialog closes, delUserData runs on the fragment's db,
            // and LoadingActivity starts with NEW_TASK and CLEAR_TASK, so the current task, this
            // screen included, is cleared.
            super.onPostExecute(result);
            progressDialog.dissmis();
            myDBHelper.delUserData(db)  ;
            Intent intent = new Intent();
            intent.setClass(getContext(), LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
