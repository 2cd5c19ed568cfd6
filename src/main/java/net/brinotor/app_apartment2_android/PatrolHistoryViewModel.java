/*
 * Loads one day's patrol records for the signed-in account from the server and publishes them
 * through a LiveData. Each load is a GetData AsyncTask: it reads the stored credentials on the
 * main thread, then sends the request and parses the JSON on a background thread. Finally it
 * publishes the parsed bean or, on any failure, an empty one. getData starts the first load when
 * it creates the LiveData; later loads come from reflashData at once, or from
 * reflashPublicTimeByDate after a restartable 500 ms delay. query_time is shared by all loads and
 * holds the date the next request sends.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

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

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PatrolHistoryBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PatrolHistoryViewModel extends AndroidViewModel {

    private String TAG="PatrolViewModel";
    private ServerAddress serverAddress=new ServerAddress();
    private String checkPatrolUrl="";
    private String query_time="";

    private boolean progressTag=false;

    private MutableLiveData<PatrolHistoryBean> patrolBeanMutableLiveData;
    private MutableLiveData<MessageBean> messageBeanMutableLiveData;
    private PatrolHistoryBean patrolHistoryBean;
    private UserBean.Content userBeanContent=new UserBean.Content();

    // Debounces date changes: reloads the data once the delayed message arrives
    private Handler handler=new Handler(){
        // Runs on the Looper of the thread that created the ViewModel. The Message's what field
        // keeps its default 0, which is what both this check and removeMessages(0) match.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                new PatrolHistoryViewModel.GetData().execute();
            }
        }
    };

    public PatrolHistoryViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<PatrolHistoryBean> getData(){
        // Only the first call creates the LiveData and starts a load; later calls return the same
        // instance without reloading. Any other load needs this LiveData to exist, because
        // onPostExecute writes to it.
        if(patrolBeanMutableLiveData ==null){
            patrolBeanMutableLiveData =new MutableLiveData<>();
            new PatrolHistoryViewModel.GetData().execute();

        }
        return patrolBeanMutableLiveData;
    }

    public LiveData<MessageBean> checkPatrolObserver(){
        if(messageBeanMutableLiveData==null){
            messageBeanMutableLiveData=new MutableLiveData<>();
        }
        return messageBeanMutableLiveData;
    }

    public void setDate(String date){
        query_time=date;
    }
    /**
     * Reloads immediately with the current query_time, with no debounce.
     */
    public void reflashData(){
        new PatrolHistoryViewModel.GetData().execute();
    }
    public void reflashPublicTimeByDate(String date){
        Log.d("reflash","reflashPublicTimeByDate:"+date);
        query_time=date;
        Message message=new Message();
        message.obj=0;
        // Cancels any pending reload before posting a new one. For example, calls at 0 ms and 300
        // ms produce a single load at about 800 ms, using the second date.
        handler.removeMessages(0);
        handler.sendMessageDelayed(message,500);
    }
    private class GetData extends AsyncTask<Void,Integer,String>{
        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so the credentials are read fresh for every load, before
            // the request is built.
            LoginUtil loginUtil=new LoginUtil(getApplication());
            userBeanContent=loginUtil.getUserBeanContent();
        }
        @Override
        protected String doInBackground(Void... voids) {

            try{
                // The mobile number and password go through PostQuery.enc; the account number and
                // the yyyy-MM-dd date are appended as they are.
                String urlStr=new ServerAddress().getServer()+"/Wisdomoflife_app_Web/acServiceAction.do?method=custPatrolList&login_sub_account="
                        +PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())
                        +"&sa_no="+userBeanContent.getSaNo()
                        +"&query_time="+query_time;
                URL url  = new URL(urlStr);


                // A new client is built for each load. It has a retry interceptor built with count
                // 3 and interval 3000, plus 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS);
                OkHttpClient client = httpClientBuilder.build();
                Request postRequest = PostQuery.of(url);
                Log.d("GetData", url.getPath()+"");
                // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it
                // for performance monitoring; this is why it must stay in doInBackground.
                Response postResponse = FirebasePerfOkHttpClient.execute(client.newCall(postRequest));
                ResponseBody body = postResponse.body();
                String result_body = body.string();
                Log.d("GetData", result_body);
                Gson gson=new Gson();
                Type classType=new TypeToken<PatrolHistoryBean>(){}.getType();
                patrolHistoryBean=gson.fromJson(result_body,classType);


                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }


        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            // Publishes the bean only when the request succeeded, the JSON parsed to a non-null
            // bean, and its status equals "1".
            if(status.equals("success") && patrolHistoryBean!=null && patrolHistoryBean.getStatus().equals("1")){
                patrolBeanMutableLiveData.setValue(patrolHistoryBean);
            }else{
                Toast.makeText(getApplication(), "伺服器錯誤請稍後再試", Toast.LENGTH_SHORT).show();
                // On failure, a toast is shown and an empty bean is still published, so observers
                // get a value and can hide their loading state.
                patrolBeanMutableLiveData.setValue(new PatrolHistoryBean());
            }

        }
    }
}
