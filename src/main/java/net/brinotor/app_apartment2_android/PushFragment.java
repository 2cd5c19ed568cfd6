/*
 * Lists push-notification records from PushViewModel. The adapter is created on the first non-null
 * delivery, and later deliveries replace its data. Swiping a row deletes the record through the
 * view model and removes the row; dragging reorders rows in the adapter only. Tapping opens
 * PushContentActivity with the tapped record.
 */
package net.brinotor.app_apartment2_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import net.brinotor.app_apartment2_android.adapter.PushRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.PushBean;

public class PushFragment extends Fragment implements PushRecyclerViewAdapter.AdapterCallback {

    private PushViewModel mViewModel;

    private PushRecyclerViewAdapter pushRecyclerViewAdapter;

    private RecyclerView rv_list;

    private ProgressBar progressBar;

    public static PushFragment newInstance() {
        return new PushFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setToolBar();
        setView();
        setRecyclerView();

        // Observing with the view lifecycle owner means the observer is removed when the view is
        // destroyed, and the view model keeps the data.
        mViewModel = ViewModelProviders.of(this).get(PushViewModel.class);
        mViewModel.getPush().removeObservers(this);
        mViewModel.getPush().observe(getViewLifecycleOwner(), pushObserver);

    }

    /**
     * The null adapter check tells the first delivery, which builds the adapter and hides the
     * progress bar, apart from later ones, which only call setData.
     */
    final Observer<PushBean> pushObserver = new Observer<PushBean>() {
        @Override
        public void onChanged(final PushBean pushBean) {

            if (pushBean!=null && rv_list.getAdapter() == null) {
                pushRecyclerViewAdapter = new PushRecyclerViewAdapter(getActivity(), pushBean.getContent(), PushFragment.this);
                rv_list.setAdapter(pushRecyclerViewAdapter);
                progressBar.setVisibility(View.INVISIBLE);

            } else {
                pushRecyclerViewAdapter.setData(pushBean);
            }
        }
    };

    private void setView(){

        rv_list = getView().findViewById(R.id.rv_list);
        progressBar = getView().findViewById(R.id.progressBar);
    }

    private void setToolBar() {
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle("通知紀錄");
    }

    private void setRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(layoutManager);
        // The adapter is still null here, so the list starts empty; the observer's getAdapter()
        // check relies on this.
        rv_list.setAdapter(pushRecyclerViewAdapter);

        // Drags move rows up and down, and swipes in either horizontal direction delete.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // Only the adapter's order changes; the view model and the server are not told
                // about the move.
                pushRecyclerViewAdapter.moveItem(fromPosition, toPosition);
                return true;

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                int position = viewHolder.getAdapterPosition();
                // The record number is read from the view model's current list at the adapter
                // position, so both lists must be in the same order. The row is then removed from
                // the adapter so it disappears at once.
                mViewModel.deletePush(String.valueOf(mViewModel.getPush().getValue().getContent().get(position).getRecNo()));
                pushRecyclerViewAdapter.removeItem(position);

            }
        });

        itemTouchHelper.attachToRecyclerView(rv_list);

    }

    @Override
    public void onClickCallback(PushBean.Content content, int position) {
        // The content is marked "LIST" before it travels as the Serializable extra "PushBean" that
        // PushContentActivity reads.
        content.setOpenType("LIST");

        Intent intent = new Intent(getActivity(), PushContentActivity.class);
        intent.putExtra("PushBean", content);
        getActivity().startActivity(intent);
    }

    @Override
    public void onSelected(PushBean.Content content, int position) {

    }


}
