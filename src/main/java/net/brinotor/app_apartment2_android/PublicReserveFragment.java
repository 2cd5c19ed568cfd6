/*
 * Shows the list of public facilities that residents can reserve, with data from
 * PublicReserveViewModel drawn by PublicListRecyclerViewAdapter. onActivityCreated reads the
 * logged-in user from LoginUtil, binds the views, builds the adapter and then observes the view
 * model's LiveData. Each delivery goes into the adapter, and the first one also attaches it. Row
 * taps come back through onClickCallback with a mode string that picks a booking screen, a history
 * screen or an edit/delete dialog. The add button, shown only for user type "M", opens
 * PublicAddFragment, whose postReturn callback makes the view model reload.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.adapter.PublicListRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.WrapContentLinearLayoutManager;

public class PublicReserveFragment extends Fragment implements PublicListRecyclerViewAdapter.AdapterCallback, View.OnClickListener, PublicAddFragment.PostCallBack {

    private String TAG = "PublicReserveFragment";

    private PublicReserveViewModel mViewModel;

    private RecyclerView rv_list;
    private ProgressBar progressBar;

    private View view_public_add;
    private Button bt_public_add;

    /**
     * Only seeds the adapter's starting list; real data arrives through pubObserver, not through
     * this field.
     */
    private PublicListBean publicListBean = new PublicListBean();
    private PublicListRecyclerViewAdapter adapter;

    /**
     * Placeholder until onActivityCreated replaces it with the user that LoginUtil returns.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();

    private LoginUtil loginUtil;

    public static PublicReserveFragment newInstance() {
        return new PublicReserveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_public_reserve, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user must be loaded before setView, because setView chooses the add area's
        // visibility from getUserType() and calls equals on the result.
        loginUtil= new LoginUtil(getContext());
        loginUtil.checkLogin();
        userBeanContent = loginUtil.getUserBeanContent();

        setToolBar();
        setView();

        // The adapter has to exist before observing starts, since onChanged calls adapter.setData
        // without checking for null.
        adapter = new PublicListRecyclerViewAdapter(getContext(), publicListBean.getContent(), userBeanContent.getUserType(), this);

        mViewModel = new ViewModelProvider(this).get(PublicReserveViewModel.class);
        // Clears any observer registered with the fragment itself as owner; the new one is tied to
        // the view lifecycle, so it is dropped when the view is destroyed.
        mViewModel.getPublicList().removeObservers(this);
        mViewModel.getPublicList().observe(getViewLifecycleOwner(), pubObserver);

        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_list.setItemAnimator(new DefaultItemAnimator());

    }

    private void setView() {

        rv_list = getView().findViewById(R.id.rv_list);
        progressBar = getView().findViewById(R.id.progressBar);

        view_public_add = getView().findViewById(R.id.view_public_add);
        bt_public_add = getView().findViewById(R.id.bt_public_add);
        bt_public_add.setOnClickListener(this);

        // Only the exact type "M" shows the add area; every other type hides it with GONE, so it
        // takes no space.
        if (userBeanContent.getUserType().equals("M")){
            view_public_add.setVisibility(View.VISIBLE);
        }else {
            view_public_add.setVisibility(View.GONE);
        }

    }

    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("公設預約");
    }

    /**
     * The view model publishes an empty list when a fetch fails, so the first delivery, good or
     * bad, attaches the adapter and stops the progress bar.
     */
    final Observer<PublicListBean> pubObserver = new Observer<PublicListBean>() {
        @Override
        public void onChanged(final PublicListBean publicListBean) {
            Log.d("Observer", "Observer onChanged " + (publicListBean != null ? publicListBean.getContent().size() : 0));

            adapter.setData(publicListBean);

            // The adapter is attached on the first delivery only
            if (rv_list.getAdapter() == null) {
                rv_list.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void setList(PublicListBean publicListBean) {
    }

    @Override
    public void onClickCallback(PublicListBean.Content content, int position, String mode) {
        Log.d("setOnClickListener", "setOnClickListener: " + content.getPfName() + " " + position);
        if (mode.equals("BOOKING")) {

            Bundle bundle = new Bundle();
            bundle.putSerializable("content", content);

            PublicContentFragment publicContentFragment = new PublicContentFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, publicContentFragment, "PUBLIC_CONTENT");
            transaction.setTransition(transaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack("HOME");

            // Arguments are set before commit runs the transaction, so the new fragment can read
            // "content" when it is created.
            publicContentFragment.setArguments(bundle);
            transaction.commit();

        } else if (mode.equals("HISTORY")) {

            Bundle bundle = new Bundle();
            bundle.putSerializable("content", content);

            PublicBookingFragment fragment = new PublicBookingFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, fragment, "PUBLIC_CONTENT");
            transaction.setTransition(transaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack("HOME");

            fragment.setArguments(bundle);
            transaction.commit();

        } else if (mode.equals("EDIT")) {

            showMoreDialog(content);


        }
    }

    @Override
    public void onSelected(PublicListBean.Content content, int position) {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.bt_public_add:
                // The form is added on top rather than replacing this fragment, so this view and
                // its observer stay alive to handle postReturn.
                PublicAddFragment fragment = new PublicAddFragment();
                fragment.setPostCallBack(this);

                Bundle bundle = new Bundle();
                // "new" tells the form to create a facility, and editPublic passes "edit" instead.
                bundle.putString("POST_MODE", "new");

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.nav_host_fragment, fragment, "ADD_POST");
                transaction.addToBackStack("HOME");
                transaction.setCustomAnimations(R.anim.enter_from_button, R.anim.exit_to_button, R.anim.enter_from_button, R.anim.exit_to_button);
                transaction.commit();

                break;

        }

    }

    @Override
    public void postReturn() {
        Log.d(TAG, "postReturn");
        // Starts a fresh fetch, and its result reaches the screen through pubObserver.
        mViewModel.reflashData();
    }

    /**
     * The positive button leads to a delete confirmation and the negative button to the edit form;
     * the dialog offers no third choice.
     */
    private void showMoreDialog(PublicListBean.Content content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage("請選擇操作");
        builder.setPositiveButton("刪除公設", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showDelDialog(content);

            }
        });
        builder.setNegativeButton("編輯公設", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                editPublic(content);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same form as the add button, but with POST_MODE "edit" and the chosen facility attached, so
     * the form opens prefilled.
     */
    private void editPublic(PublicListBean.Content content) {

        PublicAddFragment fragment = new PublicAddFragment();
        fragment.setPostCallBack(this);

        Bundle bundle = new Bundle();
        bundle.putString("POST_MODE", "edit");
        bundle.putSerializable("content", content);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.nav_host_fragment, fragment, "ADD_POST");
        transaction.addToBackStack("HOME");
        transaction.setCustomAnimations(R.anim.enter_from_button, R.anim.exit_to_button, R.anim.enter_from_button, R.anim.exit_to_button);
        transaction.commit();
    }

    /**
     * Confirming calls delData, which reloads the list only if the server answers status "1";
     * cancelling just closes the dialog.
     */
    private void showDelDialog(PublicListBean.Content content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage("是否確認刪除此公告？");
        builder.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mViewModel.delData(content);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();


    }


}
