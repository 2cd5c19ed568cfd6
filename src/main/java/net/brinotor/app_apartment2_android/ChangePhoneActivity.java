/*
 * Lets a logged-in user change the account's mobile number, verifying it with a code sent to the
 * new number and then handing the returned credentials back to the caller. The flow runs in two
 * steps. SendCheckCode submits the new number, and on a good reply it unlocks the code field.
 * ConfirmCheckCode then posts that code, and on success the reply message holds the new password,
 * which goLogin returns as the activity result. The number captured by the first step is kept in
 * the shared phone field so the second step can send it back, which means a code must be sent
 * before it can be confirmed. CheckPhone and writeLoginToDB are further helpers built on the same
 * request and database objects.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.RegDataBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ChangePhoneActivity extends AppCompatActivity implements View.OnClickListener {
    private UserBean loginBean;
    Button bt_sendcode,bt_confirm,bt_rescan;
    EditText et_phone,et_code;
    Toolbar toolbar;
    TextView tv_code_tip;
    /**
     * Result code that goLogin hands to setResult; the calling activity must compare against this
     * value (2012) to recognise an auto-login result.
     */
    private int UPresultCode = 2012;
    ServerAddress serverAddress = new ServerAddress();
    /**
     * Written by CheckPhone in the background and read in its onPostExecute on the UI thread.
     */
    RegDataBean regDataBean = new RegDataBean();
    private String resultStr="";
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * sa_no and ac_no start empty and are only read when CheckPhone builds its query string.
     */
    private String sa_no = "";
    private String ac_no = "";
    /**
     * Set by SendCheckCode.onPreExecute, then reused by ConfirmCheckCode as check_phone and by
     * goLogin, so confirmation always uses the number that was last submitted, not whatever the
     * field holds now.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request reads getContent().get(0), so the passed login bean must hold at least one
        // content entry.
        loginBean  = (UserBean) getIntent().getSerializableExtra("LOGINBEAN");
        myDBHelper = new MyDBHelper(this);
        // One writable handle is opened here and kept for writeLoginToDB.
        db         = myDBHelper.getWritableDatabase();
        setContentView(R.layout.activity_change_phone);
        setView();
    }

    private void setView(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("更改手機號碼");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        bt_sendcode = (Button)findViewById(R.id.bt_sendcode);
        bt_confirm  = (Button)findViewById(R.id.bt_confirm);
        bt_rescan = (Button)findViewById(R.id.bt_rescan);
        tv_code_tip = (TextView)findViewById(R.id.tv_code_tip);

        // MULTIPLY blends the fixed ARGB colour into the existing button background instead of
        // replacing the drawable.
        bt_sendcode.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        bt_confirm.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);

        bt_sendcode.setTextColor(Color.WHITE);
        bt_confirm.setTextColor(Color.WHITE);

        bt_sendcode.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        bt_rescan.setOnClickListener(this);

        et_phone = (EditText)findViewById(R.id.et_phone);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only shows an inline error ("please enter a correct mobile number") for fewer
                // than 9 characters; it never blocks sending, which onClick checks separately.
                if(editable.length()<9){
                    et_phone.setError("請輸入正確手機號碼");
                }else {
                    et_phone.setError(null);
                }
            }
        });

        et_code = (EditText)findViewById(R.id.et_code);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Flags codes shorter than 4 characters; as with the phone field, the real gate is
                // in onClick.
                if(editable.length()<4){
                    et_code.setError("請輸入完整驗證碼");
                }else {
                    et_code.setError(null);
                }
            }
        });

        // The code field and confirm button stay locked until SendCheckCode gets a status 1 or 2
        // reply.
        bt_confirm.setEnabled(false);
        et_code.setEnabled(false);

    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves exactly like the back key; returning true marks
        // navigation as handled.
        onBackPressed();
        return true;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_sendcode:
                // Needs 10 or more characters; anything shorter makes the tap do nothing and shows
                // no message.
                if(et_phone.getText().length()>9){
                    new SendCheckCode().execute();
                }

                break;
            case R.id.bt_confirm:
                // At least 4 characters are required before the code is posted.
                if(et_code.getText().length()>3){
                    new ConfirmCheckCode().execute();
                }
                break;
            case R.id.bt_rescan:
                // Starts the ZXing scanner restricted to QR codes, on camera index 0, with no beep
                // and no saved image. The scan result comes back through this activity's
                // onActivityResult.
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
     * Calls update_user_info with the stored login credentials plus the new phone, which asks the
     * server to send a verification code to that number.
     */
    private class SendCheckCode extends AsyncTask<Void,Integer,String> {
        /**
         * Replaced by the parsed reply on success; if the request fails it keeps this empty
         * default.
         */
        RegDataBean sendCodeBean = new RegDataBean();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_code_tip.setVisibility(View.INVISIBLE);
            // The number is captured on the UI thread, and both inputs are locked so it cannot
            // change while the request runs.
            phone = et_phone.getText().toString();
            bt_sendcode.setEnabled(false);
            et_phone.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Each credential and the new phone go through PostQuery.enc. update_new_password
                // repeats the current password, so only the phone value differs from the stored
                // profile.
                String urlStr = serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_user_info&login_sub_account="
                        +PostQuery.enc(loginBean.getContent().get(0).getSaMobile())
                        +"&login_sub_password="+PostQuery.enc(loginBean.getContent().get(0).getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&update_new_password="+PostQuery.enc(loginBean.getContent().get(0).getSaPassword())
                        +"&update_nick_name="+PostQuery.enc(loginBean.getContent().get(0).getSaNickname())
                        +"&update_phone="+PostQuery.enc(phone)
                        +"&sa_no="+loginBean.getContent().get(0).getSaNo();

                URL url = new URL(urlStr);

                //  OKHTTP Retry Intercaptor
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // the query holds the password, so only the path is logged
                Log.d("CheckCode",""+url.getPath());
                // The request is built by PostQuery.of rather than a plain GET builder.
                Request request = PostQuery.of(url);
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String result = response.body().string();
                Log.d("CheckCode",""+result);

                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                // Malformed JSON throws here, and the catch below then turns it into "error".
                sendCodeBean = gson.fromJson(result,type);

                return "success";
            }catch (Exception e){
                e.printStackTrace();
            }
            // Any exception, whether from the network or from parsing, ends here, so onPostExecute
            // skips the status check and only unlocks the inputs.
            return "error";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("success")){
                // Both status "1" and status "2" count as a code having been sent; the server's
                // own message is shown as the toast.
                if(sendCodeBean.getStatus().equals("1")||sendCodeBean.getStatus().equals("2")){
                    Toast.makeText(ChangePhoneActivity.this,sendCodeBean.getMessage(),Toast.LENGTH_SHORT).show();
                    tv_code_tip.setVisibility(View.VISIBLE);
                    bt_confirm.setEnabled(true);
                    et_code.setEnabled(true);
                }else {
                    Toast.makeText(ChangePhoneActivity.this,"認證碼發送失敗，請稍後再試",Toast.LENGTH_SHORT).show();
                }
            }
            // Runs on every outcome, so the user can edit the number and resend after a failure.
            bt_sendcode.setEnabled(true);
            et_phone.setEnabled(true);
        }
    }

    /**
     * Posts the entered code together with the number captured by the last SendCheckCode, to check
     * it with the server.
     */
    private class ConfirmCheckCode extends AsyncTask<Void,Integer,String> {
        RegDataBean confirmCodeBean = new RegDataBean();
        String checkCode = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkCode = et_code.getText().toString();
            // Disabled for the duration of the request to stop duplicate submissions, and
            // re-enabled in onPostExecute.
            bt_confirm.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Unlike SendCheckCode, these values are concatenated without PostQuery.enc.
                String urlStr = serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_check_code&sa_no="
                        +loginBean.getContent().get(0).getSaNo()
                        +"&ac_no="
                        +loginBean.getContent().get(0).getAcNo()
                        +"&check_code="+checkCode
                        +"&check_phone="+phone;

                URL url = new URL(urlStr);

                //  OKHTTP Retry Intercaptor
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // the query holds the check code, so only the path is logged
                Log.d("CheckCode",""+url.getPath());
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // the response carries the new password, so it is not logged
                String result = response.body().string();

                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                confirmCodeBean = gson.fromJson(result,type);

                return "success";
            }catch (Exception e){
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("success")){
                if(confirmCodeBean.getStatus().equals("1")){
                    // On status 1 the text after the first colon becomes the password passed on.
                    // For example, a message "ok:ab12" gives pwd "ab12". The status-1 message must
                    // contain a colon, and the whole message is still shown as the dialog text.
                    showPwdDialog(confirmCodeBean.getMessage(),phone,confirmCodeBean.getMessage().split(":")[1]);
                }else {
                    // Any other status shows the server's message, and because finish is false the
                    // activity stays open for another attempt.
                    showMsgDialog(confirmCodeBean.getMessage(),false);
                }
            }
            bt_confirm.setEnabled(true);
        }
    }

    /**
     * Shows a message with an OK button; when finish is true, tapping OK closes this activity.
     */
    private void showMsgDialog(String msgStr ,final boolean finish){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示訊息");
        builder.setMessage(msgStr);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(finish){
                    finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces the cached user: delUserData clears the old data, then a single CustInfo row is
     * inserted from the first content entry. The ac_no and sa_no values are parsed with
     * Integer.valueOf, so non-numeric values throw NumberFormatException before anything is
     * inserted.
     */
    private void writeLoginToDB(UserBean loginBean){
        myDBHelper.delUserData(db);
        ContentValues values = new ContentValues();
        values.put(  "ac_no",Integer.valueOf(loginBean.getContent().get(0).getAcNo()));
        values.put(  "sa_no",Integer.valueOf(loginBean.getContent().get(0).getSaNo()));
        values.put(  "ac_name",loginBean.getContent().get(0).getAcName());
        values.put("sa_nickname",loginBean.getContent().get(0).getSaNickname());
        values.put(  "pic_data",loginBean.getContent().get(0).getPicData());
        values.put("sa_mobile",loginBean.getContent().get(0).getSaMobile());
        values.put(   "sa_info",loginBean.getContent().get(0).getSaInfo());
        values.put(   "sa_name",loginBean.getContent().get(0).getSaName());
        values.put("sa_password",loginBean.getContent().get(0).getSaPassword());
        values.put("user_type",loginBean.getUserType());
        db.insert("CustInfo", null, values);
    }

    /**
     * Tapping OK calls goLogin with the phone and password captured when the dialog was built.
     */
    private void showPwdDialog(String msgStr ,final String phone,final String pwd){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示訊息");
        builder.setMessage(msgStr);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goLogin(phone,pwd);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void goLogin(String phone,String pwd){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("AUTO_LOGIN",true);
        bundle.putString("PHONE",phone);
        bundle.putString("PWD",pwd);
        intent.putExtras(bundle);
        // Returns AUTO_LOGIN true, PHONE and PWD to the caller under result code 2012, then closes
        // the activity.
        setResult(UPresultCode,intent);
        finish();
    }


    /**
     * Posts update_mobile for the typed number. Its own phone field shadows the activity's, so the
     * SendCheckCode it starts re-reads et_phone itself.
     */
    private class CheckPhone extends AsyncTask<String,Integer,String> {
        String phone = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            phone = et_phone.getText().toString();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                // A literal "1" is placed before sa_no and before ac_no; for example, sa_no "23"
                // yields sa_no=123 in the query.
                String urlStr = serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=update_mobile&sa_no=1"
                        +sa_no
                        +"&ac_no=1"+ac_no
                        +"&update_phone="+phone;

                URL url = new URL(urlStr);

                //  OKHTTP Retry Intercaptor
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("CheckQRCode",""+url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String result = response.body().string();
                Log.d("CheckQRCode",""+result);

                Gson gson = new Gson();
                Type type = new TypeToken<RegDataBean>(){}.getType();
                regDataBean = gson.fromJson(result,type);

                return "success";
            }catch (Exception e){
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if(str.equals("success")){
                // Status 1 chains straight into SendCheckCode. Any other status shows the message
                // in a dialog whose OK button closes the activity.
                if(regDataBean.getStatus().equals("1")){
                    new SendCheckCode().execute();
                }else {
                    showMsgDialog(""+regDataBean.getMessage(),true);
                }
            }
        }
    }
}
