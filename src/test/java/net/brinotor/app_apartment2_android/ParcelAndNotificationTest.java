package net.brinotor.app_apartment2_android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parcels (我的包裹), notification records (通知記錄) and push messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParcelAndNotificationTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void parcelsShowTypeStateSerialAndPhoto() {
        start("0912345678", 101, "1");
        tap(phone.view(R.id.rv_topbar), "郵件");
        phone.waitFor("parcels", 20000, () -> phone.shows("掛號信"));
        View registered = row("掛號信");
        assertEquals("未領取", text(registered, R.id.tv_mail_status));
        assertEquals(ContextCompat.getColor(phone.top(), R.color.red),
                ((TextView) registered.findViewById(R.id.tv_mail_status)).getCurrentTextColor());
        assertEquals("1001", text(registered, R.id.tv_number_1));
        assertEquals("已領取", text(row("包裹"), R.id.tv_mail_status));
        assertFalse(phone.view(R.id.tv_tip).isShown());
        phone.screenshot("parcels");
    }

    @Test
    public void householdWithoutParcelsSeesTheTip() {
        start("0944444444", 103, "6");
        tap(phone.view(R.id.rv_topbar), "郵件");
        phone.waitFor("tip", 20000, () -> phone.view(R.id.tv_tip) != null && phone.view(R.id.tv_tip).isShown());
        assertTrue(phone.shows("目前沒有包裹"));
    }

    @Test
    public void notificationRecordsOpenAndStayGoneWhenSwipedAway() {
        start("0912345678", 101, "1");
        drawer("通知記錄");
        phone.waitFor("records", 20000, () -> list().getChildCount() == 3);
        assertTrue(text(list().getChildAt(0), R.id.tv_msg).startsWith("訪客通知"));
        assertTrue(text(list().getChildAt(2), R.id.tv_msg).startsWith("管理費繳費提醒"));
        phone.screenshot("notifications");

        tap(list().getChildAt(1));
        phone.waitForActivity(PushContentActivity.class, 5000);
        assertTrue(phone.shows("包裹通知：您有一件掛號信待領取。"));
        assertFalse("no visitor button", phone.view(R.id.bt_check).isShown());
        tap(phone.view(R.id.iv_close));
        phone.waitForActivity(MainActivity.class, 5000);

        swipeAway(list().getChildAt(1));
        phone.waitFor("removed", 10000, () -> list().getAdapter().getItemCount() == 2);
        phone.waitFor("removed on the server", 10000, () -> !phone.get("/Wisdomoflife_app_Web/Push_messageAction.do?method=push_list"
                + "&login_sub_account=0912345678&login_sub_password=1234&msg_type=C&sa_no=101").contains("掛號信待領取"));
        ((MainActivity) phone.top()).goHome();
        drawer("通知記錄");
        phone.waitFor("records again", 20000, () -> list().getChildCount() == 2 && fragmentShown("PushFragment"));
        assertFalse(phone.shows("包裹通知：您有一件掛號信待領取。"));
    }

    @Test
    public void pushMessageNotifiesAndAVisitorNoticeOpensTheVisitorRecords() {
        start("0912345678", 101, "1");
        Bundle data = new Bundle();
        data.putString("title", "智慧社區");
        data.putString("text", "訪客通知：您的訪客 陳小姐 已抵達大廳。");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("default_notification_channel_id", notification.getChannelId());
        assertEquals("Channel apart title", manager.getNotificationChannel("default_notification_channel_id").getName());
        assertEquals("智慧社區", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("訪客通知：您的訪客 陳小姐 已抵達大廳。", notification.extras.getString(Notification.EXTRA_TEXT));

        try {
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        phone.waitForActivity(PushContentActivity.class, 5000);
        assertTrue(phone.shows("訪客通知：您的訪客 陳小姐 已抵達大廳。"));
        phone.screenshot("push-content");
        tap(phone.view(R.id.bt_check));
        phone.waitFor("visitor records", 20000, () -> phone.top() instanceof MainActivity && fragmentShown("VisitorsFragment")
                && phone.shows("林先生"));
        phone.screenshot("push-visitors");
    }

    // ------------------------------------------------------------------------------------------ helpers

    private void start(String account, int saNo, String roleId) {
        phone = new Phone("c0b1c2d3e4f5" + saNo);
        phone.login(account, "1234", 1, saNo, "幸福社區", "U", roleId);
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(MainActivity.class, 20000);
    }

    private void drawer(String name) {
        phone.waitFor("drawer item " + name, 20000, () -> menuItem(name) != null);
        ((MainActivity) phone.top()).onNavigationItemSelected(menuItem(name));
        phone.step();
    }

    private android.view.MenuItem menuItem(String name) {
        Menu menu = ((NavigationView) phone.view(R.id.nav_View)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("        " + name)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private boolean fragmentShown(String simpleName) {
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    private RecyclerView list() {
        return phone.view(R.id.rv_list);
    }

    private View row(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (find(list().getChildAt(i), text) != null) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + "; screen: " + phone.describe());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + "; screen: " + phone.describe());
        }
        tap(view);
    }

    /** Taps the view (or the clickable view around it). */
    private void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        phone.step();
    }

    /** A finger drags the row to the right across the list and lets go. */
    private void swipeAway(View row) {
        RecyclerView list = list();
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 20 + i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, 620, y, 0));
        phone.settle(1500);
    }
}
