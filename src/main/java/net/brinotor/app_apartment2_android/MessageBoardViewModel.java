/*
 * Backs the message board screen: it fetches the board's first page, appends later pages on
 * demand, sends likes and deletions, and validates the new-message form. Each network action runs
 * in its own AsyncTask. The task reads the logged-in user through LoginUtil in onPreExecute,
 * builds a query URL carrying that user's credentials, and parses the JSON reply into a
 * MessageBean with Gson. The first page and every later page are published through the same
 * LiveData, tagged with isLoad "0" or "1". Paging state lives in count_load and load_msg, which
 * reflashData resets; like and delete both call reflashData after a status of "1".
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
import net.brinotor.app_apartment2_android.bean.MsgFormState;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.LoginViewModel;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageBoardViewModel extends AndroidViewModel {
    /**
     * Result of the latest GetMessage parse. It is written on the worker thread and read in
     * onPostExecute on the main thread.
     */
    private MessageBean messageBean;
    /**
     * Last page parsed by LoadData. It is null before any batch and after reflashData, and the
     * size of its content decides whether the next load_msg call fires.
     */
    MessageBean load_msg;
    /**
     * Created lazily by getPublicList; carries both the first page and each appended batch.
     */
    private MutableLiveData<MessageBean> messageBeanMutableLiveData;
    private MutableLiveData<MessageBean> loadMutableLiveData;
    private ServerAddress serverAddress = new ServerAddress();
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;

    private MutableLiveData<MsgFormState> msgFormStateMutableLiveData = new MutableLiveData<>();

    /**
     * Set true when GetMessage or LoadData starts and false in their onPostExecute, whether the
     * request succeeded or not.
     */
    private boolean isRefreshing=false;
    /**
     * Page number used by LoadData. A value of 1 means only the first page is shown; load_msg
     * raises it before each batch request.
     */
    private int count_load=1;



    public MessageBoardViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * 取得公告資料
     */
    public LiveData<MessageBean> getPublicList(){
        // Only the first call creates the LiveData and starts a fetch; later calls return the same
        // object without requesting again.
        if (messageBeanMutableLiveData==null){
            messageBeanMutableLiveData = new MutableLiveData<>();
            new GetMessage().execute();
        }
        return messageBeanMutableLiveData;
    }

    public LiveData<MsgFormState> getMsgFormState() {
        return msgFormStateMutableLiveData;
    }

    /**
     * Resetting count_load to 1 and clearing load_msg reopens the gate in load_msg; GetMessage
     * then replaces the list with page 1.
     */
    public void reflashData(){
        count_load=1;
        load_msg=null;
        new GetMessage().execute();
    }

    public void load_msg(){
        // Passes when the last batch returned rows or nothing has been batched since the last
        // refresh. Example: after a refresh count_load is 1, so the call raises it to 2 and
        // LoadData asks for page 2; if page 2 returns no rows, later calls do nothing until
        // reflashData.
        if ((load_msg != null && load_msg.getContent().size() > 0) || count_load==1){
            //距離上次載入有上傳資料
            count_load++;
            // count_load is raised before the task starts, so doInBackground reads the new page
            // number; LoadData lowers it again on failure.
            new LoadData().execute();
        }
    }

    public void setGood(){
        new SetGood().execute();
    }

    /**
     * The message number is the task's only argument and is appended to the URL as given.
     */
    public void delMessage(String message_no){
        new DelMessage().execute(message_no);
    }

    /**
     * The title is checked first, so with both fields empty only the title error is reported; the
     * form is valid only when both hold at least one character.
     */
    public void msgDataChanged(String title, String msg) {
        if (title.length() <= 0) {
            msgFormStateMutableLiveData.setValue(new MsgFormState(R.string.invalid_title, null));
        } else if (msg.length() <= 0) {
            msgFormStateMutableLiveData.setValue(new MsgFormState(null, R.string.invalid_msg));
        } else {
            msgFormStateMutableLiveData.setValue(new MsgFormState(true));
        }
    }

    // A Mobile number validation
    public static boolean isValidMSISDN(String mobile) {
        // matches() requires the whole string to fit the pattern, not just part of it.
        return LoginViewModel.MSISDN_PATTERN.matcher(mobile).matches();
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
    }

    /**
     * 取得留言訊息
     */
    private class GetMessage extends AsyncTask<Void,Integer,String>{
        /**
         * Replaced in onPreExecute, which runs on the main thread before doInBackground builds the
         * URL from it.
         */
        UserBean.Content userBeanContent = new UserBean.Content();

        @Override
        protected void onPreExecute() {
            isRefreshing = true;
            userBeanContent=new LoginUtil(getApplication()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Always requests page 1; the account and password go through PostQuery.enc, while
                // login_type and sa_no are appended as they are.
                String urlStr=new ServerAddress().getServer()
                        +"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board"
                        +"&login_sub_account="+ PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+ PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&sa_no="+userBeanContent.getSaNo()
                        +"&page="+1;


                URL url = new URL(urlStr);
                // A new client and retry interceptor are built for each request: execution count
                // 3, retry interval 3000, plus OkHttp connect and read timeouts of 30 seconds.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("GetMessage",""+url.getPath());

                Request request = PostQuery.of(url);

                // Runs the call synchronously on the AsyncTask worker thread, wrapped by Firebase
                // Performance so the request is traced.
                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String s = response.body().string();
                Log.d("GetMessage",s);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                // Stored in the outer field rather than returned, so onPostExecute reads it from
                // there; an exception earlier in the block leaves the field as it was.
                messageBean = gson.fromJson(s,type);

                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(messageBean!=null) {
                Log.d("GetPublicList", "公告：" + messageBean.getMessage());
                // Only status "1" updates the list; any other status leaves the current list on
                // screen. isLoad "0" marks the value as a full first page.
                if (messageBean.getStatus().equals("1")) {

                    messageBean.setIsLoad("0");
                    messageBeanMutableLiveData.setValue(messageBean);
                }
            }
            // Cleared regardless of the outcome so the refresh indicator can stop.
            isRefreshing = false;
        }
    }

    /**
     * 取得加載留言內容
     */
    private class LoadData extends AsyncTask<Void,Integer,String>{
        UserBean.Content userBeanContent = new UserBean.Content();

        @Override
        protected void onPreExecute() {
            isRefreshing=true;
            userBeanContent=new LoginUtil(getApplication()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Same query as GetMessage, except that the page number comes from count_load,
                // which load_msg has already advanced.
                String urlStr= new ServerAddress().getServer()
                        +"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board"
                        +"&login_sub_account="+ PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+ PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&sa_no="+userBeanContent.getSaNo()
                        +"&page="+count_load;


                URL url = new URL(urlStr);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("GetMessage",""+url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String s = response.body().string();
                Log.d("GetMessage",s);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                // Overwrites load_msg, so the size of this page's content decides whether the
                // following load_msg call fires.
                load_msg = gson.fromJson(s,type);

                return "success";
            }catch (Exception e){
                // Example: a failed request for page 3 lowers count_load from 3 to 2, so the next
                // load_msg raises it back to 3 and asks for the same page.
                e.printStackTrace();
                //這頁沒有載入，下次再載入同一頁
                count_load--;
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Also requires "success", because after a failure load_msg can still hold the
            // previous page.
            if(load_msg!=null && s.equals("success")) {
                Log.d("LoadMsg", "留言分批載入：" + load_msg.getMessage()+load_msg.getContent().size());

                if (load_msg.getStatus().equals("1")) {
                    if (load_msg!=null){
                        // Wraps only the new rows in a fresh MessageBean tagged isLoad "1", where
                        // GetMessage uses "0", so the observer can tell a batch from a full first
                        // page.
                        MessageBean messageBean = new MessageBean();
                        messageBean.setContent(load_msg.getContent());
                        Log.d("LoadMsg","size:"+messageBean.getContent().size());
                        messageBean.setIsLoad("1");
                        // postValue hands the value to the main thread to deliver later, unlike
                        // setValue, which delivers at once.
                        messageBeanMutableLiveData.postValue(messageBean);
                    }
                }
            }
            isRefreshing = false;
        }
    }

    /**
     * 按下讚
     */
    private class SetGood extends AsyncTask<Void,Integer,String>{
        /**
         * This task-local reply shadows the ViewModel's messageBean field, so a like never changes
         * the published list directly.
         */
        MessageBean messageBean = new MessageBean();
        UserBean.Content userBeanContent = new UserBean.Content();
        @Override
        protected void onPreExecute() {
            userBeanContent= new LoginUtil(getApplication()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // Announce_Record request; the record number and record type parameters are sent
                // empty and only the user's sa_no is filled in.
                String urlStr=new ServerAddress().getServer()
                        +"/Wisdomoflife_app_Web/message_boardAction.do?method=Announce_Record"
                        +"&login_sub_account="+ PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+ PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&announce_Record_ann_no="
                        +"&announce_Record_sa_no="+userBeanContent.getSaNo()
                        +"&announce_Record_rec_type=";
                URL url = new URL(urlStr);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("SetGood",""+url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String s = response.body().string();
                Log.d("SetGood",s);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                messageBean = gson.fromJson(s,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(messageBean!=null) {
                Log.d("SetGood", "Good：" + messageBean.getMessage());

                // Status "1" triggers reflashData, which resets paging and reloads page 1 so the
                // change shows.
                if (messageBean.getStatus().equals("1")) {
                    reflashData();
                }
            }
        }
    }

    /**
     * Deletes one message by number and, like SetGood, reloads from page 1 when the server answers
     * with status "1".
     */
    private class DelMessage extends AsyncTask<String,Integer, String>{
        MessageBean messageBean = new MessageBean();
        UserBean.Content userBeanContent = new UserBean.Content();
        @Override
        protected void onPreExecute() {
            userBeanContent= new LoginUtil(getApplication()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(String... message_nos) {
            try{
                String urlStr=new ServerAddress().getServer()
                        +"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_Modify"
                        +"&login_sub_account="+ PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+ PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&sa_no="+userBeanContent.getSaNo()
                        +"&message_no="+message_nos[0]
                        ;


                URL url = new URL(urlStr);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("DelMessage",""+url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String s = response.body().string();
                Log.d("DelMessage",s);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                // Writes the task's own field, not the ViewModel's, so the list changes only when
                // the refresh returns.
                this.messageBean = gson.fromJson(s,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(messageBean!=null) {
                Log.d("DelMessage", "DelMessage：" + messageBean.getMessage());

                if (messageBean.getStatus().equals("1")) {
                    reflashData();
                }
            }
        }
    }
}
