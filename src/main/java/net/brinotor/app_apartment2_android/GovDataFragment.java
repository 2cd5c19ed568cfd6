/*
 * Shows a list of government announcements fetched from the app server for the logged-in user.
 * onActivityCreated loads the saved login, titles the action bar, binds the views and starts
 * GetGovDataList. That task shows a spinner and requests the list on a background thread. It
 * parses the JSON into the govDataBean field and, back on the UI thread, either fills the
 * RecyclerView or reveals the tip text. Tapping an item opens its link in a Custom Tab through
 * onClickCallback.
 */
package net.brinotor.app_apartment2_android;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.GovDataRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.GovDataBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GovDataFragment extends Fragment implements GovDataRecyclerViewAdapter.AdapterCallback {
    final String TAG = "GovDataFragment";
    private RecyclerView rv_list;
    private GovDataBean govDataBean;
    private ProgressBar progressBar;
    private TextView tv_tip;
    private GovDataRecyclerViewAdapter govDataRecyclerViewAdapter;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Placeholder until onActivityCreated replaces it with the stored login; the task reads the
     * account fields from it when building the query.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gov_data, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before execute below, because doInBackground builds its query from this
        // object's mobile, password and account number.
        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        setToolBar();
        // The views have to be bound before the task starts, since onPreExecute touches
        // progressBar and tv_tip right away.
        setView();

        new GetGovDataList().execute();
    }


    private void setToolBar() {
        // Requires the host to be an AppCompatActivity with a support action bar, as the cast and
        // the title call depend on both.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle("政府公告");
    }

    private void setView() {
        rv_list = getView().findViewById(R.id.rv_list);
        progressBar = getView().findViewById(R.id.progressBar);
        tv_tip = getView().findViewById(R.id.tv_tip);
    }

    private void setRecyclerView(GovDataBean govDataBean) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);

        // A new layout manager and adapter are made on each call, so a repeated load replaces the
        // list instead of appending to it.
        govDataRecyclerViewAdapter = new GovDataRecyclerViewAdapter(getActivity(), govDataBean.getContent(), this);
        rv_list.setAdapter(govDataRecyclerViewAdapter);
    }

    @Override
    public void onSelected(GovDataBean.Content record, int position) {

    }

    @Override
    public void onClickCallback(GovDataBean.Content content, int index) {
        // Only URLs longer than one character are opened, so an empty string or a single character
        // such as "#" makes the tap do nothing; any longer value is parsed and launched in a
        // Custom Tab.
        if (content.getUrl().length() > 1) {
            String url = content.getUrl();
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(getContext(), Uri.parse(url));
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetGovDataList extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            tv_tip.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The query appends the mobile and password passed through PostQuery.enc, the
                // login type from ServerAddress and the account number to the announcement action
                // path.
                String urlString = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=Announcement_Gov_data" +
                        "&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) +
                        "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) +
                        "&login_type=" + serverAddress.getLogin_type() +
                        "&sa_no=" + userBeanContent.getSaNo();
                URL url = new URL(urlString);

                // The retry interceptor is built with a count of 3 and an interval of 3000.
                // OkHttp's own retry on connection failure and 30-second connect and read timeouts
                // are also set.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                        .build();

                // the parameters carry the password, so only the path is logged
                Log.d("GetGovDataList", url.getPath());

                Request request = PostQuery.of(url);
                Call call = mOkHttpClient.newCall(request);
                // Runs the call synchronously, which Android allows only because doInBackground is
                // off the main thread; the Firebase wrapper records the request for performance
                // monitoring.
                Response response = FirebasePerfOkHttpClient.execute(call);
                String responseString = response.body()
                        .string();

                Log.d("GetGovDataList", responseString);

                Gson gson = new Gson();
                Type govDataBeanType = new TypeToken<GovDataBean>() {
                }.getType();
                // The parsed bean is written to the fragment field rather than returned, so
                // onPostExecute reads the outcome from that field.
                govDataBean = gson.fromJson(responseString, govDataBeanType);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in building, sending or parsing ends here, and govDataBean keeps its
                // earlier value. The returned string is not consulted by onPostExecute.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);

            // The list is shown only for a parsed bean whose status is the string "1". A null bean
            // shows tv_tip instead, and so does any other status. Example: a body Gson reads as
            // {"status":"0"} keeps the list hidden and shows the tip.
            if (govDataBean != null && govDataBean.getStatus().equals("1")) {
                Log.d("GetGovDataList", "STORE：" + govDataBean.getMessage() + " ,size:" + govDataBean.getContent().size());
                setRecyclerView(govDataBean);
            } else {
                tv_tip.setVisibility(View.VISIBLE);
            }
        }
    }
}
