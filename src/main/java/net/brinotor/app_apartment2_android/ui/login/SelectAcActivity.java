/*
 * Lists a user's household accounts and returns the chosen one to the caller through setResult. If
 * the launching intent carries a UserBean, the list is built from it at once. Otherwise the
 * activity fetches the push token and then logs in again on an AsyncTask with the account stored
 * by LoginUtil, showing the accounts that come back. A tapped entry, or the sole entry when
 * exactly one exists, goes into the result intent as "Content" and "Position", and the activity
 * finishes. The TypeTag extra picks the heading wording for logging in or for switching accounts.
 */
package net.brinotor.app_apartment2_android.ui.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.adapter.AcItemRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;
import net.brinotor.app_apartment2_android.utils.ProgressDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SelectAcActivity extends AppCompatActivity  implements AcItemRecyclerViewAdapter.AdapterCallback{
    private String TAG = "SelectAcActivity";
    private Toolbar toolbar;
    private SQLiteDatabase db;
    private RecyclerView rv_ac_list;
    private AcItemRecyclerViewAdapter acItemRecyclerViewAdapter;
    private UserBean userBean;
    private TextView tv_title;
    private ProgressDialog progressDialog;
    private MyDBHelper myDBHelper;
    private LoginUtil loginUtil;
    /**
     * onCreate overwrites this with the TypeTag extra, which may be null. setList compares it
     * null-safely through TAG_CHANGE_AC.equals.
     */
    private String typeTag = "LOGIN"; //標籤預設為LOGIN，如果是TAG_CHANGE_AC就是切換帳號
    private final String TAG_CHANGE_AC = "TAG_CHANGE_AC";
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Passed to the adapter by setList. It stays 0 when the list comes from the intent, and is set
     * from the stored account only on the login path.
     */
    private int nowSaNo = 0;
    /**
     * Sent as deviceSN. It stays empty when the token fetch fails.
     */
    String token = "";

    /**
     * loginUtil, progressDialog and the views are created before the network path or setList,
     * because both rely on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ac);

        loginUtil = new LoginUtil(SelectAcActivity.this);
        progressDialog = new ProgressDialog(this);
        setView();

        if (getIntent()!=null){
            Log.d(TAG, "onCreate getIntent()");
            // Without a "UserBean" extra the list cannot be drawn yet, so the token fetch and
            // re-login supply it.
            userBean = (UserBean) getIntent().getSerializableExtra("UserBean");
            typeTag = getIntent().getStringExtra("TypeTag");
            if(userBean==null){
                getToken();//取得推播token後，取得使用者的資訊
            }else {
                setList();
            }
        }else {
            getToken();//取得推播token後，取得使用者的資訊
        }
    }

    /*
    * view初始化
    * */
    private void setView(){
        // Must run before setList, which writes to both views.
        rv_ac_list = findViewById(R.id.rv_ac_list);
        tv_title = findViewById(R.id.tv_title);
    }

    /*
    * 設定戶別列表到recycler view
    * */
    private void setList(){
        //戶別的角色，和提示詞的設定
        if(userBean.getUserType().equals("U")) {
            if(TAG_CHANGE_AC.equals(typeTag)){
                tv_title.setText("請選擇要切換的戶別");
            }else {
                tv_title.setText("請選擇要登入的戶別");
            }
        }

        //新增戶別
        rv_ac_list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(SelectAcActivity.this);
        rv_ac_list.setLayoutManager(layoutManager);
        // Each call builds a fresh adapter that replaces the previous one. Taps reach this
        // anonymous callback, not the activity's own empty interface methods.
        acItemRecyclerViewAdapter = new AcItemRecyclerViewAdapter(this,userBean.getContent(), userBean.getUserType(), nowSaNo ,new AcItemRecyclerViewAdapter.AdapterCallback() {
            @Override
            public void onClickCallback( UserBean.Content content, int position) {
                //单项选择,只取一个帐号
                Log.d("999999", "intent");
                // The caller reads the chosen account under "Content" and its index under
                // "Position" from this RESULT_OK intent.
                Intent intent = new Intent();
                intent.putExtra("Content",content);
                intent.putExtra("Position",position);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onSelected( UserBean.Content content, int position) {

            }
        });
        rv_ac_list.setAdapter(acItemRecyclerViewAdapter);
    }

    /*
     * 重新登入，取得使用者的戶別資訊
     * */
    private class GetLogin extends AsyncTask<Void, Integer, String>{
        /**
         * Loaded on the main thread in onPreExecute and read by doInBackground, which runs
         * afterwards.
         */
        UserBean.Content userBeanContent;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // checkLogin runs before getUserBeanContent. nowSaNo is set here so the setList call
            // in onPostExecute passes the current account number to the adapter.
            loginUtil.checkLogin();
            userBeanContent= loginUtil.getUserBeanContent();
            nowSaNo = userBeanContent.getSaNo();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Logs in with the stored account's mobile and password, not with typed input. The
                // token may still be empty.
                String loginServiceUrl = serverAddress.getServer()+
                        "/Wisdomoflife_app_Web/AnnouncementAction.do?method=" +
                        "login_sub"+
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&deviceSN=" + token +
                        "&devicePlatform=" + "Android" +
                        "&deviceName=" + PostQuery.enc(Build.MODEL);
                URL loginServiceUrl1= new URL(loginServiceUrl);
                // Up to 3 executions with a 3000 interval, plus 30-second connect and read
                // timeouts.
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


                // 只記錄路徑，避免密碼寫入log
                Log.d("GetLogin", loginServiceUrl1.getPath());

                Request requestLoad = PostQuery.of(loginServiceUrl1);
                Response responses = FirebasePerfOkHttpClient.execute(client.newCall(requestLoad));
                String jsonData = responses.body().string();//回傳內含密碼，不寫入log
                Gson gson1 =new Gson();
                Type type =new TypeToken<UserBean>(){}.getType();
                // Replaces the field that setList reads later. On an exception the earlier value
                // is left in place.
                userBean = gson1.fromJson(jsonData,type);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The list appears only on "success" with status "1". In every other case only the
            // progress dialog is closed.
            if(result.equals("success")){
                if(userBean!=null && userBean.getStatus().equals("1")) {
                    Log.d("GetLogin", "登入：" + userBean.getMessage() + "， 戶別數：" + userBean.getContent());

                    setList();

                    // With exactly one account, index 0 is returned at once. With zero or several,
                    // the list built just above waits for a tap.
                    if (userBean.getContent() != null && userBean.getContent().size() == 1) {
                        //單戶別自動選取第一戶
                        Log.d(TAG, "單戶別自動選擇");
                        Intent intent = new Intent();
                        intent.putExtra("Content",userBean.getContent().get(0));
                        intent.putExtra("Position",0);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
            // Runs on every path, including after finish, so the dialog never stays open.
            progressDialog.dissmis();
        }
    }



    /**
     * Both branches start GetLogin, so login goes ahead whether or not a token was obtained.
     */
    private void getToken(){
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

                        // Log
                        Log.d(TAG, "getToken() "+ token);
                        new GetLogin().execute();
                    }
                });
    }
    /**
     * These two interface methods do nothing. Selection is handled by the callback passed to the
     * adapter in setList.
     */
    @Override
    public void onClickCallback(UserBean.Content content, int position) {

    }

    @Override
    public void onSelected(UserBean.Content content, int position) {

    }
}
