/*
 * Shows the community-service menu and turns button taps into screen changes. setView registers
 * this fragment as the click listener of four image buttons: facility reservation, cameras, store
 * offers and voting. It also sets the action bar title. onClick chooses a destination fragment by
 * the clicked view's id and swaps it into nav_host_fragment with a fade. Each swap is recorded on
 * the back stack, so pressing back returns to this menu.
 */
package net.brinotor.app_apartment2_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AcServiceFragment extends Fragment implements View.OnClickListener {
    /**
     * These tags are given to replace, so an added fragment can later be found by tag. TAG_HOME
     * instead names every back-stack entry this menu creates.
     */
    final String TAG_HOME = "HOME";
    final String TAG_PUBLIC_RESERVE = "PUBLIC_RESERVE";
    final String TAG_MAIL = "MAIL";
    final String TAG_MESSAGE_BOARD = "MESSAGE_BOARD";
    final String TAG_FEES = "FEES";
    final String TAG_APART = "APART";
    final String TAG_PUSH = "PUSH";
    final String TAG_IPCAM = "IPCAM";
    final String TAG_STORE = "STORE";
    final String TAG_VOTE = "VOTE";

    ImageButton bt_pub; //公設預約
    ImageButton bt_ipcam; //社區監視器
    ImageButton bt_discount; //商家優惠
    ImageButton bt_vote; //公平投票

    /**
     * Reused by each click. A new transaction is begun per click because a committed transaction
     * cannot be committed again.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ac_service, container, false);
        setView(v);
        return v;
    }
    private void setView(View view) {
        bt_pub = view.findViewById(R.id.bt_public_1);
        bt_ipcam =view.findViewById(R.id.bt_ipcam);
        bt_discount =view.findViewById(R.id.bt_discount);
        bt_vote =view.findViewById(R.id.bt_vote);
        //點擊事件
        bt_pub.setOnClickListener(this);
        // The fragment itself handles these clicks, so every tap arrives at onClick and is told
        // apart by view id.
        bt_ipcam.setOnClickListener(this);
        bt_discount.setOnClickListener(this);
        bt_vote.setOnClickListener(this);

        //set up ActionBar
        setToolBar();
    }
    private void setToolBar(){
        // Casts the host to AppCompatActivity to reach its support action bar. A host without one
        // fails here while the view is being built.
        AppCompatActivity parent = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = parent.getSupportActionBar();
        actionBar.setTitle("社區服務");
    }

    @Override
    public void onClick(View view) {
        // Every case follows the same steps: get the support fragment manager, begin a
        // transaction, replace nav_host_fragment's content with a new fragment, fade, add to the
        // back stack and commit. Only the target class and tag differ.
        switch (view.getId()) {
            case R.id.bt_vote:
                //點選公平投票，前往 VoteListFragment
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes this menu from the container. Because the transaction is stored
                // under "HOME", pressing back reverses it and shows the menu again.
                fragmentTransaction.replace(R.id.nav_host_fragment, new VoteListFragment(), TAG_VOTE); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                // commit only schedules the swap, which happens on a later main-thread pass rather
                // than before onClick returns.
                fragmentTransaction.commit();//更新
                break;
            case R.id.bt_discount:
                //點選商家優惠，前往 AcStore2Fragment
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AcStore2Fragment(), TAG_STORE); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();//更新
                break;
            case R.id.bt_ipcam:
                //點選社區監視器，前往 AcIpCamFragment
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new AcIpCamFragment(), TAG_IPCAM); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();//更新
                break;
            case R.id.bt_public_1:
                //點選公設預約，前往 PublicReserve
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PublicReserveFragment(), TAG_PUBLIC_RESERVE); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();//更新
                break;
            case R.id.bt_qrcode:
                //社區QRCode，前往 BarcodeFragment
                Fragment fragment =new BarcodeFragment();
                fragmentManager =getActivity().getSupportFragmentManager();
//                取得交易
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment,fragment,"BARCODE");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();
                break;
            case R.id.bt_push: //公告訊息
                //前往 PushFragment
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new PushFragment(), TAG_PUSH); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();//更新
                break;
            case R.id.bt_fee: //社區繳費
                 //前往 FeeFragment
                fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.nav_host_fragment, new FeeFragment(), TAG_FEES); // 置換畫面中的id：R.id.nav_host_fragment
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(TAG_HOME);
                fragmentTransaction.commit();//更新
                break;
            // Clicks from any other id are ignored.
            default:
                break;
        }
    }
}
