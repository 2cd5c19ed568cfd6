/*
 * Shows the announcement list for the logged-in user, backed by the public list LiveData of
 * AnnouncementViewModel and drawn by AnnouncementRecyclerViewAdapter. onActivityCreated reads the
 * login user, prepares the shared toolbar and views, builds the adapter and subscribes
 * pubObserver, which attaches the adapter on its first delivery and switches the empty-state text.
 * Row events come back through onClickCallback as a tag string that picks one of several actions:
 * a reply screen, a setGood call on the view model, an image viewer, or an action dialog. Post and
 * edit screens are VillagePostFragment instances stacked over this one with this fragment as their
 * callback, so postReturn can ask the view model to reload.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brinotor.app_apartment2_android.adapter.AnnouncementRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;

/**
 * Serves as the listener for three sources: the add-post button, row events from the announcement
 * adapter, and the return signal from VillagePostFragment.
 */
public class VillageChiefFragment extends Fragment implements View.OnClickListener, AnnouncementRecyclerViewAdapter.AdapterCallback,VillagePostFragment.PostCallBack {
    private AnnouncementRecyclerViewAdapter adapter;

    private AnnouncementViewModel mViewModel;

    private String TAG= "VillageChiefFragment";

    private RecyclerView rv_list;
    private TextView tv_nodata;

    private View view_ann_post;

    private LoginUtil loginUtil;
    /**
     * An empty bean whose content seeds the adapter before any data arrives; later lists reach the
     * adapter through setData in pubObserver, not through this field.
     */
    private AnnouncementBean announcementBean =new AnnouncementBean();
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Starts as an empty object so the field is non-null before login data is read;
     * onActivityCreated replaces it.
     */
    private UserBean.Content userBeanContent =new UserBean.Content();
    private Toolbar toolbar;

    private ProgressBar progressBar;

    private Button bt_add_post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view= inflater.inflate(R.layout.fragment_village_chief, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // checkLogin runs before the user content is read.
        loginUtil = new LoginUtil(getContext());
        loginUtil.checkLogin();
        // This must be assigned before setView, because setView reads the user type to decide
        // whether the post area is shown.
        userBeanContent = loginUtil.getUserBeanContent();
        setToolBar();
        setView();

        // The adapter is created here but handed to rv_list only when the first list is delivered,
        // so the progress bar stays up until real data exists.
        adapter= new AnnouncementRecyclerViewAdapter(getContext(),announcementBean.getContent(),userBeanContent.getUserType(),this,true);
        mViewModel = new ViewModelProvider(this).get(AnnouncementViewModel.class);

        // The view model comes from ViewModelProvider(this), so it is scoped to the fragment and
        // outlives a recreated view.
        mViewModel.getPublicList().removeObservers(this);
        // Observing with the view lifecycle owner ties delivery to the view's lifetime; a
        // recreated view gets the last list again from LiveData without a new fetch.
        mViewModel.getPublicList().observe(getViewLifecycleOwner(), pubObserver);
        LinearLayoutManager manager=new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(manager);

        rv_list.setItemAnimator(new DefaultItemAnimator());

    }

    private void setToolBar() {
        AppCompatActivity activity =(AppCompatActivity) getActivity();
        // Requires the host to be an AppCompatActivity that has a support action bar set;
        // otherwise the cast or the title call throws.
        activity.getSupportActionBar().setTitle("里長公告");
        toolbar =  getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the activity and is shared between screens, so menu items left by
        // the previous screen are removed here.
        toolbar.getMenu().clear();
    }

    private void setView() {
        rv_list = getView().findViewById(R.id.rv_list);
        tv_nodata = getView().findViewById(R.id.tv_nodata);
        progressBar =getView().findViewById(R.id.progressBar);

        view_ann_post =getView().findViewById(R.id.view_ann_post);
        bt_add_post = getView().findViewById(R.id.bt_add_post);
        bt_add_post.setOnClickListener(this);

        // Only user type "M" sees the post area; every other type gets GONE, so the area takes no
        // space. The type must be non-null or equals throws.
        if(userBeanContent.getUserType().equals("M")){
            view_ann_post.setVisibility(View.VISIBLE);
        }else{
            view_ann_post.setVisibility(View.GONE);
        }

    }



    @Override
    public void onClick(View view) {
        // Only the add-post button is handled; clicks from any other view fall through with no
        // effect.
        switch (view.getId()) {
            case R.id.bt_add_post: {
                VillagePostFragment villagePostFragment= new VillagePostFragment();
                villagePostFragment.setPostCallBack(this);
                Bundle args = new Bundle();
                args.putString("POST_MODE","new");
                FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps this list and its scroll state alive underneath,
                // and the "HOME" back stack entry lets Back remove only the post screen.
                transaction.add(R.id.nav_host_fragment,villagePostFragment,"ADD_POST");
                transaction.addToBackStack("HOME");
                transaction.setCustomAnimations(R.anim.enter_from_button,R.anim.exit_to_button,R.anim.enter_from_button,R.anim.exit_to_button);
                transaction.commit();
            }

        }
    }

    @Override
    public void onClickCallback(AnnouncementBean.Content content, int position, String tag) {
        Log.d("onClickCallback",position+" "+tag);
        // Tapping the row itself, the message count or the message icon all lead to the same reply
        // screen for that announcement.
        if(tag.equals("ROOT_VIEW")||tag.equals("MSG_COUNT")||tag.equals("MSG_ICON")){
            Bundle bundle = new Bundle();
            bundle.putSerializable("content",content);
            AnnoReplyFragment annoReplyFragment= new AnnoReplyFragment();
            FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_host_fragment,annoReplyFragment,"ANNO_REPLY");
            transaction.setCustomAnimations(FragmentTransaction.TRANSIT_FRAGMENT_FADE, FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                    FragmentTransaction.TRANSIT_FRAGMENT_FADE, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack("HOME");
            // The arguments are attached before commit, while the new fragment is not yet
            // attached.
            annoReplyFragment.setArguments(bundle);
            transaction.commit();
        }else if(tag.equals("GOOD_ICON")){
            // The tapped item is passed to the view model; any refreshed list returns through
            // pubObserver.
            mViewModel.setGood(content);
        }else if(tag.equals("PIC")){
            // Only the picture value is copied into a new MessageContentBean, and that bean goes
            // into the bundle under "content" instead of the announcement itself.
            MessageContentBean messageContentBean= new MessageContentBean();
            Bundle bundle = new Bundle();
            messageContentBean.setPic(content.getPic());
            bundle.putSerializable("content",messageContentBean);
            ImageViewerFragment imageViewerFragment= new ImageViewerFragment();
            FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_host_fragment,imageViewerFragment,"IMAGEVIEWER");
            transaction.addToBackStack("HOME");
            imageViewerFragment.setArguments(bundle);
            transaction.commit();
        }else if(tag.equals("EDIT")) {
            // The edit icon opens a dialog whose options depend on the item's permission flags.
            showMoreListDialog(content);
        }
    }

    @Override
    public void onSelected(AnnouncementBean.Content content, int position) {

    }


    @Override
    public void postReturn() {
        Log.d(TAG,"postReturn");
        // Runs after a post screen reports back, so a new or edited announcement is fetched and
        // delivered through pubObserver.
        mViewModel.reflashData();
    }

    /**
     * Handles every list emission: the adapter receives the new data, and the announcement content
     * must be non-null here because its size is read.
     */
    private final Observer<AnnouncementBean> pubObserver = new Observer<AnnouncementBean>() {
        @Override
        public void onChanged(AnnouncementBean announcementBean) {
            Log.d("Observer","Observer onChanged "+(announcementBean==null?0:announcementBean.getContent().size()));
            adapter.setData(announcementBean);
            adapter.notifyDataSetChanged();
            // The adapter is attached only on the first delivery, so the progress bar is hidden
            // once and later emissions just replace data.
            if(rv_list.getAdapter()==null){
                rv_list.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
            // An empty list shows the no-data text; any non-empty list hides it again.
            if(announcementBean.getContent().size()<=0){//無資料顯示
                tv_nodata.setVisibility(View.VISIBLE);
            } else {
                tv_nodata.setVisibility(View.GONE);
            }

            // Each update scrolls back to the top, so the newest position 0 is in view after a
            // refresh.
            rv_list.smoothScrollToPosition(0);

        }
    };

    /**
     * Builds the options from three flags, each shown only when it equals "1". With modify "0",
     * delete "1" and verify "1" the list is the delete and verify labels, and a tap on index 0
     * opens the delete confirmation.
     */
    private void showMoreListDialog(AnnouncementBean.Content content) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle("請選擇操作");
        Log.d("showMoreListDialog","auth_modify" +" "+content.getAuthModify());
        Log.d("showMoreListDialog","auth_delete" +" "+content.getAuthDelete());
        Log.d("showMoreListDialog","auth_verify" +" "+content.getAuthVerify());
        List<CharSequence> charSequences = new ArrayList<>();
        // Each flag must be non-null, since equals is called on the flag value.
        if(content.getAuthModify().equals("1")){//可修改
            charSequences.add(new String("修改"));
        }
        if(content.getAuthDelete().equals("1")){//可刪除
            charSequences.add(new String("刪除"));
        }
        if(content.getAuthVerify().equals("1")){//可審核
            charSequences.add(new String("審核"));
        }
        // The array is sized from the list, so the dialog shows exactly the permitted options in
        // the order added.
        CharSequence[] charAc = charSequences.toArray
                (new CharSequence[charSequences.size()]);
        builder.setItems(charAc,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // Matching by label instead of by index is needed because which counts
                        // positions in the filtered list, and those positions shift with the
                        // permission flags.
                        if(charSequences.get(which).equals("修改")){//修改公告
                            editAnno(content);
                        }
                        else if(charSequences.get(which).equals("刪除")){//刪除公告
                            showDelDialog(content);
                        }
                        else if(charSequences.get(which).equals("審核")){//審核公告
                        }



                    }
                });
        builder.create().show();
    }

    private void editAnno(AnnouncementBean.Content content) {
        VillagePostFragment villagePostFragment= new VillagePostFragment();
        // This fragment is the callback, so saving the edit triggers postReturn and a reload.
        villagePostFragment.setPostCallBack(this);
        Bundle args = new Bundle();
        args.putString("POST_MODE","edit");
        args.putSerializable("content",content);
        // Unlike the new-post path, these arguments carry POST_MODE "edit" and the announcement so
        // the post screen opens with the existing content.
        villagePostFragment.setArguments(args);
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.nav_host_fragment,villagePostFragment,"ADD_POST");
        transaction.addToBackStack("HOME");
        transaction.setCustomAnimations(R.anim.enter_from_button,R.anim.exit_to_button,R.anim.enter_from_button,R.anim.exit_to_button);
        transaction.commit();
    }

    /**
     * Deletion happens only on the positive button; the view model receives the same content
     * object that was tapped.
     */
    private void showDelDialog(final AnnouncementBean.Content content) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage("是否確認刪除此公告？");
        builder.setPositiveButton("刪除",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Runs on the main thread when the user confirms; any list change is
                        // expected to arrive through the observed LiveData.
                        mViewModel.delData(content);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The negative button does nothing itself; AlertDialog dismisses the
                        // dialog on any button press.
                        return;
                    }
                });
        builder.create().show();

    }

}
