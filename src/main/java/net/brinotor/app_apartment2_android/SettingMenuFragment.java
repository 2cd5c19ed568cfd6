/*
 * Settings menu screen whose buttons open the user-update fragment, the TV binding activity, or a
 * logout confirmation. Confirming starts LogOut, and onPreExecute shows a progress dialog and
 * loads the stored user. doInBackground calls the logout endpoint with those credentials and the
 * FCM token. It then requests the menu for the account the server returns and rewrites the local
 * Menu_list table. onPostExecute runs on success and on error alike: it deletes the stored user
 * data and restarts the app at LoadingActivity in a fresh task. Setup, writeMenuListToDB and that
 * final deletion share the db and myDBHelper fields.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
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

public class SettingMenuFragment extends Fragment implements View.OnClickListener {

    private String TAG = "SettingMenuFragment";
    private SettingMenuViewModel mViewModel;
    private ImageButton iv_logout;

    private ImageButton bt_update_user;

    private ImageButton bt_barcode;

    private ImageButton bt_tvbind;

    private ServerAddress serverAddress;

    private SQLiteDatabase db;

    private MyDBHelper myDBHelper;

    /**
     * Last FCM token seen by getToken's listener; "" until one arrives, and the fallback value
     * when waiting fails.
     */
    String token;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    public static SettingMenuFragment newInstance() {
        return new SettingMenuFragment();
    }

    public SettingMenuFragment(){
        serverAddress = new ServerAddress();
        token = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_menu, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolBar();

        // Opens the writable database later used to delete user data at logout; writeMenuListToDB
        // replaces both fields with fresh instances.
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();

        mViewModel = ViewModelProviders.of(this).get(SettingMenuViewModel.class);
        setView();
    }

    private void setView(){
        // The R.id.bt_anno view is the logout button, kept in iv_logout; setView registers this
        // fragment as listener on these three buttons only.
        iv_logout = (ImageButton) getView().findViewById(R.id.bt_anno);
        bt_update_user = (ImageButton)getView().findViewById(R.id.bt_update_user);
        bt_tvbind = (ImageButton)getView().findViewById(R.id.bt_tvbind);

        iv_logout.setOnClickListener(this);
        bt_update_user.setOnClickListener(this);
        bt_tvbind.setOnClickListener(this);
    }

    private void setToolBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("設定");
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.bt_anno:
                showMsgDialog("您是否要登出？");
                break;

            // Replaces the nav host content with BarcodeFragment and puts the transaction on the
            // back stack as "HOME", so Back restores this menu.
            case R.id.bt_public: {
                BarcodeFragment barcodeFragment = new BarcodeFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.nav_host_fragment, barcodeFragment, "BARCODE");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack("HOME");
                transaction.commit();

                break;
            }

            // TvBindActivity opens on top of the current activity, and nothing here waits for a
            // result.
            case R.id.bt_tvbind:
                intent = new Intent();
                intent.setClass(getContext(), TvBindActivity.class);
                getActivity().startActivity(intent);
                break;

            // Same swap as the barcode case, with UpdateUserFragment under the tag "UPDATE_USER".
            case R.id.bt_update_user: {
                UpdateUserFragment updateUserFragment = new UpdateUserFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.nav_host_fragment, updateUserFragment, "UPDATE_USER");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack("HOME");
                transaction.commit();
                break;
            }

        }
    }

    /**
     * Only the positive button acts, by starting a fresh LogOut; the negative button just closes
     * the dialog.
     */
    private void showMsgDialog(String msg){
        Log.d(TAG, "showMsgDialog "+msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(msg);
        builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogOut().execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each instance runs once; its beans start as empty objects and are replaced by stored or
     * parsed data.
     */
    private class LogOut extends AsyncTask<Void, Integer, String> {
        UserBean.Content userBeanContent = new UserBean.Content();
        UserBean loginBean = new UserBean();
        ApartServiceBean apartServiceBean = new ApartServiceBean();
        /**
         * Created with the task on the main thread when confirm is pressed; onPreExecute shows it
         * and onPostExecute dismisses it for either result.
         */
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            LoginUtil loginUtil = new LoginUtil(getContext());
            // Read on the main thread before doInBackground, which builds the logout URL from this
            // content.
            userBeanContent  = loginUtil.getUserBeanContent();
        }
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                // Waits 1.5 s before the first request and 1 s before the second.
                Thread.sleep(1500);
                // Mobile and password pass through PostQuery.enc; user_type, the FCM token and
                // Build.MODEL are appended as they are. getToken may block here for up to 30 s.
                String strLoginGetJsonUrl = serverAddress.getServer()+
                        "/Wisdomoflife_app_Web/AnnouncementAction.do?method=logout_sub&login_sub_account="
                        +PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="
                        +PostQuery.enc(userBeanContent.getSaPassword())+"&user_type="
                        +userBeanContent.getUserType()
                        +"&deviceSN="+getToken()+
                        "&devicePlatform=Android&deviceName="+ Build.MODEL;
                URL url = new URL(strLoginGetJsonUrl);
//          使用RetryInterceptor攔截器
                MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(500) //每次重試的延遲時間
                        .build();
                // Connect and read each time out after 30 s; this first interceptor uses a 500 ms
                // interval, the menu request's a 3000 ms one.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true) //連線失敗後是否重新連線
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // 網址含密碼，只記錄路徑
                Log.d("LogOut", url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();

                // 回應含帳號密碼，只記錄長度
                Log.d("LogOut", "response length " + result.length());
                Gson gson = new Gson();
                Type listType = new TypeToken<UserBean>() {
                }.getType();

                // The logout reply is parsed as a UserBean, and its first content entry supplies
                // the account for the menu request.
                loginBean = gson.fromJson(result, listType);
                // An empty content list gets one blank Content, so get(0) below does not throw and
                // the menu request carries that blank entry's values.
                if(loginBean.getContent().size()<=0)
                    loginBean.getContent().add(new UserBean.Content());

                Thread.sleep(1000);
                // The credentials and sa_no come from the logout reply's first entry, user_type
                // from the reply's top level, and login_type from ServerAddress.
                String strGetJsonUrl = new ServerAddress().getServer()+
                        "/Wisdomoflife_app_Web/menuAction.do?method=getMenu&login_sub_account="+
                        PostQuery.enc(loginBean.getContent().get(0).getSaMobile())+"&login_sub_password="+
                        PostQuery.enc(loginBean.getContent().get(0).getSaPassword())+"&login_type="+
                        serverAddress.getLogin_type()+"&sa_no="+
                        loginBean.getContent().get(0).getSaNo()+"&user_type="+
                        loginBean.getUserType()+"&device=A";
                url = new URL(strGetJsonUrl);
//          使用RetryInterceptor攔截器
                retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3) //重試次數
                        .retryInterval(3000) //每次重試的延遲時間
                        .build();
                client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true) //連線失敗後是否重新連線
                        .addInterceptor(retryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("LoadList", url.getPath());

                request = PostQuery.of(url);

                response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                result = response.body().string();

                Log.d("LoadList", result);
                gson = new Gson();
                listType = new TypeToken<ApartServiceBean>() {}.getType();

                apartServiceBean = gson.fromJson(result, listType);
                // The menu is rewritten only after both requests and the parse succeed; an
                // exception earlier returns error and leaves Menu_list untouched.
                writeMenuListToDB(apartServiceBean);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }


        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs for success and error alike: the stored user is deleted and the app restarts at
            // LoadingActivity, so a failed server logout still logs out locally.
            progressDialog.dissmis();
            myDBHelper.delUserData(db);
            Intent intent = new Intent();
            intent.setClass(getContext(), LoadingActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, including the one hosting
            // this fragment.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
    }

    /**
     * Runs on LogOut's background thread. It deletes all existing menu rows first, then inserts
     * one Menu_list row per content entry, so the table ends up holding only this reply's menu.
     */
    private void writeMenuListToDB(ApartServiceBean apartServiceBean){
        Log.d("TAG",  "writeMenuListToDB");
        myDBHelper = new MyDBHelper(getContext());
        db = myDBHelper.getWritableDatabase();
        myDBHelper.delMemuListData(db);

        // One ContentValues is reused; each pass overwrites the same four keys, so every insert
        // carries only the current entry's values.
        ContentValues values = new ContentValues();
        for(ApartServiceBean.Content content: apartServiceBean.getContent()){
            values.put("id",content.getId());
            values.put("menu",content.getMenu());
            values.put("menu_name",content.getMenuName());
            values.put("img_url",content.getImgUrl());
            db.insert("Menu_list",null,values);
        }
    }

    public String getToken() {
        // The listener copies a successful result into the token field, giving later calls a
        // fallback; on failure it only logs.
        Task<String> task = FirebaseMessaging.getInstance().getToken()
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

        // 非同步取得：LogOut 在背景執行緒呼叫，等 token 取得後回傳；取不到時回傳目前已存的 token
        try {
            // Returns the task's own result. On failure, interruption or a 30 s timeout, the catch
            // returns the field instead, which may still be "" or an older token.
            return Tasks.await(task, 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return token;
        }
    }



}
