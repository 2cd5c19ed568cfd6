/*
 * Lets the user pick one or more communities from a list loaded by VillageSelectViewModel and
 * hands the choice back through SelectCallBack. Arguments may carry a post mode, a comma-separated
 * SEL_AC of already chosen ids and an announcement; SEL_AC goes to the view model so matching rows
 * come back flagged as selected. The confirm item on the shared toolbar reads the isSelect flags
 * of the adapter's current list, returns the chosen ids and names as comma-joined strings and pops
 * the back stack. The select-all button asks the view model to flag every row, and the new list
 * returns through pubObserver.
 */
package net.brinotor.app_apartment2_android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.adapter.AcSelectRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.bean.VillageBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;

/**
 * Implements the adapter callback with empty bodies; selection state is read from the row objects
 * at confirm time instead.
 */
public class VillageSelectFragment extends Fragment implements AcSelectRecyclerViewAdapter.AdapterCallback, View.OnClickListener {

    private VillageSelectViewModel mViewModel;

    private RecyclerView rv_ac_list;
    private TextView tv_nodata, tv_title;

    private VillageBean villageBean;
    private AcSelectRecyclerViewAdapter acSelectRecyclerViewAdapter;
    private Button bt_sel_all;
    private LoginUtil loginUtil;
    private UserBean.Content userBeanContent = new UserBean.Content();
    private String TAG = "VillageSelectFragment";
    private Toolbar toolbar;

    /**
     * Stays "new" when no arguments are given or the key is absent.
     */
    private String tag_post_mode = "new";

    private AnnouncementBean.Content content;

    /**
     * Empty means no row is pre-selected.
     */
    private String sel_ac ="";
    private ProgressBar progressBar;
    private SelectCallBack selectCallBack;

    public static VillageSelectFragment newInstance() {
        return new VillageSelectFragment();
    }


    /**
     * Must be called before the confirm item is used, because confirm calls selectReturn without a
     * null check.
     */
    public void setSelectCallBack(SelectCallBack selectCallBack){
        this.selectCallBack = selectCallBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.village_select_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Each getter falls back to its default when the key is missing, so partial arguments
            // are accepted.
            tag_post_mode = args.getString("POST_MODE", "new");
            sel_ac = args.getString("SEL_AC","");
            content = (AnnouncementBean.Content) args.getSerializable("content");
            Log.d(TAG, "POST_MODE = " + tag_post_mode);
        }

        loginUtil = new LoginUtil(getContext());
        userBeanContent = loginUtil.getUserBeanContent();

        setToolBar();

        setVew();

        // Starts on an empty VillageBean and is attached to the RecyclerView only when the first
        // list is delivered.
        acSelectRecyclerViewAdapter = new AcSelectRecyclerViewAdapter(getContext(), new VillageBean(),this);

        mViewModel = new ViewModelProvider(this).get(VillageSelectViewModel.class);

        // getAcList starts the first load when the LiveData is new.
        mViewModel.getAcList().removeObservers(this);
        mViewModel.getAcList().observe(getViewLifecycleOwner(), pubObserver);
        // The selection is set after the load has started, yet it still arrives in time: the load
        // reads sel_ac in onPostExecute, which runs on the main thread and so cannot run before
        // this method returns.
        mViewModel.setSel_ac(sel_ac);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        rv_ac_list.setLayoutManager(manager);
        rv_ac_list.setHasFixedSize(true);

        rv_ac_list.setItemAnimator(new DefaultItemAnimator());


    }

    private void setVew() {
        rv_ac_list = getView().findViewById(R.id.rv_ac_list);
        tv_title = getView().findViewById(R.id.tv_title);
        bt_sel_all = getView().findViewById(R.id.bt_select_all);
        progressBar = getView().findViewById(R.id.progressBar);

        bt_sel_all.setOnClickListener(this);
    }

    private void setToolBar() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        // The shared toolbar is cleared first so only this screen's menu is shown.
        toolbar.inflateMenu(R.menu.toolbar_menu_sel_village);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by title text; only the confirm title is handled.
                switch (item.getTitle().toString()){
                    case "確認":{
                        // With nothing selected the user sees a toast and stays on this screen.
                        if(getSelCount()>0){//確認選擇的社區

                            Log.d(TAG,"selstr = "+getSelStr());
                            // Ids and names are built by separate loops over the same list, so the
                            // nth id and nth name belong to the same row.
                            selectCallBack.selectReturn(getSelStr(),getSelStrName());

                            // Removes this screen and returns to the one beneath it; the pop is
                            // carried out asynchronously by the fragment manager.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }else{
                            Toast.makeText(getContext(), "您未選擇社區", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Counts rows whose isSelect flag is set in the adapter's current list; 0 blocks the confirm
     * action.
     */
    private int getSelCount() {
        int sel_count = 0;
        for (VillageBean.Content content : acSelectRecyclerViewAdapter.getContentList()) {
            if (content.isSelect()) {
                sel_count += 1;
            }
        }
        return sel_count;
    }

    /**
     * Joins the ids of selected rows with commas and strips the trailing comma: rows 3 and 7
     * selected give "3,7," and then "3,7". With no selection the result is "".
     */
    private String getSelStr() {
        String str = "";
        for (VillageBean.Content content : acSelectRecyclerViewAdapter.getContentList()) {
            if (content.isSelect()) {
                str += content.getAcNo() + ",";
            }
        }
        if (str != null && str.length() > 1 && str.charAt(str.length() - 1) == ',') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }
    /**
     * Same join as getSelStr but with names, in the same row order as the ids.
     */
    private String getSelStrName() {
        String str = "";
        for (VillageBean.Content content : acSelectRecyclerViewAdapter.getContentList()) {
            if (content.isSelect()) {
                str += content.getAcName() + ",";
            }
        }
        if (str != null && str.length() > 1 && str.charAt(str.length() - 1) == ',') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_select_all:
                // The view model flags every row and publishes a new bean, which reaches the
                // adapter through pubObserver.
                mViewModel.selAll();
                break;
        }
    }



    private void setList() {
        rv_ac_list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        rv_ac_list.setLayoutManager(manager);
        acSelectRecyclerViewAdapter = new AcSelectRecyclerViewAdapter(getContext(), villageBean, new AcSelectRecyclerViewAdapter.AdapterCallback() {
            @Override
            public void onClickCallback(VillageBean.Content content, int position) {
                Log.d("999999","intent");
                Intent intent = new Intent();
                intent.putExtra("Content", content);
                intent.putExtra("Position", position);
            }

            @Override
            public void onSelected(VillageBean.Content content, int position) {

            }
        });
        rv_ac_list.setAdapter(acSelectRecyclerViewAdapter);
    }

    @Override
    public void onClickCallback(VillageBean.Content content, int position) {

    }

    @Override
    public void onSelected(VillageBean.Content content, int position) {

    }

    /**
     * Receives the comma-joined ids and names of the chosen communities, in matching order.
     */
    interface SelectCallBack{
        void selectReturn(String sel_ac,String sel_ac_name);
    }

    /**
     * Attaches the adapter on first delivery, scrolls to the top and hides the progress bar on
     * each emission, including the empty bean published after a failed load. The bean's content
     * list must be non-null, since its size is read.
     */
    private final Observer<VillageBean> pubObserver = new Observer<VillageBean>() {
        @Override
        public void onChanged(VillageBean acBean) {
            Log.d(TAG, "Observer onChanged " + (acBean == null ? 0 : acBean.getContent().size()));
            acSelectRecyclerViewAdapter.setData(acBean);
            acSelectRecyclerViewAdapter.notifyDataSetChanged();

            if (rv_ac_list.getAdapter() == null) {
                rv_ac_list.setAdapter(acSelectRecyclerViewAdapter);
            }
            if (acBean.getContent().size() <= 0) {
            }

            rv_ac_list.smoothScrollToPosition(0);
            progressBar.setVisibility(View.GONE);
        }
    };

}
