/*
 * Shows one item with its prices and store, opened with an AcStoreRecommBean.Itemcontent passed
 * under "Itemcontent". setItemInfo fills the page from that argument at once. GetRecommItem then
 * asks the server by item number, and on status "1" keeps the server's first store in acContent,
 * puts its phone into the page and fills a three-column grid with that store's items. Tapping a
 * grid item opens another AcStoreItemFragment on top, and tapping the store name or the more link
 * opens AcStoreInfoFragment with acContent. acContent is set only by that fetch: it stays null
 * until the fetch succeeds and becomes null again if a later fetch fails.
 */
package net.brinotor.app_apartment2_android;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.AcStoreCategoryitemAdapter;
import net.brinotor.app_apartment2_android.adapter.AcStoreRecommitemAdapter;
import net.brinotor.app_apartment2_android.bean.AcStoreContentBean;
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
 * Acts as both the grid adapter's callback target and the one click listener for the store name,
 * address, more link and phone views.
 */
public class AcStoreItemFragment extends Fragment implements View.OnClickListener,AcStoreRecommitemAdapter.AdapterCallback {
    private final String TAG = "AcStoreItemFragment";
    private RecyclerView rv_item;
    private TextView tv_item_name,tv_item_acname,tv_item_addr,tv_ac_more,tv_ac_tel;
    private TextView tv_item_oprice,tv_item_nprice,tv_item_topprice;
    private ImageView iv_item_pic;
    private AcStoreCategoryitemAdapter acStoreCategoryitemAdapter;
    //ServerAddress
    private ServerAddress serverAddress = new ServerAddress();
    //登入者資訊
    private UserBean.Content userBeanContent = new UserBean.Content();
    //接收Bundle的bean
    private AcStoreRecommBean.Itemcontent selItemBean;
    /**
     * Set from the fetch's first store, or null before it completes or after it fails; the
     * address, phone and store-info navigation all read it.
     */
    private AcStoreContentBean.Content acContent;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute.
     */
    private AcStoreContentBean acStoreContentBean;
    private ProgressBar pb_loading;
    private TextView tv_nodata;
    private String bundle_Tag = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ac_store_item, container, false);
        // The views must be found here before onActivityCreated, because setItemInfo writes to
        // them straight away.
        setView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setToolBar casts the host to AppCompatActivity and uses its support action bar, so the
        // host must be one.
        setToolBar();
        Bundle bundle = getArguments();
        if (bundle != null){
            // Without arguments selItemBean stays null, and no item is shown or fetched.
            selItemBean = (AcStoreRecommBean.Itemcontent) bundle
                    .getSerializable("Itemcontent");
            // The item is drawn from the argument before the request starts, so the page is filled
            // without waiting on the network.
            setItemInfo(selItemBean);
            //顯示推薦商品
            new GetRecommItem().execute();
        }
    }

    private void setToolBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("商家優惠");
    }

    private void setView(View view) {
        tv_nodata = view.findViewById(R.id.tv_nodata);
        pb_loading = view.findViewById(R.id.progressBar6);
        rv_item = view.findViewById(R.id.rv_item);
        iv_item_pic =view.findViewById(R.id.iv_item_pic);
        tv_item_name =view.findViewById(R.id.tv_item_name);
        tv_item_acname =view.findViewById(R.id.tv_item_acname);
        tv_item_addr =view.findViewById(R.id.tv_item_addr);
        tv_ac_tel =view.findViewById(R.id.tv_ac_tel);
        tv_item_oprice =view.findViewById(R.id.tv_item_oprice);
        tv_item_nprice =view.findViewById(R.id.tv_item_nprice);
        tv_item_topprice = view.findViewById(R.id.tv_item_topprice);
        tv_ac_more = view.findViewById(R.id.tv_ac_more);

    }

    /**
     * The top price shows only when it is neither "0" nor "", and then the special price is struck
     * through beneath it. For example, a top price of "120" shows "top價：$120" and strikes the
     * special price, while "0" hides the top price and leaves the special price plain. The old
     * price is always struck through.
     */
    private void setItemInfo(AcStoreRecommBean.Itemcontent itemcontent) {
        if (!itemcontent.getItemTopPrice().equals("0") && !itemcontent.getItemTopPrice().equals(""))
        {
            tv_item_topprice.setVisibility(View.VISIBLE);
            tv_item_nprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            tv_item_topprice.setVisibility(View.GONE);
        }
        Glide.with(getActivity())
                .load(itemcontent.getItemPic())//圖片位址網址
                .transition(DrawableTransitionOptions.withCrossFade())//執行淡出動畫
                .centerCrop()
                .error(R.drawable.pic_mail_500)//載入錯誤要顯示的圖
                .into(iv_item_pic);//顯示圖的元件
        tv_item_name.setText(itemcontent.getItemName());
        tv_item_acname.setText(itemcontent.getAcName());
        tv_item_oprice.setText("原價：$"+itemcontent.getItemOldPrice());
        tv_item_nprice.setText("特價：$"+itemcontent.getItemNewPrice());
        tv_item_topprice.setText("top價："+"$" + itemcontent.getItemTopPrice());
        tv_item_oprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // Both the store name and the more link lead to goStoreInfo, while address and phone act
        // on acContent in onClick.
        tv_item_acname.setOnClickListener(this);
        tv_item_addr.setOnClickListener(this);
        tv_ac_more.setOnClickListener(this);
        tv_ac_tel.setOnClickListener(this);
        tv_item_addr.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_ac_more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

    }

    private void setAcInfo(AcStoreContentBean.Content acContent) {
        tv_item_acname.setText(acContent.getAcName());
        tv_ac_tel.setText(acContent.getAcTel());
    }

    //show 列表
    private void setList(List<AcStoreContentBean.Allitem> allitemList) {
        rv_item.setHasFixedSize(true);
        // Three items per row, with a new adapter each time the list is set.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),3);//grid_col_3
        rv_item.setLayoutManager(gridLayoutManager);
        AcStoreRecommitemAdapter recommitemAdapter = new AcStoreRecommitemAdapter(getActivity(),allitemList,this);
        rv_item.setAdapter(recommitemAdapter);
    }

    @Override
    public void onClick(View view) {
        Uri uri;
        switch (view.getId()){
            case R.id.tv_item_acname:
                goStoreInfo();
                break;
            case R.id.tv_item_addr:
                // Uses the server's address when one longer than one character is known; otherwise
                // it searches by the store name from the argument, so the map opens even before
                // the fetch completes.
                if (acContent != null && acContent.getAcAddr().length()>1){
                    uri = Uri.parse("geo:0,0?q="+acContent.getAcAddr());
                }else{
                    uri = Uri.parse("geo:0,0?q="+selItemBean.getAcName());//無地址以名稱搜尋
                }
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                i.setPackage("com.google.android.apps.maps");
                startActivity(i);
                break;
            case R.id.tv_ac_more:
                goStoreInfo();
                break;
            case R.id.tv_ac_tel:
                // The dialer opens only once acContent is loaded and its number has at least eight
                // characters; ACTION_DIAL just fills in the number without placing a call.
                if (acContent!=null && acContent.getAcTel().length()>=8){
                    Intent iTel = new Intent(Intent.ACTION_DIAL);
                    iTel.setData(Uri.parse("tel:"+acContent.getAcTel()));
                    startActivity(iTel);
                }
                break;
        }
    }

    /**
     * Passes the current acContent as "AcContent"; AcStoreInfoFragment draws its header from that
     * value as soon as it starts.
     */
    private void goStoreInfo() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("AcContent", acContent);
        AcStoreInfoFragment acStoreInfoFragment = new AcStoreInfoFragment();
        final FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out,
                R.anim.anim_fade_in, R.anim.anim_fade_out);
        // add keeps this page underneath, and the "HOME" back stack entry lets back return to it.
        transaction.add(R.id.nav_host_fragment,acStoreInfoFragment,
                "ITEM_INFO");
        transaction.addToBackStack("HOME");
        // The arguments are set before commit, so the fragment finds them when it is created.
        acStoreInfoFragment.setArguments(bundle);
        transaction.commit();
    }

    @Override
    public void onSelected(AcStoreContentBean.Allitem content, int position) {

    }

    @Override
    public void onClickCallback(AcStoreContentBean.Allitem content, int position) {
        Log.d(TAG, "onItemClickCallback：" + content.getItemName() );
        // The tapped Allitem is copied field by field into the Itemcontent type that this fragment
        // reads from its arguments.
        AcStoreRecommBean.Itemcontent selContent = new AcStoreRecommBean.Itemcontent();
        selContent.setAcName(content.getAcName());
        selContent.setAcNo(content.getAcNo());
        selContent.setItemName(content.getItemName());
        selContent.setItemNo(content.getItemNo());
        selContent.setItemOldPrice(content.getItemOldPrice());
        selContent.setItemNewPrice(content.getItemNewPrice());
        selContent.setItemTopPrice(content.getItemTopPrice());
        selContent.setItemPic(content.getItemPic());
        Bundle bundle = new Bundle();
        bundle.putSerializable("Itemcontent", selContent);
        //將Bundle中資料放入fragment
        AcStoreItemFragment acStoreItemFragment = new AcStoreItemFragment();
        final FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out,
                R.anim.anim_fade_in, R.anim.anim_fade_out);
        transaction.add(R.id.nav_host_fragment,acStoreItemFragment,
                "ITEM_INFO");
        transaction.addToBackStack("HOME");
        acStoreItemFragment.setArguments(bundle);
        transaction.commit();
    }


    //show推薦商品
    public class GetRecommItem extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and loads the logged-in user, whose
            // details the request needs.
            LoginUtil loginUtil = new LoginUtil(AcStoreItemFragment.this.getContext());
            userBeanContent = loginUtil.getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            try {
                ServerAddress serverAddress = new ServerAddress();
                String getStore =  serverAddress.getServer() + "/Wisdomoflife_app_Web/acServiceAction.do?" +
                        "method=acStoreContentList&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + userBeanContent.getUserType() +"&sa_no=" + userBeanContent.getSaNo()
                        +"&type=I&item_no=" + selItemBean.getItemNo();

                URL url = new URL(getStore);
                // Retry interceptor built with an execution count of 3 and a retry interval of
                // 3000, together with 30-second connect and read timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new
                        MyOkHttpRetryInterceptor.Builder().
                        executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor
                        (myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();

                // the query carries the login credentials, so only the path is logged
                Log.d("GetStore", url.getPath() + "");
                Request request = PostQuery.of(url);
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread; Firebase Performance Monitoring also records it.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                result = new StringBuilder(response.body().string());
                Log.d("GetStore",result.toString());

                Gson gson = new Gson();
                Type type = new TypeToken<AcStoreContentBean>() {
                }.getType();
                // If any step throws, "error" is returned and the bean keeps its previous value,
                // which is null on a first load.
                acStoreContentBean = gson.fromJson(result.toString(), type);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute ignores the returned string; only a parsed bean with status "1"
            // updates the page.
            if (acStoreContentBean != null && acStoreContentBean.getStatus().equals("1")) {
                Log.d(TAG, "推薦：" + acStoreContentBean.getMessage() + " ,size:" + acStoreContentBean.getContent().size());
                // Only the first store is used; it sets the phone text and supplies the grid,
                // while the item header from the argument is left as it was.
                acContent = acStoreContentBean.getContent().get(0);
                tv_ac_tel.setText(acContent.getAcTel());
                setList(acStoreContentBean.getContent().get(0).getAllitem());
            } else {
                // Clearing acContent sends the address click back to the name search and turns the
                // phone click into a no-op.
                acContent = null;
            }
        }
    }

}
