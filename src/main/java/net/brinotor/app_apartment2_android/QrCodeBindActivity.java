/*
 * Scans a QR code and binds the scanned text to the user's account entries on the server. The
 * server call depends on the text's length. In onCreate the activity opens the scanner and, in
 * parallel, fetches a Firebase messaging token. When that fetch completes, whether it succeeds or
 * fails, GetLogin logs in again with the phone and password stored in the local CustInfo table and
 * fills loginBean with the account's entries. With one entry the scan binds at once; with several
 * the user ticks entries in the list and presses bt_sel. A 12-character scan goes through
 * CheckBind and any other through BindAc, and both end in a dialog that closes the activity.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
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

import net.brinotor.app_apartment2_android.adapter.AcItemSelectRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;
import net.brinotor.app_apartment2_android.utils.ProgressDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QrCodeBindActivity extends AppCompatActivity implements View.OnClickListener{
    private String TAG = "QrCodeBindActivity";
    private IntentIntegrator integrator;
    private Button bt_sel;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * Request code passed to startActivityForResult when opening SelectAcActivity in goSelAc.
     */
    private int SELAC_REQUEST = 120;
    /**
     * Scanned text shared by onActivityResult, onClick and both bind tasks. It stays "" until a
     * scan succeeds, so pressing bt_sel before that has length 0 and takes the BindAc branch.
     */
    private String resultStr = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays "" if the token fetch fails, and GetLogin then sends an empty deviceSN.
     */
    private String token = "";

    private RecyclerView rv_ac_list;
    private TextView tv_title;
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * Placeholder until GetLogin replaces it with the parsed login reply. onActivityResult,
     * setList and both bind tasks read its content list.
     */
    private UserBean loginBean = new UserBean();
    private AcItemSelectRecyclerViewAdapter acItemSelectRecyclerViewAdapter;
    /**
     * Written by BindAc on its background thread and read in its onPostExecute. CheckBind declares
     * its own field of the same name and does not touch this one.
     */
    private MessageBean messageBean = new MessageBean();
    private ServerAddress serverAddress = new ServerAddress();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_bind);
        setView();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The token listener is delivered on the main thread after onCreate returns, so db, opened
        // below, is ready when GetLogin queries it.
        getToken();
        myDBHelper = new MyDBHelper(this);
        db = myDBHelper.getWritableDatabase();
        LoginUtil loginUtil = new LoginUtil(this);
        loginUtil.checkLogin();
        userBeanContent = loginUtil.getUserBeanContent();
        // The scanner is limited to QR codes, and its outcome comes back to onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt("請將相機靠近QRCode掃描");//掃描要顯示的提示內容
        integrator.setOrientationLocked(false);//設定是否鎖定螢幕，true：鎖定螢幕；false：螢幕隨手機畫面轉向
        integrator.setCameraId(0);//選擇0：後置；1：前置，預設0
        integrator.setBeepEnabled(false);//設定是否有音效，true：有音效；false：無音效
        integrator.setBarcodeImageEnabled(true);//設定是否存檔，true：存檔；false：不存檔
        integrator.initiateScan();//開始掃描
    }

    private void setView(){
        rv_ac_list = findViewById(R.id.rv_ac_list);
        tv_title = findViewById(R.id.tv_title);
        bt_sel = findViewById(R.id.bt_sel);
        bt_sel.setOnClickListener(this);
    }

    /**
     * Must run only after GetLogin has filled loginBean, because the adapter is built on
     * loginBean.getContent(). Both callbacks are empty: selection is read later through each
     * Content's isSelect() in getSelCount and getSelStr.
     */
    private void setList(){
        rv_ac_list.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_ac_list.setLayoutManager(llm);
        acItemSelectRecyclerViewAdapter = new AcItemSelectRecyclerViewAdapter(this, loginBean.getContent(), new AcItemSelectRecyclerViewAdapter.AdapterCallback(){
            @Override
            public void onClickCallback(UserBean.Content content, int position) {
            }

            @Override
            public void onSelected(UserBean.Content content, int position) {

            }
        });

        rv_ac_list.setAdapter(acItemSelectRecyclerViewAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result, for any request code, shows the error dialog and closes the activity,
        // including when the user backs out of the scanner.
        Log.d("QRCodeActivity","onActivityResult  requestCode="+requestCode+" resultCode="+resultCode);
        if(resultCode==RESULT_OK) {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                //取得掃瞄的結果
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                // 處理掃描結果
                if (result != null) {
                    String contents = result.getContents();
                    // A null result is still possible after RESULT_OK, so it gets the same retry
                    // message as a cancelled scan.
                    if (contents == null) {
                        //Scanning Failed 掃瞄失敗
                        showMsgDialog("掃碼錯誤請重新掃描", true);
                    } else {
                        //掃描QRCode成功 Scanning Successful
                        resultStr = result.getContents();
                        Log.d("onActivityResult", "resultStr = " + resultStr);
                        // Only a single-entry account binds straight after the scan. With several
                        // entries nothing is sent here, and the user must choose entries and press
                        // bt_sel. If login failed, GetLogin padded the list with one empty
                        // Content, so the size here is also 1.
                        if (loginBean.getContent().size() == 1) {
                            // Example: a scanned string of 12 characters runs CheckBind, which
                            // sends it as the mac parameter; a 20-character string runs BindAc,
                            // which sends it as device_no.
                            if (resultStr.length() == 12) {
                                new CheckBind().execute();
                            } else {
                                new BindAc().execute();
                            }
                        }
                    }

                }
            }
        } else {
            showMsgDialog("掃碼錯誤請重新掃描", true);
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. With finish set to true,
     * pressing the button also closes this activity, which every bind result path uses.
     */
    private void showMsgDialog(String msg, final boolean finish){
        AlertDialog.Builder Mydialog = new AlertDialog.Builder(this);
        Mydialog.setTitle("提示訊息");
        Mydialog.setMessage(msg);
        Mydialog.setCancelable(false);
        Mydialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(finish) {
                    finish();
                }
            }
        });
        Mydialog.create().show();
    }

    /**
     * Opens SelectAcActivity with TypeTag "TAG_SELECT_AC" and request code 120 (SELAC_REQUEST).
     */
    private void goSelAc(){
        Intent intent = new Intent();
        intent.setClass(this, SelectAcActivity.class);
        intent.putExtra("TypeTag", "TAG_SELECT_AC");// 設定Bundle
        startActivityForResult(intent, SELAC_REQUEST);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_sel:
                // The adapter is still null until a successful login has run setList, so before
                // that the button only shows the prompt and leaves the activity open.
                if(acItemSelectRecyclerViewAdapter != null){
                    Log.d("onClick","bt_sel");
                    if(getSelCount() >0){
                        Log.d("bt_sel","" + getSelStr());
                        // Uses the same 12-character rule as onActivityResult to pick the server
                        // call.
                        if(resultStr.length() ==12){
                            new CheckBind().execute();
                        } else {
                            new BindAc().execute();
                        }
                    } else {
                        showMsgDialog("請選擇要綁定的戶別", false);
                    }
                } else {
                    showMsgDialog("請選擇要綁定的戶別", false);
                }

                break;
        }
    }

    /**
     * Whether the fetch succeeds or fails, GetLogin runs next; on failure the token stays "".
     */
    private void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            new GetLogin().execute();
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();

                        Log.d(TAG, "getToken() " + token);
                        new GetLogin().execute();
                    }
                });
    }

    /**
     * Counts the entries whose isSelect() is true. The caller must have checked that the adapter
     * is not null.
     */
    private int getSelCount(){
        int counter = 0;
        for(UserBean.Content content : acItemSelectRecyclerViewAdapter.getContentList()){
            if(content.isSelect()) counter++;
        }
        return counter;
    }

    /**
     * Joins the saNo of each selected entry with commas. Example: selected saNo 101 and 205 give
     * "101,205," and then "101,205" once the trailing comma is cut. With nothing selected the
     * result is "".
     */
    private String getSelStr(){
        try{
            String sel_str = "";
            for(UserBean.Content content : acItemSelectRecyclerViewAdapter.getContentList()){
                if(content.isSelect()) {
                    sel_str += content.getSaNo() + ",";
                }
            }

            // The length check skips an empty string, so substring never receives -1.
            if(sel_str != null && sel_str.length() > 1 && sel_str.charAt( sel_str.length() - 1 ) == ',') {
                sel_str = sel_str.substring(0, sel_str.length() - 1);
            }
            return sel_str;
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the mac_regis call with the selected entries, the account's ac_no and the scanned text.
     * It shows the server's own message on status "1", a failure message otherwise, and closes the
     * activity either way.
     */
    private class CheckBind extends AsyncTask<Void, Integer, String> {
        ProgressDialog progressDialog;
        /**
         * Shadows the activity's messageBean, so only this task's reply is read in its
         * onPostExecute.
         */
        private MessageBean messageBean = new MessageBean();
        String sel_str = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reloads userBeanContent from LoginUtil through the application context, so the ac_no
            // in the request reflects the current stored login.
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
            progressDialog = new ProgressDialog(QrCodeBindActivity.this);
            progressDialog.show();
            // A single entry is always used directly, whatever its tick state. Otherwise the
            // ticked entries are joined by getSelStr.
            if(loginBean.getContent().size() == 1){
                sel_str = "" + loginBean.getContent().get(0).getSaNo();
            } else {
                sel_str = getSelStr();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String server = serverAddress.getServer();
                //mac_regis
                String SUurl = server +"/Wisdomoflife_app_Web/AnnouncementAction.do?method=mac_regis&sa_no=" + sel_str + "&ac_no=" + userBeanContent.getAcNo() +"&mac=" + resultStr;
                URL url = new URL(SUurl);
                // Each task builds its own client: an interceptor set to 3 executions 1000 ms
                // apart, plus 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor myretryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myretryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("CheckCode", "" + url);
                Request request = new Request.Builder().url(url).build();
                // FirebasePerfOkHttpClient.execute runs the call synchronously and records it for
                // Firebase Performance Monitoring. This is why the call must stay in
                // doInBackground.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String listres = response.body().string();
                Log.d("CheckCode", listres);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() {
                }.getType();
                // Gson returns null for an empty body, which is why onPostExecute checks
                // messageBean for null.
                messageBean = gson.fromJson(listres, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dissmis();
            // "success" only means the request and parse did not throw. Whether binding worked is
            // decided by status "1".
            if (result.equals("success") && messageBean != null) {
                if ("1".equals(messageBean.getStatus())) {
                    showMsgDialog(messageBean.getMessage(), true);

                } else {
                    showMsgDialog("機上盒綁定失敗，"+messageBean.getMessage(), true);
                }
            } else {
                showMsgDialog("機上盒綁定失敗，請稍後再試", true);
            }
        }
    }

    /**
     * Runs the userToRegSaNo call, sending the scanned text as device_no along with the chosen
     * sa_no values. It reports success only when the reply status is "1", and closes the activity
     * on every outcome.
     */
    private class BindAc extends AsyncTask<Void, Integer, String> {

        ProgressDialog progressDialog;
        String tel = "", pwd = "";
        String sa_no = "",ac_no = "";
        String sel_str = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(QrCodeBindActivity.this);
            progressDialog.show();
            // Same entry choice as CheckBind: the only entry when there is one, otherwise the
            // ticked ones.
            if(loginBean.getContent().size() == 1){
                sel_str = "" + loginBean.getContent().get(0).getSaNo();
            } else {
                sel_str = getSelStr();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String server = serverAddress.getServer();
                String SUurl = server + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=userToRegSaNo&device_no=" + resultStr+ "&sa_no=" + sel_str;
                URL url = new URL(SUurl);
                // Same setup as CheckBind except that the retry interval is 500 ms.
                MyOkHttpRetryInterceptor myretryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(500)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myretryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("BindAc", "" + url);
                Request request = new Request.Builder().url(url).build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String listres = response.body().string();
                Log.d("BindAc", listres);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() {
                }.getType();
                // Stores the reply in the activity's messageBean field, which onPostExecute then
                // reads.
                messageBean = gson.fromJson(listres, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dissmis();
            }
            if (result.equals("success")) {
                if (messageBean != null && messageBean.getStatus().equals("1")) {
                    showMsgDialog("手機掃碼綁定成功", true);
                } else {
                    showMsgDialog("手機掃碼綁定失敗，請稍後再試", true);
                }
            } else {
                showMsgDialog("手機掃碼綁定失敗，請稍後再試", true);
            }
        }
    }

    /**
     * Sends the stored credentials to the login_sub endpoint with the FCM token and device model.
     * It replaces loginBean with the reply and enables bt_sel (after building the list) only when
     * the reply status is "1".
     */
    private class GetLogin extends AsyncTask<Void, Integer, String> {

        String tel = "", pwd = "";
        String sa_no = "",ac_no = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each row overwrites the four values, so with several rows only the last one is used;
            // with no rows the values stay "".
            Cursor cursor = db.rawQuery("select * from CustInfo", null);
            while (cursor.moveToNext()) {
                // Columns are read by position: 5 for the phone, 8 for the password, 0 for ac_no
                // and 1 for sa_no. Changing the CustInfo column order would change these values.
                tel = cursor.getString(5);
                pwd = cursor.getString(8);
                ac_no = cursor.getString(0);
                sa_no = cursor.getString(1);
            }
            cursor.close();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String server = serverAddress.getServer();
                // The phone, password and device model go through PostQuery.enc before being put
                // into the query string, and the token is appended as it is.
                String SUurl = server +"/Wisdomoflife_app_Web/AnnouncementAction.do?method=login_sub&login_sub_account="
                        + PostQuery.enc(tel) + "&login_sub_password=" + PostQuery.enc(pwd) + "&login_type=" + serverAddress.getLogin_type() +
                        "&deviceSN="+ token +"&devicePlatform=Android&deviceName=" + PostQuery.enc(Build.MODEL);
                URL url = new URL(SUurl);
                MyOkHttpRetryInterceptor myretryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(500)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myretryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // the password is masked so it does not end up in the log
                Log.d("GetLogin", "" + SUurl.replace("&login_sub_password=" + PostQuery.enc(pwd), "&login_sub_password=***"));
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String listres = response.body().string();// the reply holds the password, so it is not logged
                Gson gson = new Gson();
                Type type = new TypeToken<UserBean>() {
                }.getType();
                // From here on, loginBean is the parsed reply and no longer the initial empty
                // UserBean.
                loginBean = gson.fromJson(listres, type);
                if(loginBean.getContent().size() > 0){
                    Log.d(TAG, "登入成功 " + loginBean.getMessage());
                } else {
                    Log.d(TAG, "登入失敗 " + loginBean.getMessage());
                    // Pads the empty list with one blank Content, so later size()==1 checks and
                    // get(0) calls in this activity have an element to read.
                    loginBean.getContent().add(new UserBean.Content());
                }
                // Returned even when the login itself failed. onPostExecute tells the cases apart
                // by the reply status.
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("success")) {
                // Any status other than "1", or an exception in doInBackground, leaves bt_sel
                // disabled and the list unbuilt.
                if (loginBean != null && loginBean.getStatus().equals("1")) {
                    setList();
                    bt_sel.setEnabled(true);
                } else {
                    bt_sel.setEnabled(false);
                }

            } else {
                bt_sel.setEnabled(false);
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of inStr with MD5 and returns 32 lowercase hex characters. Each
     * digest byte is masked to 0–255 and zero-padded to two digits.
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
        StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
        for (byte md5Byte : md5Bytes) {
            // The mask turns a negative byte into its unsigned value. Example: byte -1 becomes 255
            // and is written "ff"; byte 10 is below 16, so a "0" is added before "a" to give "0a".
            int val = md5Byte & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

}
