/*
 * Runs a patrol check-in screen. A camera preview decodes QR and Code 39 barcodes, and each new
 * barcode whose text contains the patrol-point check path is sent to PatrolViewModel.checkPatrol.
 * The ViewModel answers through two LiveData streams: the patrol list, which fills a RecyclerView,
 * and a check result message, which triggers a list reload and a dialog. While that dialog is
 * open, msgDialogTag makes the barcode callback drop every result. setView must run before the
 * RecyclerView and scanner setup, because both use the views it looks up.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import net.brinotor.app_apartment2_android.adapter.PatrolListRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PatrolBean;

public class PatrolFragment extends Fragment implements PatrolListRecyclerViewAdapter.AdapterCallback {

    private static String TAG="PatrolFragment";

    private PatrolViewModel viewModel;
    private ProgressBar progressBar;
    private TextView tv_nodata;
    private RecyclerView rv_list;
    private PatrolListRecyclerViewAdapter patrolListRecyclerViewAdapter;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Text of the last barcode sent for checking. A scan equal to it is ignored, so a code held in
     * front of the camera for many frames is sent only once, and the same point can be sent again
     * only after a different matching code has been read.
     */
    private String lastText;

    /**
     * True from the moment the result dialog is shown until it is confirmed or dismissed. The
     * barcode callback returns early while it is set.
     */
    private boolean msgDialogTag=false;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_patrol, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setToolBar();
        setView();
        setRecyclerView();


        // Scoped to this fragment, so the instance and its LiveData outlive recreation of the
        // fragment's view.
        viewModel = new ViewModelProvider(this).get(PatrolViewModel.class);
        viewModel.getData().removeObservers(this);
        // Both observers use the view lifecycle owner, so they stop receiving values once the view
        // is destroyed.
        viewModel.getData().observe(getViewLifecycleOwner(),patrolBeanObserver); //資料更新通知
        viewModel.checkPatrolObserver().observe(getViewLifecycleOwner(),checkPatrolBeanObserver); //資料更新通知


        // Asks for the camera with request code 50 only when it is not yet granted. The scanner
        // setup below runs either way.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},50);
        }

        // Only these two formats reach the callback; barcodes of any other type are not decoded.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Takes scan settings from the host activity's intent before decoding starts.
        barcodeView.initializeFromIntent(getActivity().getIntent());
        // From now on, the callback fires for every decoded frame, which is why it filters out
        // repeats itself.
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("請將鏡頭對準QR碼掃描");

        beepManager = new BeepManager(getActivity());

    }
    private void setToolBar(){
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("巡邏紀錄");
    }
    @Override
    public void onResume() {
        super.onResume();
        // The camera preview follows the fragment's lifecycle: it starts here and is released in
        // onPause.
        barcodeView.resume();
    }
    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }
    public void pause(View view) {
        barcodeView.pause();
    }
    public void resume(View view) {
        barcodeView.resume();

    }
    public void triggerScan(View view) {
        // Switches to single-shot decoding: the callback gets the next result, and then decoding
        // stops.
        barcodeView.decodeSingle(callback);
    }
    @Override
    public void onClickCallback(PatrolBean.Content data, int position) {

    }

    @Override
    public void onSelected(PatrolBean.Content data, int position) {

    }

    /**
     * The first non-null list creates the adapter and hides the spinner, because setRecyclerView
     * left the adapter null. Every later value, once the adapter exists, is handed to setData.
     */
    final Observer<PatrolBean> patrolBeanObserver =
            new Observer<PatrolBean>() {
                @Override
                public void onChanged(@Nullable PatrolBean newData) {
                    if (newData!=null && rv_list.getAdapter() == null) {
                        Log.d("Observer", TAG+" Observer onChanged " + newData.getContent().size());
                        patrolListRecyclerViewAdapter=new PatrolListRecyclerViewAdapter(getActivity(),newData.getContent(),PatrolFragment.this);
                        rv_list.setAdapter(patrolListRecyclerViewAdapter);
                        Log.d("Observer", TAG+" Observer getItemCount " + rv_list.getAdapter().getItemCount() );
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        patrolListRecyclerViewAdapter.setData(newData);
                    }
                }
            };
    final Observer<MessageBean> checkPatrolBeanObserver=
            new Observer<MessageBean>() {
                @Override
                public void onChanged(@Nullable MessageBean newData) {
                    // The list is reloaded first, so the checked point's new state shows behind
                    // the dialog.
                    if(newData!=null){
                        viewModel.reflashData(); //刷新畫面
                        showMsgDialog(newData.getMessage());
                    }
                }
            };
    /**
     * Sends a scan only when no dialog is open, the text contains the patrol-point check path, and
     * the text differs from lastText. It then beeps and vibrates.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(msgDialogTag){
                return;
            }
            if(result.getText().contains("Wisdomoflife_app_Web/acServiceAction.do?method=patrolPointCheck&ramdon=")
                    && !result.getText().equals(lastText)){
                Log.d(TAG,"lastText = "+ lastText);
                // lastText is updated before the request, so frames that arrive while it is
                // pending are already treated as repeats.
                lastText=result.getText();
                viewModel.checkPatrol(lastText);
                beepManager.playBeepSoundAndVibrate();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
    private void setView(){
        barcodeView=getView().findViewById(R.id.barcodeView);
        rv_list=getView().findViewById(R.id.rv_patrol_list);
        progressBar=getView().findViewById(R.id.pb_loading);
        tv_nodata=getView().findViewById(R.id.tv_nodata);
        progressBar.setVisibility(View.VISIBLE);
    }
    private void setRecyclerView(){
        rv_list.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        // patrolListRecyclerViewAdapter is still null at this point. The observer creates it when
        // the first data arrives.
        rv_list.setAdapter(patrolListRecyclerViewAdapter);
    }

    /**
     * Shows the server's message in a dialog and blocks scanning until the user closes it. The OK
     * button and dismissal both clear the flag, so any way of closing the dialog re-enables
     * scanning.
     */
    private void showMsgDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(msg);

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                msgDialogTag=false;
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                msgDialogTag=false;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Set only after show() has returned. The listeners reset it, so it is true exactly while
        // the dialog is up.
        msgDialogTag=true;
    }

}
