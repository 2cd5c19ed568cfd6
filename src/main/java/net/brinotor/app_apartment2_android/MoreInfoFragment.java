/*
 * Shows the "更多" menu screen: a list of rows, six of which open an in-app web page, plus a row
 * showing the app version. After the host activity is created it sets the action bar title, looks
 * up the rows, registers itself as their click listener and fills in the version text. A click
 * maps the row to a one-letter type, and goWebView swaps a WebViewFragment into nav_host_fragment
 * with the base URL, the method "more" and that type in its arguments.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.utils.AppVersion;

public class MoreInfoFragment extends Fragment implements View.OnClickListener {
    View view_a,view_c,view_p,view_q,view_s,view_e,view_v;
    /**
     * Base address ending in "type="; the type letter is not appended here but sent to
     * WebViewFragment separately in the bundle.
     */
    String str_url = new ServerAddress().getServer()+"/Wisdomoflife_app_Web/moreAction.do?method=more&type=";
    TextView tv_ver;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_info,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolBar();
        setView();
    }
    private void setToolBar(){
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // Assumes the host is an AppCompatActivity with a support action bar set.
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        supportActionBar.setTitle("更多");
    }
    private void setView(){
        view_q = getView().findViewById(R.id.view_more_q);
        view_s = getView().findViewById(R.id.view_more_s);
        view_c = getView().findViewById(R.id.view_more_c);
        view_a = getView().findViewById(R.id.view_more_a);
        view_e=getView().findViewById(R.id.view_more_e);
        view_p=getView().findViewById(R.id.view_more_p);
        view_v =getView().findViewById(R.id.view_more_ver);
        tv_ver = getView().findViewById(R.id.tv_ver);

        view_q.setOnClickListener(this);
        view_s.setOnClickListener(this);
        view_c.setOnClickListener(this);
        view_a.setOnClickListener(this);
        view_e.setOnClickListener(this);
        view_p.setOnClickListener(this);
        // The version row is registered too, but onClick sends its id to the default branch, so
        // tapping it does nothing.
        view_v.setOnClickListener(this);

        AppVersion appVersion = new AppVersion(getContext());
        String versionName = appVersion.getVersionName();
        // With a version name of 1.2 the label reads "Ver 1.2".
        tv_ver.setText(String.format("Ver %s", versionName));

    }

    @Override
    public void onClick(View view) {
        // Each row id maps to one letter; for example tapping view_more_q calls goWebView("Q").
        switch (view.getId()){
            case R.id.view_more_a:
                goWebView("A");
                break;
            case R.id.view_more_c:
                goWebView("C");
                break;
            case R.id.view_more_e:
                goWebView("E");
                break;
            case R.id.view_more_p:
                goWebView("P");
                break;
            case R.id.view_more_q:
                goWebView("Q");
                break;
            case R.id.view_more_s:
                goWebView("S");
                break;
            default:
                break;
        }
    }

    private void goWebView(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("method","more");
        bundle.putString("type",type);
        bundle.putString("url",str_url);

        WebViewFragment fragment = new WebViewFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever is in nav_host_fragment, tagged "WEBVIEW"; the back-stack entry lets
        // Back return to this menu.
        fragmentTransaction.replace(R.id.nav_host_fragment,fragment,"WEBVIEW");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack("HOME");
        // Arguments are set before commit, since the transaction runs later and the fragment must
        // have them when it is created.
        fragment.setArguments(bundle);
        fragmentTransaction.commit();
    }
}
