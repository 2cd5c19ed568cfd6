/*
 * Runs a three-step phone registration screen. The user's number is sent with a hashed device id
 * to request a check code. That code is then confirmed along with the account numbers the caller
 * passed in, and the temporary password the confirmation returns is swapped for one the user
 * picks. Each step is a private AsyncTask that builds a query URL, runs it on a fresh OkHttp
 * client and parses the JSON reply into a RegDataBean; back on the UI thread it enables the
 * controls for the next step. The steps share the phone and tmp_pwd fields, so they must run in
 * order, and success returns result code 2012 with login data and closes the screen. A QR scan can
 * also be started; a failed scan, or one without the expected query marker, ends the screen
 * through a dialog.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.RegDataBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements the click listener itself, so one onClick dispatches all four buttons by view id.
 */
public class PhoneBingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate and kept for the activity's life; in this class only writeLoginToDB reads
     * or writes through it.
     */
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    String TAG = "PhoneBingActivity";

    ServerAddress serverAddress = new ServerAddress();
    EditText et_phone,et_pwd;
    EditText et_code;
    /**
     * Holds the contents of the last successful scan. It is assigned before the marker check, so
     * rejected content is stored too.
     */
    private String resultStr="";
    TextView tv_code_tip;
    Button bt_sendcode,bt_confirm,bt_rescan,bt_confirm_pwd;
    /**
     * goLogin hands this to setResult, so the calling activity must match 2012 to pick up the
     * auto-login extras.
     */
    private int UPresultCode =2012;//定義回傳值

    /**
     * Container for the new-password input, made visible once ConfirmCheckCode gets status 1.
     */
    View view_set_pwd;

    IntentIntegrator integrator;
    RegDataBean regDataBean=new RegDataBean();
    /**
     * Temporary password taken from the confirmation reply and sent as the current password by
     * ConfirmPWD. It stays empty when the reply message cannot be split.
     */
    private String tmp_pwd="";
    /**
     * Copied from the phone field when a code is requested. Later edits to the field do not reach
     * ConfirmCheckCode or ConfirmPWD until a new code is requested.
     */
    private String phone="";

    boolean tag_qr=false;


    private UserBean.Content userBeanContent =new UserBean.Content();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Replaces the default instance created at declaration. If the caller sent no LOGINBEAN
        // extra, the field becomes null and ConfirmCheckCode ends in its catch block.
        userBeanContent = (UserBean.Content) intent.getSerializableExtra("LOGINBEAN");

        myDBHelper = new MyDBHelper(this);
        db = myDBHelper.getWritableDatabase();
        setContentView(R.layout.activity_qrcode);
        // Must follow setContentView, because setView looks views up with findViewById in the
        // inflated layout.
        setView();
    }

    /**
     * 检查是否有相机权限
     */
    private void checkPermission() {
        //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);

        }

    }




    /**
     * Receives the scanner's result. Any outcome other than accepted content ends in a dialog
     * whose OK button closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        tag_qr = true;
        Log.d(TAG, "onActivityResult  "
                + " requestCode=" + requestCode
                + " resultCode=" + resultCode);
        // Switching on resultCode first means a cancelled scan, or any non-OK result, goes to the
        // default branch and closes the screen.
        switch(resultCode){
            case RESULT_OK:
                // A RESULT_OK carrying some other request code falls through with no action.
                switch (requestCode) {
                    case IntentIntegrator.REQUEST_CODE:
                        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                        if (result != null) {
                            if (result.getContents() == null) {
                                showMsgDialog("掃碼錯誤請重新掃描",true);
                            } else {
                                resultStr = result.getContents();
                                Log.d("onActivityResult", resultStr);
                                // Only content containing this query marker is accepted; anything
                                // else is treated like a failed scan.
                                if (!resultStr.contains("method=get_regis_data")){
                                    showMsgDialog("掃碼錯誤請重新掃描",true);
                                }

                            }


                        }
                        break;
                }
                break;
            default:
                showMsgDialog("掃碼錯誤請重新掃描",true);
                break;
        }


    }

    /**
     * Binds the buttons, tints the three action buttons, attaches length watchers to the three
     * inputs and locks the code step.
     */
    private void setView() {
        bt_sendcode=(Button) findViewById(R.id.bt_sendcode);
        bt_confirm=(Button) findViewById(R.id.bt_confirm);
        bt_rescan=(Button) findViewById(R.id.bt_rescan);
        bt_confirm_pwd=(Button) findViewById(R.id.bt_confirm_pwd);
        tv_code_tip=(TextView) findViewById(R.id.tv_code_tip);
        view_set_pwd=findViewById(R.id.view_set_pwd);

        bt_sendcode.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        bt_rescan.setOnClickListener(this);
        bt_confirm_pwd.setOnClickListener(this);

        bt_sendcode.getBackground().setColorFilter(0xff0077af, PorterDuff.Mode.MULTIPLY);
        bt_confirm.getBackground().setColorFilter(0xff0077af, PorterDuff.Mode.MULTIPLY);
        bt_confirm_pwd.getBackground().setColorFilter(0xff0077af, PorterDuff.Mode.MULTIPLY);


        bt_sendcode.setTextColor(Color.WHITE);
        bt_confirm.setTextColor(Color.WHITE);
        bt_confirm_pwd.setTextColor(Color.WHITE);


        /**--------------------------------------------------------------------
         *此區eidttext 設定錯誤訊息
         */
        et_phone=(EditText) findViewById(R.id.et_phone);
        // These watchers only set or clear an inline error message. onClick applies its own length
        // checks before sending anything.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()<9){
                    et_phone.setError("請輸入正確手機號碼");
                }else{
                    et_phone.setError(null);
                }
            }
        });
        et_code=(EditText) findViewById(R.id.et_code);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()<4){
                    et_code.setError("請輸入完整驗證碼");
                }else{
                    et_code.setError(null);
                }
            }
        });
        et_pwd=(EditText) findViewById(R.id.et_pwd);
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()<4){
                    et_pwd.setError("請輸入四碼以上密碼");
                }else{
                    et_pwd.setError(null);
                }
            }
        });

        // The code step stays locked until SendCheckCode reports status 1 or 2.
        bt_confirm.setEnabled(false);
        et_code.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_sendcode:
                // Requires ten or more characters, one more than the watcher's threshold of nine.
                // Shorter input is ignored with no message.
                if(et_phone.getText().length()>9){
                    new SendCheckCode().execute();
                }

                break;
            case R.id.bt_confirm:
                // More than three characters means at least four, matching the watcher's limit.
                if(et_code.getText().length()>3){
                    new ConfirmCheckCode().execute();
                }else{
                    showToast("請輸入四碼認證碼");
                }

                break;
            case R.id.bt_rescan:
                // Sets up a QR-only scan on camera 0 with no beep and no saved barcode image. The
                // result returns through onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.setPrompt("請將相機靠近QRCode掃描");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
                break;
            case R.id.bt_confirm_pwd:
                // Needs at least four characters; shorter input is ignored silently.
                if(et_pwd.getText().length()>3){
                    new ConfirmPWD().execute();
                }

                break;

        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. When finish is true, that press
     * closes the activity; the scan-failure paths use this.
     */
    private void showMsgDialog(String msg,final boolean finish){

        AlertDialog.Builder builder=new AlertDialog.Builder( this);
        builder.setTitle("提示訊息");
        builder.setMessage(msg);

        builder.setCancelable(false);
        builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finish){
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Final success dialog. Its only button passes the given phone and password to goLogin.
     */
    private void showPwdDialog(String msg,final String phone,final String pwd){

        AlertDialog.Builder builder=new AlertDialog.Builder( this);
        builder.setTitle("提示訊息");
        builder.setMessage(msg);

        builder.setCancelable(false);
        builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLogin(phone,pwd);
            }
        });
        builder.create().show();
    }

    /**
     * Calls setResult before finish so the caller receives AUTO_LOGIN true plus PHONE and PWD and
     * can sign in without retyping them.
     */
    private void goLogin(String phone ,String pwd){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("AUTO_LOGIN",true);
        bundle.putString("PHONE",phone);
        bundle.putString("PWD",pwd);
        intent.putExtras(bundle);
        setResult(UPresultCode, intent);
        finish();
    }

    /**
     * Third step: replaces the temporary password with the one the user typed, using the phone and
     * tmp_pwd recorded by the earlier steps.
     */
    private class ConfirmPWD extends AsyncTask<Void,Integer,String> {
        RegDataBean confirmCodeBean =new RegDataBean();
        String pwd="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The password is read here, on the UI thread, because doInBackground must not touch
            // views.
            pwd=et_pwd.getText().toString();
            // Both buttons are disabled to block repeat submissions. Only bt_confirm_pwd is
            // re-enabled afterwards, so the code step stays closed.
            bt_confirm.setEnabled(false);
            bt_confirm_pwd.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Unlike the other tasks, the values pass through PostQuery.enc, and the request
                // is built by PostQuery.of rather than a plain Request.Builder.
                String site = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?"
                        + ("method=" + "update_password")
                        + ("&login_sub_account=" + PostQuery.enc(phone))
                        + ("&login_sub_password=" + PostQuery.enc(tmp_pwd))
                        + ("&update_new_password=" + PostQuery.enc(pwd));


                URL url = new URL(site);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();
                // A new client is built for each call, with 30-second connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The query holds the passwords, so only the path is logged
                Log.d("CheckCode",""+url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String resposebody = response.body().string();//string
                Log.d("CheckCode",resposebody);
                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                // Any failure along the way, whether from the network, the body or the JSON parse,
                // is caught and reported as "error".
                confirmCodeBean = gson.fromJson(resposebody , type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bt_confirm_pwd.setEnabled(true);
            // On "error" nothing is shown; the re-enabled button lets the user try again.
            if(result.equals("success")) {
               if(confirmCodeBean.getStatus().equals("1")){
                                          // The auto-login phone comes from the server's reply,
                                          // not from the phone field.
                                          showPwdDialog("註冊完成",confirmCodeBean.getPhone(),pwd);
                }else{
                                          showMsgDialog(confirmCodeBean.getMessage(),false);
                }
            }

        }
    }

    /**
     * Second step: sends the typed check code with the caller's account numbers and, on success,
     * extracts the temporary password and reveals the set-password view.
     */
    private class ConfirmCheckCode extends AsyncTask<Void,Integer,String> {
        String checkCode="";
        RegDataBean confirmCodeBean =new RegDataBean();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkCode=et_code.getText().toString();
            bt_confirm.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The values are concatenated without encoding. The plain Request.Builder below
                // sends them as a GET query.
                String site = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?"
                        + ("method=" + "update_check_code")
                        + ("&sa_no=" + userBeanContent.getSaNo())
                        + ("&ac_no=" + userBeanContent.getAcNo())
                        + ("&check_code=" + checkCode)
                        + ("&check_phone=" + phone);

                URL url = new URL(site);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The query holds the check code, so only the path is logged
                Log.d("CheckCode",""+url.getPath());
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String resposebody = response.body().string();//string, not logged: it holds the temporary password
                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                confirmCodeBean = gson.fromJson(resposebody , type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")) {
               // Only status "1" counts as confirmed; any other status shows the server's message
               // and reopens the confirm button.
               if(confirmCodeBean.getStatus().equals("1")){
                    showMsgDialog("認證成功",false);
                   // Index 1 is the text between the first and second colon. For example, "A:B"
                   // gives "B" and "A:B:C" also gives "B". With no colon, or a null message, the
                   // exception leaves tmp_pwd empty.
                   try {
                       // The temporary password follows the ':' in the message
                       tmp_pwd = confirmCodeBean.getMessage().split(":")[1];
                   }catch (Exception e){
                       e.printStackTrace();
                       tmp_pwd="";
                   }
                    // The confirm button stays disabled after success so the same code cannot be
                    // submitted twice.
                    view_set_pwd.setVisibility(View.VISIBLE);
                   bt_confirm.setEnabled(false);
                }else{
                    showMsgDialog(confirmCodeBean.getMessage(),false);
                   bt_confirm.setEnabled(true);
                }
            }else{
                // A failed request re-enables confirm without a message, so the user can simply
                // press it again.
                bt_confirm.setEnabled(true);
            }

        }
    }

    /**
     * First step: requests a check code for the typed number, tagged with an MD5 of the device's
     * ANDROID_ID.
     */
    private class SendCheckCode extends AsyncTask<Void,Integer,String> {
        RegDataBean sendCodeBean =new RegDataBean();
        String androidId = "";
        String androidId_MD5="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the previous tip until the server confirms a new code was sent.
            tv_code_tip.setVisibility(View.INVISIBLE);
            // This is the only place the shared phone field is set; the later steps depend on it.
            phone=et_phone.getText().toString();
            bt_sendcode.setEnabled(false);
            et_phone.setEnabled(false);

            androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Reset to null so it stays null if hashing throws, for example when ANDROID_ID is
            // null and getBytes fails.
            androidId_MD5=null;
            Log.d(TAG, "getAndroidId: "+androidId);

            try {
                // Yields 32 lowercase hex characters; see conventMD5.
                androidId_MD5=PhoneBingActivity.conventMD5(androidId);
                Log.d(TAG, "getAndroidId_MD5: "+androidId_MD5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String site = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?"
                        + ("method=" + "reg_mobile")
                        + ("&update_phone=" + phone)
                        + ("&device_no=" + androidId_MD5);

                URL url = new URL(site);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("CheckCode",""+url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String resposebody = response.body().string();//string
                Log.d("CheckCode",resposebody);
                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                sendCodeBean = gson.fromJson(resposebody , type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")) {
                // Both status "1" and "2" mean a code was sent. The server's message is shown and
                // the code input is unlocked.
                if(sendCodeBean.getStatus().equals("1")|| sendCodeBean.getStatus().equals("2")){
                                          showMsgDialog(sendCodeBean.getMessage(),false);
                                          tv_code_tip.setVisibility(View.VISIBLE);
                    bt_confirm.setEnabled(true);
                                          et_code.setEnabled(true);
                }else{
                    showToast("認證碼發送失敗，請稍後再試");
                }
            }
            // Runs whatever the outcome, so the user can always request another code.
            bt_sendcode.setEnabled(true);
            et_phone.setEnabled(true);
        }
    }

    /**
     * Checks the typed number against the caller's account with update_mobile. Only status "1"
     * goes on to start SendCheckCode; any other status shows the message and closes the screen.
     */
    private class CheckPhone extends AsyncTask<String,Integer,String> {
        String phone ="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            phone=et_phone.getText().toString();
        }

        @Override
        protected String doInBackground(String... v) {
            try {
                // The account numbers are sent with the character "1" in front of each value.
                String site = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?"
                        + ("method=" + "update_mobile")
                        + ("&sa_no=" + "1"+userBeanContent.getSaNo())
                        + ("&ac_no=" + "1"+userBeanContent.getAcNo())
                        + ("&update_phone=" + phone);


                URL url = new URL(site);
                // Waits 3000 between retries, where the other tasks use 1000.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("CheckQRCode",""+url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String resposebody = response.body().string();//string
                Log.d("CheckQRCode",resposebody);
                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                // Stores the reply in the activity-level regDataBean, not a task-local bean, and
                // onPostExecute reads it from there.
                regDataBean = gson.fromJson(resposebody , type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")) {
                if(regDataBean.getStatus().equals("1")){
                    new SendCheckCode().execute();
                }else{
                    showMsgDialog(""+regDataBean.getMessage(),true);
                }
            }


        }




    }

    /**
     * Replaces any stored user: delUserData runs first, then one row built from the first content
     * entry is inserted into CustInfo. The content list must be non-empty, and its ac and sa
     * numbers must parse as integers, or this throws after the delete.
     */
    private void writeLoginToDB(final UserBean userBean){
        myDBHelper.delUserData(db);
        ContentValues cv_Reg =new ContentValues();
        // Integer.valueOf throws NumberFormatException for non-numeric text or null.
        cv_Reg.put("ac_no", Integer.valueOf(userBean.getContent().get(0).getAcNo()));
        cv_Reg.put("sa_no", Integer.valueOf(userBean.getContent().get(0).getSaNo()));
        cv_Reg.put("ac_name",userBean.getContent().get(0).getAcName());
        cv_Reg.put("sa_nickname",userBean.getContent().get(0).getSaNickname());
        cv_Reg.put("pic_data",userBean.getContent().get(0).getPicData());
        cv_Reg.put("sa_mobile",userBean.getContent().get(0).getSaMobile());
        cv_Reg.put("sa_info",userBean.getContent().get(0).getSaInfo());
        cv_Reg.put("sa_name",userBean.getContent().get(0).getSaName());
        cv_Reg.put("sa_password",userBean.getContent().get(0).getSaPassword());
        cv_Reg.put("user_type",userBean.getUserType());

        db.insert("CustInfo", null, cv_Reg);
    }

    /**
     * Shows a toast with a custom layout at the center of the screen instead of the default bottom
     * position.
     */
    private void showToast(String msg){
        Toast toast = new Toast(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.view_toast,null);
        TextView tv =view.findViewById(R.id.textView74);
        tv.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置
        toast.setView(view);
        toast.show();
    }

    /**
     * Returns the MD5 of the input's UTF-8 bytes as lowercase hex. MD5 and UTF-8 are always
     * present on Java platforms, so the wrapped exceptions should not occur in practice; a null
     * input throws NullPointerException.
     */
    public static String conventMD5(String inStr) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }

        byte[] byteArray = null;
        try {
            byteArray = inStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes 255 and
            // prints "ff".
            int val = md5Bytes[i] & 0xff;
            // Pads single-digit values so each byte takes exactly two characters: 10 becomes "0a",
            // not "a".
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        // The 16-byte digest always gives a 32-character string.
        return hexValue.toString();
    }

}
