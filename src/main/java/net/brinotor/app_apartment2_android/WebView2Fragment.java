/*
 * Shows a web page in an AgentWeb view inside this fragment's layout, and adds back and forward
 * items to the activity's toolbar that move through the page history. newInstance stores two
 * strings in the fragment arguments. onCreate reads them back. onActivityCreated finds the
 * activity toolbar, sets the title and menu, and then loads the first string as the URL. Because
 * the toolbar belongs to the activity, the lifecycle methods after setup add or remove this
 * fragment's menu items on it.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;

public class WebView2Fragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private AgentWeb mAgentWeb;
    private Toolbar toolbar;

    //====[ .root_view ]============================
    private ConstraintLayout root_view;

    public WebView2Fragment() {
    }

    /**
     * The arguments bundle is kept when the system recreates the fragment through the empty
     * constructor, so onCreate reads param1 and param2 from it rather than from constructor
     * fields.
     */
    public static WebView2Fragment newInstance(String param1, String param2) {
        WebView2Fragment fragment = new WebView2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and go receives a null URL.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar lives in the activity layout, not in this fragment's view, so it is found
        // through getActivity(). onStart and the teardown methods only touch its menu once this
        // lookup has set the field.
        toolbar  = getActivity().findViewById(R.id.toolbar);
        setToolBar();

        // Load the page given as param1 into an AgentWeb view inside root_view
        root_view = getView().findViewById(R.id.root_view);
        // mAgentWeb is created after setToolBar. The menu listener reads it only on a click, which
        // comes after this assignment.
        mAgentWeb = AgentWeb.with( this )
                .setAgentWebParent(root_view, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(mParam1);
    }

    /**
     * The menu is cleared at each teardown stage so this fragment's items do not stay on the
     * shared activity toolbar after it leaves; onStart puts them back when the page is shown again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(toolbar!=null)setToolBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(toolbar!=null)toolbar.getMenu().clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(toolbar!=null)toolbar.getMenu().clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(toolbar!=null)toolbar.getMenu().clear();
    }

    /*
     * Function : setToolBar
     * Initial Toolbar[.menu.web_toolbar_menu.setOnMenuItemClickListener]
     */
    private void setToolBar(){
        // The cast needs the host to be an AppCompatActivity, and the title goes on its support
        // action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle("居家服務");

        // inflateMenu adds items to whatever is already there, so clearing first keeps repeated
        // calls from onStart from showing the items twice.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.web_toolbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their displayed title text. The item titled 上一頁 steps back
                // and 下一頁 steps forward, each only when the WebView reports a page in that
                // direction. Any other title does nothing.
                switch (item.getTitle().toString()) {
                    case "上一頁":{
                        if(mAgentWeb.getWebCreator().getWebView().canGoBack()){ mAgentWeb.back(); }
                        break;
                    }
                    case "下一頁":{
                        if(mAgentWeb.getWebCreator().getWebView().canGoForward()){
                            mAgentWeb.getWebCreator().getWebView().goForward();
                        }
                        break;
                    }
                }
                // Returning false tells the toolbar the click was not consumed.
                return false;
            }
        });
    }
}
