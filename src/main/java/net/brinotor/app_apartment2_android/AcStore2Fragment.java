/*
 * Lists store-offer categories for the community. Once the host activity is created, it sets the
 * action bar title and starts GetStore. GetStore loads the login details, sends them to the
 * acStoreRecommendList action off the UI thread and parses the JSON into acStoreRecommBean. A
 * status of "1" fills the RecyclerView with AcStoreCategoryRecyclerViewAdapter, and otherwise the
 * no-data text appears. The fragment is the callback for both the category adapter and its item
 * adapter. A category tap opens AcStoreCategoyFragment and an item tap opens AcStoreItemFragment,
 * each added on top of this list with a fade.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.AcStoreCategoryRecyclerViewAdapter;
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

/**
 * 商家優惠分類
 */
public class AcStore2Fragment extends Fragment implements AcStoreCategoryRecyclerViewAdapter.AdapterCallback, AcStoreCategoryitemAdapter.AdapterCallback {
    private final String TAG = "AcStore2Fragment";
    private TextView tv_nodata;
    private RecyclerView rv_store;
    private AcStoreCategoryRecyclerViewAdapter adapter;
    private ProgressBar pb_loading;
    /**
     * Set on the worker thread and read in onPostExecute. It stays null if the request or parsing
     * throws.
     */
    private AcStoreRecommBean acStoreRecommBean;
    private ServerAddress serverAddress = new ServerAddress();
    private UserBean.Content userBeanContent = new UserBean.Content();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ac_store2, container, false);
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here, before the request starts. The views GetStore touches were
        // already bound in onCreateView.
        setToolBar();
        new GetStore().execute();
    }
    private void setToolBar(){
        AppCompatActivity parent = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = parent.getSupportActionBar();
        actionBar.setTitle("商家優惠");
    }

    private void setView(View view) {
        tv_nodata = view.findViewById(R.id.tv_nodata);
        pb_loading = view.findViewById(R.id.progressBar6);
        rv_store = view.findViewById(R.id.rv_store);




    }
    private void setList(AcStoreRecommBean bean){
        rv_store.setHasFixedSize(true); //當內容已被確定，就不會因為Adapter內容變動而變更大小
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv_store.setLayoutManager(layoutManager);
        //建立adapter
        adapter = new AcStoreCategoryRecyclerViewAdapter(getContext(),bean.getContent(),this,this);

        // The adapter receives this fragment twice, once as the category callback and once as the
        // item callback, which is why the class implements both interfaces.
        rv_store.setAdapter(adapter);
    }

    @Override
    public void onClickCallback(AcStoreRecommBean.Content content, int position) {
        // This overload handles category taps and is picked by its Content parameter. The overload
        // below takes Itemcontent and handles item taps.
        Log.d(TAG,"顯示更多 onClickCallback："+content.getTypeName());
        //新增fragment
        Bundle bundle = new Bundle(); //建立Bundle物件來存放資料
        // The category travels as a Serializable argument under the key "Content", with a capital
        // C, unlike the item key "Itemcontent".
        bundle.putSerializable("Content",content);

        //換頁
        Fragment fragment =new AcStoreCategoyFragment();
        FragmentManager manager =getActivity().getSupportFragmentManager();
//                取得交易
        FragmentTransaction trans = manager.beginTransaction();
        // Custom animations apply only to operations added after this call, so it must stay before
        // add. The four values are enter, exit, and the pair used when back pops the entry.
        trans.setCustomAnimations(R.anim.anim_fade_in,R.anim.anim_fade_out,R.anim.anim_fade_in,R.anim.anim_fade_out); //動畫
        // add rather than replace keeps this list in the container under the new fragment, so
        // going back reveals it without recreating it or repeating the request.
        trans.add(R.id.nav_host_fragment,fragment,"TYPE_ITEM");
        trans.addToBackStack("HOME");
        // Arguments are set before commit, while the new fragment is not yet attached, which is
        // when setArguments is allowed.
        fragment.setArguments(bundle); // ** 設定資料給元件
        trans.commit();
    }
    //AcStoreCategoryitemAdapter item 點擊
    @Override
    public void onClickCallback(AcStoreRecommBean.Itemcontent itemcontent, int position) {
        Log.d(TAG,"onItemClickCallback："+itemcontent.getItemName());
        //新增fragment
        Bundle bundle = new Bundle(); //建立Bundle物件來存放資料
        bundle.putSerializable("Itemcontent",itemcontent);

        //換頁
        Fragment fragment =new AcStoreItemFragment();
        FragmentManager manager =getActivity().getSupportFragmentManager();
//                取得交易
        FragmentTransaction trans = manager.beginTransaction();
        trans.setCustomAnimations(R.anim.anim_fade_in,R.anim.anim_fade_out,R.anim.anim_fade_in,R.anim.anim_fade_out); //動畫
        trans.add(R.id.nav_host_fragment,fragment,"ITEM_INFO");
        trans.addToBackStack("HOME");
        fragment.setArguments(bundle); // ** 設定資料給元件
        trans.commit();
    }

    //商店按鈕點擊
    @Override
    public void onStoreClick(AcStoreRecommBean.Itemcontent itemcontent, int position) {
        // Store-button taps are only logged and cause no screen change.
        Log.d(TAG,"onStoreClick:"+itemcontent.getAcName());
    }

//AcStoreCategoryitemAdapter 強制選取
    @Override
    public void onSelected(AcStoreRecommBean.Content content, int position) {

    }

    /**
     * Both onSelected overloads exist only to satisfy the two adapter interfaces and do nothing
     * here.
     */
    @Override
    public void onSelected(AcStoreRecommBean.Itemcontent itemcontent, int position) {

    }


    //取得商大分類資料
    public class GetStore extends AsyncTask<Void, Integer, String> {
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
                // Same flow as the camera list, but this query sends no ac_no. Each login value is
                // UTF-8 URL-encoded so reserved characters cannot split the query.
                String urlStr = new ServerAddress().getServer()+
                        "/Wisdomoflife_app_Web/acServiceAction.do?method=acStoreRecommendList"
                        +"&login_sub_account="+ URLEncoder.encode(String.valueOf(userBeanContent.getSaMobile()), "UTF-8")
                        +"&login_sub_password="+URLEncoder.encode(String.valueOf(userBeanContent.getSaPassword()), "UTF-8")
                        +"&login_type="+URLEncoder.encode(String.valueOf(userBeanContent.getUserType()), "UTF-8")
                        +"&sa_no="+URLEncoder.encode(String.valueOf(userBeanContent.getSaNo()), "UTF-8");
                URL url = new URL(urlStr);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor=new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000).build();
                // OkHttp's connection-failure retry is on and the custom interceptor wraps every
                // call. Connect and read each time out after 30 seconds.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure( true )
                        .addInterceptor( myOkHttpRetryInterceptor )
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // the query carries the password, so only the path is logged
                Log.d("GetStore",""+ url.getPath());
                Request request = PostQuery.of(url);
                // Runs synchronously on the worker thread, and the Firebase Performance wrapper
                // records the call.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String string = response.body().string();
                Log.d("GetStore",string);
                //Gson
                Gson gson=new Gson();
                Type type = new TypeToken<AcStoreRecommBean>(){}.getType(); //指定資料轉換類型
                // An empty body gives null from Gson, and bad JSON throws into the catch. Both end
                // as the no-data text on screen.
                acStoreRecommBean = gson.fromJson(string,type);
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
            // A non-null reply with status "1" is required before setList passes its content list
            // straight into the adapter.
            if(acStoreRecommBean!=null && acStoreRecommBean.getStatus().equals("1")){
                Log.d("AcStore2Fragment","分類："+acStoreRecommBean.getMessage()+" ,size:"+acStoreRecommBean.getContent().size());
                setList(acStoreRecommBean);

            }else {
                tv_nodata.setVisibility(View.VISIBLE);
            }

        }
    }


}
