/*
 * Shows a scrolling list of message-board posts and lets the user write a new post with an
 * optional gallery picture. The list data comes from MessageBoardViewModel LiveData into
 * pubObserver, which fills the adapter, and scrolling to the bottom asks the ViewModel for more.
 * Sending is a two-step chain: PostImg uploads the Base64 picture held in selImage and stores the
 * returned number in pictureNo. On success it starts SendMsg, which posts the title, message and
 * pictureNo and then resets the form. The upload step runs before every send, even when no picture
 * was picked. Taps on list items open the reply screen or the image viewer, like a post, or ask
 * before deleting it.
 */
package net.brinotor.app_apartment2_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.brinotor.app_apartment2_android.adapter.MessageBoardRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.MessageBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.MsgFormState;
import net.brinotor.app_apartment2_android.bean.PictureNoBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.utils.MyOkHttpRetryInterceptor;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the list adapter's item-click callback, as the click listener for the three buttons, and
 * as the callback that MsgPostFragment calls after it posts.
 */
public class MessageBoardFragment extends Fragment  implements  MessageBoardRecyclerViewAdapter.AdapterCallback, View.OnClickListener,MsgPostFragment.PostCallBack {
    private String TAG = "MessageBoardFragment";
    private MessageBoardViewModel mViewModel;
    private MessageBoardRecyclerViewAdapter adapter;
    private  View pb_loadMore;
    private RecyclerView rv_list;
    private EditText et_title,et_msg;
    private TextView tv_nodata;
    private Button bt_uppic,bt_send,bt_add_post;
    private ImageView iv_pic;
    private ProgressBar progressBar;
    //照相機頁面編號
    private int CAMERA_REQUEST_CODE=100;
    /**
     * Matched in onActivityResult to recognise the result of the gallery picker that
     * pickFromGallery starts.
     */
    private int GALLERY_REQUEST_CODE=200;
    private int POST_CODE=303;
    /**
     * Supplies only the initial content list for the adapter; later lists reach the adapter
     * through pubObserver, not through this field.
     */
    private MessageBean messageBean = new MessageBean();
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Base64 PNG of the picked picture, or "" when none is picked; bmpToBase64 sets it, PostImg
     * uploads it, and SendMsg clears it after each send.
     */
    private String selImage = "";
    /**
     * Cleared in PostImg.onPreExecute, filled from the upload response, then put into SendMsg's
     * request as pic_no.
     */
    private String pictureNo = "";
    /**
     * The stored login record; SendMsg reads the account, password and sa_no from it, so it must
     * be loaded before any send.
     */
    private UserBean.Content userBeanContent;

    public static MessageBoardFragment newInstance() {
        return new MessageBoardFragment();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messageboard, container, false);
        Log.d(TAG,"onCreateView()");
        // Binds the views and attaches the text watchers before mViewModel exists; the watchers
        // only reach the ViewModel when the text changes.
        setView(view);
        return view;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoginUtil loginUtil = new LoginUtil(getContext());
        // Loaded here, after the view is built, so it is in place before the user can press send.
        userBeanContent = loginUtil.getUserBeanContent();
        setToolBar();
        // Created before the observers are registered because pubObserver calls adapter.setData on
        // every delivery.
        adapter = new MessageBoardRecyclerViewAdapter(getContext(),messageBean.getContent(),this);
        mViewModel = new ViewModelProvider(this).get(MessageBoardViewModel.class);
        // Drops any observer tied to the fragment itself; the new ones below are tied to the view
        // lifecycle, so they stop when the view is destroyed.
        mViewModel.getPublicList().removeObservers(this);
        mViewModel.getPublicList().observe(getViewLifecycleOwner(), pubObserver);
        mViewModel.getMsgFormState().observe(getViewLifecycleOwner(),msgCheckObserver);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                Log.d("onScroll","正在滑 "+linearLayoutManager.findLastVisibleItemPosition()+
                        " "+ linearLayoutManager.getItemCount());
                // Loads the next page only when scrolling has stopped, the last item is visible
                // and no refresh is running. Example: with 20 rows, a last visible index of 19
                // equals 20-1. With no rows both sides are -1, so the load also fires. Any other
                // state change, such as a drag starting, hides the spinner instead.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount()-1 && mViewModel.isRefreshing() == false){
                    Log.d("onScroll","滑到底了");
                    mViewModel.load_msg();
                    pb_loadMore.setVisibility(View.VISIBLE);
                }else{
                    pb_loadMore.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
    }

    private void setList( MessageBean messageBean) {

    }

    //set message board view content
    private void setView(View view) {
        rv_list =  view.findViewById(R.id.rv_list);
        tv_nodata = view.findViewById(R.id.tv_nodata);
        et_title = view.findViewById(R.id.et_title);
        et_msg = view.findViewById(R.id.et_msg);
        bt_uppic = view.findViewById(R.id.bt_uppic);
        bt_send = view.findViewById(R.id.bt_send);
        iv_pic = view.findViewById(R.id.iv_pic);
        bt_add_post = view.findViewById(R.id.bt_add_post);
        progressBar = view.findViewById(R.id.progressBar);
        pb_loadMore = view.findViewById(R.id.view_load_more);
        // The three buttons share one listener, and onClick tells them apart by view id.
        bt_uppic.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        bt_add_post.setOnClickListener(this);
        setEdit();

    }
    //設置title
    private void setToolBar() {
        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or getSupportActionBar fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle("意見反應");
    }

    private void setEdit(){

        // One watcher serves both fields and always passes both texts, so the ViewModel checks the
        // whole form after each edit.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                mViewModel.msgDataChanged(et_title.getText().toString(),
                        et_msg.getText().toString());
            }
        };
        et_title.addTextChangedListener(afterTextChangedListener);

        et_msg.addTextChangedListener(afterTextChangedListener);

        // The keyboard's Done action on the message field acts like tapping send; returning false
        // leaves the action unconsumed, so the default handling still runs.
        et_msg.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    onClick(bt_send);//呼叫
                }
                return false;
            }
        });
    }

    //LiveData Observers
    private final Observer<MessageBean> pubObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(MessageBean messageBean) {
            Log.d("Observer","Observer onChanged "+ ((messageBean!=null) ? (messageBean.getContent().size()):0));
            // Replaces the adapter's data with the whole bean delivered by the ViewModel.
            adapter.setData(messageBean);

            // The adapter is attached on the first delivery only, which is also when the initial
            // progress bar is hidden; later deliveries reuse the attached adapter.
            if(rv_list.getAdapter() == null) {
                rv_list.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Shows the empty-state label when the list has no rows and hides it otherwise.
            if(rv_list.getAdapter().getItemCount() <= 0){
                tv_nodata.setVisibility(View.VISIBLE);
            } else {
                tv_nodata.setVisibility(View.GONE);
            }
            // Hides the load-more spinner, whether the scroll listener or a send showed it.
            pb_loadMore.setVisibility(View.GONE);
            // An isLoad of "0" marks a first page and scrolls to the top; any other value keeps
            // the position, so appended pages do not jump.
            if(messageBean.getIsLoad().equals("0")){ //first
                rv_list.smoothScrollToPosition(0);
            }

        }
    };

    //LiveData Observers
    private final Observer<MsgFormState> msgCheckObserver = new Observer<MsgFormState>() {
        @Override
        public void onChanged(MsgFormState msgFormState) {
            // A null form state is ignored, so the button and error state stay as they were.
            if (msgFormState == null) {
                return;
            }
            //Enables the send button if the user has entered all the data.
            bt_send.setEnabled(msgFormState.isDataValid());
            // Errors are string resource ids turned into text with getString; a null id means that
            // field has no error.
            if (msgFormState.getTitleError() != null) {
                et_title.setError(getString(msgFormState.getTitleError()));
            }
            if (msgFormState.getMsgError() != null) {
                et_msg.setError(getString(msgFormState.getMsgError()));
            }
        }
    };

    //一般按鈕
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_send:
                // Checks both fields again even though the ViewModel also controls whether the
                // button is enabled, because the keyboard Done action calls this directly.
                if(et_title.getText().length()>0 && et_msg.getText().length()>0) {
                    // Only PostImg starts here; it starts SendMsg itself once the upload succeeds.
                    new PostImg().execute(); //先上傳照片
                    hidekeyboard();
                    et_title.clearFocus();
                    // PostImg's failure path or the next list delivery in pubObserver hides this
                    // spinner again.
                    pb_loadMore.setVisibility(View.VISIBLE);
                    break;
                }else{
                    Toast.makeText(getContext(),"請輸入留言",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_uppic:
                pickFromGallery();
                break;
            case R.id.bt_add_post:
                // Opens the compose screen over the nav host; registering this fragment as the
                // callback lets postReturn refresh the list after a post.
                MsgPostFragment fragment = new MsgPostFragment();
                fragment.setPostCallBack(this);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.nav_host_fragment, fragment, "ADD_POST");
                // The back stack entry lets Back remove the added fragment and show the board
                // again.
                transaction.addToBackStack("HOME");
                transaction.setCustomAnimations(R.anim.enter_from_button, R.anim.exit_to_button,R.anim.enter_from_button, R.anim.exit_to_button);
                transaction.commit();
                break;
        }
    }

    //發文後的回調
    @Override
    public void postReturn(){
        Log.d(TAG,"postReturn");
        // Reloads the list after MsgPostFragment reports a new post.
        mViewModel.reflashData();
    }
    /*隱藏虛擬鍵盤*/
    private void hidekeyboard(){
        // getCurrentFocus can be null when no view has focus; the catch absorbs that and any other
        // failure, so a send never fails here.
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //item每個點擊事件
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onClickCallback(MessageContentBean messageContentBean, int position, String clickTag) {
        Log.d("setOnClickListener", "setOnClickListener: "+messageContentBean.getMsgTitle()+" "+position);
        // Tapping the row, the message icon or the count all open the reply screen with the item
        // passed as a Serializable argument.
        if(clickTag.equals("ROOT_VIEW")|| clickTag.equals("MSG_ICON") || clickTag.equals("MSG_COUNT")) {  //點圖示
            Bundle args = new Bundle();
            args.putSerializable("content", messageContentBean);
            Fragment fragment = new MessageReplyFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_host_fragment, fragment, "MESSAGE_CONTENT");
            transaction.addToBackStack("HOME");
            // Arguments are set before commit, which runs later, so the new fragment has them when
            // it is created.
            fragment.setArguments(args);
            transaction.commit();
        }else if(clickTag.equals("MSG_GOOD")){ //按讚
            mViewModel.setGood();

        }else if(clickTag.equals("PIC")){
            Bundle args = new Bundle();
            args.putSerializable("content", messageContentBean);
            Fragment fragment = new ImageViewerFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_host_fragment, fragment, "IMAGEVIEWER");
            transaction.addToBackStack("HOME");
            fragment.setArguments(args);
            transaction.commit();
        }else if(clickTag.equals("DELETE")){
            String message ="您是否確認要刪除這一則留言？";
            // The id is captured for the dialog, and the delete runs only if the user confirms
            // there.
            final String msgNo =  String.valueOf(messageContentBean.getMsgNo());
            showDelCheckDialog(message,msgNo);
        }
    }

    @Override
    public void onSelected(MessageContentBean messageContentBean, int position) {

    }

    /***********************************刪除留言視窗*******************************************
     *
     * */
    private  void showDelCheckDialog(String msg,final String MsgNo){
        android.app.AlertDialog.Builder builder  = new android.app.AlertDialog.Builder(getActivity()).setTitle("提示訊息").setMessage(msg);
        builder.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes through the ViewModel only after the user confirms; cancelling just
                // closes the dialog.
                mViewModel.delMessage(MsgNo);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }




    /*************************選取圖庫*******************************/
    private void pickFromGallery(){
        Intent intent= new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] types = {"image/jpeg","image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,types);
        // The result comes back to onActivityResult with GALLERY_REQUEST_CODE.
        startActivityForResult(intent,GALLERY_REQUEST_CODE);

    }
    //選取圖庫回呼
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code is ignored, so selImage keeps its earlier
        // value.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == GALLERY_REQUEST_CODE){
                //select image from gallery
                //獲取圖片路徑，
                Uri selectImage = data.getData();
                if (null != selectImage) {
                    Bitmap bitmap = null;
                    try {
                        // Decodes the image at full size through the content resolver; an
                        // IOException leaves selImage and the preview unchanged.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), selectImage);
                        bmpToBase64(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //獲取指定路徑的單位mb的圖片
    private Bitmap getResizedBitmap(String mFilePath){
        // The first pass reads only the image size without decoding any pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        //只讀文件，不解碼
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath,options);

        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int inSampleSize = 1;//設定解碼縮放值
        int width = 2048;
        // Halves the size until the width is at most 2048, doubling the sample size each time.
        // Example: 5000x3000 becomes 2500x1500 (sample size 2), then 1250x750 (sample size 4).
        while(outWidth > width){
            outWidth /= 2;
            outHeight/=2;
            inSampleSize *=2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(mFilePath,options);
        float scaleX = 1.0f;
        float scaleY;
        int imgW = 1024;
        // Scales the reduced width down to 1024 when it is wider; in the example 1024/1250 gives
        // 0.8192, and the height uses the same factor to keep the aspect ratio.
        if ( outWidth >  imgW){
            scaleX = (float)imgW /outWidth;
        }
        scaleY = scaleX;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX,scaleY);
        // Crops the decoded bitmap to the computed size and applies the matrix with filtering; in
        // the example that gives about 1024x614.
        Bitmap resultBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, outWidth,outHeight, matrix, true);

        return  resultBitmap;
    }

    private String bmpToBase64(Bitmap bitmap){
        // The preview shows the full picked bitmap, while only the downscaled copy is encoded.
        Glide.with(this).load(bitmap).transition(DrawableTransitionOptions.withCrossFade()).centerInside().into(iv_pic); //顯示圖片
        // Limits the longer side to 480 pixels before encoding, to keep the upload small.
        Bitmap subBitmap = reBitmapSize(bitmap,480);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();//io Stream
        // PNG is lossless, so the encoder ignores the quality value of 40.
        subBitmap.compress(Bitmap.CompressFormat.PNG,40,byteArrayOutputStream);
        byte [] bytes = byteArrayOutputStream.toByteArray();//casting byteArrayOutputStream to Byte Array
        // Base64.DEFAULT wraps the output with line breaks every 76 characters.
        String  encodedImage = Base64.encodeToString(bytes,Base64.DEFAULT);//進行轉換
        this.selImage = encodedImage;//保存編碼後的圖片資訊
        return encodedImage;
    }

    //縮小影像
    private Bitmap reBitmapSize(Bitmap bitmap, int newWidth){
        // Scales so that the longer side equals newWidth. Example: 4000x3000 with 480 gives a
        // ratio of 0.12 and a 480x360 result; 3000x4000 gives 360x480. A 480x480 image matches
        // none of the scaling branches and is returned unchanged.
        float ratio = 1.0f;
        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        // Images smaller than the limit on both sides are returned as they are.
        if(bmW < newWidth && bmH < newWidth){
            return bitmap;
        }
        if(bmW > bmH && bmW > newWidth){
            ratio = (float)newWidth/bmW;
        }else if(bmH > newWidth){
            ratio  = (float)newWidth/bmH;
        }else{
            return bitmap;
        }
        if(ratio>=1.0) return bitmap;
        int nw = (int)(bmW*ratio);
        int nh = (int)(bmH*ratio);
        // When rounding makes a side zero, the ratio is recomputed against 1024. Example: 10000x10
        // at 480 gives a height of 0; 1024/10000 then gives 1024x1.
        if(nw<=0 || nh<=0){
            if(bmW > bmH && bmW > newWidth){
                ratio = 1024.0f/bmW;
            }else if(bmH > newWidth){
                ratio  = 1024.0f/bmH;
            }
            nw = (int)(bmW*ratio);
            nh = (int)(bmH*ratio);
        }
        // Draws the whole source into the smaller ARGB_8888 bitmap; the null paint means no
        // filtering is applied while scaling.
        Bitmap bm = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        try {
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bmW, bmH),
                    new Rect(0, 0, nw, nh), null);
        }catch(Exception e){
            e.printStackTrace();

        }
        return bm;
    }

    /*送出留言*/
    @SuppressLint("StaticFieldLeak")
    private class SendMsg extends AsyncTask<Void,Integer,String> {

        /**
         * This task's own field, separate from the fragment's messageBean; it stays null when the
         * request or the parsing fails.
         */
        MessageBean messageBean;
        String title = "", msg ="";
        @Override
        protected void onPreExecute() {
            // The texts are read on the UI thread before the work starts, because doInBackground
            // must not touch views.
            title = et_title.getText().toString();
            msg = et_msg.getText().toString();
        }
        @Override
        protected String  doInBackground( Void... voids) {
            try {
                // Credentials go through PostQuery.enc, and the title and message are URL-encoded
                // as UTF-8; pic_no and sa_no are appended as they are, so with no picture the
                // query carries an empty pic_no.
                String url = serverAddress.getServer()+"/Wisdomoflife_app_Web/message_boardAction.do?method=Message_board_Add" +
                        "&login_sub_account="+PostQuery.enc(userBeanContent.getSaMobile())+
                        "&login_sub_password="+PostQuery.enc(userBeanContent.getSaPassword())+
                        "&login_type="+serverAddress.getLogin_type()+
                        "&messag_borad_title="+URLEncoder.encode(title,"UTF-8")+
                        "&messag_borad_str="+URLEncoder.encode(msg,"UTF-8")+
                        "&pic_no="+pictureNo+
                        "&sa_no="+userBeanContent.getSaNo();

                URL httpUrl = new URL(url);
                //設定連線次數及間隔時間
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();//最多retry3次,間隔三秒
                // Retries after connection failures and allows 30 seconds each for connecting and
                // reading.
                OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                        .addInterceptor(interceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();//設定連結超時30秒
                // the query carries the login password, so only the path is logged
                Log.d("SendMsg",httpUrl.toString().length()+" "+httpUrl.getPath());
                Request request = PostQuery.of(url);
                // Runs the call synchronously on the worker thread through Firebase Performance's
                // OkHttp wrapper, which records the request.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String msgStr = response.body().string();
                Log.d("SendMsg",msgStr);
                Gson gson = new Gson();//將json內容轉至MessageBean
                // Parses the reply as a MessageBean; whether the post was accepted is judged in
                // onPostExecute from its status.
                messageBean = gson.fromJson(msgStr,new TypeToken<MessageBean>(){}.getType()); //獲取json

                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected  void  onPostExecute( String s){
            super.onPostExecute(s);
            // Only a status of "1" clears the title and message; otherwise the text stays so the
            // user can send it again.
            if (messageBean!=null) {
                if (messageBean.getStatus().equals("1")) {

                    mViewModel.reflashData();
                    et_title.setText("");
                    et_msg.setText("");
                }
            }
            // Whatever the result, the picture preview and selImage are cleared and both buttons
            // are enabled again, undoing PostImg.onPreExecute.
            iv_pic.setImageResource(android.R.color.transparent);
            selImage = "";
            mViewModel.reflashData();
            bt_send.setEnabled(true);
            bt_uppic.setEnabled(true);
            et_title.clearFocus();
            et_msg.clearFocus();

        }

    }

    /*********************************上傳圖片*************************************************
     *
     *
     * */
    @SuppressLint("StaticFieldLeak")
    private class PostImg extends  AsyncTask<Void,Integer,String> {
        /**
         * Holds the parsed upload reply; it stays null until a response has been parsed.
         */
        PictureNoBean pictureNoBean;

        @Override
        protected void onPreExecute() {
            // Disables send and pick so that no second chain can start until SendMsg finishes or
            // the upload fails.
            bt_send.setEnabled(false);
            bt_uppic.setEnabled(false);
            // Cleared first so that a number from an earlier upload is never sent with this
            // message.
            pictureNo = "";
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                ServerAddress serverAddress = new ServerAddress();
                String url = serverAddress.getPic_server()+"/wisdomofilefePic";

                URL httpUrl = new URL(url);
                //設定連線次數及間隔時間
                MyOkHttpRetryInterceptor interceptor = new MyOkHttpRetryInterceptor.Builder().executionCount(3).retryInterval(3000).build();
                // A plain OkHttpClient, so OkHttp's default timeouts apply to this upload.
                OkHttpClient client = new OkHttpClient();
                Log.d("PostImg",httpUrl.toString().length()+" "+httpUrl);
                // The form field carries the Base64 text from selImage, which is an empty string
                // when no picture was picked.
                FormBody formBody = new FormBody.Builder().add("pic_no_str",selImage).build();//要上傳的參數 編碼好的照片
                Request request = new Request.Builder().url(url).addHeader("Content-Type","plain/text").post(formBody).build();//post 方式
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                String msgStr = response.body().string();
                Log.d("PostImg",msgStr);
                Gson gson = new Gson();//將json內容轉至PictureNoBean
                pictureNoBean = gson.fromJson(msgStr,new TypeToken<PictureNoBean>(){}.getType()); //獲取json
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }

        }

        @Override
        protected  void  onPostExecute( String s) {
            super.onPostExecute(s);
            if (s.equals("success")) {
                // The returned picture number is stored for SendMsg, which is started only on this
                // success path.
                pictureNo = pictureNoBean.getPictureno(); //返回圖片編號
                new SendMsg().execute();//呼叫
            }
            else{
                // On failure the UI returns to idle; the toast is shown only while the fragment is
                // attached, since getContext is null after it is detached.
                bt_send.setEnabled(true);
                bt_uppic.setEnabled(true);
                pb_loadMore.setVisibility(View.GONE);
                if (isAdded()) {
                    Toast.makeText(getContext(),"連線錯誤，請稍後再試!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
