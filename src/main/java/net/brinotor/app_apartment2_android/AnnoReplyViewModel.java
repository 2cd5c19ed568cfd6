/*
 * Holds the reply list for one announcement. getData records the announcement and, on its first
 * call only, creates the LiveData and starts a GetMessage fetch. reflashData starts another fetch
 * on demand. GetMessage reads the stored login, requests the announcement's replies, parses them
 * into a MessageReplyBean and publishes it only when its status is "1". Otherwise observers keep
 * the previous value.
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

import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.MessageReplyBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnnoReplyViewModel extends AndroidViewModel {
    /**
     * Created lazily by getData. reflashData must not run before getData, because GetMessage's
     * onPostExecute sets a value on this field.
     */
    private MutableLiveData<MessageReplyBean> messageBeanMutableLiveData;

    /**
     * Shared by every GetMessage run. If a later fetch throws before parsing, this still holds the
     * earlier bean, and onPostExecute publishes it again.
     */
    private MessageReplyBean replyBean;
    private UserBean.Content userBeanContent = new UserBean.Content();
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Overwritten on each getData call. Any fetch started afterwards, including one from
     * reflashData, uses the latest announcement.
     */
    private AnnouncementBean.Content announcement;

    public AnnoReplyViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * For example, a first call with announcement X creates the LiveData and fetches X's replies.
     * A second call with Y only stores Y and returns the same LiveData without fetching.
     */
    public LiveData<MessageReplyBean> getData(AnnouncementBean.Content announcement) {
        this.announcement = announcement;
        if (messageBeanMutableLiveData == null) {
            messageBeanMutableLiveData = new MutableLiveData<>();
            new GetMessage().execute();
        }
        return messageBeanMutableLiveData;
    }

    public void reflashData() {
        new GetMessage().execute();
    }

    private class GetMessage extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            // The login is re-read before each fetch, so a refresh uses the current stored
            // account.
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The base URL comes from a fresh ServerAddress, while login_type comes from the
                // field's instance.
                String addresss = new ServerAddress().getServer() +
                        "/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_reply&" +
                        "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&" +
                        "login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&" +
                        "login_type=" + serverAddress.getLogin_type() + "&" +
                        "sa_no=" + userBeanContent.getSaNo() + "&" +
                        "replay_type=A&"  + //回复類型 A:公告
                        "ann_no=" + announcement.getAnnNo();

                URL url = new URL(addresss);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                // Same client setup as a reply send, with 30-second connect and read timeouts and
                // a new retry interceptor each fetch.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // the query carries the login password, so only host and path are logged
                Log.d("GetMessage", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                // Synchronous call on the background thread, recorded by Firebase Performance.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String responseData = response.body().string();

                Log.d("GetMessage", responseData);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageReplyBean>() {}.getType();
                replyBean = gson.fromJson(responseData, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (replyBean != null) {
                // Only a status of "1" publishes. Any other status leaves the LiveData unchanged,
                // so observers get no callback.
                if (replyBean.getStatus().equals("1")) {
                    // setValue is allowed here because onPostExecute runs on the main thread.
                    messageBeanMutableLiveData.setValue(replyBean);
                }
            }
        }
    }
}
