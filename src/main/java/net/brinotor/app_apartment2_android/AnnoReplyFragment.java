/*
 * Shows the reply thread of one announcement and lets the user post a reply to it. The
 * announcement arrives as the "content" argument. AnnoReplyViewModel loads the replies and pushes
 * them through LiveData to pubObserver, which feeds MessageReplyRecyclerViewAdapter. Sending runs
 * the SendMsg task. On status "1" that task asks the view model to reload, so the new reply comes
 * back through the same observer. The panel fades and slides in when created, and tapping the
 * background or pressing back plays the exit animation before popping the back stack.
 */
package net.brinotor.app_apartment2_android;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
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
import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.MessageReplyBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnnoReplyFragment extends Fragment implements View.OnClickListener, MessageReplyRecyclerViewAdapter.AdapterCallback {

    private AnnoReplyViewModel mViewModel;
    private View view_bg;

    /**
     * Starts as an empty Content, so setView has an object to read when no arguments were
     * supplied.
     */
    private AnnouncementBean.Content content = new AnnouncementBean.Content();
    /**
     * Only its content list is used, to seed the adapter before the first load. Loaded data
     * reaches the adapter through pubObserver's own parameter instead.
     */
    private MessageReplyBean replyBean = new MessageReplyBean();

    private RecyclerView rv_content;
    private MessageReplyRecyclerViewAdapter adapter;

    private View view_up, group_view;
    private TextView tv_title, tv_noreply;
    private EditText et_msg;
    private ImageButton ib_good;
    private Button bt_send;

    private ServerAddress serverAddress = new ServerAddress();

    public static AnnoReplyFragment newInstance() {
        return new AnnoReplyFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The enter animation starts on the freshly inflated view because getView() is not yet set
        // during onCreateView.
        View view = inflater.inflate(R.layout.fragment_message_reply, container, false);
        startAnim(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ADJUST_PAN pans the window rather than resizing it when the keyboard opens, keeping the
        // message field in view.
        getActivity().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            content = (AnnouncementBean.Content) bundle.getSerializable("content");
        }
        // setView reads getView(), which only exists after onCreateView has returned.
        setView();
        // The adapter must exist before the observer is registered, since every onChanged call
        // goes straight to adapter.setData.
        adapter = new MessageReplyRecyclerViewAdapter(getContext(), replyBean.getContent(), this);

        // The view model is scoped to this fragment. getData starts a load only on its first call
        // and returns the same LiveData afterwards.
        mViewModel = ViewModelProviders.of(this).get(AnnoReplyViewModel.class);
        // Dropping this fragment's earlier observers first keeps a repeated onActivityCreated from
        // stacking duplicate observers on the shared LiveData.
        mViewModel.getData(content).removeObservers(this);
        mViewModel.getData(content).observe(this, pubObserver);

        rv_content.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself.
        rv_content.setHasFixedSize(true);
        rv_content.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The background fades in while the content group slides up from the bottom. Both animations
     * are loaded with the application context.
     */
    private void startAnim(View view) {
        view_bg = view.findViewById(R.id.view_bg);
        group_view = view.findViewById(R.id.group_view);
        Animation fade_in_anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.anim_fade_in);
        Animation enter_from_button_anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.enter_from_button);
        view_bg.startAnimation(fade_in_anim);
        group_view.startAnimation(enter_from_button_anim);
    }

    /**
     * The exit animation attaches a listener, so the fragment is popped only after the slide-out
     * finishes.
     */
    private void backAnim() {
        Animation fade_out_anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.anim_fade_out);
        Animation exit_to_button_anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.exit_to_button);
        exit_to_button_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Popping at animation end removes this fragment and returns to whatever was below
                // it on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view_bg.startAnimation(fade_out_anim);
        group_view.startAnimation(exit_to_button_anim);
        view_bg.setVisibility(View.INVISIBLE);
    }

    private void setView() {
        view_bg = getView().findViewById(R.id.view_bg);
        rv_content = getView().findViewById(R.id.rv_content);
        tv_title = getView().findViewById(R.id.tv_title);
        ib_good = getView().findViewById(R.id.ib_good);
        et_msg = getView().findViewById(R.id.et_msg);
        bt_send = getView().findViewById(R.id.bt_send);
        tv_noreply = getView().findViewById(R.id.tv_noreply);

        view_bg.setOnClickListener(this);
        ib_good.setOnClickListener(this);
        bt_send.setOnClickListener(this);

        // The title comes from the announcement argument, or from the default empty Content when
        // none was given.
        tv_title.setText(content.getTitle());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_send:
                // Only the raw length is checked, so a message of just spaces is still sent.
                if (et_msg.getText().length() > 0) {
                    // A new task is needed for each tap because an AsyncTask can execute only
                    // once. The task disables bt_send in onPreExecute until it finishes.
                    new SendMsg().execute();
                } else {
                    // Tells the user to type a message first.
                    Toast.makeText(getContext(), "請輸入留言內容", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.view_bg:
                backAnim();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        // The root view must be focusable and focused to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key-up and consumed by returning true, so the activity does
                // not also pop the fragment without the animation. Other keys return false and
                // pass through.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        backAnim();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onSelected(MessageReplyBean.Content content, int position) {

    }

    @Override
    public void onClickCallback(MessageReplyBean.Content content, int position, String reply) {
    }

    /**
     * onPreExecute collects the text and stored login on the UI thread. doInBackground does the
     * network call off it. onPostExecute updates the views back on the UI thread.
     */
    private class SendMsg extends AsyncTask<Void, Integer, String> {
        String title = "";
        String msg = "";
        UserBean.Content userBeanContent = new UserBean.Content();

        /**
         * Stays null when the request or parsing throws. onPostExecute treats that the same as a
         * send that did not succeed.
         */
        MessageBean messageBean;

        @Override
        protected void onPreExecute() {
            msg = et_msg.getText().toString();
            bt_send.setEnabled(false);
            userBeanContent = new LoginUtil(getContext())
                    .getUserBeanContent();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The message is URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c". The account
                // and password go through PostQuery.enc, while sa_no and ann_no are inserted
                // as-is.
                String addresss = serverAddress.getServer() +
                        "/Wisdomoflife_app_Web/message_boardAction.do?method=Ann_Addreply&" +
                        "login_sub_account=" + PostQuery.enc(userBeanContent.getSaMobile()) + "&" +
                        "login_sub_password=" + PostQuery.enc(userBeanContent.getSaPassword()) + "&" +
                        "login_type=" + serverAddress.getLogin_type() + "&" +
                        "sa_no=" + userBeanContent.getSaNo() + "&" +
                        "ann_no=" + content.getAnnNo() + "&" +
                        "message_str=" + URLEncoder.encode(msg, "UTF-8");

                URL url = new URL(addresss);
                MyOkHttpRetryInterceptor myOkHttpRetryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                        .executionCount(3)
                        .retryInterval(3000)
                        .build();
                // A new client and retry interceptor are built for each send, with 30-second
                // connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(myOkHttpRetryInterceptor)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // the query carries the login password, so only host and path are logged
                Log.d("SendMsg", url.getHost() + url.getPath());
                Request request = PostQuery.of(url);
                // Runs the call synchronously on this background thread, wrapped so Firebase
                // Performance records it.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Reads the whole body. An IOException here falls into the catch and leaves
                // messageBean null.
                String responseData = response.body().string();

                Log.d("SendMsg", responseData);
                Type type = new TypeToken<MessageBean>() {}.getType();
                messageBean = new Gson().fromJson(responseData, type);

                // The returned string is ignored by onPostExecute, which decides by messageBean
                // alone.
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (messageBean != null) {
                // The input is cleared only on status "1", so the typed text survives a failed
                // send. The reload delivers the new reply through pubObserver.
                if (messageBean.getStatus().equals("1")) {
                    mViewModel.reflashData();
                    et_msg.setText("");
                }
            }
            // The button is re-enabled whatever the outcome, allowing a retry.
            bt_send.setEnabled(true);
        }
    }

    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    };

    /**
     * Each delivered bean replaces the adapter's data. The adapter is attached on the first
     * delivery only, and later deliveries reuse it. The list then scrolls back to the top.
     */
    private final Observer<MessageReplyBean> pubObserver = new Observer<MessageReplyBean>() {
        @Override
        public void onChanged(MessageReplyBean replyBean) {
            // The log guards against null, but the lines after it read replyBean directly.
            Log.d("Observer", "Observer onChanged " + (replyBean != null ? replyBean.getContent().size() : 0));
            adapter.setData(replyBean);
            if (rv_content.getAdapter() == null) {
                rv_content.setAdapter(adapter);
            }

            // An empty reply list shows the "no reply" text. INVISIBLE rather than GONE keeps that
            // text's layout space when there are replies.
            if (replyBean.getContent().size() <= 0) {
                tv_noreply.setVisibility(View.VISIBLE);
            } else {
                tv_noreply.setVisibility(View.INVISIBLE);
            }
            rv_content.smoothScrollToPosition(0);
        }
    };
}
