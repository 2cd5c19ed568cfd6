/*
 * Loads the community list for the logged-in sub-account from the server on a background AsyncTask
 * and publishes it, with pre-selected rows flagged, through one MutableLiveData. getAcList creates
 * the LiveData and starts the first load once per view model, and reflashData starts another. The
 * parsed result is kept in acBean, which setSelItem and selAll flag in place before publishing, so
 * the flags end up on the same Content objects the fragment reads. A failed parse or a status
 * other than "1" publishes an empty VillageBean so the screen stops waiting.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.bean.VillageBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VillageSelectViewModel extends AndroidViewModel {
    /**
     * Created lazily in getAcList, so getAcList must be called before reflashData; onPostExecute
     * writes to this field.
     */
    private MutableLiveData<VillageBean> acMutableLiveData;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();

    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * Holds the most recent parsed list; selection flags are set on its Content objects.
     */
    private VillageBean acBean;
    /**
     * Set by the fragment after getAcList and read only in onPostExecute, on the main thread.
     */
    private String sel_ac ="";

    public VillageSelectViewModel(Application application) {
        super(application);

    }

    public LiveData<VillageBean> getAcList() {
        if (acMutableLiveData == null) {
            acMutableLiveData = new MutableLiveData<>();
            new GetData().execute();
        }
        return acMutableLiveData;
    }

    public void reflashData(){
        new GetData().execute();
    }

    private class GetData extends AsyncTask<Void, Integer, String> {
        String method;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the user fields are
            // in place when the URL is built.
            LoginUtil loginUtil = new LoginUtil(getApplication());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseData = "";
            try {
                // The mobile and password values pass through PostQuery.enc before they are placed
                // in the query string.
                String urlString = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=villageOfChiefAC&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo();

                URL url = new URL(urlString);
                MyOkHttpRetryInterceptor myInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                // Each attempt can wait up to 30 seconds to connect and 30 seconds per read, with
                // the custom interceptor added on top.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // Log without the query string, which carries the login credentials
                Log.d("GetData",""+url.getHost()+url.getPath());
                Request request = PostQuery.of(url);
//                接收伺服器回傳的資料
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // FirebasePerfOkHttpClient.execute runs the call synchronously on this background
                // thread while recording network metrics; the body can be read only once, so it is
                // kept as a string.
                responseData = response.body().string();
                Log.d("GetData",responseData);
                Gson gson = new Gson();
                Type acGsonType = new TypeToken<VillageBean>() {
                }.getType();
                // Written on the background thread and read in onPostExecute; AsyncTask makes
                // these writes visible there.
                acBean = gson.fromJson(responseData, acGsonType);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                // When this path is taken, acBean keeps its earlier value. If a refresh fails
                // after a good load, onPostExecute still sees the old bean with status "1" and
                // publishes that list again.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(acBean!=null) {
                Log.d("GetData", "社區清單：" + acBean.getMessage());
                // The literal is on the left so a null status is treated as a failure instead of
                // throwing.
                if ("1".equals(acBean.getStatus())) {
                    setSelItem(sel_ac);
                    return;
                }
            }
            acMutableLiveData.setValue(new VillageBean());//讀取失敗時給空清單，畫面不再等待
        }
    }

    public void setSel_ac(String sel_ac) {
        this.sel_ac = sel_ac;
    }

    /**
     * Splits sel_ac on commas and flags rows whose acNo, as a string, equals an entry. With "3,7"
     * and rows 3, 5 and 7, rows 3 and 7 become selected and 5 is untouched. Flags are only set,
     * never cleared, and an empty sel_ac publishes the list as is.
     */
    public void setSelItem(String sel_ac){
        try {
            if (sel_ac.length() > 0) {
                List<String> sel_ac_list = new ArrayList<>(Arrays.asList(sel_ac.split(",")));
                VillageBean selBean = new VillageBean();
                List<VillageBean.Content> sel_list = new ArrayList<>();

                if (acBean != null) {
                    for (int i = 0; i < acBean.getContent().size(); i++) {
                        for (String sel_ac_item : sel_ac_list) {
                            if (String.valueOf(acBean.getContent().get(i).getAcNo()).equals(sel_ac_item)) {
                                acBean.getContent().get(i).setSelect(true);
                            }
                        }
                    }
                }
            }
            acMutableLiveData.setValue(acBean);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during matching still publishes acBean, so the fragment is never left
            // waiting.
            acMutableLiveData.setValue(acBean);
        }
    }

    /**
     * Flags every row of acBean and publishes a new VillageBean holding those same Content
     * objects; only the content list is set on it. Does nothing when no list has been parsed yet.
     */
    public void selAll() {
        VillageBean villageBean = new VillageBean();
        List<VillageBean.Content> content = new ArrayList<>();

        if(acBean!=null){
            for (int i = 0; i < acBean.getContent().size(); i++) {
                VillageBean.Content content1 = acBean.getContent().get(i);
                content1.setSelect(true);
                content.add(content1);
            }
            villageBean.setContent(content);
            acMutableLiveData.setValue(villageBean);
        }

    }
}
