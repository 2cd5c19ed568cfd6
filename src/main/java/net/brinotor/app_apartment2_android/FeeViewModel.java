/*
 * Fetches the user's management-fee data once per ViewModel and publishes it through LiveData.
 * getFee creates the LiveData on its first call and starts GetFee. GetFee reads the saved login on
 * the main thread and calls the server with those credentials on a background thread. It parses
 * the JSON into the shared feeBean field, then posts either that bean or an empty FeeBean on the
 * main thread.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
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

import net.brinotor.app_apartment2_android.bean.FeeBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeeViewModel extends AndroidViewModel {

    private MutableLiveData<FeeBean> feeBeanMutableLiveData;
    private FeeBean feeBean;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();

    public FeeViewModel(Application application) {
        super(application);
    }

    /**
     * Later calls return the same LiveData without fetching again, so an observer that attaches
     * later receives the last value set.
     */
    public LiveData<FeeBean> getFee() {
        if (feeBeanMutableLiveData == null) {
            feeBeanMutableLiveData = new MutableLiveData<>();
            new GetFee().execute();
        }
        return feeBeanMutableLiveData;
    }

    public class GetFee extends AsyncTask<Void,Integer,String>{

        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            // Done here, on the main thread before doInBackground, so the credentials are in place
            // when the URL is built.
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Mobile and password go through PostQuery.enc; login_type and sa_no are appended
                // as they are.
                String address = new ServerAddress().getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=management_fee_data_all"
                        +"&login_sub_account="+PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&sa_no="+userBeanContent.getSaNo();
                URL url = new URL(address);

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
                // The query carries the login password, so only the path is logged
                Log.d("GetFee", url.getPath());
                Request build = PostQuery.of(url);
                Call call = client.newCall(build);
                // Runs the call synchronously, which is allowed because doInBackground is off the
                // main thread; the wrapper lets Firebase Performance record the request.
                Response execute = FirebasePerfOkHttpClient.execute(call);
                String s = execute.body().string();
                Log.d("GetFee", s);
                Gson gson = new Gson();
                Type type = new TypeToken<FeeBean>() {
                }.getType();

                // If reading or parsing throws, the catch returns "error" and feeBean stays null,
                // which onPostExecute treats as a failure.
                feeBean = gson.fromJson(s, type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The returned string is not consulted; success means a parsed bean whose status is
            // "1".
            if (feeBean!=null && feeBean.getStatus().equals("1")){
                Log.d("GetFee","郵件："+feeBean.getMessage());
                feeBeanMutableLiveData.setValue(feeBean);
            }else{
                Toast.makeText(getApplication(), "伺服器錯誤請稍後再試", Toast.LENGTH_SHORT).show();
                // An empty FeeBean is still posted, so the observer is notified on failure as
                // well.
                feeBeanMutableLiveData.setValue(new FeeBean());
            }
        }
    }

}
