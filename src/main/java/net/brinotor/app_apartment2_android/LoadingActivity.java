/*
 * Splash screen that signs the user in on the server, fetches the service menu, caches both in the
 * local SQLite database, and then opens the main screen or the community picker. onCreate starts
 * an asynchronous FCM token request and then the GetLogin task. GetLogin reads the saved
 * credentials from CustInfo on the UI thread. It runs the login and menu requests in the
 * background, and its onPostExecute writes the results and picks the next screen. The single
 * database handle, loginBean, apartServiceBean and token are shared across these steps. Because
 * onDestroy closes db, every write must happen while the activity is alive. The login URL carries
 * whatever token holds when it is built, which is the empty string until the FCM listener has run.
 */
package net.brinotor.app_apartment2_android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.TokenBean;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;
import net.brinotor.app_apartment2_android.utils.AppVersion;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoadingActivity extends AppCompatActivity {
    private final String TAG = LoadingActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in goToSelectAc and matched again in
     * onActivityResult.
     */
    private int SELECT_AC = 300;//中控選擇社區回傳
    /**
     * Overwritten by the parsed login response in GetLogin. onActivityResult reads it again after
     * the user picks a community, pairing its user type and role with the chosen entry.
     */
    private UserBean loginBean = new UserBean();
    /**
     * Filled by the menu request in GetLogin (or LoadMenuList) and read by writeMenuListToDB in
     * GetLogin's onPostExecute.
     */
    private ApartServiceBean apartServiceBean;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    private TextView tv_ver;
    private ServerAddress serverAddress = new ServerAddress();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the most recent parsed response of loginByToken.
     */
    private TokenBean tokenBean;

    boolean tag_getlogin=false;
    boolean tag_AnnData=false;
    boolean tag_Public=false;
    boolean tag_Message=false;
    boolean tag_Mail=false;
    boolean tag_ManageFee=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        getToken();

        myDBHelper = new MyDBHelper(this);
        // One writable handle is shared by GetLogin, writeLoginToDB and writeMenuListToDB, and it
        // is closed in onDestroy.
        db = myDBHelper.getWritableDatabase();

        setContentView(R.layout.activity_loading);
        setView();
        // GetLogin's onPreExecute runs immediately on the UI thread and queries db, so the
        // database must already be open here.
        new GetLogin().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    private void setView() {
        tv_ver = (TextView) findViewById(R.id.tv_ver);
        // Shows version name and code joined by a dash; for example, name "1.2" with code 5
        // displays "1.2-5".
        String ver = String.format("%s-%s", new AppVersion(this).getVersionName(), new AppVersion(this).getVersionCode());
        tv_ver.setText(ver);
    }
    /**
     * FCM registration token, set by getToken's listener and sent as deviceSN in the login
     * request.
     */
    String token="";

    /**
     * Logs in, then loads the menu off the UI thread, returning "success" or "error";
     * onPostExecute decides where to go next.
     */
    private class GetLogin extends AsyncTask<Void, Integer, String> {
        Cursor cur;
        String tel = "";
        String pwd = "";
        String sa_no = "";
        String ac_no = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every row is read, but each pass overwrites the four fields, so the last row wins.
            // With an empty table all four stay "". The column indexes depend on CustInfo's column
            // order.
            cur = db.rawQuery("select * from CustInfo", null);
            while (cur.moveToNext()) {
                tel = cur.getString(5);
                pwd = cur.getString(8);
                ac_no = cur.getString(0);
                sa_no = cur.getString(1);
            }
            cur.close();


        }

        @Override
        protected String doInBackground(Void... objects) {
            try {


                //虛擬帳號登入
                if (tel.length() <=2) {

                    TokenBean getVirtual=loginByToken();
                    if (getVirtual != null) {
                        if (getVirtual.getStatus().equals("1")) {

                            Log.d(TAG, "有ID登入");
                            // Only the first entry of the lookup's content list is used.
                            tel=getVirtual.getContent().get(0).getVirtualAccount();
                            pwd=getVirtual.getContent().get(0).getVirtualPassword();


                        } else {
                            Log.d(TAG, "無ID登入");
                            //沒有虛擬帳號
                        }
                    } else {
                        Log.d(TAG, "ID登入錯誤");
                        //呼叫到虛擬帳號的ＡＰI時為null
                    }
                }


                Log.d(TAG, "tel = " + tel);
                //中控登入
                Thread.sleep(1000);
                String jsondata;
                Gson gson;
                // Phone, password and device model are URL-encoded with PostQuery.enc. The login
                // type comes from ServerAddress.
                String Url = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=login_sub&login_sub_account=" + PostQuery.enc(tel) + "&login_sub_password=" + PostQuery.enc(pwd) + "&login_type=" + serverAddress.getLogin_type()+"&deviceSN="+token+"&devicePlatform=Android&deviceName="+PostQuery.enc(Build.MODEL);
                URL url = new URL(Url);

                // Retry interceptor configured with an execution count of 3 and a 500 ms retry
                // interval, plus 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                        .retryInterval(500).build();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("GetLogin", url.getHost() + url.getPath());
                Request mRequest = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(mOkHttpClient.newCall(mRequest));

                jsondata = response.body().string();//回傳內含密碼，不寫入log
                gson = new Gson();

                java.lang.reflect.Type type = new TypeToken<UserBean>() {
                }.getType();
                loginBean = gson.fromJson(jsondata, type);
                // An empty content list gets one blank Content appended, so the get(0) in the menu
                // URL below still has an entry. A failed login therefore still goes on to the menu
                // request, with the blank entry's sa_no.
                if (loginBean.getContent().size() > 0) {
                    Log.d(TAG, "登入成功 " + loginBean.getMessage());
                } else {
                    Log.d(TAG, "登入失敗 " + loginBean.getMessage());
                    loginBean.getContent().add(new UserBean.Content());
                }

                Thread.sleep(1000);
                String jsondata2;
                Gson gson2;
                // The menu request reuses the same credentials, plus the sa_no of the first
                // content entry and the user type from the login response.
                String Url2= new ServerAddress().getServer() + "/Wisdomoflife_app_Web/menuAction.do?method=getMenu&login_sub_account=" + PostQuery.enc(tel) + "&login_sub_password=" + PostQuery.enc(pwd) + "&login_type=" + serverAddress.getLogin_type() + "&sa_no=" + loginBean.getContent().get(0).getSaNo() + "&user_type=" + loginBean.getUserType()+"&device=A";
                URL url2 = new URL(Url2);
                // Same retry setup as the login call, but with a 3000 ms interval between
                // attempts.
                MyOkHttpRetryInterceptor retryInterceptor2 = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                        .retryInterval(3000).build();
                OkHttpClient mOkHttpClient2 = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor2).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("LoadList", url2.getHost() + url2.getPath());
                Request mRequest2 = PostQuery.of(url2);
                Response response2 = FirebasePerfOkHttpClient.execute(mOkHttpClient2.newCall(mRequest2));
                jsondata2 = response2.body().string();
                Log.d("LoadList", jsondata2);
                gson2 = new Gson();
                java.lang.reflect.Type type2 = new TypeToken<ApartServiceBean>() {
                }.getType();
                // Any exception in either request or either parse lands in the catch below and
                // yields "error". loginBean keeps whatever had been assigned before the failure.
                apartServiceBean = gson2.fromJson(jsondata2, type2);


                return "success";
            } catch (Exception e) {

                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isDestroyed()) return; //畫面已關閉，資料庫也已關閉
            try {
                // The menu is written whatever the result. If the menu request failed, the
                // exception from writeMenuListToDB is caught here so that routing below still
                // runs.
                writeMenuListToDB(apartServiceBean);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result.equals("success")) {
                // Status "1" marks a successful login. Otherwise the stored user data is deleted
                // and the main screen opens without a signed-in user.
                if (loginBean != null && loginBean.getStatus().equals("1")) {
                    Log.d("GetLogin", "登入：" + loginBean.getMessage());
                    Log.d(TAG, "getUserType = " + loginBean.getUserType());
                    //user_type="M"時，存入對應ac_no的資料並進入MainActivity
                    if (loginBean.getUserType().equals("M")) {

                        // Only entries whose ac_no matches the stored ac_no are saved. Each
                        // writeLoginToDB call first deletes the user data, so with several matches
                        // only the last one remains.
                        for (UserBean.Content content : loginBean.getContent()) {
                            if (String.valueOf(content.getAcNo()).equals(ac_no))
                                writeLoginToDB(loginBean, content);
                        }
                        goToMainPage();

                    }//其他身分依已選sa_no或社區數量，存資料進入MainActivity或進入SelectAcActivity選擇社區
                    else {

                        // A non-empty stored sa_no means a community was chosen before, and the
                        // entry with the same sa_no is saved. If none matches, nothing is written,
                        // CustInfo keeps its previous rows, and the main screen still opens.
                        if (sa_no.length() > 0) {
                            Log.d(TAG, "已選SANO = " + sa_no);
                            for (UserBean.Content content : loginBean.getContent()) {
                                if (String.valueOf(content.getSaNo()).equals(sa_no)) {
                                    writeLoginToDB(loginBean, content);
                                }
                            }
                            goToMainPage();
                        } else if (loginBean.getContent().size() == 1) {
                            Log.d(TAG, "單個SANO = " + loginBean.getContent().size());
                            writeLoginToDB(loginBean, loginBean.getContent().get(0));
                            goToMainPage();
                        } else if (loginBean.getContent().size() > 1) {
                            Log.d(TAG, "多個SANO = " + loginBean.getContent().size());
                            goToSelectAc(loginBean);
                        } else {
                            Log.d(TAG, "沒有選SANO = " + loginBean.getContent().size());
                            goToSelectAc(loginBean);
                        }
                    }
                } else {
                    myDBHelper.delUserData(db);
                    goToMainPage();
                }
            } else {
                //連線失敗時保留已存的登入資料
                goToMainPage();
            }

        }

    }

    //Intent前進到選擇社區頁面SelectAcActivity
    private void goToSelectAc(UserBean userBean) {
        // The whole UserBean is passed as the "UserBean" extra, together with TypeTag
        // "TAG_SELECT_AC". The chosen entry comes back in onActivityResult under SELECT_AC.
        Intent intent = new Intent();
        intent.setClass(LoadingActivity.this, SelectAcActivity.class);
        intent.putExtra("TypeTag", "TAG_SELECT_AC");
        intent.putExtra("UserBean", userBean);
        startActivityForResult(intent, SELECT_AC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code other than RESULT_OK is ignored here.
        if (resultCode == RESULT_OK) {
            //選擇社區
            if (requestCode == SELECT_AC) {

                // The chosen community arrives as a Serializable "Content" extra. It is saved
                // together with the user type and role of the earlier login response.
                UserBean.Content contentData = (UserBean.Content) data.getSerializableExtra("Content");
                Log.d("Result", "選擇SANO " + contentData.getSaNickname() + " " + contentData.getSaNo());
                writeLoginToDB(loginBean, (UserBean.Content) data.getSerializableExtra("Content"));
                goToMainPage();
            }

        }
    }

    //儲存登入資料到本地資料庫
    private void writeLoginToDB(UserBean userBean, UserBean.Content content) {
        Log.d(TAG, "寫入UserBean user_type=" + userBean.getUserType());
        // Existing user rows are removed first, so each call leaves CustInfo with the single row
        // inserted below.
        myDBHelper.delUserData(db);
        ContentValues cv = new ContentValues();
        // The stored login prefers the real mobile and password. If the mobile is empty, the
        // virtual account and password are used instead. If both are empty, the empty mobile and
        // password fields are stored.
        if (content.getSaMobile().length() > 0) {
            cv.put("sa_mobile", content.getSaMobile());
            cv.put("sa_password", content.getSaPassword());
        } else if (content.getVirtualAccount().length() > 0) {
            cv.put("sa_mobile", content.getVirtualAccount());
            cv.put("sa_password", content.getVirtualPassword());
        } else {
            cv.put("sa_mobile", content.getSaMobile());
            cv.put("sa_password", content.getSaPassword());
        }


        cv.put("ac_no", content.getAcNo());
        cv.put("sa_no", content.getSaNo());
        cv.put("ac_name", content.getAcName());
        cv.put("sa_nickname", content.getSaNickname());
        cv.put("pic_data", content.getPicData());
        cv.put("sa_info", content.getSaInfo());
        cv.put("sa_name", content.getSaName());
        cv.put("apartment_no", content.getApartmentNoStr());
        cv.put("floor_no", content.getFloorNo());
        cv.put("building_no", content.getBuildingNo());
        cv.put("building_name", content.getBuildingName());
        cv.put("user_type", userBean.getUserType());
        cv.put("role_id", userBean.getRoleId());

        cv.put("virtual_account", content.getVirtualAccount());
        cv.put("virtual_password", content.getVirtualPassword());

        db.insert("CustInfo", null, cv);
    }

    //儲存選單列表資料到本地資料庫
    private void writeMenuListToDB(ApartServiceBean apartServiceBean) {
        Log.d("TAG", "writeMenuListToDB " + apartServiceBean.getContent().size());
        // Old menu rows are cleared only when the new list is non-empty, so an empty response
        // keeps the cached menu.
        if (apartServiceBean.getContent() != null && apartServiceBean.getContent().size() > 0)
            myDBHelper.delMemuListData(db);

        // One ContentValues is reused for every row. Each key is put again on every pass, so no
        // value carries over from the previous row.
        ContentValues cv = new ContentValues();

        for (ApartServiceBean.Content data : apartServiceBean.getContent()) {


            // Badge counts are matched by the menu's display name. Only these three names get a
            // count; every other item gets "0".
            if (data.getMenuName().equals("社區公告")) {
                cv.put("menu_count", apartServiceBean.getAnncount());
            } else if (data.getMenuName().equals("我的包裹")) {
                cv.put("menu_count", apartServiceBean.getMailcount());
            } else if (data.getMenuName().equals("意見反應")) {
                cv.put("menu_count", apartServiceBean.getMessagecount());
            } else {
                cv.put("menu_count", "0");
            }
            cv.put("id", data.getId());
            cv.put("menu", data.getMenu());
            cv.put("menu_name", data.getMenuName());
            cv.put("img_url", data.getImgUrl());
            cv.put("accountStatus", apartServiceBean.getAccountstatus());

            db.insert("Menu_list", null, cv);
        }
    }

    /**
     * Fetches the menu with the credentials LoginUtil returns and stores the parsed result in
     * apartServiceBean. Its onPostExecute adds nothing.
     */
    private class LoadMenuList extends AsyncTask<Void, Integer, String> {
        String jsondata;
        Gson gson;
        UserBean.Content userBeanContent = new UserBean.Content();

        @Override
        protected void onPreExecute() {
            // Called on the UI thread before doInBackground, so the URL below uses this content's
            // mobile, password, sa_no and user type.
            userBeanContent = new LoginUtil(getApplication()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... objects) {
            try {
                String Url = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/menuAction.do?method=getMenu&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type() + "&sa_no=" + userBeanContent.getSaNo() + "&user_type=" + userBeanContent.getUserType()+"&device=A";
                URL url = new URL(Url);

                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                        .retryInterval(3000).build();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                        .addInterceptor(retryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("LoadList", url.getHost() + url.getPath());
                Request mRequest = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(mOkHttpClient.newCall(mRequest));
                jsondata = response.body().string();
                Log.d("LoadList", jsondata);
                gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ApartServiceBean>() {
                }.getType();
                apartServiceBean = gson.fromJson(jsondata, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Requests the FCM registration token asynchronously. The listener stores it in token on
     * success. On failure it only logs, and token keeps its current value.
     */
    private void getToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();

                        Log.d(TAG, "getToken() "+token);

                    }
                });
    }


    /**
     * Called from GetLogin's background thread. Sends the MD5 hex of the device's ANDROID_ID to
     * the server to look up a virtual account linked to this device. Returns the parsed TokenBean,
     * also kept in tokenBean, or null on any exception.
     */
    private TokenBean loginByToken() {


        try {
            String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);



            String Url = serverAddress.getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=deviceNoGetAccount&device_no="+conventMD5(androidID);
            URL url = new URL(Url);
            MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                    .retryInterval(500).build();
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .addInterceptor(retryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            Log.d("loginByToken", url + "");
            // Built directly with Request.Builder, so this is OkHttp's default GET, unlike the
            // PostQuery.of requests.
            Request mRequest = new Request.Builder().url(url).build();
            Response response = FirebasePerfOkHttpClient.execute(mOkHttpClient.newCall(mRequest));

            String jsondata = response.body().string();//回傳內含虛擬帳號密碼，不寫入log
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<TokenBean>() {
            }.getType();
            tokenBean = gson.fromJson(jsondata, type);
            return tokenBean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    //登入後進入首頁主畫面
    private void goToMainPage() {
        // The loading screen is finished after the transition, so Back does not return to it.
        Intent intent = new Intent();
        intent.setClass(LoadingActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }


    /**
     * Returns the MD5 digest of the UTF-8 bytes of inStr as 32 lowercase hex characters, two per
     * byte.
     */
    public static String conventMD5(String inStr) {

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }

        byte[] byteArray;


        try {
            byteArray=md5.digest(inStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder md5StrBuff = new StringBuilder(byteArray.length * 2);

        for (byte b : byteArray) {
            // Java bytes are signed, so masking maps them to 0..255; for example, byte -1 becomes
            // 255 and prints as "ff".
            int value=b & 0xFF;

            // Integer.toHexString drops leading zeros, so values below 16 get a padding "0"; for
            // example, 10 becomes "0a" rather than "a".
            if (value < 16) {
                md5StrBuff.append("0");
            }

            md5StrBuff.append(Integer.toHexString(value));
        }

        Log.d("conventMD5", md5StrBuff.toString());

        return md5StrBuff.toString();
    }
}
