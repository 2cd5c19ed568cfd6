/*
 * Robolectric tests that drive the app through a Phone backed by the stub server. They check the
 * parcel list under the mail tab, the notification-record screen in the drawer, opening a record
 * and deleting it with a swipe, and how a received push message becomes a system notification
 * whose tap leads to the visitor records. Each test starts its own Phone, logged in as a seed
 * household, and the one-time close tears it down.
 */
package net.brinotor.app_apartment2_android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static net.brinotor.app_apartment2_android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parcels (我的包裹), notification records (通知記錄) and push messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParcelAndNotificationTest {
    private Phone phone;

    /**
     * Runs after each test. It assumes start has set phone, then destroys the task's activities
     * and stops the stub server.
     */
    @After
    public void close() {
        phone.close();
    }

    @Test
    public void parcelsShowTypeStateSerialAndPhoto() {
        start("0912345678", 101, "1");
        // The tab label itself may not be clickable; tap climbs to the nearest parent with a click
        // listener.
        phone.tap(phone.view(R.id.rv_topbar), "郵件");
        // waitFor steps the main looper and the task until the row appears, or fails after 20 s
        // with the screen's text.
        phone.waitFor("parcels", 20000, () -> phone.shows("掛號信"));
        View registered = phone.rowShowing(list(), "掛號信");
        assertEquals("未領取", text(registered, R.id.tv_mail_status));
        // A parcel still waiting to be collected is shown in the red colour resource.
        assertEquals(ContextCompat.getColor(phone.top(), R.color.red),
                ((TextView) registered.findViewById(R.id.tv_mail_status)).getCurrentTextColor());
        assertEquals("1001", text(registered, R.id.tv_number_1));
        // registered at 12:20, shown as past noon
        assertTrue(text(registered, R.id.tv_crt_date), text(registered, R.id.tv_crt_date).endsWith("12:20下午"));
        assertEquals("已領取", text(phone.rowShowing(list(), "包裹"), R.id.tv_mail_status));
        // The empty-list tip stays hidden while the list has rows.
        assertFalse(phone.view(R.id.tv_tip).isShown());
        phone.screenshot("parcels");
    }

    @Test
    public void householdWithoutParcelsSeesTheTip() {
        // Household 103 has no parcels, so the list stays empty and only the tip appears.
        start("0944444444", 103, "6");
        phone.tap(phone.view(R.id.rv_topbar), "郵件");
        phone.waitFor("tip", 20000, () -> phone.view(R.id.tv_tip) != null && phone.view(R.id.tv_tip).isShown());
        assertTrue(phone.shows("目前沒有包裹"));
    }

    @Test
    public void parcelsThatCannotBeFetchedShowAServerError() {
        start("0912345678", 101, "1");
        // With the server stopped, the fetch fails: the tip shows the error text and the progress
        // bar must not be left spinning.
        phone.server.stop();
        phone.tap(phone.view(R.id.rv_topbar), "郵件");
        phone.waitFor("tip", 20000, () -> phone.view(R.id.tv_tip) != null && phone.view(R.id.tv_tip).isShown());
        assertEquals("伺服器錯誤請稍後再試", phone.text(R.id.tv_tip));
        assertFalse(phone.view(R.id.progressBar).isShown());
    }

    @Test
    public void notificationRecordsOpenAndStayGoneWhenSwipedAway() {
        start("0912345678", 101, "1");
        phone.drawer("通知記錄");
        phone.waitFor("records", 20000, () -> list().getChildCount() == 3);
        assertTrue(text(list().getChildAt(0), R.id.tv_msg).startsWith("訪客通知"));
        assertTrue(text(list().getChildAt(2), R.id.tv_msg).startsWith("管理費繳費提醒"));
        // sent at 12:21, shown as past noon
        assertTrue(text(list().getChildAt(1), R.id.tv_date).endsWith("12:21下午"));
        phone.screenshot("notifications");

        // Row 1 is a parcel notice, so PushContentActivity opens without the visitor button.
        phone.tap(list().getChildAt(1));
        phone.waitForActivity(PushContentActivity.class, 5000);
        assertTrue(phone.shows("包裹通知：您有一件掛號信待領取。"));
        assertFalse("no visitor button", phone.view(R.id.bt_check).isShown());
        phone.tap(phone.view(R.id.iv_close));
        phone.waitForActivity(MainActivity.class, 5000);

        // Deleting the record must update both the adapter and the server's push list for
        // household 101. Reopening the screen then confirms the removal also holds after a reload.
        swipeAway(list().getChildAt(1));
        phone.waitFor("removed", 10000, () -> list().getAdapter().getItemCount() == 2);
        phone.waitFor("removed on the server", 10000, () -> !phone.getAs("0912345678",
                "Push_messageAction.do?method=push_list", "&msg_type=C&sa_no=101").contains("掛號信待領取"));
        ((MainActivity) phone.top()).goHome();
        phone.drawer("通知記錄");
        phone.waitFor("records again", 20000, () -> list().getChildCount() == 2 && phone.shownFragment(PushFragment.class) != null);
        assertFalse(phone.shows("包裹通知：您有一件掛號信待領取。"));
    }

    @Test
    public void pushMessageNotifiesAndAVisitorNoticeOpensTheVisitorRecords() {
        start("0912345678", 101, "1");
        // an earlier notice, not tapped, is replaced by the visitor notice
        push("包裹通知：您有一件掛號信待領取。");
        push("訪客通知：您的訪客 陳小姐 已抵達大廳。");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Only one notification is kept, because the visitor notice replaced the earlier parcel
        // notice.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("default_notification_channel_id", notification.getChannelId());
        assertEquals("Channel apart title", manager.getNotificationChannel("default_notification_channel_id").getName());
        assertEquals("智慧社區", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("訪客通知：您的訪客 陳小姐 已抵達大廳。", notification.extras.getString(Notification.EXTRA_TEXT));

        // send throws a checked CanceledException; it is wrapped so a cancelled intent fails the
        // test.
        try {
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        phone.waitForActivity(PushContentActivity.class, 5000);
        assertTrue(phone.shows("訪客通知：您的訪客 陳小姐 已抵達大廳。"));
        phone.screenshot("push-content");
        // The visitor button returns to MainActivity with VisitorsFragment shown, listing the seed
        // visitor.
        phone.tap(phone.view(R.id.bt_check));
        phone.waitFor("visitor records", 20000, () -> phone.top() instanceof MainActivity
                && phone.shownFragment(VisitorsFragment.class) != null && phone.shows("林先生"));
        phone.screenshot("push-visitors");
    }

    // ------------------------------------------------------------------------------------------ helpers

    private void start(String account, int saNo, String roleId) {
        // The ANDROID_ID is a fixed prefix plus the household number; for 101 it is
        // "c0b1c2d3e4f5101", unlike Phone.BOUND_DEVICE.
        phone = new Phone("c0b1c2d3e4f5" + saNo);
        // startLoggedIn stores the account with password 1234 in CustInfo and waits for
        // MainActivity.
        phone.startLoggedIn(account, saNo, "U", roleId);
    }

    private static void push(String text) {
        Bundle data = new Bundle();
        data.putString("title", "智慧社區");
        data.putString("text", text);
        // setupService builds the service, so onMessageReceived runs the way a real delivery
        // would, with the bundle as the message's data.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private RecyclerView list() {
        return phone.view(R.id.rv_list);
    }

    /** A finger drags the row to the right across the list and lets go. */
    private void swipeAway(View row) {
        RecyclerView list = list();
        // y is the row's vertical centre in list coordinates; for example, top 200 and height 100
        // give y 250.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        // Ten moves, 16 ms apart and each 60 px further right, carry the finger from x 80 to x
        // 620.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 20 + i * 60, y, 0));
        }
        // The finger lifts at x 620, 16 ms after the last move at 160 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, 620, y, 0));
        // Settling for 1.5 s lets the swipe animation finish and the delete request reach the
        // server.
        phone.settle(1500);
    }
}
