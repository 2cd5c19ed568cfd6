/*
 * Shows a horizontal strip of stores with a vertical list of offer items below it. On start it
 * queues GetStore and GetItemInit. GetStore fills the strip and puts an extra entry with ac number
 * 0 in front of it, while GetItemInit fills the item list with the initial set. A tap on a store
 * reaches onClickCallback: for the 0 entry it shows the cached initial set, reloading it if
 * missing, and for any other store it starts GetItem, which fetches every item and keeps those
 * with the tapped store's ac number. All three tasks share the spinner, the empty-text view and
 * selStore, and each one rebuilds the item adapter.
 */
package net.brinotor.app_apartment2_android;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.AcStoreItemRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.adapter.AcStoreRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AcStoreBean;
import net.brinotor.app_apartment2_android.bean.AcStoreItemBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AcStoreFragment extends Fragment implements AcStoreRecyclerViewAdapter.AdapterCallback, AcStoreItemRecyclerViewAdapter.AdapterCallback {
    private final String TAG = "AcStoreFragment";
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Replaced in each task's onPreExecute with the login kept by LoginUtil, before that task's
     * doInBackground builds its query from it.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    private TextView tv_nodata;
    private ProgressBar pb_loading;
    private RecyclerView rv_store;
    private RecyclerView rv_item;

    /**
     * The store list for the strip. After GetStore succeeds, index 0 holds the extra "推薦優惠" entry.
     */
    private AcStoreBean acStoreBean;
    /**
     * The latest full item list from GetItem. It is filtered by selStore before display.
     */
    private AcStoreItemBean acStoreItemBean;
    /**
     * The initial item set from GetItemInit, kept so that re-selecting the 0 entry can reuse it
     * without a request. It stays null if that request or parse failed, which onClickCallback uses
     * to trigger a reload.
     */
    private AcStoreItemBean acStoreItemBean_init;

    /**
     * The store currently chosen in the strip. It is null until GetStore succeeds, then it is the
     * extra 0 entry, then whatever was last tapped. setItemList hands it to the item adapter, and
     * GetItem's filter reads it.
     */
    private AcStoreBean.Content selStore;
    private AcStoreRecyclerViewAdapter acStoreRecyclerViewAdapter;
    private AcStoreItemRecyclerViewAdapter acStoreItemRecyclerViewAdapter;

    /**
     * Set to the ac number of the last tapped store.
     */
    int ac_no =0;

    public AcStoreFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ac_store, container, false);
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolBar();
        // execute() uses AsyncTask's default serial executor, so GetStore's request completes
        // before GetItemInit's starts, and GetStore normally sets selStore before GetItemInit
        // builds the item adapter.
        new GetStore().execute();
        new GetItemInit().execute();
    }

    private void setView(View view){
        tv_nodata = (TextView)view.findViewById(R.id.tv_nodata);
        pb_loading = (ProgressBar) view.findViewById(R.id.progressBar6);
        rv_store = (RecyclerView)view.findViewById(R.id.rv_store);
        rv_item = (RecyclerView)view.findViewById(R.id.rv_item);
    }

    private void setToolBar(){
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("商家優惠");
    }


    /**
     * Handles a tap in the store strip. The ac number 0 entry reloads the initial set through
     * GetItemInit if it was never loaded, or shows acStoreItemBean_init again without a request.
     * Any other store starts GetItem. For example, tapping a store with ac number 5 fetches all
     * items and displays only those whose ac number is 5.
     */
    @Override
    public void onClickCallback(AcStoreBean.Content content, int position) {
        ac_no = content.getAcNo();
        // selStore has to be updated before GetItem starts, because GetItem's onPostExecute
        // filters by whatever selStore holds when it finishes.
        selStore =content;
        //當前位置enable
        acStoreRecyclerViewAdapter.setSelect(position);
        //推薦優惠尚未載入（失敗或仍在載入）時重新載入
        if(selStore.getAcNo() ==0 && acStoreItemBean_init ==null)
            new GetItemInit().execute();
        else if(selStore.getAcNo() ==0)
            setItemList(acStoreItemBean_init.getContent());
        else
            new GetItem().execute();
    }

    /**
     * Selection events from the store adapter need no action here. Only taps, handled above,
     * change the list.
     */
    @Override
    public void onSelected(AcStoreBean.Content content, int position) {

    }

    @Override
    public void onSelected(AcStoreItemBean.Content content, int position) {

    }

    /**
     * Clicks on an offer item are received but take no action on this screen.
     */
    @Override
    public void onClickCallback(AcStoreItemBean.Content content, int position) {

    }

    private void setStoreList(){
        // The strip's size does not depend on its contents, so RecyclerView can skip re-measuring
        // it when items change.
        rv_store.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_store.setLayoutManager(linearLayoutManager);
        // The adapter shows acStoreBean's list, which already has the extra entry at index 0.
        // Strip positions therefore match list indexes, and position 0 is the recommended entry.
        acStoreRecyclerViewAdapter= new AcStoreRecyclerViewAdapter(getContext(), acStoreBean.getContent(), this);
        rv_store.setAdapter(acStoreRecyclerViewAdapter);
    }

    private void setItemList(List<AcStoreItemBean.Content> itemcontent){
        rv_item.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_item.setLayoutManager(linearLayoutManager);
        // Each call builds a new adapter with the current selStore and swaps it in. Whichever task
        // finishes last decides what the list shows.
        acStoreItemRecyclerViewAdapter= new AcStoreItemRecyclerViewAdapter(getContext(), itemcontent, selStore, this);
        rv_item.setAdapter(acStoreItemRecyclerViewAdapter);
    }

    /**
     * Loads the store list for the strip. On success it adds the extra ac number 0 entry and
     * builds the strip, otherwise it shows the empty text.
     */
    public class GetStore extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            LoginUtil lu = new LoginUtil(getContext());
            userBeanContent = lu.getUserBeanContent();
            // The spinner is shared by all three tasks. Each task's onPostExecute hides it, even
            // while another task is still running.
            pb_loading.setVisibility(View.VISIBLE);
            tv_nodata.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                ServerAddress serverAddress = new ServerAddress();
                // Only the login and sa_no are sent, with no store or category filter.
                String reqUrl = serverAddress.getServer()+"/Wisdomoflife_app_Web/acServiceAction.do?method=acStoreList" +
                        "&login_sub_account=" +PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password=" +PostQuery.enc(userBeanContent.getSaPassword())+
                        "&login_type=" +userBeanContent.getUserType()+
                        "&sa_no=" + userBeanContent.getSaNo();
                URL url = new URL(reqUrl);
                MyOkHttpRetryInterceptor myOkHttpInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//失败重连
                        .addInterceptor(myOkHttpInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS) //连接超时(connectTimeout)
                        .readTimeout(30, TimeUnit.SECONDS) //读取超时(readTimeout)
                        .build();
                // log without the query string, which carries the login password
                Log.d("GetStore", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonStr = response.body().string();
                Log.d("GetStore", jsonStr);
                Gson gson = new Gson();
                Type type = new TypeToken<AcStoreBean>() {
                }.getType();
                // If anything throws, the exception is caught below and acStoreBean stays null,
                // which onPostExecute treats as no data.
                acStoreBean = gson.fromJson(jsonStr, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb_loading.setVisibility(View.GONE);
            //回傳成功
            if(acStoreBean !=null && acStoreBean.getStatus().equals("1")) {
                Log.d("GetStore", "STORE：" + acStoreBean.getMessage() + " ,size:" + acStoreBean.getContent().size());
                // Builds the synthetic first entry: ac number 0, the fixed name and selected.
                // onClickCallback treats ac number 0 as a request for the initial item set.
                AcStoreBean.Content content0 = new AcStoreBean.Content();
                content0.setAcName("推薦優惠");
                content0.setAcNo(0);
                content0.setSelected(true);
                // Making the extra entry the current store means the item adapter built by
                // GetItemInit receives it as selStore.
                selStore =content0;
                // Inserting at index 0 changes the parsed list in place. Gson builds List fields
                // as ArrayList, so the insert is allowed.
                acStoreBean.getContent().add(0,content0);
                setStoreList();
            }else
                tv_nodata.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Loads the items of the store in selStore. The request has no store parameter, so the whole
     * list for sa_no comes back and is filtered on the device in onPostExecute.
     */
    public class GetItem extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            LoginUtil lu = new LoginUtil(getContext());
            userBeanContent = lu.getUserBeanContent();
            pb_loading.setVisibility(View.VISIBLE);
            tv_nodata.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                ServerAddress serverAddress = new ServerAddress();
                String reqUrl = serverAddress.getServer()+"/Wisdomoflife_app_Web/acServiceAction.do?method=acStoreItemList" +
                        "&login_sub_account=" +PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password=" +PostQuery.enc(userBeanContent.getSaPassword())+
                        "&login_type=" +userBeanContent.getUserType()+
                        "&sa_no=" + userBeanContent.getSaNo();
                URL url = new URL(reqUrl);
                MyOkHttpRetryInterceptor myOkHttpInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//失败重连
                        .addInterceptor(myOkHttpInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS) //连接超时(connectTimeout)
                        .readTimeout(30, TimeUnit.SECONDS) //读取超时(readTimeout)
                        .build();
                // log without the query string, which carries the login password
                Log.d("GetItem", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonStr = response.body().string();
                Log.d("GetItem", jsonStr);
                Gson gson = new Gson();
                Type type = new TypeToken<AcStoreItemBean>() {
                }.getType();
                // On failure this keeps its previous value, and onPostExecute acts on whatever it
                // holds then.
                acStoreItemBean = gson.fromJson(jsonStr, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb_loading.setVisibility(View.GONE);
            //回傳成功
            if(acStoreItemBean !=null && acStoreItemBean.getStatus().equals("1")) {
                // Keeps only the items whose ac number equals the selected store's. For items
                // numbered 3, 5, 5 and 7 with store 5 selected, two remain. If nothing matches,
                // the list is simply empty and tv_nodata stays hidden.
                List<AcStoreItemBean.Content> contents = new ArrayList<AcStoreItemBean.Content>();
                for(AcStoreItemBean.Content content : acStoreItemBean.getContent()){
                    if(selStore.getAcNo() == content.getAcNo())
                        contents.add(content);
                }
                // The logged size is the unfiltered count, not the number of items displayed.
                Log.d("GetItem", "GetItem：" + acStoreItemBean.getMessage() + " ,size:" + acStoreItemBean.getContent().size());
                setItemList(contents);
            }else
                tv_nodata.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Loads the initial item set shown under the 0 entry. It runs once at start and again from
     * onClickCallback if the first load left acStoreItemBean_init null.
     */
    public class GetItemInit extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            LoginUtil lu = new LoginUtil(getContext());
            userBeanContent = lu.getUserBeanContent();
            pb_loading.setVisibility(View.VISIBLE);
            tv_nodata.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                ServerAddress serverAddress = new ServerAddress();
                String reqUrl = serverAddress.getServer()+"/Wisdomoflife_app_Web/acServiceAction.do?method=acStoreItemInitList" +
                        "&login_sub_account=" +PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password=" +PostQuery.enc(userBeanContent.getSaPassword())+
                        "&login_type=" +userBeanContent.getUserType()+
                        "&sa_no=" + userBeanContent.getSaNo();
                URL url = new URL(reqUrl);
                MyOkHttpRetryInterceptor myOkHttpInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//失败重连
                        .addInterceptor(myOkHttpInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS) //连接超时(connectTimeout)
                        .readTimeout(30, TimeUnit.SECONDS) //读取超时(readTimeout)
                        .build();
                // log without the query string, which carries the login password
                Log.d("GetItemInit", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonStr = response.body().string();
                Log.d("GetItemInit", jsonStr);
                Gson gson = new Gson();
                Type type = new TypeToken<AcStoreItemBean>() {
                }.getType();
                // Stored in a separate field from GetItem's result, so a later store tap does not
                // overwrite the cached initial set.
                acStoreItemBean_init = gson.fromJson(jsonStr, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb_loading.setVisibility(View.GONE);
            //回傳成功
            if(acStoreItemBean_init !=null && acStoreItemBean_init.getStatus().equals("1")) {
                Log.d("GetItemInit", "GetItemInit：" + acStoreItemBean_init.getMessage() + " ,size:" + acStoreItemBean_init.getContent().size());
                setItemList(acStoreItemBean_init.getContent());
            }else
                tv_nodata.setVisibility(View.VISIBLE);

        }
    }

}
