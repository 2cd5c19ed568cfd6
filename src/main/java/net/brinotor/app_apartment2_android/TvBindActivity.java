/*
 * Opens a QR scanner as soon as the activity is created. When a scan returns exactly twelve
 * characters, it sends them with the logged-in user's sa_no and ac_no to the server's mac_regis
 * action in a background AsyncTask. The scanned text is kept in resultStr so the task can read it,
 * and the user fields are reloaded just before the request. Scan errors, a cancelled scan, server
 * replies and failures each end in a dialog whose OK button closes the activity.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TvBindActivity extends AppCompatActivity {
    private IntentIntegrator integrator;
    private ServerAddress serverAddress=new ServerAddress();
    private UserBean.Content userBeanContent=new UserBean.Content();
    /**
     * Set on the main thread in onActivityResult before CheckBind starts, then read in
     * doInBackground as the mac query value.
     */
    private String resultStr="";
    private String mag="";

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDBHelper = new MyDBHelper(this);
        db = myDBHelper.getWritableDatabase();
        setContentView(R.layout.activity_tv_bind);
        integrator=new IntentIntegrator(TvBindActivity.this);
        //設置想要綁定的QR code規格,我這邊應用的是QR_code的條碼規格
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("請將相機靠近QRCode掃描");   //提示文字
        integrator.setOrientationLocked(false); //啟動橫向
        integrator.setCameraId(0);              //使用後鏡頭
        integrator.setBeepEnabled(false);       //關閉嗶嗶聲
        integrator.setBarcodeImageEnabled(true);
        // The scanner's result comes back through onActivityResult with
        // IntentIntegrator.REQUEST_CODE as the request code.
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("QRCodeActivity", "onActivityResult  requestCode=" + requestCode + " resultCode=" + resultCode);

        // A non-OK result, such as backing out of the scanner, goes to the else branch and shows
        // the rescan dialog, which finishes the activity.
        if (resultCode == RESULT_OK) {

            if (requestCode == IntentIntegrator.REQUEST_CODE) {

                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (result != null) {
                    if (result.getContents() == null) {
                        showMsgDialog("掃碼錯誤請重新掃描",true);
                    } else {
                        resultStr=result.getContents();
                        Log.d("onActivityResult",resultStr);
                        // Only contents of exactly 12 characters are sent. An 11- or 13-character
                        // code shows the error dialog and closes the screen instead.
                        if (resultStr.length()==12){
                            new CheckBind().execute();
                        }else {
                            showMsgDialog("掃碼錯誤請重新掃描",true);
                        }


                    }
                }

            }
        } else {//當resultCode 不為RESULT_OK時

            showMsgDialog("掃碼錯誤請重新掃描",true);

        }


    }

    /**
     * The dialog can't be dismissed with back or an outside tap, so OK is the only way out. With
     * isFinish true, OK also finishes the activity, and every caller in this class passes true.
     */
    private void showMsgDialog(String message,boolean isFinish){
        AlertDialog.Builder builder=new AlertDialog.Builder(TvBindActivity.this);
        builder.setTitle("提示訊息");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinish) {
                    finish();
                }

            }
        });
        builder.create().show();

    }

    /**
     * onPreExecute refreshes userBeanContent on the main thread. doInBackground builds the GET URL
     * and parses the JSON reply into messageBean. onPostExecute picks the dialog from the returned
     * "success" or "error" marker.
     */
    private class CheckBind extends AsyncTask<Void,Integer,String> {
        /**
         * Replaced by whatever Gson returns, which is null for an empty body, so onPostExecute
         * checks for null before reading it.
         */
        MessageBean messageBean=new MessageBean();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoginUtil loginUtil=new LoginUtil(getApplication());
            userBeanContent=loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                String urlStr=serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=" +
                        "mac_regis&sa_no="+userBeanContent.getSaNo()+
                        "&ac_no="+userBeanContent.getAcNo()+
                        "&mac="+resultStr;
                URL url=new URL(urlStr);

                //重連功能
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //最大重連次數
                        .retryInterval(1000) //重連間隔時間
                        .build();

                // The interceptor is built with a count of 3 and a 1000 ms interval and added
                // alongside OkHttp's own connection-failure retry. Each attempt gets 30-second
                // connect and read timeouts.
                OkHttpClient client=new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30,TimeUnit.SECONDS)
                        .readTimeout(30,TimeUnit.SECONDS)
                        .build();
                Log.d("CheckCode",url+"");

                //建立Request物件,並設定url(還有method，預設值為GET)
                Request request=new Request.Builder().url(url).build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // A network failure, a missing body or unparsable JSON throws here or below, is
                // caught, and turns into "error", which leads to the generic failure dialog.
                String jsonData= response.body().string();
                Log.d("CheckCode",jsonData);
                Gson gson=new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                messageBean=gson.fromJson(jsonData,type);
                return "success";
            }
            catch (Exception e){
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("success") && messageBean!=null){
                // Status "1" shows the server's own message. Any other status, including a missing
                // one, shows the binding-failed prefix followed by the server message.
                if ("1".equals(messageBean.getStatus())){
                    showMsgDialog(messageBean.getMessage(),true);
                }else{
                    showMsgDialog("機上盒綁定失敗，"+messageBean.getMessage(),true);
                }
            }else{
                showMsgDialog("機上盒綁定失敗，請稍後再試",true);
            }

        }
    }
}
