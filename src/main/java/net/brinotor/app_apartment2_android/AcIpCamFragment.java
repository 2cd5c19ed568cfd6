/*
 * Shows the community camera list. When the host activity is created, the fragment starts
 * GetIpCam, which loads the signed-in user's details on the UI thread. It then sends them in a
 * request to the acIpcamList action on a worker thread and parses the JSON reply into acIpCamBean.
 * Back on the UI thread, a status of "1" fills the RecyclerView through
 * AcIpCamRecyclerViewAdapter, and anything else shows the no-data text. A tap on a row comes back
 * through onClickCallback, which opens IpCamVideoActivity for that camera.
 */
package net.brinotor.app_apartment2_android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.AcIpCamRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AcIpCamBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 社區監視器列表
 * GET IP CAM
 */
public class AcIpCamFragment extends Fragment implements AcIpCamRecyclerViewAdapter.AdapterCallback {
    private final String TAG = "AcIpCamFragment";
    private TextView tv_nodata;
    private RecyclerView rv_list;
    private ProgressBar pb_loading;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();
    /**
     * Written by doInBackground and read by onPostExecute. It stays null if the request or the
     * parse throws, and onPostExecute treats that as no data.
     */
    private AcIpCamBean acIpCamBean;
    private AcIpCamRecyclerViewAdapter acIpCamRecyclerViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ac_ip_cam, container, false);
        // The views must be bound here, because onActivityCreated runs afterwards and GetIpCam's
        // onPreExecute immediately uses pb_loading and tv_nodata.
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new task object is created each time, since an AsyncTask instance can be executed only
        // once.
        new GetIpCam().execute();
    }

    private void setView(View view){
        pb_loading = view.findViewById(R.id.progressBar5);
        tv_nodata = view.findViewById(R.id.tv_nodata);
        rv_list = view.findViewById(R.id.recyclerView);
        //set up ActionBar
        setToolBar();
    }
    private void setToolBar(){
        AppCompatActivity parent = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = parent.getSupportActionBar();
        actionBar.setTitle("社區監視器");
    }
    private void setList(){
        rv_list.setHasFixedSize(true); //當內容已被確定，就不會因為Adapter內容變動而變更大小
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(layoutManager);
        //建立adapter
        acIpCamRecyclerViewAdapter = new AcIpCamRecyclerViewAdapter(getContext(),acIpCamBean.getContent(),this);
        // The adapter takes acIpCamBean's content list directly, so this runs only after a reply
        // with status "1" has been parsed. This fragment is passed in as the click callback.
        rv_list.setAdapter(acIpCamRecyclerViewAdapter);
    }

    @Override
    public void onClickCallback(AcIpCamBean.Content content, int position) {
        Log.d(TAG,"onClickCallback "+position);
        Intent intent = new Intent();
        // The tapped entry travels as a Serializable extra under the key "content", so the
        // receiving screen has to read that same key.
        intent.setClass(getContext(), IpCamVideoActivity.class);
        Bundle bundle = new Bundle(); //建立Bundle物件來存放資料
        //設定key-value,用來區別資料
        bundle.putSerializable("content",content);
        //將Bundle物件賦予intent
        intent.putExtras(bundle);
        //切換Activity
        this.getActivity().startActivity(intent);
    }

    @Override
    public void onSelected(AcIpCamBean.Content content, int position) {

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * AsyncTask makes the fields set in one step visible in the next, which is how userBeanContent
     * and acIpCamBean cross threads.
     */
    public class GetIpCam extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            //取得會員資料
            LoginUtil loginUtil = new LoginUtil(getContext());
            userBeanContent=loginUtil.getUserBeanContent();
            pb_loading.setVisibility(View.VISIBLE);
            tv_nodata.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Each user value is URL-encoded as UTF-8 so spaces, ampersands or non-ASCII text
                // cannot break the query. String.valueOf turns a null object into the text "null"
                // instead of throwing.
                String urlStr = new ServerAddress().getServer()+
                        "/Wisdomoflife_app_Web/acServiceAction.do?method=acIpcamList"
                        +"&login_sub_account="+ URLEncoder.encode(String.valueOf(userBeanContent.getSaMobile()), "UTF-8")
                        +"&login_sub_password="+URLEncoder.encode(String.valueOf(userBeanContent.getSaPassword()), "UTF-8")
                        +"&login_type="+URLEncoder.encode(String.valueOf(userBeanContent.getUserType()), "UTF-8")
                        +"&sa_no="+URLEncoder.encode(String.valueOf(userBeanContent.getSaNo()), "UTF-8")
                        +"&ac_no="+URLEncoder.encode(String.valueOf(userBeanContent.getAcNo()), "UTF-8");
                URL url = new URL(urlStr);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor=new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000).build();
                // OkHttp's own reconnect on connection failure stays on, the custom interceptor
                // wraps every call, and connect and read each give up after 30 seconds before the
                // catch is reached.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure( true )
                        .addInterceptor( myOkHttpRetryInterceptor )
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // the query carries the password, so only the path is logged
                Log.d("GetMail",""+ url.getPath());
                Request request = PostQuery.of(url);
                // The call runs synchronously through the Firebase Performance wrapper, so it is
                // traced and blocks the worker thread until a reply or a timeout.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String string = response.body().string();
                Log.d("GetMail",string);
                //Gson
                Gson gson=new Gson();
                Type type = new TypeToken<AcIpCamBean>(){}.getType(); //指定資料轉換類型
                // Gson returns null for an empty body, which leaves the bean null. Malformed JSON
                // throws into the catch below.
                acIpCamBean = gson.fromJson(string,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb_loading.setVisibility(View.GONE);
            // Only a non-null reply whose status equals "1" becomes a list. A null bean or any
            // other status shows the no-data text.
            if(acIpCamBean!=null && acIpCamBean.getStatus().equals("1")){
                Log.d("GetIpCam","社區監視器："+acIpCamBean.getMessage()+" ,size:"+acIpCamBean.getContent().size());
                setList();
            }else {
                tv_nodata.setVisibility(View.VISIBLE);
            }

        }
    }
}
