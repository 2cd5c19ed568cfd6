/*
 * Shows the replies to one board message as an overlay that animates in over a background view.
 * The message comes from the fragment arguments under "content". MessageReplyViewModel loads its
 * replies, and pubObserver feeds them to the RecyclerView adapter. Sending a reply runs SendMsg,
 * which submits the text with the user's credentials and asks the view model to reload on status
 * "1". Deleting goes from the adapter's onClickCallback through a confirmation dialog to the view
 * model. Tapping the background or pressing back plays the exit animation and pops the back stack
 * when it ends.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.MessageReplyRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.MessageReplyBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageReplyFragment extends Fragment implements View.OnClickListener, MessageReplyRecyclerViewAdapter.AdapterCallback {

    private MessageReplyRecyclerViewAdapter adapter;

    private View view_bg;
    private RecyclerView rv_content;
    private TextView tv_title;
    private ImageButton ib_good;
    private EditText et_msg;
    private Button bt_send;
    private View view_up;
    private View group_view;
    private TextView tv_noreply;
    private ProgressBar pb_loading;
    /**
     * Defaults to an empty bean and is replaced in onActivityCreated only when arguments are
     * present.
     */
    private MessageContentBean content=new MessageContentBean();
    /**
     * Used only at setup, where its initial content list is handed to the adapter before any data
     * arrives.
     */
    private MessageReplyBean replyBean = new MessageReplyBean();
    private ServerAddress serverAddress = new ServerAddress();

    private MessageReplyViewModel mViewModel;

    /**
     * Sets no arguments, so unless the caller adds the "content" argument the screen uses an empty
     * MessageContentBean.
     */
    public static MessageReplyFragment newInstance() {
        return new MessageReplyFragment();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_message_reply, container, false);
        // Runs before setView because it also caches view_bg and group_view, and setView registers
        // the click listener on view_bg.
        startAnim(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pan mode shifts the window when the keyboard opens instead of resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Bundle bundle = getArguments();
        if (bundle!=null){
            content=(MessageContentBean) (bundle.getSerializable("content"));
        }
        // Must follow the argument read, since it sets the title from content.
        setView();

        // The adapter starts from the empty initial list and is attached to the RecyclerView only
        // in the first onChanged.
        adapter = new MessageReplyRecyclerViewAdapter(getContext(),replyBean.getContent(),this);
        mViewModel = ViewModelProviders.of(this).get(MessageReplyViewModel.class);
        // Observers bound to the fragment itself are dropped, then pubObserver is bound to the
        // view lifecycle so it detaches when the view is destroyed.
        mViewModel.getData(content).removeObservers(this);
        mViewModel.getData(content).observe(this.getViewLifecycleOwner(), pubObserver);
        rv_content.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_content.setHasFixedSize(true);
        rv_content.setItemAnimator(new DefaultItemAnimator());

    }

    /**
     * 啟動UI動畫
     */
    private void startAnim(@NonNull View v){
        view_bg =v.findViewById(R.id.view_bg);
        group_view=v.findViewById(R.id.group_view);
        // The background fades in while group_view plays enter_from_button.
        Animation animIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.anim_fade_in);
        Animation animGroup = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.enter_from_button);
        view_bg.startAnimation(animIn);
        group_view.startAnimation(animGroup);
    }

    /**
     * 反向啟動UI動畫
     */
    private void backAnim(){
        Animation animIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.anim_fade_out);
        Animation animGroup = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.exit_to_button);
        animGroup.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Popping only when the panel's exit animation ends keeps the fragment on screen
                // until the animation finishes.
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view_bg.startAnimation(animIn);
        group_view.startAnimation(animGroup);
        // The background is hidden at once rather than waiting for its fade to finish.
        view_bg.setVisibility(View.INVISIBLE);
    }

    /**
     * 設定元件
     */
    private void setView(){
        // getView() is non-null here because setView runs from onActivityCreated, after
        // onCreateView has returned the layout.
        rv_content = getView().findViewById(R.id.rv_content);
        tv_title = getView().findViewById(R.id.tv_title);
        ib_good = getView().findViewById(R.id.ib_good);
        et_msg = getView().findViewById(R.id.et_msg);
        bt_send = getView().findViewById(R.id.bt_send);
        tv_noreply = getView().findViewById(R.id.tv_noreply);
        pb_loading=getView().findViewById(R.id.pb_loading);
        view_bg.setOnClickListener(this);
        ib_good.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        tv_title.setText(content.getMsgTitle());
        // Stays visible until pubObserver receives the first result.
        pb_loading.setVisibility(View.VISIBLE);
        et_msg.requestFocus();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_bg:
                backAnim();
                break;
            case R.id.bt_send:
                // Requires at least two characters; a single character is ignored without
                // feedback.
                if (et_msg.getText().length() > 1) {
                    new SendMsg().execute();
                }
                break;

        }
    }


    @Override
    public void onClickCallback(MessageReplyBean.Content content, int position, String method) {
        // Only the "DELETE" method is handled; the reply number is passed on as a string.
        if (method.equals("DELETE")){
            showDelCheckDialog("您是否確認要刪除這一則回覆留言？", String.valueOf(content.getReNo()));
        }
    }

    @Override
    public void onSelected(MessageReplyBean.Content content, int position) {

    }

    //Life Cycle
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null){
            return;
        }
        // The root view must hold focus in touch mode to receive key events for the listener
        // below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {

            // Matching only ACTION_UP makes one press run backAnim once, and returning true keeps
            // the activity from also handling back.
            if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                // handle back button's click listener
                backAnim();
                return true;
            }
            return false;
        });

    }


    //Observer
    private final Observer<MessageReplyBean> pubObserver = new Observer<MessageReplyBean>() {
        @Override
        public void onChanged(@Nullable MessageReplyBean replyBeans) {
            Log.d("Observer", "Observer onChanged "+(replyBeans!=null?replyBeans.getContent().size():0));
            // Hides the spinner on every update, including later reloads.
            pb_loading.setVisibility(View.GONE);
            adapter.setData(replyBeans);
            // Attached only on the first update, so the list stays empty until data exists.
            if (rv_content.getAdapter()==null) {
                rv_content.setAdapter(adapter);
            }
            // An empty reply list shows the no-reply label; INVISIBLE keeps the label's space in
            // the layout.
            if (replyBeans.getContent().size() <=0){
                //無留言
                tv_noreply.setVisibility(View.VISIBLE);

            }else{
                tv_noreply.setVisibility(View.INVISIBLE);
            }
            // Each update scrolls back to the first row.
            rv_content.smoothScrollToPosition(0);
        }
    };



    private class SendMsg extends AsyncTask<Void,Integer,String> {
        private UserBean.Content userBeanContent = new UserBean.Content();
        /**
         * Stays null if doInBackground throws before parsing, so onPostExecute then skips the
         * reload.
         */
        MessageBean messageBean;
        String msg = "";
        @Override
        protected void onPreExecute() {
            // The text is read on the main thread before the worker starts, and the button is
            // disabled so no second send starts while this one runs.
            msg = et_msg.getText().toString();
            bt_send.setEnabled(false);
            userBeanContent=new LoginUtil(getContext()).getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // The reply text is URL-encoded as UTF-8; the message number comes from the
                // content passed in the arguments.
                String urlStr=serverAddress.getServer()

                        +"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_Addreply"
                        +"&login_sub_account="+ PostQuery.enc(userBeanContent.getSaMobile())
                        +"&login_sub_password="+ PostQuery.enc(userBeanContent.getSaPassword())
                        +"&login_type="+serverAddress.getLogin_type()
                        +"&sa_no="+userBeanContent.getSaNo()
                        +"&message_no="+content.getMsgNo()
                        +"&message_str="+URLEncoder.encode(msg, "UTF-8")
                        ;

                URL url = new URL(urlStr);
                // Retries less than the board tasks: execution count 2 with a retry interval of
                // 1000.
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(2).retryInterval(1000).build();
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(myOkHttpRetryInterceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                Log.d("SendMsg",""+url.getPath());

                Request request = PostQuery.of(url);

                Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                String s = response.body().string();
                Log.d("SendMsg",s);
                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>(){}.getType();
                messageBean = gson.fromJson(s,type);
                return "success";
            }catch (Exception e){
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(messageBean!=null){
                // On status "1" the view model reloads the replies and the input is cleared; any
                // other result keeps the typed text.
                if (messageBean.getStatus().equals("1")) {
                    mViewModel.reflashData();
                    et_msg.setText("");
                }
            }
            // Re-enabled whatever the outcome so the user can try again.
            bt_send.setEnabled(true);
            et_msg.clearFocus();
        }
    }

    /**
     * 詢問刪除評論視窗
     */
    private void showDelCheckDialog(String message,String no) {
        // Confirming passes the reply number to the view model's delReplyMessage; cancel only
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("提示訊息");
        dialog.setMessage(message);
        dialog.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mViewModel.delReplyMessage(no);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

}
