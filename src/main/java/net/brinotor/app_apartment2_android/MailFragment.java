/*
 * Shows the user's parcel list. When the activity is created, the fragment binds its views, gets
 * MailViewModel and observes its mail LiveData. Each MailBean emission updates the tip text, the
 * progress bar and the RecyclerView. The adapter is created on the first non-null emission rather
 * than in setRecyclerView, where the field is still null.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.adapter.MailRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MailBean;

public class MailFragment extends Fragment implements MailRecyclerViewAdapter.AdapterCallback {

    private ProgressBar progressBar;

    private MailViewModel mViewModel;
    private RecyclerView rv_mail;
    private MailRecyclerViewAdapter mailRecyclerViewAdapter;
    private TextView tv_tip;

    public static MailFragment newInstance() {
        return new MailFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_mail, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setToolBar();
        setView();
        setRecyclerView();


        mViewModel = new ViewModelProvider(this).get(MailViewModel.class);

        // Drops any observers registered with the fragment itself as owner. The new observer is
        // bound to the view lifecycle, so it stops when the view is destroyed.
        mViewModel.getMail().removeObservers(this);
        mViewModel.getMail().observe(getViewLifecycleOwner(), pubObserver);

    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("MailFragment", "onStart()");
    }

    private void setView() {
        rv_mail = getView().findViewById(R.id.rv_list);
        progressBar = getView().findViewById(R.id.progressBar);
        tv_tip = getView().findViewById(R.id.tv_tip);

    }

    private void setToolBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("我的包裹");
    }

    private void setRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_mail.setLayoutManager(linearLayoutManager);
        // On first creation mailRecyclerViewAdapter is still null, so the list has no adapter
        // until the observer receives data.
        rv_mail.setAdapter(mailRecyclerViewAdapter);
    }

    @Override
    public void onClickCallback(MailBean.Content content, int position) {
        Log.d("MailFragment", "onClickCallback");
    }

    @Override
    public void onSelected(MailBean.Content content, int position) {
        Log.d("MailFragment", "onSelected");
    }

    final Observer<MailBean> pubObserver = new Observer<MailBean>() {
        @Override
        public void onChanged(final MailBean mailBean) {
            //連線或解析失敗時沒有資料
            if (mailBean == null) {
                progressBar.setVisibility(View.INVISIBLE);
                tv_tip.setText("伺服器錯誤請稍後再試");
                tv_tip.setVisibility(View.VISIBLE);
                return;
            }

            // A missing or empty list shows the tip with whatever text it currently holds; a
            // non-empty list hides it.
            if (mailBean.getContent() == null || mailBean.getContent().size() == 0) {
                tv_tip.setVisibility(View.VISIBLE);
            } else {
                tv_tip.setVisibility(View.GONE);
            }

            // The first emission creates the adapter and hides the progress bar. Later emissions
            // hand the whole MailBean to setData.
            if (rv_mail.getAdapter() == null) {
                mailRecyclerViewAdapter = new MailRecyclerViewAdapter(getActivity(), mailBean.getContent(), MailFragment.this);
                rv_mail.setAdapter(mailRecyclerViewAdapter);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                mailRecyclerViewAdapter.setData(mailBean);
            }
        }
    };


}
