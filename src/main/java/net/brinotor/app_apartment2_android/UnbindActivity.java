/*
 * Shows the devices bound to the logged-in user's sa_no and lets the user unbind this phone. On
 * create, it reads the stored user, sets up the toolbar and views, and runs GetSaDevices. That
 * task fills the RecyclerView and finds this phone's entry by comparing each device number with
 * the MD5 hex of the Android ID. The unbind button asks for confirmation and then runs Unbind,
 * which sends the user's credentials, that same MD5 id and sa_no. After a parsed reply, it deletes
 * the local user data and restarts at LoadingActivity. The two tasks write saDeviceBean and
 * userBean on a background thread, and their onPostExecute methods read them back on the main
 * thread.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.SaDeiceRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.SaDeviceBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;
import net.brinotor.app_apartment2_android.utils.ProgressDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UnbindActivity extends AppCompatActivity implements View.OnClickListener, SaDeiceRecyclerViewAdapter.AdapterCallback {
    private String TAG="UnbindActivity";
    //view
    private Toolbar toolbar;
    private TextView tv_my_name,tv_my_time;
    private Button bt_unbind;
    private RecyclerView rv_bind_list;
    private ProgressBar progressBar;
    private TextView tv_nodata;
    private ProgressDialog progressDialog;
    private SaDeiceRecyclerViewAdapter saDeiceRecyclerViewAdapter;

    private ServerAddress serverAddress=new ServerAddress();
    private UserBean.Content userBeanContent=new UserBean.Content();

    //api
    private SaDeviceBean saDeviceBean;
    /**
     * Overwritten by the parsed unbind reply. The initial empty bean is what the failure log reads
     * when the request never got a reply.
     */
    private UserBean userBean=new UserBean();

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind);
        LoginUtil loginUtil=new LoginUtil(this);
        loginUtil.checkLogin();
        // This user content supplies sa_no for both requests, plus the mobile and password sent by
        // Unbind.
        userBeanContent=loginUtil.getUserBeanContent();
        setToolBar();
        // setView has to run before GetSaDevices starts, because that task's onPreExecute uses
        // progressDialog and tv_nodata, which setView assigns.
        setView();
        new GetSaDevices().execute();
    }

    private void setView(){
        tv_my_name=findViewById(R.id.tv_device_name);
        tv_my_time=findViewById(R.id.tv_my_time);
        bt_unbind=findViewById(R.id.bt_unbind);
        rv_bind_list=findViewById(R.id.rv_bind_list);
        progressBar=findViewById(R.id.progressBar7);
        tv_nodata=findViewById(R.id.tv_nodata);
        progressDialog=new ProgressDialog(this);

        bt_unbind.setOnClickListener(this);
    }

    private void setToolBar(){
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("解除綁定");
    }

    /**
     * Each entry that doesn't match this phone sets the name to Build.MODEL. A match overwrites it
     * with the server's name and opening date and stops the loop. For entries [A, B] with B
     * matching, the name becomes the model, then B's name. With no match, the model name remains
     * and the date is left untouched. An empty list sets neither.
     */
    private void setDeviceInfo(SaDeviceBean saDeviceBean){
        for(SaDeviceBean.Content content:saDeviceBean.getContent()){
            if (content.getDeviceno().equals(getAndroidId_MD5())){
                tv_my_name.setText(content.getDevicename());
                tv_my_time.setText("開通日期："+strDateFormat(content.getCrttime()));
                break;
            }else{
                tv_my_name.setText(Build.MODEL);
            }
        }
    }

    private void setList(SaDeviceBean saDeviceBean){
        // The activity is passed as the AdapterCallback. Both callback methods below are empty, so
        // item clicks and selections have no effect on this screen.
        saDeiceRecyclerViewAdapter=new SaDeiceRecyclerViewAdapter(UnbindActivity.this,saDeviceBean.getContent(),this);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(UnbindActivity.this);
        rv_bind_list.setLayoutManager(layoutManager);
        rv_bind_list.setAdapter(saDeiceRecyclerViewAdapter);
    }

    //methods
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_unbind:
                showUnbindDialog();
                break;
        }
    }

    /**
     * Only the positive button starts Unbind. The negative listener does nothing, so cancelling
     * just closes the dialog.
     */
    private void showUnbindDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(UnbindActivity.this);
        builder.setTitle("提示訊息");
        builder.setMessage("您是否要解除綁定此裝置？");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new Unbind().execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create().show();

    }

    /**
     * Hashes the UTF-8 bytes of inStr with MD5 and writes each of the 16 digest bytes as two
     * lowercase hex digits, giving 32 characters. A null inStr throws, which getAndroidId_MD5
     * catches.
     */
    public static String conventMD5(String inStr) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
        byte[] md5Bytes;
        try {
            md5Bytes = md5.digest(inStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
        for (byte md5Byte : md5Bytes) {
            // Masking turns a signed byte into 0..255. For example, byte -1 becomes 255, written
            // as "ff". Byte 10 is below 16, so a leading "0" is added to make "0a" instead of a
            // single "a".
            int val = md5Byte & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val)); }
        return hexValue.toString();
    }

    /**
     * Parses the server's 24-hour "yyyy-MM-dd HH:mm:ss" text and rewrites it in 12-hour form with
     * a Taiwan-locale AM/PM marker, so hour 14 becomes 02. Text that can't be parsed yields an
     * empty string.
     */
    private String strDateFormat(String strDate){
        String dateStr;
        try{
            Date date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).parse(strDate);
            dateStr=new SimpleDateFormat("yyyy-MM-dd, hh:mma",Locale.TAIWAN).format(date);

        }catch (ParseException e){
            e.printStackTrace();
            dateStr="";
        }
        return dateStr;
    }

    /**
     * Used both to match this phone in the device list and as device_no in the unbind request. Any
     * exception during hashing returns an empty string instead of propagating.
     */
    private String getAndroidId_MD5(){
        String androidId= Settings.Secure.getString(UnbindActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

        try{
            String mD5=conventMD5(androidId);
            Log.d(TAG, "getAndroidId_MD5: " + mD5);
            return mD5;
        }catch (Exception e){
            Log.d(TAG, "getAndroidId_MD5: Error");
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onClickCallback(SaDeviceBean.Content content, int position) {

    }

    @Override
    public void onSelected(SaDeviceBean.Content content, int position) {

    }

    //api
    //解除綁定api
    private class Unbind extends AsyncTask<Void,Integer,String> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // The query carries method unDeviceReg, the mobile and password both passed
                // through PostQuery.enc, this phone's MD5 id and sa_no. PostQuery.of then builds
                // the request from this URL.
                String urlStr=serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method" +
                        "=unDeviceReg&login_sub_account="+PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())+"&device_no="+getAndroidId_MD5()+"&sa_no="+userBeanContent.getSaNo();
                URL url=new URL(urlStr);

                //重連功能
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //最大重連次數
                        .retryInterval(3000) //重連間隔時間
                        .build();

                OkHttpClient client=new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30,TimeUnit.SECONDS)
                        .readTimeout(30,TimeUnit.SECONDS)
                        .build();
                //記錄網址時遮蔽密碼
                Log.d("Unbind",urlStr.replace("&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword()),"&login_sub_password=***"));

                //建立Request物件,並設定url,參數放在POST內容
                Request request=PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonData= response.body().string();
                Log.d("Unbind",jsonData);
                Gson gson=new Gson();
                Type type = new TypeToken<UserBean>(){}.getType();
                // Any exception from the call, the body or Gson is caught below and returns
                // "error", so the local login is kept.
                userBean=gson.fromJson(jsonData,type);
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
            progressDialog.dissmis();
            // "success" means the reply arrived and parsed. The early return on failure keeps the
            // stored user data, so only a parsed reply reaches the deletion below.
            if (s.equals("success")){
                Log.d(TAG,"解除綁定成功："+userBean.getMessage());
            }else{
                Log.d(TAG,"解除綁定失敗："+userBean.getMessage());
                //連線失敗時裝置仍綁定，保留登入資料
                new AlertDialog.Builder(UnbindActivity.this).setTitle("提示訊息").setMessage("解除綁定失敗，請稍後再試")
                        .setPositiveButton("確定", null).show();
                return;
            }

            // The helper and database are opened only here, after a successful reply, right before
            // the stored user data is deleted.
            myDBHelper =new MyDBHelper(UnbindActivity.this);
            db = myDBHelper.getWritableDatabase();

            myDBHelper.delUserData(db);
            Intent intent=new Intent();
            intent.setClass(UnbindActivity.this,LoadingActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, including this
            // one, so the user can't navigate back to it after unbinding.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    //設備清單api
    private class GetSaDevices extends AsyncTask<Void,Integer,String> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Hidden at the start of each load, so the "no data" text appears only when this load
            // fails.
            tv_nodata.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                String urlStr=serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method" +
                        "=saDeviceList&sa_no="+userBeanContent.getSaNo();
                URL url=new URL(urlStr);

                //重連功能
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //最大重連次數
                        .retryInterval(3000) //重連間隔時間
                        .build();

                OkHttpClient client=new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30,TimeUnit.SECONDS)
                        .readTimeout(30,TimeUnit.SECONDS)
                        .build();
                Log.d("GetSaDevices",url+"");

                //建立Request物件,並設定url(還有method，預設值為GET)
                Request request=new Request.Builder().url(url).build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonData= response.body().string();
                Log.d("GetSaDevices",jsonData);
                Gson gson=new Gson();
                Type type = new TypeToken<SaDeviceBean>(){}.getType();
                saDeviceBean=gson.fromJson(jsonData,type);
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
            progressDialog.dissmis();
            if (s.equals("success")){
                Log.d(TAG,"取得設備清單："+saDeviceBean.getMessage());
                // The list is built before the own-device header, and both read the same parsed
                // bean.
                setList(saDeviceBean);
                setDeviceInfo(saDeviceBean);
            }else{
                // saDeviceBean may still be null after a failure, hence the guarded log. The list
                // is left unset and the "no data" text is shown.
                Log.d(TAG,"取得設備清單："+(saDeviceBean != null ? saDeviceBean.getMessage() : null));
                tv_nodata.setVisibility(View.VISIBLE);
            }
        }
    }
}
