/*
 * Lists votes for the signed-in user in two sets, picked with the bt_now and bt_end buttons, and
 * opens a vote's items when a row is tapped. vote_status holds the current set. Each button sets
 * it and runs GetVoteList, whose onPreExecute marks the active button and whose result rebuilds
 * the list. A tapped vote and vote_status are handed in a bundle to a new VoteItemFragment, which
 * replaces this screen and goes on the back stack.
 */
package net.brinotor.app_apartment2_android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.VoteListRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.bean.VoteListBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * A simple {@link Fragment} subclass.
 */
public class VoteListFragment extends Fragment implements VoteListRecyclerViewAdapter.AdapterCallback, View.OnClickListener
{
    private final String TAG = "VoteListFragment";
    /**
     * Shared across runs of GetVoteList. After a failed run it still holds the previous response,
     * which is why onPostExecute also checks the result string.
     */
    private VoteListBean voteListBean;
    private VoteListRecyclerViewAdapter voteListRecyclerViewAdapter;
    /*設置連線位置*/
    private ServerAddress serverAddress = new ServerAddress();

    /**
     * A placeholder until each GetVoteList run reloads it in onPreExecute.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();
    private TextView tv_nodata;
    private ProgressBar pb_loading;
    private RecyclerView rv_vote;
    private Button bt_now, bt_end;
    /**
     * Sent as vote_status in the request and also passed to the adapter and to VoteItemFragment.
     * Only onClick changes it.
     */
    private String vote_status = "T";//(T 未過期 ; F 已過期)


    public VoteListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vote_list, container, false);
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolBar();
        // The first load uses the default "T" set.
        new GetVoteList().execute();
    }

    /**
     * Both buttons route to this fragment's onClick.
     */
    private void setView(View view){
        tv_nodata=  view.findViewById(R.id.tv_nodata);
        pb_loading =  view.findViewById(R.id.progressBar6);
        rv_vote =  view.findViewById(R.id.rv_vote);
        bt_now =  view.findViewById(R.id.bt_now);
        bt_end =  view.findViewById(R.id.bt_end);
        bt_now.setOnClickListener(this);
        bt_end.setOnClickListener(this);
    }

    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("線上投票");
    }

    /**
     * Creates a new layout manager and adapter on each load, so switching sets fully replaces the
     * list. The adapter also receives vote_status.
     */
    private void setItemList(List<VoteListBean.Content> content){
        // 開始設置 RecycleView
        // 告知 RvAdapter 的 Items 固定大小
        // 可以通過減少不必要的 requesLayout() 調用來優化 RecyclerView。由於開發者可以根據適配器內容告知 RecyclerView 大小的變化，因此RecyclerView 可以通過這一優化跳過一些操作（簡化版標準）
        // 當我們確信給 RecyclerView 的內容不會改變 item 的數量時，我們可以進行批量更新
        rv_vote.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // 設置佈局管理器
        rv_vote.setLayoutManager(linearLayoutManager);
        // 設置Adapter
        voteListRecyclerViewAdapter = new VoteListRecyclerViewAdapter(getContext(), content, vote_status, this);
        rv_vote.setAdapter(voteListRecyclerViewAdapter);
    }

    /**
     * Hands the tapped vote and the current set to VoteItemFragment, which reads the keys
     * "content" and "vote_status" from its arguments.
     */
    @Override
    public void onClickCallback(VoteListBean.Content content, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("content",content);
        bundle.putString("vote_status", vote_status);
        //创建Fragment对象
        VoteItemFragment newFragment = new VoteItemFragment();
//获取Fragment的管理者，获取事务对象，开启事务
        FragmentTransaction transaction= getActivity().getSupportFragmentManager()
                .beginTransaction();
// 替换 添加了一个标记。
        transaction.replace(R.id.nav_host_fragment, newFragment, "ITEM");
// 设置Fragment的进场和出场动画
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
//将事物添加到back-stack管理器中
        transaction.addToBackStack("HOME");
//提交事务
        newFragment.setArguments(bundle);
        // Arguments are attached before commit, so they are in place when the new fragment's
        // onActivityCreated reads them. The back stack entry lets back return to this list.
        transaction.commit();
    }


    @Override
    public void onClick(View v) {
        // Example: tapping bt_end sets "F" and reloads. The request then carries vote_status=F,
        // and bt_end gets the shap_button_vote_now background.
        int id = v.getId();
        if (id == R.id.bt_now) {
            vote_status = "T";
            new GetVoteList().execute();
        } else if (id == R.id.bt_end) {
            vote_status = "F";
            new GetVoteList().execute();
        }
    }

    /**
     * Empty, so selection events are ignored.
     */
    @Override
    public void onSelected(VoteListBean.Content content, int position) {

    }

    public class GetVoteList extends AsyncTask<Void, Integer, String> {

        /**
         * Runs on the main thread before each request. It reloads the login data that the
         * background step reads, shows the spinner, hides the no-data text and swaps backgrounds
         * so only the active set's button uses shap_button_vote_now.
         */
        @Override
        protected void onPreExecute() {
            LoginUtil loginUtil = new LoginUtil(getContext());
            userBeanContent = loginUtil.getUserBeanContent();
            pb_loading.setVisibility(View.VISIBLE);
            tv_nodata.setVisibility(View.GONE);
            if(vote_status.equals("T")){
                bt_now.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shap_button_vote_now) );
                bt_end.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shap_button_vote));
            }else {
                bt_end.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shap_button_vote_now) );
                bt_now.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shap_button_vote));
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // 建立URL物件
                ServerAddress serverAddress = new ServerAddress();
                // Account and password go through PostQuery.enc. login_type comes from the
                // fragment's serverAddress field, because the local serverAddress shadows it.
                String surl =  serverAddress.getServer() + "/Wisdomoflife_app_Web/acServiceAction.do?method=voteList&"
                        + "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + VoteListFragment.this.serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo() +
                        "&vote_status=" + vote_status ;
                URL url = new URL(surl);
                // Each run builds a new retry interceptor (execution count 3, interval 3000) and a
                // client with 30-second connect and read timeouts.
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
                Log.d("GetVoteList", "" + url.getPath());
                // 連線物件
                Call call = okHttpClient.newCall(PostQuery.of(url));
                // 擷取伺服器回應的字串
                String JsonData = FirebasePerfOkHttpClient.execute(call).body().string();
                Log.d("GetVoteList", JsonData);
                Gson gson = new Gson();
                Type collectionType = new TypeToken<VoteListBean>(){}.getType();
                // A malformed body throws into the catch, and voteListBean keeps the previous
                // run's value.
                voteListBean = gson.fromJson(JsonData, collectionType);

                return "success";
            }catch (Exception e) {
                e.printStackTrace();
                return "error";
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb_loading.setVisibility(View.GONE);
            // Because the result string is checked as well, an "error" run never redraws from a
            // bean left by an earlier run. On failure or any status other than "1", the adapter is
            // removed and the no-data text is shown.
            if(result.equals("success") && voteListBean!=null && voteListBean.getStatus().equals("1")){
                Log.d("GetVoteList", "STORE：" + voteListBean.getMessage() + " ,size:" + voteListBean.getContent().size());
                setItemList(voteListBean.getContent());
            } else {
                rv_vote.setAdapter(null);
                tv_nodata.setVisibility(View.VISIBLE);
            }
        }
    }
}
