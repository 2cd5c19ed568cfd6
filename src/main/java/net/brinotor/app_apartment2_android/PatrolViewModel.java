/*
 * Loads the patrol list for the logged-in account and submits patrol check URLs, publishing the
 * results through LiveData. getData starts a GetData task and reflashData reruns it, while
 * checkPatrol starts a CheckPatrol task whose reply goes to the LiveData returned by
 * checkPatrolObserver. Each task reads the login in onPreExecute, appends the account and password
 * to a URL, fetches it with OkHttp in doInBackground and parses the JSON with Gson. The fields
 * patrolBean, userBeanContent, checkPatrolUrl and progressTag are shared between the view model
 * and its tasks.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PatrolBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PatrolViewModel extends AndroidViewModel {
    private String TAG = "PatrolViewModel";

    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Kept between GetData runs, so a failed refresh leaves the earlier result in place and
     * onPostExecute publishes it again.
     */
    private PatrolBean patrolBean;
    private MutableLiveData<PatrolBean> patrolBeanMutableLiveData;

    private MutableLiveData<MessageBean> messageBeanMutableLiveData;

    /**
     * Written by checkPatrol just before a CheckPatrol task starts, and read by that task in
     * doInBackground.
     */
    private String checkPatrolUrl = "";

    /**
     * progressTag - true: 已有程序运行，false: 没有程序运行
     */
    private boolean progressTag = false;

    /**
     * Replaced by each task's onPreExecute with the stored login, so the background step sends the
     * current account.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    public PatrolViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Creates the LiveData and starts a load only on the first call; later calls return the same
     * instance without reloading.
     */
    public LiveData<PatrolBean> getData() {
        if (patrolBeanMutableLiveData == null){
            patrolBeanMutableLiveData = new MutableLiveData<>();
            new GetData().execute();
        }
        return patrolBeanMutableLiveData;
    }

    /**
     * Must be called before any check finishes, because CheckPatrol.onPostExecute writes to this
     * field directly.
     */
    public LiveData<MessageBean> checkPatrolObserver(){
        if (messageBeanMutableLiveData == null){
            messageBeanMutableLiveData = new MutableLiveData<>();
        }
        return messageBeanMutableLiveData;
    }

    /**
     * While a check is running (progressTag true), the call is dropped: the url is neither stored
     * nor queued.
     */
    public void checkPatrol(String url){
        if (!progressTag){
            checkPatrolUrl = url;
            new CheckPatrol().execute();
        }
    }

    /**
     * Relies on getData having run first, since GetData.onPostExecute publishes to the LiveData
     * that getData creates.
     */
    public void reflashData(){
        new GetData().execute();
    }

    private boolean isServerUrl(URL url) throws MalformedURLException {
        URL server = new URL(serverAddress.getServer());
        int serverPort = server.getPort() == -1 ? server.getDefaultPort() : server.getPort();
        int urlPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return server.getProtocol().equalsIgnoreCase(url.getProtocol())
                && server.getHost().equalsIgnoreCase(url.getHost())
                && serverPort == urlPort;
    }

    private class GetData extends AsyncTask<Void, Integer, String>{
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Account and password pass through PostQuery.enc before being appended, while
                // ac_no is appended as it is.
                String urlString = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/acServiceAction.do?method=acPatrolList&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword())
                        + "&ac_no=" + userBeanContent.getAcNo();
                URL url = new URL(urlString);

                /**
                 * 访问服务器
                 */
                int executionCount = 3; //重试的最大次数
                long retryInterval = 3000; //重试的间隔
                // The values 3 and 3000 ms go to the retry interceptor, on top of OkHttp's own
                // connection-failure retry and the 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(executionCount)
                        .retryInterval(retryInterval)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true) //错误重连
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = PostQuery.of(url);
                Log.d("GetData",""+url.getHost()+url.getPath());
                Call call = client.newCall(request);
                // Runs the call synchronously through the Firebase Performance wrapper, so it
                // blocks this background thread until the reply arrives.
                Response response = FirebasePerfOkHttpClient.execute(call);
                String responseString = response.body().string();
                Log.d("GetData",responseString);
                /**
                 * json转换
                 */
                Gson gson = new Gson();
                Type type_patrolBean = new TypeToken<PatrolBean>(){}.getType();
                patrolBean = gson.fromJson(responseString, type_patrolBean);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (patrolBean != null){
                // Only a reply whose status is "1" reaches observers; any other status is ignored.
                if (patrolBean.getStatus().equals("1")){
                    patrolBeanMutableLiveData.setValue(patrolBean);
                }
            }
        }
    }

    private class CheckPatrol extends AsyncTask<Void, Integer, String>{
        // Stays null unless the server answered, so a refused code (another host) shows no dialog.
        MessageBean messageBean;
        @Override
        protected void onPreExecute() {
            // Set on the main thread before the task runs, so further checkPatrol calls are
            // ignored until onPostExecute clears it.
            progressTag = true;
            //获取登录信息
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // A URL for a different server is rejected before the credentials are appended,
                // and the thrown exception leads to "error" with messageBean still null.
                if (!isServerUrl(new URL(checkPatrolUrl))) {
                    throw new MalformedURLException("Unexpected host: " + checkPatrolUrl);
                }
                // checkPatrolUrl must already contain a query string, because the credentials are
                // joined with & rather than ?.
                String urlString = checkPatrolUrl + "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword());
                URL url = new URL(urlString);

                /**
                 * 访问服务器
                 */
                int executionCount = 3; //重试的最大次数
                long retryInterval = 3000; //重试的间隔
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(executionCount)
                        .retryInterval(retryInterval)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true) //错误重连
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = PostQuery.of(url);
                Log.d("CheckPatrol",""+url.getHost()+url.getPath());
                Call call = client.newCall(request);
                Response response = FirebasePerfOkHttpClient.execute(call);
                String responseString = response.body().string();
                Log.d("CheckPatrol",responseString);

                /**
                 * json转换
                 */
                Gson gson = new Gson();
                Type type_messageBean = new TypeToken<MessageBean>(){}.getType();
                messageBean = gson.fromJson(responseString, type_messageBean);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared whether the task succeeded or failed, so another check can start.
            progressTag = false;
            if(messageBean != null){
                messageBeanMutableLiveData.setValue(messageBean);
            }
        }
    }
}
