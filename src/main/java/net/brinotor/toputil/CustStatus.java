/*
 * Fetches a customer record for this device from a remote status endpoint, keyed by the device MAC
 * address. GetCustStatus stores the context and callback, then starts an AsyncTask whose
 * background step issues the HTTP GET and parses the JSON into the shared custBean field. The
 * post-execute step then runs on the main thread and hands that bean and the MAC to the callback.
 * When a request fails, the failure is only logged and no callback is made.
 */
package net.brinotor.toputil;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.brinotor.toputil.utils.MacAddress;
import net.brinotor.toputil.utils.MyOkHttpRetryInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustStatus {

    private Context context;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute afterwards.
     */
    private CustBean custBean;

    private CustCallback custCallback;

    private String serverAddr = "http://service.example:82";

    private MacAddress macAddress;

    /**
     * Each call replaces the stored context and callback and starts a separate request, so
     * overlapping calls share one custBean field.
     */
    public void GetCustStatus(Context context, CustCallback custCallback) {
        this.context = context;
        this.custCallback = custCallback;
        macAddress = new MacAddress(context);
        new GetCust().execute();
    }

    public interface CustCallback {
        public void onResult(CustBean custBean, String mac);
    }

    private class GetCust extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The MAC is colon-free lower-case hex from getMacATV, appended as the last path
                // segment.
                String queryUrl = serverAddr + "/partner/piliGetStatus/" + macAddress.getMacATV();


                URL url = new URL(queryUrl);

                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000L)
                        .build();

                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                Log.d("GetCust", url + "");
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = client.newCall(request).execute();
                // The body is parsed regardless of the HTTP status code.
                String result = response.body().string();

                Log.d("GetCust", result);

                Gson gson = new Gson();
                Type userListType = new TypeToken<CustBean>() {
                }.getType();

                // Gson yields null for an empty body, which onPostExecute treats as no result.
                custBean = gson.fromJson(result, userListType);


                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success")) {
                if (custBean != null) {
                    Log.d("GetVisitorsList", "getCustno：" + custBean.getCustno());

                    // getMacATV is evaluated again here rather than reusing the value from the
                    // URL.
                    custCallback.onResult(custBean, macAddress.getMacATV());
                }
            }
        }
    }


}
