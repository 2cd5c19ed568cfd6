/*
 * Loads the signed-in user's push message list from the server into a LiveData, and asks the
 * server to delete single push records. getPush creates the LiveData once and starts a GetPush
 * task, while deletePush stores a record number in a field and starts a DeletePush task. Each task
 * reads the stored login content on the main thread and builds a query URL in the background. It
 * then runs the request through an OkHttp client with a retry interceptor and parses the JSON
 * reply into the shared pushBean field with Gson. Only the list task publishes its result to
 * observers, and only when the reply's status is "1".
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.PushBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PushViewModel extends AndroidViewModel {
    /**
     * Supplies only login_type; the server base URL comes from a fresh ServerAddress built inside
     * each task.
     */
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * Stays null until the first getPush call, and GetPush's onPostExecute writes into it, so that
     * task must only be started after it exists.
     */
    private MutableLiveData<PushBean> pushBeanMutableLiveData;
    /**
     * Both tasks write this field, so it holds whichever reply, list or delete, was parsed last.
     */
    private PushBean pushBean;
    /**
     * DeletePush reads this in the background, so deletePush must set it before calling execute.
     */
    private String rec_no = "0";


    public PushViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Only the first call creates the LiveData and starts a fetch; later calls return the same
     * instance without a new request.
     */
    public LiveData<PushBean> getPush() {
        if (pushBeanMutableLiveData == null) {
            pushBeanMutableLiveData = new MutableLiveData<PushBean>();
            new GetPush().execute();
        }
        return pushBeanMutableLiveData;
    }

    /**
     * The delete outcome is only logged; the list held in the LiveData is neither refetched nor
     * changed here.
     */
    public void deletePush(String delete_rec_no) {
        rec_no = delete_rec_no;
        new DeletePush().execute();

    }

    public class DeletePush extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the URL uses the login content
            // current when the task is executed.
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                //建立執行參數
                String httpPostUrl = new ServerAddress().getServer() +
                        "/Wisdomoflife_app_Web/Push_messageAction.do?" +
                        "method=push_record_delete" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&delete_rec_no=" + rec_no;
                //URL
                URL url = new URL(httpPostUrl);
                // Configured with an execution count of 3 and an interval of 3000 ms (1000L * 3).
                MyOkHttpRetryInterceptor myRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000L * 3)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The query string carries the password, so only the path is logged
                Log.d("GetMail", "" + url.getPath());
                Request request = PostQuery.of(url);
                // A blocking call on the AsyncTask worker thread; network and parse failures fall
                // into the catch and return "error".
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                //將Server回應寫入字串
                String jsonData = response.body().string();
                Log.d("GetMail", jsonData);
                //GSON將json資料變成Bean物件
                Gson gson = new Gson();
                Type ty = new TypeToken<PushBean>() {
                }.getType();
                // Gson returns null for an empty body, which the null check in onPostExecute
                // covers.
                pushBean = gson.fromJson(jsonData, ty);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The "success" or "error" result is not consulted, and a failed run leaves pushBean
            // as the previous task set it.
            if (pushBean != null && pushBean.getStatus().equals("1")) {
                Log.d("DeletePush", "推播紀錄：" + pushBean.getMessage());
            }
        }
    }


    public class GetPush extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                //建立執行參數
                //亂數
                int no = (int) (Math.random() * 9998 + 1);
                // Math.random() lies in [0,1), so no runs from 1 to 9998; for example 0.5 gives
                // (int)(4999 + 1) = 5000. That value is appended as a bare "&5000" parameter, so
                // successive list requests usually carry different query strings.
                String httpPostUrl = new ServerAddress().getServer() +
                        "/Wisdomoflife_app_Web/Push_messageAction.do?" +
                        "method=push_list" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&msg_type=C" +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&" + no;
                //URL
                URL url = new URL(httpPostUrl);
                MyOkHttpRetryInterceptor myRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000L * 3)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The query string carries the password, so only the path is logged
                Log.d("GetMail", "" + url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                //將Server回應寫入字串
                String jsonData = response.body().string();
                Log.d("GetMail", jsonData);
                //GSON將json資料變成Bean物件
                Gson gson = new Gson();
                Type ty = new TypeToken<PushBean>() {
                }.getType();
                pushBean = gson.fromJson(jsonData, ty);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pushBean != null && pushBean.getStatus().equals("1")) {
                Log.d("GetPush", "推播紀錄：" + pushBean.getMessage());
                // setValue is allowed here because onPostExecute runs on the main thread; a reply
                // with any other status leaves observers with the earlier list.
                pushBeanMutableLiveData.setValue(pushBean);
            }
        }
    }
}
