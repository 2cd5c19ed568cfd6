/*
 * Shows the items of one store category, chosen on the previous screen, in a three-column grid.
 * onActivityCreated reads the category from the "Content" argument into selContent and starts
 * GetCategoryItem. That task loads the stored login on the main thread, requests the category's
 * item list on a worker thread and parses the JSON into acStoreRecommBean. Its onPostExecute then
 * gives the first group's items to setList. Taps on a grid cell or on its store come back through
 * the adapter callbacks, and each opens an AcStoreItemFragment for the tapped item on top of this
 * one.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.AcStoreCategoryitemAdapter;
import net.brinotor.app_apartment2_android.bean.AcStoreRecommBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AcStoreCategoyFragment extends Fragment implements AcStoreCategoryitemAdapter.AdapterCallback {
    private final String TAG = "AcStoreCategoyFragment";
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Replaced in GetCategoryItem.onPreExecute with the login kept by LoginUtil. doInBackground
     * reads the account, password, user type and sa_no from it, so it depends on onPreExecute
     * having run first, which AsyncTask guarantees.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    /**
     * Written on the worker thread in doInBackground and read on the main thread in onPostExecute.
     * It stays null when the request or the parse throws, and onPostExecute treats null as no
     * data.
     */
    private AcStoreRecommBean acStoreRecommBean;
    private TextView tv_nodata;
    private ProgressBar pb_loading;
    private RecyclerView rv_item;

    private AcStoreRecommBean.Content selContent;
    private AcStoreRecommBean.Itemcontent selItemBean;
    private AcStoreCategoryitemAdapter acStoreCategoryitemAdapter;

    private String bundle_Tag ="";

    public AcStoreCategoyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ac_store_categoy, container, false);
        // The views must be looked up here, before onActivityCreated, because
        // GetCategoryItem.onPreExecute toggles pb_loading and tv_nodata right away.
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        //確認是不是上一頁傳遞過來的
        if (bundle != null) {
            // selContent supplies both the toolbar title and the type_no query parameter sent by
            // GetCategoryItem.
            selContent = (AcStoreRecommBean.Content) bundle.getSerializable("Content");
            new GetCategoryItem().execute();
        }
        // The title is the fixed prefix plus selContent's type name, so it relies on the argument
        // read above.
        setToolBar();
    }

    private void setToolBar(){
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("商家優惠 - "+selContent.getTypeName());
    }

    private void setView(View view){
        tv_nodata = (TextView)view.findViewById(R.id.tv_nodata);
        pb_loading = (ProgressBar) view.findViewById(R.id.progressBar6);
        rv_item = (RecyclerView)view.findViewById(R.id.rv_list);
    }

    private void setList(List<AcStoreRecommBean.Itemcontent> itemcontent){
        // The span count of 3 lays the items out three per row, so seven items fill rows of 3, 3
        // and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rv_item.setLayoutManager(gridLayoutManager);
        // Passing this as the AdapterCallback routes the adapter's clicks to onClickCallback,
        // onSelected and onStoreClick below.
        acStoreCategoryitemAdapter= new AcStoreCategoryitemAdapter(getContext(), itemcontent, this);
        rv_item.setAdapter(acStoreCategoryitemAdapter);
    }

    /**
     * Opens the detail screen for the tapped item. The item goes into a new Bundle under
     * "Itemcontent", and AcStoreItemFragment is added, not replaced, into nav_host_fragment with
     * fade animations. Because add leaves this fragment in place underneath and the transaction
     * sits on the back stack as "HOME", Back removes the detail and shows this grid again.
     */
    @Override
    public void onClickCallback(AcStoreRecommBean.Itemcontent itemcontent, int position) {
        Log.d(TAG,"onItemClickCallback："+itemcontent.getItemName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("Itemcontent", itemcontent);
        AcStoreItemFragment acStoreItemFragment = new AcStoreItemFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out, R.anim.anim_fade_in, R.anim.anim_fade_out);
        transaction.add(R.id.nav_host_fragment, acStoreItemFragment, "ITEM_INFO");
        transaction.addToBackStack("HOME");
        // Setting the arguments before commit is enough, because commit is scheduled rather than
        // run at once, so the new fragment has its Bundle by the time it is created.
        acStoreItemFragment.setArguments(bundle);
        transaction.commit();
    }

    /**
     * Selection events from the adapter need no action on this screen.
     */
    @Override
    public void onSelected(AcStoreRecommBean.Itemcontent itemcontent,int position) {

    }

    /**
     * Does the same navigation as onClickCallback, so tapping the store part of a cell opens the
     * same item detail screen.
     */
    @Override
    public void onStoreClick(AcStoreRecommBean.Itemcontent itemcontent,int position) {
        Log.d(TAG,"onStoreClick:"+itemcontent.getAcName());

        Bundle bundle = new Bundle();
        bundle.putSerializable("Itemcontent", itemcontent);
        AcStoreItemFragment acStoreItemFragment = new AcStoreItemFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out, R.anim.anim_fade_in, R.anim.anim_fade_out);
        transaction.add(R.id.nav_host_fragment, acStoreItemFragment, "ITEM_INFO");
        transaction.addToBackStack("HOME");
        acStoreItemFragment.setArguments(bundle);
        transaction.commit();
    }

    /**
     * Loads the item list of the category in selContent. onPreExecute shows the spinner and hides
     * the empty text, doInBackground fetches and parses, and onPostExecute fills the grid or shows
     * the empty text.
     */
    public class GetCategoryItem extends AsyncTask<Void, Integer, String> {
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
                // The query carries the login account and password, both passed through
                // PostQuery.enc, plus the user type, sa_no and the category's type number, which
                // are appended as they are.
                String reqUrl = serverAddress.getServer()+"/Wisdomoflife_app_Web/acServiceAction.do?method=acStoreTypeList" +
                        "&login_sub_account=" +PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password=" +PostQuery.enc(userBeanContent.getSaPassword())+
                        "&login_type=" +userBeanContent.getUserType()+
                        "&sa_no=" + userBeanContent.getSaNo()+
                        "&type_no=" + selContent.getTypeNo();
                URL url = new URL(reqUrl);
                // The retry interceptor is built with executionCount 3 and retryInterval 3000.
                // Together with OkHttp's own retryOnConnectionFailure and the 30-second connect
                // and read timeouts, a failing request can take some time before the task reports
                // an error.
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
                // The call runs synchronously, which is only acceptable because doInBackground
                // runs off the main thread.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String jsonStr = response.body().string();
                Log.d("GetStore", jsonStr);
                Gson gson = new Gson();
                Type type = new TypeToken<AcStoreRecommBean>() {
                }.getType();
                // Any exception from the network, a missing body or Gson is caught below. That
                // makes the task return "error" and leaves acStoreRecommBean unset.
                acStoreRecommBean = gson.fromJson(jsonStr, type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The result string is never checked. Success is judged only by acStoreRecommBean
            // being parsed and its status being "1".
            pb_loading.setVisibility(View.GONE);
            //回傳成功
            if(acStoreRecommBean !=null && acStoreRecommBean.getStatus().equals("1")) {
                Log.d(TAG, "分類：" + acStoreRecommBean.getMessage() + " ,size:" + acStoreRecommBean.getContent().size());
                // Only the first Content group's items are shown. With three groups returned, the
                // items of groups 1 and 2 are not displayed.
                setList(acStoreRecommBean.getContent().get(0).getItemcontent());
            }else
                tv_nodata.setVisibility(View.VISIBLE);

        }
    }
}
