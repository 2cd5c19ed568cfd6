/*
 * Shows the community-rules screen, whose entries each open a WebViewFragment, and fetches one of
 * those entry URLs from the server. onActivityCreated loads the logged-in user's content, starts
 * GetUrl in the background, sets the action-bar title and wires the click listeners. Three entries
 * pass the fixed str_url with a type letter. One entry passes the URL that GetUrl stored in
 * urlBean. urlBean is shared state: the background thread writes it and the UI thread reads it
 * when that entry is clicked.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UrlBean;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.AppVersion;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApartRuleFragment extends Fragment implements View.OnClickListener {
    /**
     * Starts as an empty Content, so the field is never null before onActivityCreated replaces it
     * with the stored login.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    View view_q, view_s, view_c, view_a, view_e, view_p, view_v;
    TextView tv_ver;
    /**
     * Ends in "type=" with no value. The type letter is not appended here; goWebView passes it
     * separately in the bundle alongside this URL.
     */
    String str_url = new ServerAddress().getServer()+"/Wisdomoflife_app_Web/moreAction.do?method=regulations&type=";
    /**
     * Holds the bean that GetUrl parsed. Until that task finishes, clicks read this
     * default-constructed instance.
     */
    UrlBean urlBean = new UrlBean();
    public ApartRuleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. setView later finds children
        // through getView(), which is non-null only after this returns.
        return inflater.inflate(R.layout.fragment_apart_rule, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before GetUrl starts, because doInBackground builds its query string from this
        // content's acNo.
        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();
        // Runs asynchronously, so setToolBar and setView run without waiting for the fetch.
        new GetUrl().execute();
        setToolBar();
        setView();
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar set.
     */
    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("社區規範");
    }

    /**
     * Relies on getView() being non-null, which holds once onActivityCreated is reached.
     */
    private void setView() {
        view_q = getView().findViewById(R.id.view_more_q);
        view_s = getView().findViewById(R.id.view_more_s);
        view_c = getView().findViewById(R.id.view_more_c);
        view_a = getView().findViewById(R.id.view_more_a);
        view_e = getView().findViewById(R.id.view_more_e);
        view_p = getView().findViewById(R.id.view_more_p);
        view_v = getView().findViewById(R.id.view_more_ver);

        tv_ver = getView().findViewById(R.id.tv_ver);

        view_q.setOnClickListener(this);
        view_s.setOnClickListener(this);
        view_c.setOnClickListener(this);
        view_a.setOnClickListener(this);
        view_e.setOnClickListener(this);
        view_p.setOnClickListener(this);
        view_v.setOnClickListener(this);

        AppVersion appVersion = new AppVersion(getContext());
        // Shows the app's version name, for example "Ver " followed by the version name.
        tv_ver.setText(String.format("Ver %s",appVersion.getVersionName()));
    }

    @Override
    public void onClick(View v) {
        // The ids map to type letters I, M and C on str_url, and to Q on the fetched URL. The
        // other three ids are matched but do nothing.
        switch (v.getId()){
            case R.id.view_more_q:
                goWebView("I",str_url);
                break;
            case R.id.view_more_s:
                goWebView("M",str_url);
                break;
            case R.id.view_more_c:
                goWebView("C",str_url);
                break;
            case R.id.view_more_a:
                // Reads urlBean at click time, so the URL depends on whether GetUrl has already
                // stored a parsed bean.
                goWebView("Q",urlBean.getUrl());
                break;
            case R.id.view_more_e:
                break;
            case R.id.view_more_p:
                break;
            case R.id.view_more_ver:
                break;
        }
    }

    /**
     * Packs method, type and url into arguments, then swaps the new WebViewFragment into
     * nav_host_fragment. The back-stack entry lets Back return to this screen. Arguments are set
     * before commit, so they are in place before the fragment is created.
     */
    private void goWebView(String type, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "regulations");
        bundle.putString("type", type);
        bundle.putString("url", url);
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        WebViewFragment webViewFragment = new WebViewFragment();
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.nav_host_fragment, webViewFragment, "WEBVIEW");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack("HOME");
        webViewFragment.setArguments(bundle);
        fragmentTransaction.commit();
    }

    /**
     * Fetches the Q-type regulation URL for the current user's acNo off the UI thread and stores
     * the parsed result in the outer urlBean.
     */
    private class GetUrl extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // acNo is concatenated into the query without URL encoding.
                String url = new ServerAddress().getServer()+"/Wisdomoflife_app_Web/moreAction.do?method=regulations&type=Q&acNo="+ userBeanContent.getAcNo();
                URL getUrl = new URL(url);
                // Retry interceptor configured with an execution count of 3 and an interval value
                // of 1000.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(1000)
                        .build();
                // Builds a new client on every run, with 10-second connect and read timeouts plus
                // the retry interceptor.
                OkHttpClient mHttpClient = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(getUrl)
                        .build();

                Log.d("GetUrl", "" + getUrl);
                // Runs the call synchronously, which is allowed because this is the background
                // thread. The Firebase wrapper records the request for performance monitoring.
                Response response = FirebasePerfOkHttpClient.execute(mHttpClient.newCall(request));
                // Reads the whole body into a String. The body can be read this way only once.
                String responseString = response.body().string();
                Log.d("GetUrl", responseString);
                Gson gson = new Gson();
                Type urlBeanType = new TypeToken<UrlBean>() {
                }.getType();
                // Assigned only after the body is read and parsed to a bean. Any exception before
                // this, or an empty body (parsed to null), leaves the previous urlBean in place.
                UrlBean parsed = gson.fromJson(responseString, urlBeanType);
                if (parsed != null) {
                    urlBean = parsed;
                }

                // Reports success even when the body parsed to null and urlBean was left
                // unchanged.
                result = "success";

            } catch (Exception e) {
                // Any failure, such as a network error, a timeout, malformed JSON or a bad URL,
                // yields "error". The exception is only printed.
                result = "error";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // s is never null here, because doInBackground assigns either "success" or "error".
            if(s.equals("success")){
                if(urlBean!=null){
                }
            }
        }
    }
}
