/*
 * Shows a page in a plain WebView with JavaScript enabled, and picks the action bar title from the
 * method and type strings passed in the fragment arguments. onActivityCreated does all the work in
 * a fixed order. It loads the signed-in user's data through LoginUtil, finds the WebView, and
 * reads the arguments. It then picks the title and sets it, and finally loads a URL built from the
 * url argument, the type and the user's acNo.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;

public class WebViewFragment extends Fragment {

    WebView webView;
    /**
     * Replaced in onActivityCreated by the content LoginUtil returns. Its acNo is appended to the
     * loaded URL.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();    //使用者資訊

    ServerAddress serverAddress = new ServerAddress();

    //====[ Variable ]:: onActivityCreated
    String str_method = "";
    String str_url = "";
    String str_type = "";

    String str_title = "";
    
    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 取得 User Info
        userBeanContent = (new LoginUtil(getContext())).getUserBeanContent();

        // 初始化 web View
        setView();

        // Get Data From Last Fragment
        Bundle bundle = getArguments();

        // Without arguments the three strings keep their empty defaults. No title then matches,
        // and the URL is just "&acNo=" followed by the acNo.
        if (bundle != null) {
            str_method = bundle.getString("method");
            str_type = bundle.getString("type");
            str_url = bundle.getString("url");
        }

        // A method or type that matches no case leaves str_title empty, so the action bar shows an
        // empty title.
        if(str_method.equals("more")){
            switch (str_type){
                case "A" : str_title = "關於我們"; break;
                case "S" : str_title = "使用教學"; break; /*S：App使用教學*/
                case "C" : str_title = "聯絡我們"; break; /*C：聯絡我們*/
                case "P" : str_title = "隱私權政策"; break; /*P：隱私權政策*/
                case "Q" : str_title = "常見問題"; break; /*Q：常見問題*/
                case "E" : str_title = "服務條款"; break; /*E：服務條款*/
            }
        }else if( str_method.equals("regulations") ){
            switch (str_type) {
                case "Q":
                    // Regulations type Q is blanked so that nothing is inserted between the url
                    // argument and "&acNo=". The other regulations types are appended to the URL.
                    str_type = "";
                    str_title = "公寓大廈法規查詢";
                    break;
                case "C":
                    str_title = "社區住戶公約";
                    break;
                case "I":
                    str_title = "社區簡介";
                    break;
                case "M":
                    str_title = "社區手冊";
                    break;
            }
        }

        setToolBar();

        // use Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // A default WebViewClient keeps link navigation inside this WebView instead of passing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // For example, url "U", type "C" and acNo 7 load "UC&acNo=7", while regulations type Q
        // loads "U&acNo=7".
        webView.loadUrl(str_url + str_type +"&acNo="+ userBeanContent.getAcNo() );
    }

    /*..........................................................
     * Function : setToolBar
     * Set Toolbar
     *..........................................................*/
    private void setToolBar(){

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(str_title);

    }

    private void setView() {
        // getView() returns the view only after onCreateView has run, which is why this lookup
        // happens from onActivityCreated.
        webView = getView().findViewById(R.id.webView);
    }
}
