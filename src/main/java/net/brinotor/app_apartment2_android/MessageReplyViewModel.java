/*
 * Loads the replies to one message-board entry from the server and exposes them as LiveData, and
 * deletes a reply then reloads the list. getData stores the entry and starts the first fetch once;
 * reflashData refetches, and delReplyMessage runs a delete whose success also calls reflashData.
 * Both tasks read the logged-in user on the main thread in onPreExecute, then in the background
 * build an OkHttp client with a retry interceptor, send a request built by PostQuery.of, and parse
 * the JSON body with Gson. Results pass from the background thread to onPostExecute through the
 * replyBean and messageBean fields.
 */
package net.brinotor.app_apartment2_android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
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

import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.MessageReplyBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageReplyViewModel extends AndroidViewModel {
    /**
     * Created only by getData; GetMessage's onPostExecute writes to it, so getData must run before
     * reflashData or delReplyMessage.
     */
    private MutableLiveData<MessageReplyBean> messageBeanMutableLiveData;
    private MessageContentBean messageBeanContent;
    /**
     * Set by GetMessage on the background thread and read in its onPostExecute; if a later fetch
     * throws before parsing, the previous response stays here and is posted again.
     */
    private MessageReplyBean replyBean;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();
    private SQLiteDatabase db;
    private MyDBHelper myDBHelper;


    public MessageReplyViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Later calls replace the stored entry but do not fetch again, and every call returns the same
     * LiveData; use reflashData to reload.
     */
    public LiveData<MessageReplyBean> getData(MessageContentBean messageBean){
        this.messageBeanContent = messageBean;
        if(messageBeanMutableLiveData == null) {
            messageBeanMutableLiveData = new MutableLiveData<>();
            new GetMessage().execute();
        }
        return messageBeanMutableLiveData;
    }
    public void reflashData(){
        new GetMessage().execute();
    }

    /**
     * The reply number is passed as the task parameter and appended to the query string without
     * encoding.
     */
    public void delReplyMessage(String reply_no){
        new DelReplyMessage().execute(reply_no);
    }

    private class DelReplyMessage extends AsyncTask<String,Integer,String> {
        MessageBean messageBean = new MessageBean();
        /**
         * Shadows the outer userBeanContent, so this task's onPreExecute fills only its own copy.
         */
        UserBean.Content userBeanContent = new UserBean.Content();
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();

        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                // Up to 3 executions, 3000 ms apart, on top of OkHttp's own connection retry;
                // connect and read each time out after 30 seconds.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
                // Account and password go through PostQuery.enc; sa_no and reply_no are appended
                // as they are.
                String str_url = serverAddress.getServer()+"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_delReply&login_sub_account="+PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())+"&login_type="+serverAddress.getLogin_type()+"&sa_no="+userBeanContent.getSaNo()+"&reply_no="+strings[0];
                URL url = new URL(str_url);
                Request request =PostQuery.of(url);
                Log.d("DelReplyMessage",""+url.getPath());
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String string = response.body().string();
                Log.d("DelReplyMessage",string);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                // The returned "success" or "error" string is not read by onPostExecute; the
                // outcome is judged from messageBean alone.
                messageBean = gson.fromJson(string,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (messageBean!=null){
                Log.d("DelReplyMessage","DelReplyMessage："+messageBean.getMessage());
                // A status of "1" counts as a successful delete and triggers a fresh GetMessage so
                // the LiveData drops the removed reply.
                if (messageBean.getStatus().equals("1")){
                    reflashData();
                }
            }
        }
    }

    /*解析Message*/
    private class GetMessage extends AsyncTask<Void,Integer,String>{
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getApplication());
            // Writes the ViewModel's userBeanContent field, which doInBackground then reads to
            // build the query.
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

                // Asks for replies with replay_type=M to the entry whose message_no was stored by
                // getData.
                String str_url = serverAddress.getServer()+"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_reply&login_sub_account="+PostQuery.enc(userBeanContent.getSaMobile())+"&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())+"&login_type="+serverAddress.getLogin_type()+"&sa_no="+userBeanContent.getSaNo()+"&replay_type=M&message_no="+messageBeanContent.getMsgNo();
                URL url = new URL(str_url);
                Request request =PostQuery.of(url);
                Log.d("GetMessage",""+url.getPath());
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String string = response.body().string();
                Log.d("GetMessage",string);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageReplyBean>(){}.getType();
                replyBean = gson.fromJson(string,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
            }
            return "error";
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (replyBean !=null){
                // Only a status of "1" is published; any other status leaves the LiveData holding
                // its previous list.
                if (replyBean.getStatus().equals("1")){
                    messageBeanMutableLiveData.setValue(replyBean);
                }
            }
        }
    }
}
