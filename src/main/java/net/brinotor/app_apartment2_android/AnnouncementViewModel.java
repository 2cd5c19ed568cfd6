/*
 * Loads announcements from the server and performs like and delete requests, using AsyncTask inner
 * classes on a background thread. Results reach the UI through one MutableLiveData that the
 * fragment observes. GetData loads the logged-in user into userBeanContent before each fetch, and
 * SetGood and DelData read that field. SetGood and DelData also read the target from the shared
 * field an. A like or delete that the server accepts with status "1" starts GetData again, so the
 * observed list follows the server.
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
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnnouncementViewModel extends AndroidViewModel {

    /**
     * Holds the last parsed list response; a failed request leaves the earlier value in place.
     */
    private AnnouncementBean announcementBean;
    private MutableLiveData<AnnouncementBean> announcementBeanMutableLiveData;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Empty until GetData.onPreExecute loads the logged-in user. SetGood and DelData send its
     * account fields, so they rely on a GetData run having started first, which getPublicList
     * does.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * The target of the latest setGood or delData. It is read when the task's doInBackground runs,
     * not when the task is started.
     */
    private AnnouncementBean.Content an = new AnnouncementBean.Content();

    public AnnouncementViewModel(Application application) {
        super(application);
    }

    /**
     * The first call creates the holder and starts the only automatic fetch; later calls, such as
     * after the fragment's view is recreated, return the same holder without fetching again.
     */
    public LiveData<AnnouncementBean> getPublicList() {
        if(announcementBeanMutableLiveData == null){
            announcementBeanMutableLiveData = new MutableLiveData<>();
            new GetData().execute();
        }
        return announcementBeanMutableLiveData;
    }

    /**
     * Each call starts a new GetData; AsyncTask.execute runs tasks one after another on its
     * default serial executor.
     */
    public void reflashData() {
        new GetData().execute();
    }

    public void setGood(AnnouncementBean.Content announcement) {
        an = announcement;
        new SetGood().execute();
    }
    public void delData(AnnouncementBean.Content announcement) {
        an = announcement;
        new DelData().execute();
    }

    /**
     * Sends the delete request in the background, parses the reply into a MessageBean, then on the
     * main thread shows the message and reloads the list on status "1".
     */
    private class DelData extends AsyncTask<Void, Integer, String> {
        MessageBean messageBean = new MessageBean();

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // ann_no identifies the announcement taken from an; sa_no identifies the user.
                String getUrl = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?" +
                        "method=manageDeleteAnn" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&ann_no=" + an.getAnnNo() +
                        "&sa_no=" + userBeanContent.getSaNo();

                URL url = new URL(getUrl);
                // A new client is built for each request, combining the custom retry interceptor
                // (count 3, interval 3000) with OkHttp's own connection retry and 30-second
                // connect and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = PostQuery.of(url);
                // The query carries the login password, so only the path is logged
                Log.d("DelData", "" + url.getPath());
                // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it
                // for Firebase Performance Monitoring, which is why this must stay off the main
                // thread.
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String jsonData = response.body().string();
                Log.d("DelData", jsonData);
                Gson gson = new Gson();
                Type gsonType = new TypeToken<MessageBean>() {
                }.getType();
                // Gson returns null for an empty body, which onPostExecute treats like an error.
                messageBean = gson.fromJson(jsonData, gsonType);
                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The server message is shown for any status; only status "1" triggers a reload so the
            // list drops the deleted item.
            if (result.equals("success") && messageBean != null) {
                Toast.makeText(getApplication(), "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("DelData", "DelData：" + messageBean.getMessage());

                if (messageBean != null) {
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
     * Same request pattern as DelData, but records a like on the announcement held in an.
     */
    private class SetGood extends AsyncTask<Void, Integer, String> {
        MessageBean messageBean = new MessageBean();

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // rec_type is fixed to G for this request.
                String getUrl = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/message_boardAction.do?" +
                        "method=Announce_Record" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&announce_Record_ann_no=" + an.getAnnNo() +
                        "&announce_Record_sa_no=" + userBeanContent.getSaNo() +
                        "&announce_Record_rec_type=G";

                URL url = new URL(getUrl);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = PostQuery.of(url);
                // The query carries the login password, so only the path is logged
                Log.d("SetGood", "" + url.getPath());
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String jsonData = response.body().string();
                Log.d("SetGood", jsonData);
                Gson gson = new Gson();
                Type gsonType = new TypeToken<MessageBean>() {
                }.getType();
                messageBean = gson.fromJson(jsonData, gsonType);
                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success") && messageBean != null) {
                Toast.makeText(getApplication(), "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("SetGood", "Good：" + messageBean.getMessage());

                if (messageBean != null) {
                    // On status "1" the list is fetched again so it shows the server's state after
                    // the record.
                    if (messageBean.getStatus().equals("1")) {
                        reflashData();
                    }
                }
            } else {
                Toast.makeText(getApplication(), "伺服器錯誤請稍後再試", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class GetData extends AsyncTask<Void, Integer, String> {
        String method;

        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
            if (userBeanContent.getUserType().equals("M")) {
                method = "Announcement_manage";
            } else {
                method = "Announcement_data";
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Unlike the other requests, this one also sends ac_no.
                String getUrl = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?" +
                        "method=" + method +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&ac_no=" + userBeanContent.getAcNo();

                URL url = new URL(getUrl);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = PostQuery.of(url);
                // The query carries the login password, so only the path is logged
                Log.d("GetData", "" + url.getPath());
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String jsonData = response.body().string();
                Log.d("GetData", jsonData);
                Gson gson = new Gson();
                Type gsonType = new TypeToken<AnnouncementBean>() {
                }.getType();
                announcementBean = gson.fromJson(jsonData, gsonType);
                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The result string is not checked here; the decision rests on the announcementBean
            // field. setValue is allowed here because onPostExecute runs on the main thread. A
            // status other than "1" leaves the LiveData unchanged, so the observer does not run.
            super.onPostExecute(result);
            if (announcementBean != null) {
                Log.d("GetData", "公告：" + announcementBean.getMessage());
                if (announcementBean.getStatus().equals("1")) {
                    announcementBeanMutableLiveData.setValue(announcementBean);
                }
            }
        }
    }
}
