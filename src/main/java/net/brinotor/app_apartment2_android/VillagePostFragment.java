/*
 * Adds a community chooser to the announcement form. Clicking view_sel_village adds
 * VillageSelectFragment over this form on the back stack. The chooser reports back through
 * selectReturn, which stores the chosen numbers and names and updates the label. getTargetParam
 * sends the numbers in place of ac_no, and checkInput also requires a choice. A back-stack
 * listener restores this form's toolbar menu once the chooser is no longer on top, and onDestroy
 * removes it.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The village chief's new or edited announcement: the AnnoPostFragment form plus the choice of
 * communities (VillageSelectFragment), posted to every chosen community. In edit mode the
 * current communities are known by name only; sel_ac stays empty until the chief chooses again,
 * and an empty sel_ac keeps the announcement's communities.
 */
public class VillagePostFragment extends AnnoPostFragment implements VillageSelectFragment.SelectCallBack {
    /**
     * Serves as both the fragment tag and the back-stack name; the listener recognises the chooser
     * by this name.
     */
    private final String TAG_SEL_VILLAGE = "SEL_VILLAGE";

    private View view_sel_village;
    private TextView tv_sel_village;

    /**
     * Community numbers as VillageSelectFragment returns them, sent URL-encoded as sel_ac;
     * sel_ac_name is used only for display and by checkInput.
     */
    private String sel_ac = "";
    private String sel_ac_name = "";

    private FragmentManager.OnBackStackChangedListener backStackListener;

    interface PostCallBack extends AnnoPostFragment.PostCallBack {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_village_post;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In edit mode a known community name counts as a choice, so checkInput passes even while
        // sel_ac is still empty.
        if (tag_post_mode.equals("edit") && content.getAcName() != null) {
            sel_ac_name = content.getAcName();
        }
        showSelVillage();

        // VillageSelectFragment replaces the toolbar menu; it is put back whenever that screen
        // leaves (確認 or Back) and this form is on top again.
        backStackListener = () -> {
            // Ignores back-stack changes while this form is detached or leaving.
            if (!isAdded() || isRemoving()) {
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            // While the chooser is still the top entry it owns the toolbar, so nothing is restored
            // yet.
            if (count > 0 && TAG_SEL_VILLAGE.equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                return;
            }
            setToolBar();
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy resets the title and menu; when getActivity is already
        // null, removal is skipped.
        if (backStackListener != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroy();
    }

    @Override
    protected String getPostTitle() {
        return tag_post_mode.equals("edit") ? "編輯里長公告" : "新增里長公告";
    }

    @Override
    protected String getListTitle() {
        return "里長公告";
    }

    @Override
    protected void setView() {
        super.setView();
        view_sel_village = getView().findViewById(R.id.view_sel_village);
        tv_sel_village = getView().findViewById(R.id.tv_sel_village);
        view_sel_village.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_sel_village) {
            showSelectFragment();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean checkInput() {
        if (!super.checkInput()) {
            return false;
        }
        // Passes when either a new selection or the edited announcement's community names exist.
        if (sel_ac.length() == 0 && sel_ac_name.length() == 0) {
            Toast.makeText(getContext(), "請選擇社區", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getPostMethod() {
        return tag_post_mode.equals("edit") ? "villageModifyAnn" : "villageAppendAnn";
    }

    @Override
    protected String getTargetParam() throws UnsupportedEncodingException {
        // Replaces the base class's ac_no parameter; an empty sel_ac is sent as sel_ac without a
        // value.
        return "&sel_ac=" + URLEncoder.encode(sel_ac, "UTF-8");
    }

    private void showSelectFragment() {
        VillageSelectFragment villageSelectFragment = new VillageSelectFragment();
        villageSelectFragment.setSelectCallBack(this);
        Bundle args = new Bundle();
        args.putString("POST_MODE", tag_post_mode);
        // The current choice and the edited content are passed so the chooser can start from them.
        args.putString("SEL_AC", sel_ac);
        args.putSerializable("content", content);
        villageSelectFragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Using add rather than replace keeps this form and its typed text alive underneath the
        // chooser.
        transaction.add(R.id.nav_host_fragment, villageSelectFragment, TAG_SEL_VILLAGE);
        transaction.addToBackStack(TAG_SEL_VILLAGE);
        transaction.commit();
    }

    //選擇社區後回傳
    @Override
    public void selectReturn(String sel_ac, String sel_ac_name) {
        // Nulls become empty strings so the length checks in checkInput and showSelVillage never
        // meet null.
        this.sel_ac = sel_ac == null ? "" : sel_ac;
        this.sel_ac_name = sel_ac_name == null ? "" : sel_ac_name;
        showSelVillage();
    }

    private void showSelVillage() {
        if (sel_ac_name.length() > 0) {
            tv_sel_village.setText(sel_ac_name);
        } else {
            tv_sel_village.setText("未選擇");
        }
    }
}
