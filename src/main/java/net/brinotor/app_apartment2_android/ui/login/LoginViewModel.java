/*
 * Validates the login form into LiveData state and runs a two-step network login on a background
 * AsyncTask. The first request sends the entered phone and password to the login_sub action and
 * parses a UserBean. The second uses the first account entry from that reply to fetch the menu
 * list as an ApartServiceBean. On the main thread, a non-empty menu replaces the rows of the local
 * Menu_list table, and the UserBean is then published through getLoginResult. The token field is
 * sent as deviceSN and stays empty until getToken's callback has filled it.
 */
package net.brinotor.app_apartment2_android.ui.login;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginViewModel extends AndroidViewModel {
    /**
     * Only getToken's log lines use this tag; the other log calls pass literal tags.
     */
    String TAG = "LoginViewModel";

    /**
     * Assigned in doInBackground and read in onPostExecute. It is not reset before a run, so a run
     * that fails before the menu step leaves the previous menu here.
     */
    private ApartServiceBean apartServiceBean;

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    /**
     * Receives a value once per login run, whatever the result, so observers must handle null and
     * non-"1" statuses.
     */
    private MutableLiveData<UserBean> userBeanMutableLiveData = new MutableLiveData<>();
    /**
     * Holds the last parsed login reply. After a failed first run it stays null, and after later
     * failures it keeps the earlier reply.
     */
    private UserBean userBean;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * login copies the credentials here because the task's doInBackground takes no arguments and
     * reads these fields instead.
     */
    private String user_tel = "";
    private String user_pwd = "";
    String token = "";


    /**
     * An optional leading + or -, then 10 to 12 digits. The whole string must match, so
     * "0123456789" passes and "12345" or "0123 456789" fails.
     */
    public static final Pattern MSISDN_PATTERN =  Pattern.compile("[+-]?\\d{10,12}");

    public LoginViewModel(Application application) {
        super(application);
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }
    public LiveData<UserBean> getLoginResult() {
        return userBeanMutableLiveData;
    }

    /**
     * The fields must be set before execute, because the background thread reads them. Each call
     * starts a new task.
     */
    public void login(String username, String password) {
        user_tel = username;
        user_pwd = password;
        new GetLogin().execute();
    }

    /**
     * Only emptiness is checked, and the username wins: with both fields empty, only the username
     * error is shown. Whitespace such as " " counts as non-empty and makes the form valid.
     */
    public void loginDataChanged(String username, String password) {
        if (username.length() == 0) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (password.length() == 0) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    // 國際電話號碼規範 (MSISDN)
    public static boolean isValidMSISDN(String number) {
        return MSISDN_PATTERN.matcher(number).matches();
    }

    // A username validation check
    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        // Input containing @ must be a full email match. Any other input only needs a non-blank
        // character.
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // A password validation check
    private boolean isPasswordValid(String password) {
        // Length is measured after trimming, so " ab " (trimmed to "ab", length 2) fails and "abc"
        // passes.
        return password != null && password.trim().length() >= 3;
    }

    /*
    * 登入並讀取server端的menu列表
    * */
    private class GetLogin extends AsyncTask<Void, Integer, String>{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Account and password pass through PostQuery.enc, and the device model is
                // URL-encoded as UTF-8. The token and login_type are appended as they stand.
                String loginServiceUrl = new ServerAddress().getServer()+
                "/Wisdomoflife_app_Web/AnnouncementAction.do?method=" +
                "login_sub"+
                "&login_sub_account=" + PostQuery.enc(user_tel) +
                "&login_sub_password=" + PostQuery.enc(user_pwd) +
                "&login_type=" + serverAddress.getLogin_type() +
                "&deviceSN=" + token +
                "&devicePlatform=" + "Android" +
                "&deviceName=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                URL loginServiceUrl1= new URL(loginServiceUrl);
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(500)
                        .build();

                // Connect and read each time out after 30 seconds. The custom interceptor sits on
                // top of OkHttp's own retry on connection failure.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();


                // 只記錄路徑，避免密碼寫入log
                Log.d("LoginViewModel_GetLogin", loginServiceUrl1.getPath());

                Request requestLoad = PostQuery.of(loginServiceUrl1);
                Response responses = FirebasePerfOkHttpClient.execute(client.newCall(requestLoad));
                // The whole body is read into memory. A missing body throws here, and the catch
                // below turns that into "error".
                String jsonData = responses.body().string();//回傳內含密碼，不寫入log
                Gson gson1 =new Gson();
                Type type =new TypeToken<UserBean>(){}.getType();
                // Gson returns null for an empty body, and the next line then throws into the
                // catch.
                userBean = gson1.fromJson(jsonData,type);

                // An empty account list gets a blank Content entry, so get(0) below does not
                // throw. The menu request is then sent with that entry's empty fields.
                if(userBean.getContent().size()<=0) userBean.getContent().add(new UserBean.Content());

                // The menu request uses the account data from the server's first entry, not the
                // typed input. sa_no and user_type are appended without encoding.
                String menuServiceUrl = new ServerAddress().getServer()+
                "/Wisdomoflife_app_Web/menuAction.do?method=" +
                "getMenu"+
                "&login_sub_account=" + PostQuery.enc(userBean.getContent().get(0).getSaMobile()) +
                "&login_sub_password=" + PostQuery.enc(userBean.getContent().get(0).getSaPassword()) +
                "&login_type=" + serverAddress.getLogin_type() +
                "&sa_no="+ userBean.getContent().get(0).getSaNo() +
                "&user_type=" + userBean.getUserType() +
                "&device=A";
                URL menuServiceUrl1= new URL(menuServiceUrl);
                // Configured like the login client, but with a 3000 retry interval in place of
                // 500.
                MyOkHttpRetryInterceptor interceptor1 = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();

                OkHttpClient client1 = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(interceptor1)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                Log.d("LoadList", menuServiceUrl1.getPath());
                Request requestLoad1 = PostQuery.of(menuServiceUrl1);
                Response responses1 = FirebasePerfOkHttpClient.execute(client1.newCall(requestLoad1));
                String jsonData1 = responses1.body().string();
                Log.d("LoadList",jsonData1);
                Gson gson2 =new Gson();
                Type apartService =new TypeToken<ApartServiceBean>(){}.getType();
                apartServiceBean = gson2.fromJson(jsonData1,apartService);


                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or missing menu skips the write, so the previously stored menu stays in the
            // database.
            if(apartServiceBean!=null && apartServiceBean.getContent()!=null && apartServiceBean.getContent().size()>0)
                writeMenuListToDB(apartServiceBean);

            userBeanMutableLiveData.setValue(userBean);

            if(userBean!=null && userBean.getStatus().equals("1")) {
            }
        }
    }

    /*
    * 寫入menu的清單
    * */
    private void writeMenuListToDB(ApartServiceBean apartServiceBean){
        Log.d("TAG","writeMenuListToDB");
        // Built from the Application context, so the helper holds no reference to an activity.
        MyDBHelper myDBHelper = new MyDBHelper(getApplication());
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        // Old rows are cleared only when a replacement list exists. The caller already guarantees
        // this.
        if(apartServiceBean.getContent() != null && apartServiceBean.getContent().size()>0){
            myDBHelper.delMemuListData(db);
        }

        // One ContentValues is reused for every row. Each pass overwrites the same four keys
        // before inserting, so no value carries over between rows.
        ContentValues cv = new ContentValues();
        for (ApartServiceBean.Content list : apartServiceBean.getContent()) {
            cv.put("id", list.getId());
            cv.put("menu", list.getMenu());
            cv.put("menu_name", list.getMenuName());
            cv.put("img_url", list.getImgUrl());
            // Each row is inserted separately, outside a transaction. The return value, -1 on
            // failure, is not checked.
            db.insert("Menu_list", null, cv);
        }

        db.close();
    }

    /**
     * Returns the field's current value straight away. The listener runs later on the main thread,
     * so this call's token only reaches login runs started after the callback.
     */
    public String getToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the token keeps its previous value, empty if no fetch has
                        // ever succeeded.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();

                        // Log
                        Log.d(TAG, "getToken() "+ token);
                    }
                });
        return token;
    }
}
