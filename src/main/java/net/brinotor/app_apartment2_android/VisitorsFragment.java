/*
 * Shows the signed-in user's visitor records in a list and opens a video screen for a tapped
 * record. Once the activity exists, the stored login data is loaded, the toolbar title and views
 * are set up, and GetVisitorsList fetches the records off the main thread. Its background step
 * fills the visitorsBean field, which onPostExecute then reads on the main thread to either build
 * the adapter or show the tip text.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.VisitorsRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AcIpCamBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.bean.VisitorsBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Passes itself to the adapter as its callback, so row events come back through onClickCallback
 * and onSelected.
 */
public class VisitorsFragment extends Fragment implements VisitorsRecyclerViewAdapter.AdapterCallback{
    final String TAG = "VisitorsFragment";
    /**
     * Written by the background task and read in onPostExecute. It stays null until a response
     * parses, and while it is null the tip text is shown.
     */
    private VisitorsBean visitorsBean;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Holds a placeholder until onActivityCreated replaces it with the stored login data. The
     * request reads its account, password, user type and sa_no.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    private RecyclerView rv_list;
    private VisitorsRecyclerViewAdapter visitorsRecyclerViewAdapter;
    private ProgressBar progressBar;
    private TextView tv_tip;

    public VisitorsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_visitors, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Login data has to be loaded before the task starts, because doInBackground builds the
        // query from it.
        LoginUtil loginUtil = new LoginUtil(getContext());
        userBeanContent = loginUtil.getUserBeanContent();
        setToolBar();
        // Views are bound before execute because onPreExecute immediately touches progressBar and
        // tv_tip. getView() is non-null here since onCreateView has already returned.
        setView();
        new GetVisitorsList().execute();
    }

    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("訪客紀錄");
    }

    private void setView(){
        rv_list =  getView().findViewById(R.id.rv_list);
        progressBar =  getView().findViewById(R.id.progressBar);
        tv_tip =  getView().findViewById(R.id.tv_tip);
    }

    /**
     * Builds a fresh layout manager and adapter on every call, replacing whatever the list showed.
     * The adapter receives the record list and this fragment as its callback.
     */
    private void setRecyclerView(VisitorsBean visitorsBean){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        visitorsRecyclerViewAdapter = new VisitorsRecyclerViewAdapter(getActivity(), visitorsBean.getContent(), this);
        rv_list.setAdapter(visitorsRecyclerViewAdapter);
    }

    /**
     * Reuses the camera playback screen for a visitor. A camera bean is filled with the visitor's
     * name as the camera name and the visitor's ipcamUrl, then passed to IpCamVideoActivity under
     * the key "content".
     */
    @Override
    public void onClickCallback(VisitorsBean.Content content, int position) {
        Log.d(TAG, "onClickCallback:" + content.getVisitorName());
        AcIpCamBean.Content contentSelCam = new AcIpCamBean.Content();
        contentSelCam.setIpcamName(content.getVisitorName());
        contentSelCam.setIpcamUrl(content.getIpcamUrl());
        Intent intent = new Intent();
        intent.setClass(getContext(), IpCamVideoActivity.class);
        Bundle bundle = new Bundle();
        // putSerializable compiles only because AcIpCamBean.Content is Serializable.
        bundle.putSerializable("content",contentSelCam);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Left empty, so selection events from the adapter are ignored.
     */
    @Override
    public void onSelected(VisitorsBean.Content content, int position) {

    }

    /**
     * An inner class, so it can reach the fragment's views and fields. Each execute call runs one
     * fetch.
     */
    public class GetVisitorsList extends AsyncTask<Void, Integer, String>{
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request. It turns the spinner on and hides the
            // tip so an earlier message doesn't linger during the load.
            progressBar.setVisibility(View.VISIBLE);
            tv_tip.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // 建立URL物件
                ServerAddress serverAddress = new ServerAddress();
                // Account and password go through PostQuery.enc. User type and sa_no are appended
                // as they are.
                String surl =  serverAddress.getServer() + "/Wisdomoflife_app_Web/VisitorRegFormAction.do?method=visitorRegList&"
                        + "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + userBeanContent.getUserType() +
                        "&sa_no=" + userBeanContent.getSaNo();
                URL url = new URL(surl);
                // Each request builds its own retry interceptor (execution count 3, interval 3000)
                // and its own client with 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                // Http連線設定物件
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // Only the path is logged, the query holds the password
                Log.d("GetVisitorsList", "" + url.getPath());
                // 連線物件
                Call call = okHttpClient.newCall(PostQuery.of(url));
                // 擷取伺服器回應的字串
                String JsonData = FirebasePerfOkHttpClient.execute(call).body().string();
                Log.d("GetVoteList", JsonData);
                Gson gson = new Gson();
                Type collectionType = new TypeToken<VisitorsBean>(){}.getType();
                // Gson maps the JSON onto VisitorsBean. A malformed body throws into the catch
                // below, and the field keeps its previous value.
                visitorsBean = gson.fromJson(JsonData, collectionType);

                return "success";
            }catch (Exception e) {
                e.printStackTrace();
                return "error";
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Only a parsed response with status "1" builds the list; a null bean or any other
            // status shows the tip. Example: status "1" with zero records sets an empty adapter
            // and still shows the tip.
            if(visitorsBean!=null && visitorsBean.getStatus().equals("1")){
                Log.d("GetVisitorsList", "STORE：" + visitorsBean.getMessage() + " ,size:" + visitorsBean.getContent().size());
                setRecyclerView(visitorsBean);
                if (visitorsBean.getContent().size() ==0){
                    tv_tip.setVisibility(View.VISIBLE);
                }
            } else {
                tv_tip.setVisibility(View.VISIBLE);
            }
        }
    }

}
