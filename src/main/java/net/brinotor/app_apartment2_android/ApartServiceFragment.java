/*
 * Acts as the home grid of community service buttons and routes each tap to the matching feature
 * screen. onCreateView inflates the layout and wires thirteen ImageButtons to this fragment as
 * their click listener. onActivityCreated obtains the ViewModel and configures the activity
 * toolbar. A click first asks MainActivity whether the user is logged in, and shows a login prompt
 * if not. Otherwise the matching case replaces the content of nav_host_fragment with a new
 * fragment, using a fade transition and a back-stack entry named HOME, so Back returns here. The
 * fragmentManager and fragmentTransaction fields are overwritten on every navigation.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ApartServiceFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag names used when replacing fragments. TAG_HOME names the back-stack entry of every
     * navigation from here; several cases use literal tags instead of these constants.
     */
    final String TAG_HOME = "HOME";
    final String TAG_PUBLIC_RESERVE = "PUBLIC_RESERVE";
    final String TAG_MAIL = "MAIL";
    final String TAG_MESSAGE_BOARD = "MESSAGE_BOARD";
    final String TAG_FEES = "FEES";
    final String TAG_APART = "APART";
    final String TAG_PUSH = "PUSH";
    final String TAG_AC_SERVICE = "AC_SERVICE";
    final String TAG_RULE = "RULE";
    final String TAG_MARKET = "MARKET";

    /**
     * Reassigned in each onClick case. A transaction can be committed only once, so each click
     * begins a fresh one.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    MessageBoardFragment messageBoardFragment = new MessageBoardFragment();
    PublicReserveFragment publicReserveFragment = new PublicReserveFragment();


    /**
     * Filled in setView; setView also attaches the listener to each of these buttons.
     */
    ImageButton bt_ann, bt_msg, bt_mail, bt_pub, bt_fee, bt_push, bt_vote, bt_ipcam, bt_acstore, bt_repoart,bt_visitor,bt_gov,bt_rule;
    ImageView iv_bg;

    /**
     * Set in onActivityCreated and scoped to this fragment.
     */
    private ApartServiceViewModel mViewModel;

    /**
     * Factory with no arguments, equivalent to the public constructor.
     */
    public static ApartServiceFragment newInstance() {
        return new ApartServiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getView() is still null inside onCreateView, so the freshly inflated view is passed to
        // setView directly.
        View v = inflater.inflate(R.layout.fragment_apart_service, container, false);
        setView(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) returns the same ViewModel for this fragment across
        // configuration changes.
        mViewModel = ViewModelProviders.of(this).get(ApartServiceViewModel.class);
        // Runs here rather than in onCreateView because it reaches into the activity's toolbar.
        setToolBar();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setView(View view) {
        iv_bg = view.findViewById(R.id.iv_bg);
        bt_ann = view.findViewById(R.id.bt_anno);
        bt_msg = view.findViewById(R.id.bt_update_user);
        bt_pub = view.findViewById(R.id.bt_public);
        bt_mail = view.findViewById(R.id.bt_mail);
        bt_fee = view.findViewById(R.id.bt_fee);
        bt_push = view.findViewById(R.id.bt_push);
        bt_vote = view.findViewById(R.id.bt_vote);
        bt_acstore = view.findViewById(R.id.bt_acstore);
        bt_ipcam = view.findViewById(R.id.bt_ipcam);
        bt_repoart = view.findViewById(R.id.bt_repoart);
        bt_visitor = view.findViewById(R.id.bt_visitor);
        bt_gov = view.findViewById(R.id.bt_gov);
        bt_rule = view.findViewById(R.id.bt_rule);

        bt_ann.setOnClickListener(this);
        bt_msg.setOnClickListener(this);
        bt_pub.setOnClickListener(this);
        bt_mail.setOnClickListener(this);
        bt_fee.setOnClickListener(this);
        bt_push.setOnClickListener(this);
        bt_vote.setOnClickListener(this);
        bt_acstore.setOnClickListener(this);
        bt_ipcam.setOnClickListener(this);
        bt_repoart.setOnClickListener(this);
        bt_visitor.setOnClickListener(this);
        bt_gov.setOnClickListener(this);
        bt_rule.setOnClickListener(this);
    }

    /**
     * Removes any items currently in the activity toolbar's menu, sets the title, and calls
     * MainActivity.setBtIconColor(0). It requires the host to be a MainActivity.
     */
    private void setToolBar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("智慧社區");
        ((MainActivity) getActivity()).setBtIconColor(0);
    }

    /**
     * Loads the background and five button drawables through Glide, each with a cross-fade and
     * center-inside scaling. It needs a non-null context and the views that setView assigned.
     */
    private void setIcon() {
        Glide.with(getContext())
                .load(R.drawable.bg_app)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(iv_bg);

        Glide.with(getContext())
                .load(R.drawable.ic_anno_1)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(bt_ann);

        Glide.with(getContext())
                .load(R.drawable.ic_msgboard_1)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(bt_msg);

        Glide.with(getContext())
                .load(R.drawable.ic_public_1)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(bt_pub);

        Glide.with(getContext())
                .load(R.drawable.ic_mail_1)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(bt_mail);

        Glide.with(getContext())
                .load(R.drawable.ic_fee_1)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerInside()
                .into(bt_fee);
    }

    @Override
    public void onClick(View v) {
        // The login gate runs before the switch, so no case navigates while checkLogin returns
        // false.
        if (!((MainActivity) getActivity()).checkLogin()) {
            showLoginDialog();
            return;
        }
        // Every case follows the same steps: begin a transaction, replace nav_host_fragment, fade,
        // push to the back stack under TAG_HOME, then commit.
        switch (v.getId()) {
            case R.id.bt_fee:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes this fragment from the container. Popping the HOME entry
                // restores it.
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_mail:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MailFragment(), TAG_MAIL);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_anno:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Uses the same tag as the message-board case, so a lookup by "MESSAGE_BOARD" can
                // find either the announcement or the message-board fragment.
                fragmentTransaction.replace(R.id.nav_host_fragment, new AnnouncementFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            // Uses the literal tag "BARCODE" rather than a constant.
            case R.id.bt_qrcode:
                BarcodeFragment barcodeFragment = new BarcodeFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, barcodeFragment, "BARCODE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            // This id belongs to the bt_msg button, which opens the message board.
            case R.id.bt_update_user:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Creates a new MessageBoardFragment on each click rather than reusing the
                // messageBoardFragment field.
                fragmentTransaction.replace(R.id.nav_host_fragment, new MessageBoardFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_public:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Also builds a new instance rather than using the publicReserveFragment field.
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_ipcam:
                AcIpCamFragment acIpCamFragment = new AcIpCamFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Literal tag "IPCAM"; the remaining cases also use literal tags, such as "VOTE",
                // "ACSTORE", "REPOART", "VISITORS" and "GOV".
                fragmentTransaction.replace(R.id.nav_host_fragment, acIpCamFragment, "IPCAM");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_vote:
                VoteListFragment voteListFragment = new VoteListFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, voteListFragment, "VOTE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_acstore:
                AcStore2Fragment acStoreFragment = new AcStore2Fragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, acStoreFragment, "ACSTORE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_push:
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Uses TAG_PUSH, one of the cases that takes its tag from the constants above.
                fragmentTransaction.replace(R.id.nav_host_fragment, new PushFragment(), TAG_PUSH);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_repoart:
                PublicReportFragment publicReportFragment = new PublicReportFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, publicReportFragment, "REPOART");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_visitor:
                VisitorsFragment visitorsFragment = new VisitorsFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, visitorsFragment, "VISITORS");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_gov:
                GovDataFragment govDataFragment = new GovDataFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, govDataFragment, "GOV");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            // Opens the rules screen. Its literal tag "RULE" equals the value of TAG_RULE.
            case R.id.bt_rule:
                ApartRuleFragment apartRuleFragment = new ApartRuleFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // ApartRuleFragment starts its own URL fetch once its activity is created, so
                // nothing is passed to it here.
                fragmentTransaction.replace(R.id.nav_host_fragment, apartRuleFragment, "RULE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * Builds a two-button prompt. The positive button hands off to MainActivity.goLogin, which
     * requires the host to be a MainActivity. The negative listener does nothing beyond the
     * dialog's default dismissal.
     */
    private void showLoginDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示訊息");
        builder.setMessage("請先登入帳號後即可使用智慧社區服務");
        builder.setPositiveButton("登入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).goLogin();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog showDialog = builder.create();
        // Shown with the fragment's context, so the dialog belongs to the host activity's window.
        showDialog.show();
    }

}
