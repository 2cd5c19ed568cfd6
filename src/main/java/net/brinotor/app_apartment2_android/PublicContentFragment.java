/*
 * Shows the booking screen for one public facility: its name, the points it needs, a Base64 image,
 * a date picker and a three-column grid of hourly slots. The facility arrives as the "content"
 * argument. The ViewModel fetches the slots for the picked date, and pubObserver fills the grid
 * and the remaining-points label. Tapping a slot either books it through SetPublicTime or, for a
 * slot the user holds, asks for confirmation and runs CancelPublicTime. Both tasks call the same
 * server method with a different type flag and then ask the ViewModel to reload the date.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.PublicTimeRecyclerAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.PublicListBean;
import net.brinotor.app_apartment2_android.bean.PublicTimeBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PublicContentFragment extends Fragment implements View.OnClickListener, PublicTimeRecyclerAdapter.AdapterCallback, DatePicker.OnDateChangedListener {

    private PublicContentViewModel mViewModel;
    private ServerAddress serverAddress = new ServerAddress();
    private PublicListBean.Content content = new PublicListBean.Content();
    private PublicTimeBean publicTimeBean = new PublicTimeBean();
    private PublicTimeRecyclerAdapter publicTimeRecyclerAdapter;

    private TextView tv_pb_name;
    private TextView tv_date_sel;
    private TextView tv_pf_coin;
    private TextView tv_remain_coin;
    private ImageView iv_pb;
    private DatePicker datePicker;
    private RecyclerView rv_time;
    private Button bt_booking;
    private Button bt_cancel;
    /**
     * Starts at the current day and only seeds the date label and the picker's initial value in
     * setView; later picks use their own Calendar.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Time text of the last tapped slot, in the form "09:00". Both booking tasks read it in
     * onPreExecute to build the start and end times.
     */
    String selTime = "";
    private UserBean.Content userBeanContent = new UserBean.Content();

    /**
     * Runs on the main thread for every slot list the ViewModel posts, including the first load
     * and each reload after a date change, booking or cancel.
     */
    final Observer<PublicTimeBean> pubObserver = new Observer<PublicTimeBean>() {
        @Override
        public void onChanged(PublicTimeBean publicTimeBean) {
            Log.d("Observer", "Observer onChanged " + publicTimeBean.getContent().size());
            try {
                // The remaining points are taken from the last slot entry. On an empty list,
                // get(0) throws, the catch swallows it, and the label keeps its previous text.
                int index = 0;
                if (publicTimeBean.getContent().size() > 0) {
                    index = publicTimeBean.getContent().size() - 1;
                }
                tv_remain_coin.setText("本月可用點數：" + publicTimeBean.getContent().get(index).getRemainCoin());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is created on the first data, because setRecyclerView attached a null
            // adapter. Later lists are pushed into the same adapter so the grid is not rebuilt.
            if (rv_time.getAdapter() == null) {
                publicTimeRecyclerAdapter = new PublicTimeRecyclerAdapter(getActivity(), publicTimeBean.getContent(), PublicContentFragment.this);
                rv_time.setAdapter(publicTimeRecyclerAdapter);
            } else {
                publicTimeRecyclerAdapter.setData(publicTimeBean);
            }
        }
    };

    public static PublicContentFragment newInstance() {
        return new PublicContentFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_public_content, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userBeanContent = new LoginUtil(getContext()).getUserBeanContent();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, content stays the empty default Content, and the name, points and
            // image come from its unset fields.
            content = (PublicListBean.Content) bundle.getSerializable("content");
        }

        setToolBar();
        // setView must run before setRecyclerView and before the observer is attached, because
        // both use the views it looks up.
        setView();
        setRecyclerView();

        // setPublicContent has to come before getPublicTime. The first getPublicTime call starts
        // the fetch, which reads the facility and date stored here.
        mViewModel = ViewModelProviders.of(this).get(PublicContentViewModel.class);
        mViewModel.setPublicContent(content, getDateFromDatePicker(datePicker));
        // Observers tied to the fragment itself are removed, and the new one is bound to the view
        // lifecycle, so it is dropped when the view is destroyed and added again on recreation.
        mViewModel.getPublicTime().removeObservers(this);
        mViewModel.getPublicTime().observe(getViewLifecycleOwner(), pubObserver);
    }

    private void setView() {
        tv_pb_name = getView().findViewById(R.id.tv_pb_name);
        tv_date_sel = getView().findViewById(R.id.tv_date_sel);
        tv_pf_coin = getView().findViewById(R.id.tv_pf_coin);
        tv_remain_coin = getView().findViewById(R.id.tv_remain_coin);
        iv_pb = getView().findViewById(R.id.iv_pb);
        datePicker = getView().findViewById(R.id.datePicker);
        rv_time = getView().findViewById(R.id.rv_time);

        tv_pb_name.setText(content.getPfName());
        tv_pf_coin.setText(content.getPfName() + "需要點數：" + content.getPfCoin());

        // decodeToBitmap returns null when the picture data cannot be decoded, so Glide may
        // receive a null model here.
        Glide.with(getActivity())
                .load(decodeToBitmap(content.getPicData()))
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(iv_pb);

        tv_date_sel.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + printDayOfWeek(calendar));
        // Registers this fragment as the date listener. The month is passed 0-based, exactly as
        // Calendar holds it.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
    }

    private void setToolBar() {
        // requireNonNull throws if the hosting activity has no support action bar.
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle("公設預約-" + content.getPfName());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        }
    }

    private void setRecyclerView() {
        final GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rv_time.setLayoutManager(mGridLayoutManager);
        // publicTimeRecyclerAdapter is still null at this point; pubObserver creates and attaches
        // it once slots arrive.
        rv_time.setAdapter(publicTimeRecyclerAdapter);
    }

    @Override
    public void onSelected(PublicTimeBean.PublicTimeContentBean publicTimeBean, int pos) {

    }

    @Override
    public void onClickCallback(PublicTimeBean.PublicTimeContentBean timeBean, int pos) {
        // Must be set before either task starts, since their onPreExecute reads selTime on the
        // main thread.
        selTime = timeBean.getTimeStr();

        // A use status of "0" together with a sa status of "T" opens the cancel dialog. A use
        // status of "0" with any other sa status does nothing. Any use status other than "0" books
        // the slot straight away, without a dialog.
        if (timeBean.getUseStatus().equals("0")) {
            if (timeBean.getSaUseStatus().equals("T")) {
                showCancelDialog("是否要取消預約此時段 \n" + getDateFromDatePicker(datePicker, "yyyy-MM-dd") + " " + timeBean.getTimeStr());
            }
        } else {
            new SetPublicTime().execute();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.d("onDateChanged", "onDateChanged:" + year + "-" + monthOfYear + "-" + dayOfMonth);
        // DatePicker months are 0-based, so monthOfYear 2 and day 5 become "-03-05 00:00:00". The
        // ViewModel waits 500 ms before fetching, so fast scrolling through dates leads to one
        // request.
        mViewModel.reflashPublicTimeByDate(year + "-" + String.format(Locale.TAIWAN, "%02d", (monthOfYear + 1)) + "-" + String.format(Locale.TAIWAN, "%02d", (dayOfMonth)) + " 00:00:00");
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        tv_date_sel.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + printDayOfWeek(c));
    }

    /**
     * Cancels the booking of the selected slot for the picked date, then reloads the slots. The
     * fields are filled on the main thread and read by the background call.
     */
    private class CancelPublicTime extends AsyncTask<Void, Integer, String> {
        MessageBean messageBean;
        String date = "";
        String stime = "";
        String etime = "";

        @Override
        protected void onPreExecute() {
            try {
                date = getDateFromDatePicker(datePicker, "yyyy-MM-dd");
                // The slot is taken as one hour long: "09:00" gives a start of "09:00:00" and an
                // end of "10:00:00". If selTime has no number before ":", the catch leaves etime
                // as "".
                stime = selTime + ":00";
                String timeHH = selTime.split(":")[0];
                int H = Integer.parseInt(timeHH) + 1;
                etime = String.format(Locale.TAIWAN, "%02d", (H)) + ":00:00";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Same server method as booking; the trailing type=1 marks the request as a
                // cancel, where SetPublicTime sends type=0.
                String urlStr = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_facility_add&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type() + "&order_stime=" + date + " " + stime + "&order_etime=" + date + " " + etime + "&order_date=" + date + " " + "00:00:00&order_memo=&pf_no=" + content.getPfNo() + "&sa_no=" + userBeanContent.getSaNo() + "&type=1";

                URL url = new URL(urlStr);

                // The custom interceptor is set to three attempts 3000 ms apart, on top of
                // OkHttp's own connection retry and 30-second timeouts.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//重連次數
                        .retryInterval(3000)//重連間隔時間(ms)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//錯誤重連
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SetPublicTime", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);

                // Runs synchronously on the AsyncTask worker thread, through the Firebase
                // Performance wrapper so the call is traced.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String result = response.body().string();
                Log.d("SetPublicTime", result);

                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() {
                }.getType();
                // Stored in a field so onPostExecute can read it on the main thread. It stays null
                // when the request or parsing throws.
                messageBean = gson.fromJson(result, type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Returns without touching the UI or ViewModel once the fragment is detached.
            if (getContext() == null) return;
            // Shows the server's message only when the status is not "1". The slots are reloaded
            // in every case, including after a failed request.
            if (messageBean != null && !messageBean.getStatus().equals("1")) {
                Toast.makeText(getContext(), "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
            }
            mViewModel.reflashPublicTimeByDate(getDateFromDatePicker(datePicker));
        }
    }

    /**
     * Books the selected one-hour slot for the picked date. The time fields are built exactly as
     * in CancelPublicTime.
     */
    private class SetPublicTime extends AsyncTask<Void, Integer, String> {
        MessageBean messageBean;
        String date = "";
        String stime = "";
        String etime = "";

        @Override
        protected void onPreExecute() {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
                date = getDateFromDatePicker(datePicker, "yyyy-MM-dd");
                stime = selTime + ":00";
                String timeHH = selTime.split(":")[0];
                int H = Integer.parseInt(timeHH) + 1;
                etime = String.format(Locale.TAIWAN, "%02d", (H)) + ":00:00";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String urlStr = new ServerAddress().getServer() + "/Wisdomoflife_app_Web/Public_facilityAction.do?method=Public_facility_add&login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&login_type=" + serverAddress.getLogin_type() + "&order_stime=" + date + " " + stime + "&order_etime=" + date + " " + etime + "&order_date=" + date + " " + "00:00:00&order_memo=&pf_no=" + content.getPfNo() + "&sa_no=" + userBeanContent.getSaNo() + "&type=0";

                URL url = new URL(urlStr);

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)//重連次數
                        .retryInterval(3000)//重連間隔時間(ms)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)//錯誤重連
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("SetPublicTime", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String result = response.body().string();
                Log.d("SetPublicTime", result);

                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() {
                }.getType();
                messageBean = gson.fromJson(result, type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (getContext() == null) return;
            // On status "1" it confirms the booking and reloads the slots. Any other status only
            // shows the server message, and a failed request shows nothing.
            if (messageBean != null && messageBean.getStatus().equals("1")) {
                Toast.makeText(getContext(), "公設預約成功", Toast.LENGTH_SHORT).show();
                mViewModel.reflashPublicTimeByDate(getDateFromDatePicker(datePicker));
            } else if (messageBean != null) {
                Toast.makeText(getContext(), "" + messageBean.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both buttons only close the dialog.
     */
    private void showMsgDialog(String msg) {
        AlertDialog.Builder msgDialog =
                new AlertDialog.Builder(getActivity());
        msgDialog.setTitle("提示訊息");
        msgDialog.setMessage(msg);

        msgDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        msgDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        msgDialog.create().show();
    }

    private void showCancelDialog(String msg) {
        AlertDialog.Builder msgDialog =
                new AlertDialog.Builder(getActivity());
        msgDialog.setTitle("提示訊息");
        msgDialog.setMessage(msg);

        // Starts the cancel task for the slot held in selTime.
        msgDialog.setPositiveButton("取消預約", (dialog, which) -> {
            new CancelPublicTime().execute();
        });
        msgDialog.setNegativeButton("關閉", (dialog, which) -> {
        });

        msgDialog.create().show();
    }

    /**
     * 把DATEPICKER的值轉成日期字串
     */
    public String getDateFromDatePicker(DatePicker datePicker, String formatStr) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        // Calendar.getInstance keeps the current time of day, so the HH:mm:ss part in the
        // one-argument version is the current clock time, not midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.TAIWAN);
        Log.d("getDateFromDatePicker", "getDateFromDatePicker:" + sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    /**
     * Used for the ViewModel's initial date and the reloads after booking or cancelling. Its time
     * part is the current clock time, unlike the " 00:00:00" that onDateChanged sends.
     */
    public String getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        Log.d("getDateFromDatePicker", "getDateFromDatePicker:" + sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep a
     * destroyed fragment in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PublicContentFragment> mOuter;

        public MyHandler(PublicContentFragment activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PublicContentFragment outer = mOuter.get();
            switch (msg.what) {
            }
        }
    }

    private Bitmap decodeToBitmap(String strData) {

        try {
            // Strips a PNG data-URI prefix before decoding. Bad Base64 or null input is caught and
            // gives null, and bytes BitmapFactory cannot read also give null.
            String str = strData.replace("data:image/png;base64,", "");
            byte[] decodedString = Base64.decode(str, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the abbreviated weekday in Taiwan locale inside parentheses, for the date label.
     * format1 is only used for the log line.
     */
    private String printDayOfWeek(Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat format;
        format = new SimpleDateFormat("EEE", Locale.TAIWAN);//星期
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分 EEE", Locale.TAIWAN);//xxxx年xx月xx日 xx时xx分 星期
        Log.d("printDayOfWeek", "printDayOfWeek " + format1.format(date));

        return "(" + format.format(date) + ")";
    }
}
