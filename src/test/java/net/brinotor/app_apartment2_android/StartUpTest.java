/*
 * Robolectric tests of start-up and sign-in, each driving the app through a Phone made for one
 * device id. A test launches LoadingActivity (or SelectAcActivity), waits within fixed limits for
 * the expected activity and its list to fill, then checks the community name in the drawer header,
 * the stored login, or that nothing opened. A device is bound by a GET to the stub server's
 * userToRegSaNo action with the number from deviceNo, either before launch or while the QR screen
 * is shown. Some tests also scan the Robolectric log so that no password text appears in it.
 */
package net.brinotor.app_apartment2_android;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static net.brinotor.app_apartment2_android.ProfileTest.API;
import static net.brinotor.app_apartment2_android.ProfileTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start-up and sign-in: from the launcher to the home grid, for bound, unbound and two-household devices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {
    /**
     * Every test assigns this first thing, and close() runs after each test on whatever Phone that
     * test made.
     */
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /**
     * MD5 of the id's UTF-8 bytes as lowercase hex; BigInteger with signum 1 keeps the value
     * non-negative, and %032x pads leading zeros so a digest starting with a zero byte still gives
     * 32 characters.
     */
    static String deviceNo(String androidId) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    /**
     * Reads the name in the first header view of the navigation drawer; tests compare only its
     * prefix with the expected community name.
     */
    private String drawerHeader() {
        NavigationView nav = phone.view(R.id.nav_View);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_side_apa_name)).getText().toString();
    }

    /**
     * Waits for MainActivity first, then until rv_list exists, has an adapter and shows at least
     * one item, giving each wait up to 20 seconds.
     */
    private void waitForHomeGrid() {
        phone.waitForActivity(MainActivity.class, 20000);
        phone.waitFor("home grid", 20000, () -> {
            RecyclerView grid = phone.view(R.id.rv_list);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        });
    }

    @Test
    public void boundDeviceStartsIntoTheHomeGrid() {
        phone = new Phone(Phone.BOUND_DEVICE);
        phone.launch(LoadingActivity.class);
        waitForHomeGrid();
        // The header itself is the failure message, so a mismatch shows the text actually found.
        assertTrue(drawerHeader(), drawerHeader().startsWith("幸福社區"));
        phone.screenshot("startup-home");
    }

    @Test
    public void unboundDeviceShowsItsCodeUntilTheServerBindsIt() throws Exception {
        String androidId = "fedcba9876543210";
        phone = new Phone(androidId);
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        phone.waitFor("QR code", 10000, () -> ((ImageView) phone.view(R.id.iv_barcode)).getDrawable() != null);
        phone.screenshot("startup-qr");

        // Sent only after the QR code has appeared, so the binding arrives while the app already
        // sits on the QR screen.
        phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=userToRegSaNo&device_no=" + deviceNo(androidId) + "&sa_no=101");
        waitForHomeGrid();
        assertTrue(drawerHeader(), drawerHeader().startsWith("幸福社區"));
        // the device's account and password came in the replies, not into the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains("virtual_password"));
        }
    }

    @Test
    public void twoHouseholdsAskWhichOneToLogIn() throws Exception {
        String androidId = "00000000aaaabbbb";
        phone = new Phone(androidId);
        // Bound before launch and to two households (102 and 201), so the start should stop at the
        // household chooser instead of the QR screen.
        phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=userToRegSaNo&device_no=" + deviceNo(androidId) + "&sa_no=102,201");
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(SelectAcActivity.class, 20000);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        // Exactly 2 items, one for each sa_no bound above.
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("請選擇要登入的戶別", ((TextView) phone.view(R.id.tv_title)).getText().toString());
        phone.screenshot("startup-select");

        // The header checked below depends on which household sits at adapter position 1, the
        // second row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitForHomeGrid();
        assertTrue(drawerHeader(), drawerHeader().startsWith("和平社區"));
    }

    @Test
    public void passwordWithSymbolsLogsInAtTheStart() {
        // The password mixes &, #, +, space and %, characters with their own meaning in a URL
        // query; the test needs it stored unchanged and absent from every log message.
        String password = "a&b#1+2 %";
        phone = new Phone("fedcba9876543210");
        phone.changeResidentPassword(password);
        phone.launch(LoadingActivity.class);
        waitForHomeGrid();
        assertTrue(drawerHeader(), drawerHeader().startsWith("幸福社區"));
        assertEquals(password, stored().getUserBeanContent().getSaPassword());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(password));
        }
    }

    @Test
    public void storedLoginOutlastsAnUnreachableServer() {
        phone = new Phone("fedcba9876543210");
        // A login is stored and then the server is stopped, so the start can rely only on that
        // stored login; 101 below is the saNo passed here.
        phone.login("0912345678", "1234", 1, 101, "幸福社區", "U", "1");
        phone.server.stop();
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(MainActivity.class, 20000);
        assertTrue(stored().checkLogin());
        assertEquals(101, stored().getUserBeanContent().getSaNo());
    }

    @Test
    public void leavingTheStartWhileItLoadsOpensNothing() {
        phone = new Phone(Phone.BOUND_DEVICE);
        phone.launch(LoadingActivity.class);
        // Back on the start screen: it finishes before its login has answered
        phone.top().finish();
        phone.step();
        // Waiting until something is logged under LoadList makes sure the work that would open the
        // next screen has run, so the empty top afterwards shows nothing was opened.
        Phone.idleUntil("the menu", () -> !ShadowLog.getLogsForTag("LoadList").isEmpty());
        phone.settle(500);
        assertNull(phone.top());
    }

    @Test
    public void householdListStartedWithoutItsModeAsksWhichOneToLogIn() {
        phone = new Phone("00000000aaaabbbb");
        phone.login("0922222222", "1234", 1, 102, "幸福社區", "U", "1");
        // Opened directly rather than from the loading screen; the device's two households must
        // still be listed with the chooser's title.
        phone.launch(SelectAcActivity.class);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("請選擇要登入的戶別", phone.text(R.id.tv_title));
    }
}
