/*
 * Shows the community announcement list for the logged-in user and routes every action on it.
 * onActivityCreated reads the user, builds the adapter and subscribes to the ViewModel's LiveData.
 * The observer attaches the adapter on the first delivery. Adapter clicks arrive as type strings
 * in onClickCallback and lead to a detail activity, an image viewer, a like request, or an
 * edit/delete dialog. AnnoPostFragment is opened for new or edited posts and calls back into
 * postReturn, which reloads the list. Pictures are shrunk by resizeBase64Image before they are
 * handed to another screen.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.brinotor.app_apartment2_android.adapter.AnnouncementRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.bean.MessageContentBean;
import net.brinotor.app_apartment2_android.bean.ServerAddress;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.ui.login.LoginUtil;

/**
 * Implements three callbacks: item clicks from the adapter, the bt_add_post button, and completion
 * from AnnoPostFragment.
 */
public class AnnouncementFragment extends Fragment implements AnnouncementRecyclerViewAdapter.AdapterCallback,
        View.OnClickListener, AnnoPostFragment.PostCallBack {

    private String TAG = "AnnouncementFragment";

    private AnnouncementViewModel mViewModel;
    private LoginUtil loginUtil;
    private RecyclerView rv_list;
    private TextView tv_nodata;
    private ProgressBar progressBar;
    private View view_ann_post;
    private Button bt_add_post;
    private Toolbar toolbar;


    /**
     * An empty bean whose content list seeds the adapter before the first server response arrives;
     * later data replaces it through adapter.setData in the observer.
     */
    private AnnouncementBean announcementBean = new AnnouncementBean();
    private AnnouncementRecyclerViewAdapter adapter;
    private ServerAddress serverAddress = new ServerAddress();
    /**
     * Replaced in onActivityCreated by the logged-in user; its user type controls the post area
     * and is passed to the adapter.
     */
    private UserBean.Content userBeanContent = new UserBean.Content();


    public static AnnouncementFragment newInstance() {
        return new AnnouncementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_announcement, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The login check and the user read must come before setView and the adapter, because both
        // call getUserType on userBeanContent.
        loginUtil = new LoginUtil(getContext());
        loginUtil.checkLogin();
        userBeanContent = loginUtil.getUserBeanContent();
        setToolBar();
        setView();
        // Built before the observer is registered because a retained ViewModel can deliver its
        // value at once, and pubObserver uses adapter; it is not attached to rv_list until that
        // first delivery.
        adapter = new AnnouncementRecyclerViewAdapter(getContext(), announcementBean.getContent(),
                userBeanContent.getUserType(), this, false);

        // Scoped to this fragment, so the ViewModel outlives view recreation and getPublicList
        // starts its fetch only the first time.
        mViewModel = new ViewModelProvider(this).get(AnnouncementViewModel.class);
        // Drops observers registered with the fragment itself as owner; the new one is bound to
        // the view lifecycle, so it stops when the view is destroyed.
        mViewModel.getPublicList().removeObservers(this);
        mViewModel.getPublicList().observe(getViewLifecycleOwner(), pubObserver);//viewModel監聽器

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv_list.setLayoutManager(layoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());

    }

    private void setView() {
        rv_list = getView().findViewById(R.id.rv_list);
        tv_nodata = getView().findViewById(R.id.tv_nodata);
        progressBar = getView().findViewById(R.id.progressBar);

        view_ann_post = getView().findViewById(R.id.view_ann_post);
        bt_add_post = getView().findViewById(R.id.bt_add_post);
        bt_add_post.setOnClickListener(this);

        // Only user type "M" sees the posting area; GetData uses the same "M" test to choose the
        // manage method.
        if (userBeanContent.getUserType().equals("M")) {
            view_ann_post.setVisibility(View.VISIBLE);
        } else {
            view_ann_post.setVisibility(View.GONE);
        }
    }

    private void setToolBar() {
        // The cast assumes an AppCompatActivity host with a support action bar; any other host
        // makes this throw.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle("社區公告");

    }


    @Override
    public void onClickCallback(AnnouncementBean.Content content, int position, String clickType) {
        Log.d("onClickCallback", position + " " + clickType);
        if (clickType.equals("ROOT_VIEW") || clickType.equals("MSG_COUNT") || clickType.equals("MSG_ICON")) {
            // The picture is shrunk and written back into this content object before it goes into
            // the Intent extras, which travel through a size-limited binder transaction; the
            // object keeps the shrunk picture afterwards.
            content.setPic(resizeBase64Image(content.getPic()));
            Intent intent = new Intent(getActivity(), AnnoMoreContentActivity.class);
            intent.putExtra("AnnouncementBean", content);
            getActivity().startActivity(intent);
        } else if (clickType.equals("GOOD_ICON")) {
            mViewModel.setGood(content);
        } else if (clickType.equals("PIC")) {
            // The viewer receives a new MessageContentBean that carries only the picture, under
            // the key "content".
            MessageContentBean mcb = new MessageContentBean();
            Bundle bundle = new Bundle();
            mcb.setPic(resizeBase64Image(content.getPic()));
            bundle.putSerializable("content", mcb);
            ImageViewerFragment imageViewerFragment = new ImageViewerFragment();

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The viewer is added rather than replaced, so the list stays underneath and Back pops
            // the viewer off the "HOME" back-stack entry.
            transaction.add(R.id.nav_host_fragment, imageViewerFragment, "IMAGEVIEWER");
            transaction.addToBackStack("HOME");
            // Arguments are set before commit, while the fragment is not yet attached.
            imageViewerFragment.setArguments(bundle);
            transaction.commit();

        } else if (clickType.equals("EDIT")) {
            // Which options appear depends on the content's auth flags; see showMoreListDialog.
            showMoreListDialog(content);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_add_post) {
            // Registering this fragment lets AnnoPostFragment call postReturn, which reloads the
            // list.
            AnnoPostFragment annoPostFragment = new AnnoPostFragment();
            annoPostFragment.setPostCallBack(this);
            Bundle bundle = new Bundle();
            bundle.putString("POST_MODE", "new");
            annoPostFragment.setArguments(bundle);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.nav_host_fragment, annoPostFragment, "ADD_POST");
            transaction.addToBackStack("HOME");
            transaction.setCustomAnimations(R.anim.enter_from_button, R.anim.exit_to_button,
                    R.anim.enter_from_button, R.anim.exit_to_button);
            transaction.commit();
        }
    }

    /**
     * Left as a no-op; selection needs no handling in this screen.
     */
    @Override
    public void onSelected(AnnouncementBean.Content content, int position) {

    }

    /**
     * Opens the same post screen as the add button, but in "edit" mode, with the announcement
     * passed under "content".
     */
    private void editAnno(AnnouncementBean.Content content) {
        AnnoPostFragment annoPostFragment = new AnnoPostFragment();
        annoPostFragment.setPostCallBack(this);
        Bundle bundle = new Bundle();
        bundle.putString("POST_MODE", "edit");
        bundle.putSerializable("content", content);
        annoPostFragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.nav_host_fragment, annoPostFragment, "ADD_POST");
        transaction.addToBackStack("HOME");
        transaction.setCustomAnimations(R.anim.enter_from_button, R.anim.exit_to_button,
                R.anim.enter_from_button, R.anim.exit_to_button);
        transaction.commit();
    }


    /**
     * OK casts the host to MainActivity and calls goLogin; Cancel only dismisses.
     */
    private void showMsgDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(title);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).goLogin();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Differs from showMsgDialog only in the positive label; that button also calls goLogin.
     */
    private void showVerifyDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage(title);
        builder.setPositiveButton("通過審核", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).goLogin();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Two-button variant: positive goes to the delete confirmation, negative opens the editor
     * directly.
     */
    private void showMoreDialog(AnnouncementBean.Content content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage("請選擇操作");
        builder.setPositiveButton("刪除公告", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDelDialog(content);
            }
        });
        builder.setNegativeButton("編輯公告", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editAnno(content);
            }
        }).create().show();
    }

    private void showMoreListDialog(AnnouncementBean.Content content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("請選擇操作");

        Log.d("showMoreListDialog", "auth_modify " + content.getAuthModify());
        Log.d("showMoreListDialog", "auth_delete " + content.getAuthDelete());
        Log.d("showMoreListDialog", "auth_verify " + content.getAuthVerify());

        // Items are added only for flags exactly equal to "1", in the order modify, delete,
        // verify. For example, modify "0", delete "1" and verify "1" gives [刪除, 審核], and which 0
        // means delete. With no flag set, the dialog shows only its title.
        List<CharSequence> charSequences = new ArrayList<>();
        if (content.getAuthModify().equals("1"))
            charSequences.add(new String("修改"));
        if (content.getAuthDelete().equals("1"))
            charSequences.add(new String("刪除"));
        if (content.getAuthVerify().equals("1"))
            charSequences.add(new String("審核"));

        // The same list backs both the items array and the click handler, so `which` indexes the
        // entry that was tapped.
        builder.setItems(charSequences.toArray(new CharSequence[charSequences.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries are matched by label text, so a label changed above must be changed here
                // too.
                if (charSequences.get(which).equals("修改")) {
                    editAnno(content);
                } else if (charSequences.get(which).equals("刪除")) {
                    showDelDialog(content);
                } else if (charSequences.get(which).equals("審核")) {
                }

            }
        }).create().show();
    }

    /**
     * The delete request is sent only after confirmation; the ViewModel reloads the list when the
     * server answers with status "1".
     */
    private void showDelDialog(AnnouncementBean.Content content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示訊息");
        builder.setMessage("是否確認刪除此公告？");
        builder.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mViewModel.delData(content);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Runs on the main thread for each LiveData value; its parameter shadows the field of the same
     * name. The adapter is attached and the progress bar hidden only on the first delivery; later
     * ones just notify. tv_nodata shows when the list is empty, and the list scrolls back to its
     * first item each time.
     */
    private final Observer<AnnouncementBean> pubObserver = announcementBean -> {
        Log.d("Observer", "Observer onChanged " + ((announcementBean != null) ? announcementBean.getContent().size() : 0));
        adapter.setData(announcementBean);

        adapter.notifyDataSetChanged();
        if (rv_list.getAdapter() == null) {
            rv_list.setAdapter(adapter);
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (announcementBean.getContent().size() > 0) {
            tv_nodata.setVisibility(View.GONE);
        } else {
            tv_nodata.setVisibility(View.VISIBLE);
        }
        rv_list.smoothScrollToPosition(0);
    };

    /**
     * Called through the PostCallBack registered in onClick and editAnno; fetches the list again
     * from the server.
     */
    @Override
    public void postReturn() {
        Log.d(TAG, "postReturn");
        mViewModel.reflashData();
    }


    /**
     * Null or empty input is returned as it is; larger pictures come back as JPEG at quality 40,
     * Base64-encoded without line breaks.
     */
    public String resizeBase64Image(String base64image) {
        if (base64image == null || base64image.isEmpty()) {
            return base64image;
        }
        byte[] encodeByte = Base64.decode(base64image.getBytes(), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // the size is checked on the full picture; it is decoded sampled down to no less than 640
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        // The divisor is the largest power of two not above longSide/640. For 3000×2000: 3000/640
        // = 4, so 4 gives about 750×500. For 1000 wide: 1000/640 = 1. For 600 wide: 0 becomes 1.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(longSide / 640));
        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);


        // Pictures at 640 or less on the long side return the original string unchanged, including
        // its original format.
        if (longSide <= 640) {
            return base64image;
        }
        // Continuing 750×500: scale = 640/750 ≈ 0.853, giving 640×427.
        float scale = 640f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] b = baos.toByteArray();
        System.gc();
        return Base64.encodeToString(b, Base64.NO_WRAP);

    }

}
