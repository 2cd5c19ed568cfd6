/*
 * Holds the public facility list as LiveData for PublicReserveFragment and runs the server calls
 * behind it. getPublicList creates the LiveData the first time it is asked and starts the first
 * GetPublicList, and reflashData starts more. Each AsyncTask builds an OkHttp client with a retry
 * interceptor, sends the logged-in user's account, password and ids as query parameters, and
 * parses the JSON reply with Gson. GetPublicList overwrites the shared publicListBean field on the
 * worker thread and publishes it in onPostExecute. DelData deletes the facility saved in pb and
 * triggers a reload when it succeeds.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PublicReserveViewModel extends AndroidViewModel {

    /**
     * Shared between the worker thread, which assigns the parsed reply, and the main thread, which
     * publishes and edits it; null until the first fetch finishes.
     */
    private PublicListBean publicListBean;
    private MutableLiveData<PublicListBean> publicListBeanMutableLiveData;

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * Used only for the login type parameter; each request makes its own ServerAddress to get the
     * server base.
     */
    private ServerAddress serverAddress = new ServerAddress();

    /**
     * Refreshed by GetPublicList.onPreExecute and loadData; DelData sends whatever user these last
     * loaded, so a list fetch must come before a delete.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    /**
     * Set by delData and read later by DelData on the worker thread, so two quick deletes share
     * this one field.
     */
    private PublicListBean.Content pb;

    public PublicReserveViewModel(Application application) {
        super(application);
    }

    /**
     * Because the view model outlives the fragment view, later calls, for example after rotation,
     * return the same LiveData without fetching again.
     */
    public LiveData<PublicListBean> getPublicList() {

        if (publicListBeanMutableLiveData == null) {
            publicListBeanMutableLiveData = new MutableLiveData<PublicListBean>();
            new GetPublicList().execute();
        }
        return publicListBeanMutableLiveData;
    }


    public void reflashData() {
        new GetPublicList().execute();
    }

    /**
     * Edits the current list in place and republishes it, so a list must already be loaded and
     * getPublicList must have been called, or a null is dereferenced.
     */
    public void add(PublicListBean.Content content) {
        List<PublicListBean.Content> contents = getPublicListBean().getContent();
        contents.add(content);

        getPublicListBean().setContent(contents);

        publicListBeanMutableLiveData.setValue(publicListBean);

    }

    public void delData(PublicListBean.Content pb) {

        this.pb = pb;

        DelData delData = new DelData();
        delData.execute();

    }

    /**
     * Runs the same list fetch on the calling thread. If any step throws, the previous
     * publicListBean, possibly null, is published again.
     */
    private LiveData<PublicListBean> loadData() {
        URL url = null;
        String msg = "";
        Gson gson = null;

        LoginUtil loginUtil = new LoginUtil(getApplication());
        userBeanContent = loginUtil.getUserBeanContent();

        try {
            ServerAddress sa = new ServerAddress();

            MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                    .executionCount(2)
                    .retryInterval(1000)
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .addInterceptor(myOkHttpRetryInterceptor)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            // Account and password go through PostQuery.enc; sa_no and ac_no are appended as they
            // are.
            url = new URL(sa.getServer() +
                    "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_list" +
                    "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                    "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                    "&login_type=" + serverAddress.getLogin_type() +
                    "&sa_no=" + userBeanContent.getSaNo() +
                    "&ac_no=" + userBeanContent.getAcNo()
            );

            // Only the path is logged; the query carries the password
            Log.d("GetPublicList", "" + url.getPath());

            Request request = PostQuery.of(url);
            // FirebasePerfOkHttpClient.execute runs the OkHttp call synchronously while recording
            // it for Firebase Performance Monitoring.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            msg = response.body().string();

            Log.d("GetPublicList", msg);

            gson = new Gson();

            Type type = new TypeToken<PublicListBean>() {
            }.getType();

            // Gson returns null for an empty body, so publicListBean can end up null even when no
            // exception is thrown.
            publicListBean = gson.fromJson(msg, type);


        } catch (Exception e) {
            e.printStackTrace();

        }

        publicListBeanMutableLiveData.setValue(publicListBean);

        return publicListBeanMutableLiveData;
    }

    private class GetPublicList extends AsyncTask<Void, Integer, String> {

        /**
         * Runs on the main thread before the fetch: reloads the user, then empties and republishes
         * the current list so the screen clears. On the first run the field is still null, so the
         * exception is swallowed and nothing is published.
         */
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();

            try {
                publicListBean.getContent().clear();
                publicListBeanMutableLiveData.setValue(publicListBean);

            } catch (Exception e) {

            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            String msg = "";

            try {
                URL url = null;

                ServerAddress sa = new ServerAddress();

                Gson gson = null;

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(2)
                        .retryInterval(1000)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                url = new URL(sa.getServer() +
                        "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_list" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&ac_no=" + userBeanContent.getAcNo()
                );
                // Only the path is logged; the query carries the password
                Log.d("GetPublicList", "" + url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                msg = response.body().string();

                Log.d("GetPublicList", msg);

                gson = new Gson();

                Type type = new TypeToken<PublicListBean>() {
                }.getType();

                publicListBean = gson.fromJson(msg, type);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();

                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Publishes the reply only when it parsed and its status is "1". For example, status
            // "0" shows the server's message and then an empty list, while "error" or a null parse
            // shows the generic server-error toast and an empty list. Every path publishes, so the
            // fragment always gets a delivery.
            if (s.equals("success") && publicListBean != null) {

                Log.d("GetPublicList", "公設：" + publicListBean.getMessage());

                if (publicListBean.getStatus().equals("1")) {
                    //有資料
                    publicListBeanMutableLiveData.setValue(publicListBean);
                    return;
                }
            }
            // 失敗時也送出空清單，讓畫面停止讀取，並顯示原因
            Toast.makeText(getApplication(), s.equals("success") && publicListBean != null ? "" + publicListBean.getMessage() : "伺服器錯誤請稍後再試", Toast.LENGTH_SHORT).show();
            // The field is replaced rather than cleared, so add and later fetches work on a
            // non-null, empty list.
            publicListBean = new PublicListBean();
            publicListBean.setContent(new ArrayList<>());
            publicListBeanMutableLiveData.setValue(publicListBean);

        }
    }

    private class DelData extends AsyncTask<Void, Integer, String> {

        /**
         * Starts non-null but is replaced by the parsed reply, which Gson may return as null.
         */
        MessageBean messageBean = new MessageBean();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                URL url = null;

                ServerAddress sa = new ServerAddress();

                Gson gson = null;

                // Deletes use more retries, a longer interval and 30-second timeouts, against 2,
                // 1000 and 20 for list fetches.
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

                String msg = "";

                // Names the facility by pf_no from pb, plus the same credentials and ids as the
                // list request.
                url = new URL(sa.getServer() +
                        "/Wisdomoflife_app_Web/Public_facilityAction.do?method=manageDeletePublicFacility" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&pf_no=" + pb.getPfNo() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&ac_no=" + userBeanContent.getAcNo()
                );
                // Only the path is logged; the query carries the password
                Log.d("DelData", "" + url.getPath());

                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                msg = response.body().string();

                Log.d("DelData", msg);

                gson = new Gson();

                Type type = new TypeToken<MessageBean>() {
                }.getType();

                messageBean = gson.fromJson(msg, type);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // On "success" the server's message is always shown, but the list reloads only for
            // status "1". A null parse shows nothing, and "error" shows the generic toast.
            if (s.equals("success")) {
                if (messageBean != null) {
                    Toast.makeText(getApplication(), "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.d("DelData", "DelData：" + messageBean.getMessage());

                    if (messageBean.getStatus().equals("1")) {
                        reflashData();
                    }
                }
            } else {
                Toast.makeText(getApplication(), "伺服器錯誤請稍後再試", Toast.LENGTH_SHORT).show();
            }


        }
    }


    /**
     * May return null before the first fetch ends or when the reply parsed to null.
     */
    public PublicListBean getPublicListBean() {
        return publicListBean;
    }

    public void setPublicListBean(PublicListBean publicListBean) {
        this.publicListBean = publicListBean;
    }
}
