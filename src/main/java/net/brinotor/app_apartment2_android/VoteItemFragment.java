/*
 * Shows the items of one vote handed over by the vote list screen and lets the user cast a vote by
 * tapping an item. The vote and its status arrive as fragment arguments, and the title and item
 * list are drawn from them. A tap stores the chosen item in sel_vote, and when vote_status is "T"
 * SetVote sends the vote. On success SetVote starts GetVoteList, which reloads the votes and
 * redraws the list for the matching vote. Both tasks reload the stored login data on the main
 * thread before their request reads it.
 */
package net.brinotor.app_apartment2_android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import net.brinotor.app_apartment2_android.adapter.VoteItemRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.bean.VoteListBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Registered as the item adapter's callback, so item taps come back into onClickCallback.
 */
public class VoteItemFragment extends Fragment implements VoteItemRecyclerViewAdapter.AdapterCallback
        {
            final String TAG = "VoteItemFragment";
            VoteItemRecyclerViewAdapter voteItemRecyclerViewAdapter;
                /*設置連線位置*/
            private ServerAddress serverAddress = new ServerAddress();

            /**
             * Refreshed from LoginUtil in each task's onPreExecute, so every request uses the
             * current stored login.
             */
            private UserBean.Content userBeanContent = new UserBean.Content();
            RecyclerView rv_item;

            TextView tv_tip, tv_title;
            /**
             * The vote being shown, taken from the arguments. SetVote reads its vote number, and
             * GetVoteList matches returned votes against it.
             */
            VoteListBean.Content content;
            /**
             * The item from the last tap. SetVote reads its item number, so it is set before that
             * task is started.
             */
            VoteListBean.Voteitem sel_vote;
            /**
             * Stays "T" when no arguments arrive; otherwise it takes the caller's value. It gates
             * voting and is sent with list requests.
             */
            String vote_status = "T";

            public VoteItemFragment() {
                // Required empty public constructor
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View view = inflater.inflate(R.layout.fragment_vote_item, container, false);
                // Views are bound here, before onActivityCreated fills them from the arguments.
                setView(view);
                return view;
            }

            @Override
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                setToolBar();
                // The keys "content" and "vote_status" match what VoteListFragment.onClickCallback
                // puts in the bundle. Without arguments nothing is drawn, content stays null and
                // vote_status keeps "T".
                Bundle bundle = getArguments();
                if(bundle!=null){
                    content = (VoteListBean.Content) bundle.getSerializable("content");
                    vote_status = bundle.getString("vote_status");
                    setTitleText(content.getVoteTitle());
                    setItemList(content);
                    // A vote whose voted status is already "T" hides the tip.
                    if (content.getVotedStatus().equals("T")){
                        tv_tip.setVisibility(View.GONE);
                    }
                }
            }

            private void setToolBar() {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("線上投票");
            }

            private void setView(View view) {
                tv_tip =  view.findViewById(R.id.tv_tip);
                tv_title = view.findViewById(R.id.tv_title);
                rv_item =  view.findViewById(R.id.rv_item);
            }

            private void setTitleText(String str){
                tv_title.setText(str);
            }

            /**
             * Rebuilds the adapter from one vote's content and the current vote_status. It runs
             * once at start and again from GetVoteList after a vote, and each new adapter replaces
             * the old list.
             */
            private void setItemList(VoteListBean.Content content){
                // 開始設置 RecycleView
                // 告知 RvAdapter 的 Items 固定大小
                // 可以通過減少不必要的 requesLayout() 調用來優化 RecyclerView。由於開發者可以根據適配器內容告知 RecyclerView 大小的變化，因此RecyclerView 可以通過這一優化跳過一些操作（簡化版標準）
                // 當我們確信給 RecyclerView 的內容不會改變 item 的數量時，我們可以進行批量更新
                rv_item.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                // 設置佈局管理器
                rv_item.setLayoutManager(linearLayoutManager);
                // 設置Adapter
                voteItemRecyclerViewAdapter = new VoteItemRecyclerViewAdapter(getContext(), content, vote_status, this);
                rv_item.setAdapter(voteItemRecyclerViewAdapter);
            }

            /**
             * Voting starts only when vote_status is "T". For any other status, the tap just
             * records sel_vote and logs its name.
             */
            @Override
            public void onClickCallback(VoteListBean.Voteitem content, int position) {
                    sel_vote = content;
                    Log.d("", "sel_vote = " + sel_vote.getVoteItemName());
                    if(vote_status.equals("T")){
                        new VoteItemFragment.SetVote().execute();
                    }

            }

                    /**
                     * Empty, so selection events are ignored.
                     */
                    @Override
                    public void onSelected(VoteListBean.Voteitem voteitem, int position) {

                    }


                    /**
                     * Refresh task run after a successful vote. It requests the vote list with the
                     * same vote_status and redraws the item list for the vote on screen.
                     */
                    public class GetVoteList extends AsyncTask<Void, Integer, String> {
                /**
                 * A result field on each task instance, so one run never reads another run's
                 * response.
                 */
                VoteListBean voteListBean;

                @Override
                protected void onPreExecute() {
                    LoginUtil loginUtil = new LoginUtil(getContext());
                    userBeanContent = loginUtil.getUserBeanContent();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // 建立URL物件
                        ServerAddress serverAddress = new ServerAddress();
                        // login_type comes from the fragment's serverAddress field through
                        // VoteItemFragment.this, because the local serverAddress above shadows it.
                        // The local copy only supplies the server base.
                        String surl =  serverAddress.getServer() + "/Wisdomoflife_app_Web/acServiceAction.do?method=voteList&"
                                + "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                                "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                                "&login_type=" + VoteItemFragment.this.serverAddress.getLogin_type() +
                                "&sa_no=" + userBeanContent.getSaNo() +
                                "&vote_status=" + vote_status ;
                        URL url = new URL(surl);
                        // Each run builds a new retry interceptor (execution count 3, interval
                        // 3000) and a client with 30-second connect and read timeouts.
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
                        // A malformed body throws into the catch below, and voteListBean stays
                        // null.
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
                    // The screen is redrawn only on status "1"; otherwise it keeps its current
                    // list. The tip is made invisible (it still takes layout space) when the first
                    // returned vote's voted status is "F".
                    if(voteListBean!=null && voteListBean.getStatus().equals("1")){
                        Log.d("GetVoteList", "STORE：" + voteListBean.getMessage() + " ,size:" + voteListBean.getContent().size());
                        Log.d(TAG, "content.getVoteNo()" + content.getVoteNo());
                        Log.d(TAG, "");
                        if(voteListBean.getContent().get(0).getVotedStatus().equals("F")){
                            tv_tip.setVisibility(View.INVISIBLE);
                        }
                        // Each returned vote whose number equals the shown vote's number by == is
                        // passed to setItemList, which replaces the adapter.
                        for (VoteListBean.Content content1: voteListBean.getContent()){
                            if (content1.getVoteNo() ==content.getVoteNo()){
                                setItemList(content1);
                            }
                        }
                    }
                }
            }

                    /**
                     * Sends the chosen item for the shown vote. content comes from the arguments,
                     * and sel_vote from the tap that started this task.
                     */
                    public class SetVote extends AsyncTask<Void, Integer, String> {
                VoteListBean voteListBean;

                @Override
                protected void onPreExecute() {
                    LoginUtil loginUtil = new LoginUtil(getContext());
                    userBeanContent = loginUtil.getUserBeanContent();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // 建立URL物件
                        ServerAddress serverAddress = new ServerAddress();
                        // vote_no and vote_item_no identify the vote and the tapped item. Account
                        // and password are encoded through PostQuery.enc, and the other values are
                        // appended as they are.
                        String surl =  serverAddress.getServer() + "/Wisdomoflife_app_Web/acServiceAction.do?method=vote&"
                                + "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                                "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                                "&login_type=" + VoteItemFragment.this.serverAddress.getLogin_type() +
                                "&sa_no=" + userBeanContent.getSaNo() +
                                "&vote_no=" + content.getVoteNo() +
                                "&vote_item_no=" + sel_vote.getVoteItemNo();

                        URL url = new URL(surl);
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
                        Log.d("SetVote", "" + url.getPath());
                        // 連線物件
                        Call call = okHttpClient.newCall(PostQuery.of(url));
                        // 擷取伺服器回應的字串
                        String JsonData = FirebasePerfOkHttpClient.execute(call).body().string();
                        Log.d("SetVote", JsonData);
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<VoteListBean>(){}.getType();
                        // The reply is read as a VoteListBean, but only its status and message are
                        // used afterwards.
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
                    // On status "1" the tip is hidden and GetVoteList reloads, so the item list
                    // reflects the recorded vote. Any other reply, or a failure, changes nothing
                    // on screen.
                    if(voteListBean!=null && voteListBean.getStatus().equals("1")){
                        Log.d("GetStore", "SetVote：" + voteListBean.getMessage());
                        tv_tip.setVisibility(View.GONE);
                        new GetVoteList().execute();
                    }
                }
            }

        }
