/*
 * Runs a registration flow that starts from a scanned QR code: the ZXing scanner returns text, and
 * sa_no and ac_no are parsed out of it. The user's phone then gets an SMS check code, the code is
 * confirmed, and a new password is set. Each step is an AsyncTask that reads the form on the main
 * thread, calls the server over OkHttp, parses the JSON into a RegDataBean with Gson, and updates
 * the UI. The steps share state through the activity fields sa_no, ac_no, phone and tmp_pwd, so
 * they must run in order: scan, send code, confirm code, set password. The last step hands the
 * phone and password back to the calling activity.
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
import java.net.URLEncoder;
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

public class QRCodeActivity extends AppCompatActivity implements View.OnClickListener {

    String TAG = "QRCodeActivity";
    /**
     * Scanner configured and launched by onCreate; the rescan button builds its own local
     * integrator instead of reusing this one.
     */
    IntentIntegrator integrator;
    ServerAddress serverAddress = new ServerAddress();
    RegDataBean regDataBean = new RegDataBean();
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    /**
     * Raw text of the last successful scan; only text containing method=get_regis_data goes on to
     * getData.
     */
    private String resultStr = "";
    /**
     * Shared across the tasks: getData fills sa_no and ac_no, SendCheckCode captures phone, and
     * ConfirmCheckCode fills tmp_pwd. ConfirmPWD then sends phone as the account and tmp_pwd as
     * the current password, so a value missing from an earlier step goes out as an empty string.
     */
    private String sa_no = "",ac_no = "", phone = "" ,tmp_pwd = "";
    Button bt_sendcode, bt_confirm, bt_rescan, bt_confirm_pwd;
    TextView tv_code_tip;
    EditText et_phone, et_code, et_pwd;
    View view_set_pwd;
    /**
     * Set only in onActivityResult, so it is still false when onCreate runs on a new instance.
     */
    boolean tag_qr = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("QRCodeActivity", "onCreate");
        myDBHelper = new MyDBHelper(this);
        db = myDBHelper.getWritableDatabase();
        setContentView(R.layout.activity_qrcode);

        setView();

        // Opens the camera scan as soon as the screen is built; its outcome arrives in
        // onActivityResult with IntentIntegrator.REQUEST_CODE.
        if(!tag_qr) {
            integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setPrompt("請將相機靠近QRCode掃描");
            integrator.setOrientationLocked(false);
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true); //將拍下的QRCode照片存起來
            integrator.initiateScan();
        }
    }

    /**
     * Asks for the camera permission with request code 1 only when it is not yet granted; it does
     * nothing when the permission is already held.
     */
    private void checkPermission() { //解決Android 6.0以上權限問題
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks that a scan result has come back, whatever its outcome.
        tag_qr = true;
        Log.d("QRCodeActivity", "onActivityResult  requestCode="+requestCode+" resultCode="+resultCode);

        // A cancelled or failed scan shows a dialog whose OK button closes the activity. A
        // RESULT_OK from any other request code is ignored.
        if (resultCode == RESULT_OK){
            if(requestCode == IntentIntegrator.REQUEST_CODE) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() == null){
                        showMsgDialog("掃碼錯誤請重新掃描", true);
                    }else {
                        resultStr = result.getContents();
                        Log.d("onActivityResult", resultStr);
                        // The marker text tells registration QR codes apart from any other QR
                        // content; other codes get the same closing error dialog.
                        if(resultStr.contains("method=get_regis_data")) {
                            getData(resultStr);
                        }else {
                            showMsgDialog("掃碼錯誤請重新掃描", true);
                        }
                    }
                }
            }
        } else {
            showMsgDialog("掃碼錯誤請重新掃描", true);
        }
    }

    /**
     * Binds the views and wires every button to onClick. The three watchers only show or clear
     * inline errors and never block input; the real length gates are in onClick.
     */
    private void setView() {
        bt_sendcode = (Button) findViewById(R.id.bt_sendcode);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_rescan = (Button) findViewById(R.id.bt_rescan);
        bt_confirm_pwd = (Button) findViewById(R.id.bt_confirm_pwd);
        tv_code_tip = (TextView) findViewById(R.id.tv_code_tip);
        view_set_pwd = findViewById(R.id.view_set_pwd);

        bt_sendcode.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        bt_rescan.setOnClickListener(this);
        bt_confirm_pwd.setOnClickListener(this);

        //取得顏色並指定給button
        bt_sendcode.getBackground().setColorFilter( Color.rgb(0,119,175), PorterDuff.Mode.MULTIPLY);
        bt_confirm.getBackground().setColorFilter( Color.rgb(0,119,175), PorterDuff.Mode.MULTIPLY);
        bt_confirm_pwd.getBackground().setColorFilter( Color.rgb(0,119,175), PorterDuff.Mode.MULTIPLY);

        // 控制按鈕文字顏色
        bt_sendcode.setTextColor(Color.WHITE);
        bt_confirm.setTextColor(Color.WHITE);
        bt_confirm_pwd.setTextColor(Color.WHITE);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, an 8-character entry shows the error and a 9-character one clears
                // it.
                if(s.length() < 9)et_phone.setError("請輸入正確手機號碼");
                else et_phone.setError(null);
            }
        });

        et_code = (EditText) findViewById(R.id.et_code);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() < 4)et_code.setError("請輸入完整驗證碼");
                else et_code.setError(null);
            }
        });

        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() < 4)et_pwd.setError("請輸入四碼以上密碼");
                else et_pwd.setError(null);
            }
        });
        // Code entry stays locked until SendCheckCode gets status 1 or 2 back, so a code cannot be
        // confirmed before one has been sent.
        bt_confirm.setEnabled(false); //按鈕禁用
        et_code.setEnabled(false);
    }

    /**
     * Splits the scan text by its markers. For "...method=get_regis_data&sa_no=12&ac_no=34", the
     * text after "&sa_no=" is "12&ac_no=34", which gives sa_no "12" and ac_no "34".
     */
    private void getData(String resultStr) {
        try {
            // Everything after "&ac_no=" becomes ac_no. If a marker is absent, indexing [1]
            // throws, the exception is only printed, and the fields keep their earlier values,
            // empty strings at first.
            sa_no = resultStr.split("&sa_no=")[1].split("&ac_no=")[0];
            ac_no = resultStr.split("&sa_no=")[1].split("&ac_no=")[1];
            Log.d("getData", "sa_no:"+sa_no+" ac_no:"+ac_no);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_sendcode:
                // Each action needs at least 10 phone characters, or 4 code or password
                // characters; shorter input is silently ignored.
                if(et_phone.getText().length()>9)new SendCheckCode().execute();
                break;
            case R.id.bt_confirm:
                if(et_code.getText().length()>3)new ConfirmCheckCode().execute();
                break;
            case R.id.bt_confirm_pwd:
                if(et_pwd.getText().length()>3)new ConfirmPWD().execute();
                break;
            case R.id.bt_rescan:
                // Lets the user scan again from the form. The result comes back through
                // onActivityResult and overwrites sa_no and ac_no.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.setPrompt("請將相機靠近QRCode掃描");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
                break;
        }
    }

    /**
     * Sends the phone number with sa_no, ac_no and a hashed device id so the server sends an SMS
     * code. It disables the phone field and send button while the request runs and re-enables them
     * afterwards, whatever the outcome.
     */
    private class SendCheckCode extends AsyncTask<Void, Integer, String> {
        RegDataBean sendCodeBean = new RegDataBean();
        String androidId = "";
        String androidId_MD5 = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_code_tip.setVisibility(View.INVISIBLE);
            phone = et_phone.getText().toString();
            bt_sendcode.setEnabled(false);
            et_phone.setEnabled(false);

            //取得裝置編號ANDROID_ID
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Reset so that a hashing failure leaves it null rather than holding a stale value.
            androidId_MD5 = null;

            Log.d(TAG, "getAndroidId: "+androidId);

            // conventMD5 produces 32 lowercase hex characters, which is why device_no is appended
            // without URL encoding.
            try {
                //裝置編號以MD5處理後傳送
                androidId_MD5 = conventMD5(androidId);
                Log.d(TAG, "getAndroidId_MD5: "+androidId_MD5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Every user-supplied value is URL-encoded so that characters such as & or spaces
                // cannot split the query string.
                String url = serverAddress.getServer() +
                        "/Wisdomoflife_app_Web/" +
                        "AnnouncementAction.do?method=update_mobile&sa_no=" +
                        URLEncoder.encode(sa_no, "UTF-8") + "&ac_no=" + URLEncoder.encode(ac_no, "UTF-8") +
                        "&update_phone="+URLEncoder.encode(phone, "UTF-8")+"&device_no="+androidId_MD5;
                URL myURL = new URL(url);

                MyOkHttpRetryInterceptor myinterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(1000)//重試時間
                        .build();
                // A new client per request. Besides the retry interceptor, OkHttp's own
                // connection-failure retry is on, and connect and read each time out after 30
                // seconds.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myinterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(myURL)
                        .build();
                Log.d("CheckCode",myURL + "" );
                // FirebasePerfOkHttpClient.execute runs the call synchronously, which is allowed
                // here because doInBackground runs off the main thread. Any network, parse or
                // null-body exception ends up in the catch and returns "error".
                Response okHttpResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonResult = okHttpResponse.body().string();
                Log.d("CheckCode", jsonResult);
                Gson gson = new Gson();
                Type listType = new TypeToken<RegDataBean>() {
                }.getType();
                // The bean's starting value is replaced only when the parse succeeds.
                sendCodeBean = gson.fromJson(jsonResult, listType);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success")) {
                // Both status 1 and 2 count as a sent code; they show the server's message, the
                // tip text and unlock code entry. On "error" no message is shown at all.
                if(sendCodeBean.getStatus().equals("1") || sendCodeBean.getStatus().equals("2")) {
                    showToast(sendCodeBean.getMessage()); //顯示已發送驗證碼
                    tv_code_tip.setVisibility(View.VISIBLE);
                    bt_confirm.setEnabled(true);
                    et_code.setEnabled(true);
                }else {
                    showToast("認證碼發送失敗，請稍後再試");
                }
            }
            // Runs for success, rejection and error alike, so the user can edit the number and
            // send again.
            bt_sendcode.setEnabled(true);
            et_phone.setEnabled(true);
        }
    }

    /**
     * Sends the phone with sa_no and ac_no to the update_mobile method, stores the reply in the
     * shared regDataBean, and starts SendCheckCode only when the status is 1. Any other status
     * shows the server message in a dialog that closes the activity.
     */
    private class CheckPhone extends AsyncTask<String, Integer, String>{
        String url;
        URL myURL;
        String phone = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            phone = et_phone.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                url = serverAddress.getServer() +
                        "/Wisdomoflife_app_Web/" +
                        "AnnouncementAction.do?method=update_mobile&sa_no=1" +
                        URLEncoder.encode(sa_no, "UTF-8") + "&ac_no=1" + URLEncoder.encode(ac_no, "UTF-8") +
                        "&update_phone=" + URLEncoder.encode(phone, "UTF-8");
                myURL = new URL(url);

                MyOkHttpRetryInterceptor myinterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(3000)//重試時間
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myinterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(myURL)
                        .build();
                Log.d("CheckQRCode",myURL + "" );
                Response okHttpResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonResult = okHttpResponse.body().string();
                Log.d("CheckQRCode", jsonResult);
                Gson gson = new Gson();
                Type listType = new TypeToken<RegDataBean>() {
                }.getType();
                regDataBean = gson.fromJson(jsonResult, listType);

                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("success")){
                if(regDataBean.getStatus().equals("1")){ //status==1時發送驗證碼
                    new SendCheckCode().execute();
                }else {
                    showMsgDialog(regDataBean.getMessage() + "", true);
                }
            }
        }
    }

    /**
     * Sends the typed code with the phone captured by SendCheckCode. When the reply has status 1,
     * it takes the temporary password from the reply and reveals the password form.
     */
    private class ConfirmCheckCode extends AsyncTask<Void, Integer, String> {
        RegDataBean confirmCodeBean = new RegDataBean();
        String checkCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkCode = et_code.getText().toString();
            bt_confirm.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The query carries the check code, so only the path is logged and the reply is
                // not logged.
                String url = serverAddress.getServer() +
                        "/Wisdomoflife_app_Web/" +
                        "AnnouncementAction.do?method=update_check_code&sa_no=" +
                        URLEncoder.encode(sa_no, "UTF-8") + "&ac_no=" + URLEncoder.encode(ac_no, "UTF-8") +
                        "&check_code="+URLEncoder.encode(checkCode, "UTF-8")+"&check_phone="+URLEncoder.encode(phone, "UTF-8");
                URL myURL = new URL(url);

                MyOkHttpRetryInterceptor myinterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(1000)//重試時間
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myinterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(myURL)
                        .build();
                Log.d("CheckCode",myURL.getPath() );//網址內含驗證碼，只記錄路徑
                Response okHttpResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonResult = okHttpResponse.body().string();//回傳內含臨時密碼，不寫入log
                Gson gson = new Gson();
                Type listType = new TypeToken<RegDataBean>() {
                }.getType();
                confirmCodeBean = gson.fromJson(jsonResult, listType);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a failed request re-enables the confirm button; a server reply with any status
            // leaves it disabled. On success it stays disabled because the step is finished.
            if (result.equals("success")) {
                if(confirmCodeBean.getStatus().equals("1")) { //status==1查詢正確並顯示成功驗證
                    showMsgDialog("簡訊認證成功，請接續步驟3設定您的登入密碼", false);
                    try {
                        // Takes the text after the first colon: a message "ok:abc" gives "abc",
                        // and "a:b:c" gives "b". With no colon the index throws, tmp_pwd becomes
                        // empty, and the password form is still shown.
                        tmp_pwd = confirmCodeBean.getMessage().split(":")[1];
                    }catch (Exception e){
                        e.printStackTrace();
                        tmp_pwd = "";
                    }
                    view_set_pwd.setVisibility(View.VISIBLE);
                    bt_confirm.setEnabled(false);
                }else {
                    showMsgDialog(confirmCodeBean.getMessage(), false);
                }
            }else {
                bt_confirm.setEnabled(true);
            }


        }
    }

    /**
     * Replaces the temporary password from ConfirmCheckCode with the one typed by the user, using
     * the phone as the account. On status 1 it offers to return to login with the new credentials.
     */
    private class ConfirmPWD extends AsyncTask<Void, Integer, String> {
        RegDataBean confirmCodeBean = new RegDataBean();
        String pwd = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pwd = et_pwd.getText().toString();
            bt_confirm.setEnabled(false);
            bt_confirm_pwd.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Needs phone and tmp_pwd from the earlier steps; without them both are sent as
                // empty strings.
                String url = serverAddress.getServer() +
                        "/Wisdomoflife_app_Web/" +
                        "AnnouncementAction.do?method=update_password&login_sub_account=" +
                        URLEncoder.encode(phone, "UTF-8") + "&login_sub_password="+URLEncoder.encode(tmp_pwd, "UTF-8")+"&update_new_password="+URLEncoder.encode(pwd, "UTF-8");
                URL myURL = new URL(url);

                MyOkHttpRetryInterceptor myinterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(1000)//重試時間
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myinterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The request is built by PostQuery from the full URL, unlike the GET builders in
                // the other tasks.
                Request request = PostQuery.of(myURL);
                Log.d("CheckCode",myURL.getPath() );//網址內含密碼，只記錄路徑
                Response okHttpResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonResult = okHttpResponse.body().string();
                Log.d("CheckCode", jsonResult);
                Gson gson = new Gson();
                Type listType = new TypeToken<RegDataBean>() {
                }.getType();
                confirmCodeBean = gson.fromJson(jsonResult, listType);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Re-enabled before the status check, so a rejected or failed attempt can be retried
            // with another password.
            bt_confirm_pwd.setEnabled(true);
            if (result.equals("success")) {
                if(confirmCodeBean.getStatus().equals("1")) { //註冊完成 返回登入畫面
                    showPwdDialog("註冊完成", confirmCodeBean.getPhone(), pwd);
                }else {
                    showMsgDialog(confirmCodeBean.getMessage(), false);
                }
            }

        }
    }

    /**
     * Not cancellable, so only the OK button closes it. With finish set to true, pressing OK also
     * closes the activity, which is how scan errors end the flow.
     */
    private void showMsgDialog(String msg, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;
        builder.setTitle("提示訊息");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The finish argument is captured by the anonymous listener, so it must stay
                // effectively final.
                if(finish)finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirmation shown after the password is set. The phone it receives comes from the server
     * reply rather than the field, and OK passes it with the typed password to goLogin.
     */
    private void showPwdDialog(String message, String phone, String pwd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;
        builder.setTitle("提示訊息");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLogin(phone, pwd);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns RESULT_OK to the activity that started this one. The extras AUTO_LOGIN true, PHONE
     * and PWD are meant for signing in straight away, and finish() then closes this screen.
     */
    private void goLogin(String phone, String pwd) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("AUTO_LOGIN", true);
        bundle.putString("PHONE", phone);
        bundle.putString("PWD", pwd);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Replaces the stored user: the helper clears the old data first, then one CustInfo row is
     * built from the first content entry only. An empty content list makes get(0) throw.
     */
    private void writeLoginToDB(UserBean userBean) {
        myDBHelper.delUserData(db);
        ContentValues cv = new ContentValues();
        cv.put("ac_no", userBean.getContent().get(0).getAcNo());
        cv.put("sa_no", userBean.getContent().get(0).getSaNo());
        cv.put("ac_name", userBean.getContent().get(0).getAcName());
        cv.put("sa_nickname", userBean.getContent().get(0).getSaNickname());
        cv.put("pic_data", userBean.getContent().get(0).getPicData());
        cv.put("sa_mobile", userBean.getContent().get(0).getSaMobile());
        cv.put("sa_info", userBean.getContent().get(0).getSaInfo());
        cv.put("sa_name", userBean.getContent().get(0).getSaName());
        cv.put("sa_password", userBean.getContent().get(0).getSaPassword());
        cv.put("user_type", userBean.getUserType());
        db.insert("CustInfo", null, cv);
    }

    /**
     * Shows a centred toast using the app's own view_toast layout instead of the default toast
     * look.
     */
    private void showToast(String msg) {
        Toast toast = new Toast(this);
        View view = getLayoutInflater().inflate(R.layout.view_toast, null);
        TextView tv = (TextView) view.findViewById(R.id.textView74);
        tv.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex. Both checked exceptions are
     * wrapped unchecked, and a null argument throws on getBytes.
     */
    public static  String conventMD5(String str) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(str.getBytes("utf8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        // The capacity is two characters per byte, which is 32 for the 16-byte MD5 digest.
        StringBuilder sb = new StringBuilder(digest.length * 2);

        for(byte b : digest) {
            // Masking turns a negative byte into 0 to 255; for example, byte -1 becomes 255 and is
            // written as "ff".
            int v = b & 255;
            // Integer.toHexString drops leading zeros, so a byte of 10 gives "a", and the padding
            // turns it into "0a" to keep every byte at two characters.
            if(v < 16) {
                sb.append('0');
            }

            sb.append(Integer.toHexString(v));
        }

        return sb.toString();
    }

    private void setCodeButton(){
    }

}
