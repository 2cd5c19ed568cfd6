/*
 * Asks the server to start a password reset for a phone number and shows the server's reply in a
 * dialog. A click on the confirm button runs GetPWd. Its onPreExecute locks the button and reads
 * the phone on the main thread, and doInBackground sends the request and parses the reply into the
 * activity's userBean field. onPostExecute unlocks the button and calls showMsgDialog, whose OK
 * button closes the activity only when the status is "1".
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ForgetPwdActivity extends AppCompatActivity implements View.OnClickListener {

    EditText et_phone;
    Button bt_confirm;
    UserBean userBean;
    ProgressBar pb_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        setView();
    }

    private void setView() {
        et_phone = findViewById(R.id.et_phone);
        bt_confirm = findViewById(R.id.bt_confirm);
        pb_loading = findViewById(R.id.pb_loading);
        bt_confirm.setOnClickListener(this);
        // Tints the button background by multiplying it with the given ARGB colour.
        bt_confirm.getBackground().setColorFilter(0xff0077af, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_confirm:
                // Each click starts a new task; because onPreExecute disables the button at once,
                // a second request cannot start while one is running.
                new GetPWd().execute();
                break;
        }
    }

    private void showMsgDialog(final String status, String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgetPwdActivity.this);
        alertDialogBuilder.setTitle("提示訊息");
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only status "1" closes the screen on OK; any other status, including the local
                // "0", leaves it open for another try.
                if (status.equals("1"))
                    finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private class GetPWd extends AsyncTask<Void, Integer, String> {

        String phone = "";

        @Override
        protected void onPreExecute() {
            bt_confirm.setEnabled(false);
            pb_loading.setVisibility(View.VISIBLE);
            // The text is read here because views must be touched on the main thread, not in
            // doInBackground.
            phone = et_phone.getText().toString();
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                ServerAddress serverAddress = new ServerAddress();
                // The phone is URL-encoded as UTF-8 so spaces or symbols cannot break the query
                // string.
                String address = serverAddress.getServer()+"/Wisdomoflife_app_Web/AnnouncementAction.do?method=forget_password&forget_phone="+URLEncoder.encode(phone, "UTF-8");

                URL url = new URL(address);

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Log.d("GetLogin", url + "");
                // A Request built with no method set is sent as a GET.
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Call call = client.newCall(request);
                Response response = FirebasePerfOkHttpClient.execute(call);
                String s = response.body().string();
                Log.d("GetLogin", s);
                Gson gson = new Gson();
                Type type = new TypeToken<UserBean>() {
                }.getType();

                // On any exception the catch returns "error" without assigning, so userBean keeps
                // its previous value, which is null on the first attempt.
                userBean = gson.fromJson(s, type);

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bt_confirm.setEnabled(true);
            pb_loading.setVisibility(View.GONE);
            // The result string is ignored; the dialog depends only on whether a reply was parsed.
            if (userBean != null) {
                showMsgDialog(userBean.getStatus(),userBean.getMessage());
            }else {
                // Status "0" makes the dialog keep the screen open.
                showMsgDialog("0","發送失敗請稍後再試！");
            }
        }
    }
}
