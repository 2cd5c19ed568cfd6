/*
 * Shows the bookings of one public facility. onCreate takes the facility passed in the arguments
 * and starts GetPublicBooking. Its background step builds the request from the stored login and
 * the facility number, fetches it through OkHttp and parses the JSON into the shared
 * publicBookingBean field. Its UI-thread step then fills the RecyclerView through setRecyclerView,
 * which reads that same field, so the list can only be built after a successful parse.
 */
package net.brinotor.app_apartment2_android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import net.brinotor.app_apartment2_android.adapter.PublicBookingRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.PublicBookingBean;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A fragment representing a list of Items.
 */
public class PublicBookingFragment extends Fragment {
    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnListFragmentInteractionListener mListener;
    private PublicBookingBean publicBookingBean;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Facility picked on the previous screen. It stays null when no arguments were given; building
     * the request URL then throws inside the task's try block, and the task returns "error".
     */
    PublicListBean.Content rev_content;
    RecyclerView recyclerView;

    public PublicBookingFragment() {
    }

    public static PublicBookingFragment newInstance(int columnCount) {
        PublicBookingFragment fragment = new PublicBookingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取得上一個fragment的資料
        Bundle bundle = getArguments();

        // The task is started below, before onCreateView has run, so its result can arrive before
        // or after the view exists. onPostExecute checks for this.
        if (bundle != null) {
            rev_content = (PublicListBean.Content) bundle.getSerializable("content");
        }
        // 呼叫非同步工作Thread來取得servers資料
        new GetPublicBooking().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_booking_list, container, false);
        return view;
    }

    /**
     * Copies every booking into a new list and binds it to rv_list, passing mListener to the
     * adapter as it stands; mListener is null after onDetach. publicBookingBean must already be
     * set and the view must exist, because getView() is dereferenced directly.
     */
    private void setRecyclerView() {
        // 複製伺服器回傳的所有預約資料
        List<PublicBookingBean.Content> data = new ArrayList<>();
        for (PublicBookingBean.Content model : publicBookingBean.getContent()) {
            data.add(model);
        }

        recyclerView = getView().findViewById(R.id.rv_list);
        RecyclerView.Adapter adapter = new PublicBookingRecyclerViewAdapter(data, mListener);
        // Lays the rows out as a single vertical column.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the listener reference once the fragment leaves its host.
        mListener = null;
    }

    /**
     * Callback for interactions with an item in this list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(PublicBookingBean.Content item);
    }


    /**
     * Runs the fetch off the UI thread. It returns "success" or "error", while the parsed data
     * itself reaches the fragment through the publicBookingBean field rather than through the
     * result.
     */
    private class GetPublicBooking extends AsyncTask<Void, Integer, String> {

        private UserBean.Content userBeanContent = new UserBean.Content();


        /**
         * Reads the saved login on the UI thread before doInBackground starts, so the background
         * step only reads userBeanContent.
         */
        @Override
        protected void onPreExecute() {
            //取得使用者資料
            userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Any exception while building, sending or parsing is caught below and becomes
            // "error". In that case publicBookingBean keeps whatever value it had before.
            try {
                // 設定伺服器網址並連到物件上
                String url_str = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_facility_alllist"
                        + "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type()
                        + "&sa_no=" + userBeanContent.getSaNo()
                        + "&pf_no="+rev_content.getPfNo();


                URL url_conn = new URL(url_str);

                // 設定網路連線超時設定
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                        .retryInterval(3000L).build();
                // Connect and read each time out after 30 seconds. The retry interceptor is given
                // an execution count of 3 and an interval of 3000.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)  // 失败重连
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .build();
                // 記錄網址時不含密碼
                Log.d("GetPublicTime", url_str.replace("&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()), ""));
                final Request request = PostQuery.of(url_conn);

                // The call runs synchronously on this background thread and is wrapped by Firebase
                // Performance so the request is recorded.
                String result = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).body().string();
                Log.d("GetPublicTime", result);

                Gson gson = new Gson();
                Type type = new TypeToken<PublicBookingBean>() {
                }.getType();
                // Gson returns null for an empty body, which onPostExecute treats as no data.
                publicBookingBean = gson.fromJson(result, type);


                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        // 執行緒結束後將狀態顯示在畫面
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stops when the fragment has no view yet, or no longer has one, because
            // setRecyclerView looks up rv_list in that view.
            if (getView() == null) return;

            // 伺服器端沒問題
            if (publicBookingBean != null) {
                // Only a status of "1" with at least one booking fills the list; any other
                // response leaves the inflated layout unchanged.
                if (publicBookingBean.getStatus().equals("1") && publicBookingBean.getContent().size() > 0) {
                    setRecyclerView();

                }
            }
        }
    }
}
