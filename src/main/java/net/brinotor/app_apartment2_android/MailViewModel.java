/*
 * Loads the signed-in user's mail list from the server once per view model and exposes it as
 * LiveData. getMail creates the MutableLiveData on its first call and starts a GetMail task; later
 * calls return that same object. GetMail reads the stored account on the main thread, builds a
 * query URL with it, fetches it through a retrying OkHttp client and parses the JSON into the
 * mailBean field. Its result is then pushed, even when null, into the LiveData on the main thread.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.MailBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MailViewModel extends AndroidViewModel {
    private ServerAddress serverAddress = new ServerAddress(); //獲得伺服器的位址
    /**
     * Replaced in onPreExecute, so doInBackground builds the URL from the saved account and not
     * from this empty instance.
     */
    private UserBean.Content userBeanContent = new UserBean.Content(); //用來儲存使用者資料

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; it stays null when
     * the request or the parsing fails.
     */
    private MailBean mailBean;
    private MutableLiveData<MailBean> mailBeanMutableLiveData;

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    public MailViewModel(Application application) {
        super(application);
    }

    //取得LiveData
    public LiveData<MailBean> getMail(){
        // The null check is what limits the request to one run per view model; a second call only
        // returns the existing LiveData and does not fetch again.
        if(mailBeanMutableLiveData==null){
            //如果取不到資料時，就new一個mutableLiveData
            mailBeanMutableLiveData = new MutableLiveData<>();
            //透過AsyncTask取得資料
            new GetMail().execute();
        }
        //返回LiveData
        return mailBeanMutableLiveData;
    }

    public class GetMail extends AsyncTask<Void, Integer, String> {

        public GetMail() {
        }

        //處理前置作業
        @Override
        protected void onPreExecute() {
            //透過LoginUtil提取使用者帳號密碼，透過userBeanContent儲存
            LoginUtil loginUtil = new LoginUtil(getApplication());
            // onPreExecute runs on the main thread before doInBackground starts, so the mobile,
            // password and sa_no are already set when the URL is assembled.
            userBeanContent = loginUtil.getUserBeanContent();
        }

        //處理中的操作
        @Override
        protected String doInBackground(Void... params) {
            try {
                    //組合API的網址
                    String apiUrl = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/MailAction.do?" +
                            "method=mail_list&login_sub_account=" +
                            PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" +
                            PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" +
                            serverAddress.getLogin_type() + "&sa_no=" + userBeanContent.getSaNo();
                    //將apiUrl轉為java.net.URL物件
                    URL url = new URL(apiUrl);
                    // Builds a retry interceptor set for three executions with an interval of 3000
                    // ms between them, on top of OkHttp's own connection retry and the 30-second
                    // timeouts.
                    MyOkHttpRetryInterceptor myRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                            .executionCount(3) //重新連線三次
                            .retryInterval(3000) //間隔三秒
                            .build();
                    //設定OkHttpClient
                    OkHttpClient client = new OkHttpClient.Builder()
                            //允許重新連線
                            .retryOnConnectionFailure(true)
                            //設置請求重試攔截器
                            .addInterceptor(myRetryInterceptor)
                            //設定連線逾時為30秒
                            .connectTimeout(30, TimeUnit.SECONDS)
                            //設定讀取逾時為30秒
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();

                    //參數含密碼，只記錄路徑
                    Log.d("GetMail", url.getPath());
                    //設定請求
                    Request request = PostQuery.of(url);

                    //newCall，建立call物件，並透過firebase效能監控執行，獲取回應
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    //獲得網頁原始碼
                    String res = response.body().string();

                    // Logs the whole response body.
                    Log.d("GetMail", res);
                    //將字串轉成JavaBean
                    Gson gson = new Gson();
                    // A TypeToken over the plain MailBean class gives the same Type as
                    // MailBean.class.
                    Type listType =  new TypeToken<MailBean>(){}.getType();
                    // An empty body makes Gson return null, and malformed JSON throws into the
                    // catch below, so both cases end with mailBean unset.
                    mailBean = gson.fromJson(res,listType);

                    // The returned string only reaches onPostExecute, which decides by mailBean
                    // rather than by this value.
                    return "success";
            } catch (Exception e) {
                e.printStackTrace();
                // On any exception the task still finishes normally, so onPostExecute still runs.
                return "error";
            }
        }

        //處理後的結果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Observers receive a value either way: a parsed bean, or null after an error.
            if(mailBean!=null) {
                // A status of "1" only adds a log line with the server's message.
                if (mailBean.getStatus().equals("1")) {
                    Log.d("GetMail", "郵件：" + mailBean.getMessage());
                }
            }
            //將mailBean放入mailBeanMutableLiveData
            mailBeanMutableLiveData.setValue(mailBean);
        }
    }

}
