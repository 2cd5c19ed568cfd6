/*
 * Holds the slot list for one facility and one date, and loads it from the server. The fragment
 * calls setPublicContent first and then getPublicTime, whose first call creates the LiveData and
 * starts GetPublicTime. Later reloads go through reflashPublicTimeByDate: it stores the new date
 * and schedules a fetch through the handler, replacing any fetch still pending. GetPublicTime
 * reads the shared content, date and user fields, and posts the parsed list only when its status
 * is "1".
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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

import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.PublicTimeBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PublicContentViewModel extends AndroidViewModel {

    //全域變數
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();
    private MutableLiveData<PublicTimeBean> publicContentMutableLiveData;
    private PublicListBean.Content content;
    PublicTimeBean publicTimeBean;
    private String date;

    /**
     * Bound to the looper of the thread that builds the ViewModel, which is the fragment's main
     * thread, so the AsyncTask is started there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    new GetPublicTime().execute();
                    break;
            }
        }
    };

    public PublicContentViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<PublicTimeBean> getPublicTime() {

        // Only the first call creates the LiveData and starts a fetch; later calls return the same
        // instance without fetching.
        if (publicContentMutableLiveData == null) {
            publicContentMutableLiveData = new MutableLiveData<PublicTimeBean>();
            new GetPublicTime().execute();
        }
        return publicContentMutableLiveData;
    }

    public void setPublicContent(PublicListBean.Content content, String date) {
        this.content = content;
        this.date = date;
    }

    //重新用日期取時段
    public void reflashPublicTimeByDate(String date) {
        Log.d("reflash", "reflashPublicTimeByDate:" + date);
        this.date = date;

        // what keeps its default of 0, so handleMessage takes case 0. Removing pending what-0
        // messages first means only the last date within 500 ms is fetched.
        Message msg = new Message();
        msg.obj = 0;
        handler.removeMessages(0);
        handler.sendMessageDelayed(msg, 500);//設定秒數再讀取
    }

    //取時段
    private class GetPublicTime extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            // The logged-in user is read again on the main thread before each fetch, so the
            // credentials used are current.
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String urlStr = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_time_list&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type() + "&search_pf_no=" + content.getPfNo() + "&search_order_data=" + date + "&sa_no=" + userBeanContent.getSaNo();

                URL url = new URL(urlStr);

                //okhttp設定
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(2)//重連次數
                        .retryInterval(1000)//重連間隔時間(ms)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//錯誤重連
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                Log.d("GetPublicTime", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String result = response.body().string();
                Log.d("GetPublicTime", result);

                Gson gson = new Gson();
                Type type = new TypeToken<PublicTimeBean>() {
                }.getType();
                publicTimeBean = gson.fromJson(result, type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A failed request or any status other than "1" leaves the LiveData unchanged, so the
            // observer is not called and the grid keeps its previous slots.
            if (publicTimeBean != null && publicTimeBean.getStatus().equals("1"))
                publicContentMutableLiveData.setValue(publicTimeBean);
        }
    }
}
