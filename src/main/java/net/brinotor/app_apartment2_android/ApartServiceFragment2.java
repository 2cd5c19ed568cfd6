/*
 * Shows a service home screen: a two-column grid of entries fed by a ViewModel's LiveData, plus a
 * set of fixed buttons. When the activity is created, the fragment finds its RecyclerView and the
 * activity's toolbar and subscribes to the list. Each resume asks the ViewModel to reload, so the
 * observer either builds the adapter on the first data or passes later data into it. Grid taps
 * arrive through the adapter callback and button taps through onClick, and both first check
 * MainActivity's login state. If that check fails a login prompt is shown; otherwise the
 * nav_host_fragment container is replaced with a new screen and that change is pushed onto the
 * back stack under the name HOME.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.adapter.ApartServiceRecyclerViewAdapter;
import net.brinotor.app_apartment2_android.bean.ApartServiceBean;

public class ApartServiceFragment2 extends Fragment implements View.OnClickListener, ApartServiceRecyclerViewAdapter.AdapterCallback {

    /**
     * Log tag used by the lifecycle log calls below.
     */
    final String TAG = "ApartServiceFragment2";
    /**
     * Obtained in onActivityCreated with this fragment as the scope. It is null until then, so
     * onResume relies on the lifecycle calling onActivityCreated first.
     */
    private ApartServiceViewModel mViewModel;
    /**
     * Looked up from the cached root view in setView, so it keeps pointing at the same
     * RecyclerView, with its adapter still attached, after the fragment returns from the back
     * stack.
     */
    private RecyclerView rv_list;
    /**
     * Created by the observer on the first non-null list when rv_list has no adapter. Later list
     * updates reuse it through setData.
     */
    private ApartServiceRecyclerViewAdapter apartServiceRecyclerViewAdapter;

    /**
     * The toolbar belongs to the activity layout, not to this fragment's layout. It is fetched in
     * setToolBar and its menu is swapped again in onClickCallback.
     */
    Toolbar toolbar;

    /**
     * Overwritten by every navigation branch. Each branch begins and commits its own transaction,
     * so nothing carries over from one click to the next.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    /**
     * The TAG_ strings are passed to replace() as fragment tags, so a shown screen can be found by
     * tag. TAG_HOME is used instead as the back-stack entry name for every navigation started
     * here.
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
    final String TAG_PATROL_HISTORY = "PATROL_HISTORY";


    MessageBoardFragment messageBoardFragment = new MessageBoardFragment();
    PublicReserveFragment publicReserveFragment = new PublicReserveFragment();


    /**
     * Root view kept across the view being destroyed and recreated. When the user comes back from
     * a pushed screen, the same tree, RecyclerView and adapter are handed back, and the observer's
     * getAdapter() check sees the existing adapter.
     */
    View view;

    /**
     * Factory with no arguments; it returns a fresh instance, the same as calling the public
     * constructor.
     */
    public static ApartServiceFragment2 newInstance() {
        return new ApartServiceFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Reuse the inflated view when coming back from the back stack
        if(view==null){
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_apart_service_2, container, false);
        }
        return view;
    }

    /**
     * Runs after onCreateView has returned, so getView() inside setView is non-null. It runs again
     * each time the fragment's view is recreated after a back-stack pop.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        setView();
        // Fragment-scoped ViewModel: the same fragment instance gets the same ViewModel back on a
        // later call, so the list data is not lost on return.
        mViewModel = ViewModelProviders.of(this).get(ApartServiceViewModel.class);
        setToolBar();
        // Removes only the observers that were registered with this fragment as their lifecycle
        // owner. The observer below uses the activity as its owner.
        mViewModel.getList().removeObservers(this);
        // With the activity as owner, the observer keeps receiving updates while the activity is
        // started, even while this fragment sits on the back stack. LiveData silently ignores a
        // repeat observe of the same observer instance with the same owner, so a later
        // onActivityCreated does not register it twice.
        mViewModel.getList().observe(getActivity(), apartServiceBeanObserver);
        // Two columns, so entries fill left to right; for example, five entries take three rows,
        // with the last row half full.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        rv_list.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Reloads on every resume, including a return from any screen pushed by onClick or
        // onClickCallback. Results come back through apartServiceBeanObserver rather than as a
        // return value.
        mViewModel.reflishList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * On the first call with a non-null bean while rv_list has no adapter, the adapter is built
     * with this fragment as its AdapterCallback, which is how grid taps reach onClickCallback.
     * Every other call goes to setData on the existing adapter. For example, the first reload
     * creates the adapter, and the reload after returning from a pushed screen calls setData.
     */
    final Observer<ApartServiceBean> apartServiceBeanObserver = new Observer<ApartServiceBean>() {
        @Override
        public void onChanged(ApartServiceBean apartServiceBean) {
            if (apartServiceBean != null && rv_list.getAdapter() == null) {
                apartServiceRecyclerViewAdapter = new ApartServiceRecyclerViewAdapter(getActivity(), apartServiceBean, ApartServiceFragment2.this);
                rv_list.setAdapter(apartServiceRecyclerViewAdapter);
            } else {
                // Also reached after the cached view comes back with its adapter still set, so
                // returning to this screen refreshes the grid in place rather than rebuilding it.
                apartServiceRecyclerViewAdapter.setData(apartServiceBean);
            }
        }
    };

    /**
     * Must run after onCreateView, since it reads getView(); before that, getView() returns null.
     */
    private void setView() {
        rv_list = getView().findViewById(R.id.rv_list);
    }

    /**
     * The activity toolbar may still hold menu items that another screen inflated, for example the
     * home menu added in onClickCallback. Clearing it here resets the toolbar each time this
     * screen's view is set up again. The casts require the host activity to be a MainActivity with
     * a support action bar.
     */
    private void setToolBar() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("智慧社區");
        ((MainActivity) getActivity()).setBtIconColor(0);

    }

    /**
     * Handles taps on the fixed buttons. Every branch follows the same pattern: replace what
     * nav_host_fragment shows with a new fragment instance, fade, record the change under TAG_HOME
     * and commit. Because of addToBackStack, pressing Back pops the change and brings this
     * fragment back through onCreateView and onActivityCreated.
     */
    @Override
    public void onClick(View view) {
        // Login is checked before the view id is read, so even an unknown id shows the prompt when
        // the user is logged out. The cast throws ClassCastException if the host is not
        // MainActivity.
        if (!((MainActivity) getActivity()).checkLogin()) {
            showLoginDialog();
            return;
        }
        switch (view.getId()) {

            case R.id.bt_acstore: {
                Fragment fragment = new AcStore2Fragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // commit() schedules the transaction on the main thread instead of running it at
                // once. Like any commit, it throws IllegalStateException if called after the
                // activity has saved its state.
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "ACSTORE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_anno: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // The same tag is used for MessageBoardFragment in the bt_update_user branch, so a
                // lookup by TAG_MESSAGE_BOARD returns whichever of the two is currently added.
                fragmentTransaction.replace(R.id.nav_host_fragment, new AnnouncementFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_fee: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            // Several branches use literal tags such as "GOV", "IPCAM" and "BARCODE" instead of
            // TAG_ constants. The matching cases in onClickCallback repeat the same literals, so a
            // changed literal must be changed in both places.
            case R.id.bt_gov: {
                Fragment fragment = new GovDataFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "GOV");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_ipcam: {
                Fragment fragment = new AcIpCamFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "IPCAM");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_mail: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MailFragment(), TAG_MAIL);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case R.id.bt_public: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // A new PublicReserveFragment is created on every tap, so reserve state does not
                // carry over between visits.
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case R.id.bt_push: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PushFragment(), TAG_PUSH);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_qrcode: {
                Fragment fragment = new BarcodeFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "BARCODE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case R.id.bt_repoart: {
                Fragment fragment = new PublicReportFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "REPOART");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case R.id.bt_rule: {
                Fragment fragment = new ApartRuleFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "RULE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            // This id opens the message-board screen, the same screen as the 意見反應 grid entry.
            case R.id.bt_update_user: {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MessageBoardFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case R.id.bt_visitor: {
                // Fetches the manager from getActivity() without the AppCompatActivity cast. Both
                // forms return the same support FragmentManager.
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new VisitorsFragment(), "VISITORS");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case R.id.bt_vote: {
                Fragment fragment = new VoteListFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "VOTE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            // Ids not listed above do nothing once the login check has passed.
            default:
                break;

        }
    }

    /**
     * Builds a new two-button prompt on each call, using getContext(), so the fragment must be
     * attached. The positive button hands over to MainActivity.goLogin. The negative button's
     * empty handler leaves only AlertDialog's default dismiss on a button press.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示訊息");
        builder.setMessage("請先登入帳號後即可使用智慧社區服務");
        builder.setPositiveButton("登入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) getActivity()).goLogin();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /**
     * AdapterCallback entry point, reached when the adapter built in the observer reports a tap.
     * Routing depends only on content.getMenuName(); the position argument is not used.
     */
    @Override
    public void onClickCallback(ApartServiceBean.Content content, int position) {
        if (!((MainActivity) getActivity()).checkLogin()) {
            showLoginDialog();
            return;
        }
        // Replaces the activity toolbar's menu with home_toolbar_menu before navigating, so the
        // next screen shows a home item. setToolBar clears it again when this screen's view is set
        // up. The listener is replaced on every tap, so only the latest one is active.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.home_toolbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Items are matched by title text, not by id, so renaming that item's title in the
                // menu resource stops goHome from firing. Returning false reports the click as
                // unconsumed.
                switch (menuItem.getTitle().toString()) {
                    case "首頁":
                        ((MainActivity) getActivity()).goHome();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The match is on exact string content, so case, spacing and wording must equal the bean's
        // menu name. A null menu name makes the String switch throw NullPointerException. An
        // unmatched name navigates nowhere, but the toolbar menu above has already been swapped.
        switch (content.getMenuName()) {
            // Most cases mirror an onClick button with the same fragment class and tag. For
            // example, 社區公告 and bt_anno both open AnnouncementFragment under TAG_MESSAGE_BOARD.
            case "社區公告":
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AnnouncementFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case "意見反應":
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MessageBoardFragment(), TAG_MESSAGE_BOARD);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;

            case "我的包裹":
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new MailFragment(), TAG_MAIL);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case "管理費":
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case "通知記錄":
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PushFragment(), TAG_PUSH);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            // Patrol history has its own tag constant. No fixed button leads here, so the grid is
            // the only entry point shown.
            case "巡邏記錄": {
                Fragment fragment = new PatrolHistoryFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, TAG_PATROL_HISTORY);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            // Uses the literal tag "RULE", the same tag that 社區規範 and bt_rule give
            // ApartRuleFragment. A lookup by "RULE" therefore returns whichever of those fragments
            // is currently added.
            case "巡邏管理": {
                Fragment fragment = new PatrolFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "RULE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case "商家優惠": {
                Fragment fragment = new AcStore2Fragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "ACSTORE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case "公設報修": {
                Fragment fragment = new PublicReportFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "REPOART");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case "政府公告": {
                Fragment fragment = new GovDataFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "GOV");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case "社區規範": {
                Fragment fragment = new ApartRuleFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "RULE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case "線上投票": {
                Fragment fragment = new VoteListFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "VOTE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            // Same fragment class and tag as the bt_public branch, so both entry points produce
            // identical back-stack entries.
            case "公設預約": {
                fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case "監視器": {
                Fragment fragment = new AcIpCamFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "IPCAM");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            case "訪客紀錄": {
                Fragment fragment = new VisitorsFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "VISITORS");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }

            case "我的條碼": {
                Fragment fragment = new BarcodeFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, fragment, "BARCODE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            }
            // Names not listed fall through here, leaving the current screen shown with the home
            // toolbar menu already inflated.
            default:
                break;

        }
    }

    /**
     * Second AdapterCallback method. Its body is empty, so selections reported by the adapter
     * change nothing here; navigation happens only through onClickCallback.
     */
    @Override
    public void onSelected(ApartServiceBean.Content content, int position) {
    }
}
