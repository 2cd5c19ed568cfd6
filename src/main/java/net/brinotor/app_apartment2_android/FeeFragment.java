/*
 * Shows the logged-in user's management fees as a list and opens a barcode screen for a chosen
 * unpaid item. onActivityCreated sets the toolbar title, binds the views and installs the layout
 * manager, then subscribes to the LiveData of the fragment-scoped FeeViewModel. The first non-null
 * FeeBean it delivers builds the adapter and hides the progress bar, and later ones go to setData.
 * The adapter calls back into onClickCallback when an item is clicked.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.adapter.FeeRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.FeeBean;

public class FeeFragment extends Fragment implements FeeRecyclerViewAdapter.AdapterCallback {

    private FeeViewModel mViewModel;
    private RecyclerView rv_list;
    private FeeRecyclerViewAdapter feeRecyclerViewAdapter;
    private ProgressBar progressBar;

    public static FeeFragment newInstance() {
        return new FeeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fee, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolBar();
        setView();
        setRecyclerView();
        // Scoped to this fragment, so a view recreated from the back stack gets the same ViewModel
        // and getFee does not fetch again.
        mViewModel = ViewModelProviders.of(this).get(FeeViewModel.class);
        mViewModel.getFee().removeObservers(this);
        // Bound to the view lifecycle, so the observer detaches when the view is destroyed and a
        // recreated view registers afresh.
        mViewModel.getFee().observe(getViewLifecycleOwner(), pubObserver);
    }

    private void setView() {
        rv_list = getView().findViewById(R.id.rv_list);
        progressBar = getView().findViewById(R.id.progressBar);
    }

    private void setToolBar(){
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // The cast assumes the host is an AppCompatActivity with a support action bar; otherwise
        // this line throws.
        appCompatActivity.getSupportActionBar().setTitle("管理費");
    }

    private void setRecyclerView(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        // On first creation the field is still null, so the list has no adapter and the observer's
        // first branch runs. When the view is recreated for the same fragment instance, the
        // earlier adapter is reattached here and deliveries go to setData instead.
        rv_list.setAdapter(feeRecyclerViewAdapter);
    }

    final Observer<FeeBean> pubObserver = new Observer<FeeBean>() {
        @Override
        public void onChanged(FeeBean bean) {
            if (rv_list.getAdapter() == null && bean != null) {
                Log.d("Observer","Observer onChanged "+bean.getContent().size());
                feeRecyclerViewAdapter = new FeeRecyclerViewAdapter(getActivity(),bean.getContent(),FeeFragment.this);
                rv_list.setAdapter(feeRecyclerViewAdapter);
                progressBar.setVisibility(View.INVISIBLE);
            }else {
                feeRecyclerViewAdapter.setData(bean);
            }
        }
    };


    @Override
    public void onSelected(FeeBean.Content content, int select_type) {

    }

    @Override
    public void onClickCallback(FeeBean.Content content, int select_type) {
        // Only items whose status is "N" open the barcode screen; the item is passed as a
        // Serializable under the key "FeeBean".
        if (content.getMfStatus().equals("N")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("FeeBean", content);
            FeeBarcodeFragment newFragment = new FeeBarcodeFragment();
            newFragment.setArguments(bundle);
            // Replaces the nav host content and pushes the change onto the back stack, so Back
            // returns to this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, newFragment, "FEE_BARCODE").addToBackStack("HOME").commit();
        }
    }
}
