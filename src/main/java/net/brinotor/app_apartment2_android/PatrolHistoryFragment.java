/*
 * Shows the patrol records for one day. A DatePicker selects the day, the chosen date goes to
 * PatrolHistoryViewModel as a yyyy-MM-dd string, and the records it loads fill a RecyclerView. On
 * start, the picker and label are set to today, and that date reaches the ViewModel before getData
 * is first called, so the first load queries today. Each later date change shows the spinner and
 * asks for a debounced reload. Each LiveData value then hides the spinner and shows the no-data
 * text when the list is empty.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brinotor.app_apartment2_android.adapter.PatrolHistoryRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.PatrolHistoryBean;

public class PatrolHistoryFragment extends Fragment implements PatrolHistoryRecyclerViewAdapter.AdapterCallback, DatePicker.OnDateChangedListener{
    private static String TAG="PatrolHistoryFragment";

    private PatrolHistoryViewModel viewModel;
    private ProgressBar progressBar;
    private TextView tv_nodata;
    private TextView tv_date_sel;
    private RecyclerView rv_list;
    private PatrolHistoryRecyclerViewAdapter patrolHistoryRecyclerViewAdapter;
    private DatePicker datePicker;

    private String lastText;

    private boolean msgDialogTag=false;
    private String  selTime="";
    /**
     * Captured when the fragment is constructed; it supplies the initial day for both the picker
     * and the label.
     */
    private Calendar calendar = Calendar.getInstance();



    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_patrolhistory, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setToolBar();
        setView();
        setRecyclerView();

        viewModel = new ViewModelProvider(this).get(PatrolHistoryViewModel.class);

        // Must come before getData(): getData starts the first load as soon as it creates the
        // LiveData, and that load sends whatever date is stored at that moment.
        viewModel.setDate(getDateFromDatePicker(datePicker));

        viewModel.getData().removeObservers(this);
        viewModel.getData().observe(getViewLifecycleOwner(),patrolBeanObserver); //資料更新通知

    }
    private void setToolBar(){
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("巡邏紀錄");
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onClickCallback(PatrolHistoryBean.Content data, int position) {

    }

    @Override
    public void onSelected(PatrolHistoryBean.Content data, int position) {

    }

    final Observer<PatrolHistoryBean> patrolBeanObserver =
            new Observer<PatrolHistoryBean>() {
                @Override
                public void onChanged(@Nullable PatrolHistoryBean newData) {

                    // The first non-null value creates the adapter, because setRecyclerView left
                    // it null. Any later value goes to setData, and the spinner is hidden in both
                    // branches.
                    if (newData!=null && rv_list.getAdapter() == null) {
                        Log.d("Observer", TAG+" Observer onChanged " + newData.getContent().size());
                        patrolHistoryRecyclerViewAdapter=new PatrolHistoryRecyclerViewAdapter(getActivity(),newData.getContent(),PatrolHistoryFragment.this);
                        rv_list.setAdapter(patrolHistoryRecyclerViewAdapter);
                        Log.d("Observer", TAG+" Observer getItemCount " + rv_list.getAdapter().getItemCount() );
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        patrolHistoryRecyclerViewAdapter.setData(newData);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    // Toggles the no-data text by list size: an empty list shows it, and one or
                    // more rows hide it.
                    if(newData.getContent().size()==0){
                        tv_nodata.setVisibility(View.VISIBLE);
                    }else{
                        tv_nodata.setVisibility(View.GONE);
                    }
                }
            };



    private void setView(){
        rv_list=getView().findViewById(R.id.rv_patrol_list);
        tv_date_sel=getView().findViewById(R.id.tv_date_sel);
        datePicker=getView().findViewById(R.id.datePicker);
        progressBar=getView().findViewById(R.id.pb_loading);
        tv_nodata=getView().findViewById(R.id.tv_nodata);
        progressBar.setVisibility(View.VISIBLE);

        // Calendar months are zero-based, hence the +1. The label is not zero-padded, so month
        // index 0 and day 5 print as "-1-5".
        tv_date_sel.setText(calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH)+" "+printDayOfWeek(calendar));
        // Registering this fragment as the listener makes each user change reach onDateChanged.
        // init itself does not invoke it for the starting date.
        datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),this);
    }
    private void setRecyclerView(){
        rv_list.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.setAdapter(patrolHistoryRecyclerViewAdapter);
    }


    /**
     * Clears the no-data text and shows the spinner, then asks the ViewModel for a reload. The
     * ViewModel waits 500 ms and restarts that wait on each call, so scrolling through several
     * days loads only the last one.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        Log.d("onDateChanged","onDateChanged:"+year+"-"+month+"-"+dayOfMonth);

        tv_nodata.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        // The query date is zero-padded. For example, month index 0 and day 5 give the suffix
        // "-01-05", the same shape getDateFromDatePicker produces.
        viewModel.reflashPublicTimeByDate(year+"-"+String.format(Locale.TAIWAN,"%02d",month+1)+"-"+String.format(Locale.TAIWAN,"%02d",dayOfMonth));//取得x年x月x日 -> "XXXX-XX-XX"
        Calendar cal = Calendar.getInstance();
        // A separate Calendar set to the picked day, used only to find its weekday for the label.
        cal.set(year, month, dayOfMonth);  //取得要傳入的這一天的時間

        tv_date_sel.setText(year+"-"+(month + 1)+"-"+dayOfMonth+" "+printDayOfWeek(cal));
    }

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
        msgDialogTag=true;
    }

    /**
     * Reads the picker's year, zero-based month and day into a Calendar, then formats them as
     * yyyy-MM-dd. The time of day that Calendar.getInstance carries is dropped by the pattern.
     */
    public String getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        Log.d("getDateFromDatePicker","getDateFromDatePicker:"+dateFormat.format(calendar.getTime()));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Returns the abbreviated weekday name in the Taiwan locale, wrapped in parentheses for the
     * date label.
     */
    private String printDayOfWeek(Calendar calendar){
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat ("EEE", Locale.TAIWAN); //EEE表示星期几

        // This longer date-time format is only written to the log and does not affect the returned
        // text.
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分 EEE", Locale.TAIWAN);

        String formatEEE1 = simpleDateFormat1.format(date);

        Log.d("printDayOfWeek","printDayOfWeek "+formatEEE1);



        return "("+simpleDateFormat.format(date)+")";
    }

}
