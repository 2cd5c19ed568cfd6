/*
 * Drives the profile tab of the app against a stub server and checks what each action leaves
 * behind, both in the stored login and on the server. Each test builds a Phone, starts it either
 * logged in as a stored household or by device login, opens the tab, works its views and dialogs,
 * then polls with waitFor until the app or the server reaches the expected state. Server state is
 * read back through direct login_sub and other action calls built on the shared API prefix. The
 * static helpers stored, loginSub and avatarColor are package-visible so another test class can
 * reuse them.
 */
package net.brinotor.app_apartment2_android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Profile (bottom bar 個人): save, avatar, household switch, logout, unbind, phone registration; code checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Query prefix for the stub server's action; each request appends a method name and its own
     * parameters, all of them already URL-encoded by the caller.
     */
    static final String API = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=";
    private Phone phone;

    /**
     * Runs after every test and uses phone unconditionally, so every test assigns phone before it
     * can fail.
     */
    @After
    public void close() {
        phone.close();
    }

    // ------------------------------------------------------------------ helpers (also used by DeviceAndLoginTest)

    static LoginUtil stored() {
        // A fresh LoginUtil on each call, so values read through it reflect whatever the app last
        // saved rather than a copy held by the test.
        LoginUtil util = new LoginUtil(RuntimeEnvironment.getApplication());
        // Called before the stored user is read; its boolean result is ignored here, but the
        // logout and unbind tests assert on it directly.
        util.checkLogin();
        return util;
    }

    /** Starts the app for a stored household of 幸福社區 (none: the device logs in by itself) and opens the profile tab. */
    private void openProfile(String androidId, String account, int saNo) {
        phone = new Phone(androidId);
        // A null account skips the stored login, so the app reaches the profile through its own
        // start-up path.
        if (account != null) {
            phone.startLoggedIn(account, saNo, "U", "1");
        } else {
            phone.startApp();
        }
        phone.view(R.id.view_bt_3).performClick();
        // The phone number view filling in is the sign that the profile has loaded; the loading
        // check keeps the test from acting while a request is still in flight.
        phone.waitFor("profile", 20000, () -> phone.view(R.id.tv_phone) != null
                && phone.text(R.id.tv_phone).length() > 0 && !phone.loading());
    }

    /** As {@link #openProfile}, but the server can't be reached while the profile opens, so its login fails. */
    private void openProfileOffline(String account, int saNo) {
        phone = new Phone("fedcba9876543210");
        phone.startLoggedIn(account, saNo, "U", "1");
        // The server stops after the stored login is in place but before the tab opens, so only
        // the profile's own login meets the dead server.
        phone.server.stop();
        phone.view(R.id.view_bt_3).performClick();
        // Success here means the settings fragment is shown and loading has ended; no phone number
        // is expected, because the login failed.
        phone.waitFor("the failed login", 30000, () -> phone.shownFragment(MySettingFragment.class) != null && !phone.loading());
    }

    private void toolbarItem(int id) {
        Toolbar toolbar = phone.view(R.id.toolbar);
        // Fires the menu item as if it had been tapped; step then runs the work that the tap
        // queued.
        toolbar.getMenu().performIdentifierAction(id, 0);
        phone.step();
    }

    private String loginSub(String account, String password) {
        return loginSub(phone, account, password);
    }

    static String loginSub(Phone phone, String account, String password) {
        // Account and password go into the URL as given, so a caller whose password holds & or #
        // passes it encoded, as the first test does with "5%266%2378" for "5&6#78".
        return phone.get(API + "login_sub&login_type=2&login_sub_account=" + account + "&login_sub_password=" + password);
    }

    // ------------------------------------------------------------------------------------------------- jobs

    @Test
    public void profileSavesNicknameAndPasswordUsedAtTheNextLogin() {
        openProfile("fedcba9876543210", "0912345678", 101);
        EditText nickname = phone.view(R.id.et_nickname);
        EditText password = phone.view(R.id.et_pwd);
        assertEquals("0912345678", phone.text(R.id.tv_phone));
        assertEquals("1234", password.getText().toString());

        // An empty nickname is refused first, and a two-character password next; the save runs
        // only once both rules pass.
        nickname.setText("");
        toolbarItem(R.id.action_save);
        assertEquals("請輸入暱稱", phone.toast());
        nickname.setText("阿明&小華");
        password.setText("12");
        toolbarItem(R.id.action_save);
        assertEquals("密碼需大於三碼", phone.toast());

        // The & and # check that the save encodes its values; if they were sent raw, & would split
        // the query and # would cut it off.
        password.setText("5&6#78");
        toolbarItem(R.id.action_save);
        phone.waitFor("saved", 10000, () -> phone.toast().equals("資料儲存成功"));
        // After saving, the app logs in again with the new password, so the stored password
        // changes only once that login has completed.
        phone.waitFor("logged in again", 15000, () -> "5&6#78".equals(stored().getUserBeanContent().getSaPassword()));
        assertEquals("阿明&小華", stored().getUserBeanContent().getSaNickname());
        assertTrue(loginSub("0912345678", "5%266%2378").contains("\"sa_nickname\":\"阿明&小華\""));
        // The old password must now be refused, which shows the server replaced it rather than
        // adding a second one.
        assertTrue(loginSub("0912345678", "1234").contains("\"Status\":\"0\""));
        assertEquals("阿明&小華", nickname.getText().toString());
        phone.screenshotWithDialog("profile-saved");
    }

    @Test
    @Config(shadows = Phone.Gallery.class)
    public void avatarFromTheGalleryIsUploadedAndReturnedByTheLogin() throws Exception {
        openProfile("fedcba9876543210", "0912345678", 101);
        phone.view(R.id.iv_pic).performClick();
        phone.step();
        // The gallery shadow records the outgoing pick intent in phone.external instead of
        // starting an activity, so the first entry is the picker request.
        Intent pick = phone.external.get(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        phone.pickPicture(Color.RED);

        // Polls the server's login reply, because the upload completes in the background after the
        // picture is delivered.
        phone.waitFor("avatar stored", 15000, () -> !phone.loading() && avatarColor(loginSub("0912345678", "1234")) == Color.RED);
        phone.screenshotWithDialog("profile-avatar");
    }

    /** Centre colour of the first household's pic_data in a login_sub reply. */
    static int avatarColor(String loginReply) {
        String pic = new com.google.gson.JsonParser().parse(loginReply).getAsJsonObject().getAsJsonArray("content")
                .get(0).getAsJsonObject().get("pic_data").getAsString();
        byte[] bytes = Base64.decode(pic, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // An image that cannot be decoded yields 0, which never equals Color.RED, so the avatar
        // wait keeps polling instead of failing at once.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void switchingHouseholdLogsInTheChosenOne() {
        // This account has two households, and the household switch needs both to be listed.
        openProfile("fedcba9876543210", "0922222222", 102);
        switchToTheSecondHousehold();
        // The second household is ac_no 2, and the drawer header must switch to its community name
        // along with the stored login.
        assertEquals(2, stored().getUserBeanContent().getAcNo());
        NavigationView nav = phone.view(R.id.nav_View);
        String header = ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_side_apa_name)).getText().toString();
        assertTrue(header, header.startsWith("和平社區"));
        ((DrawerLayout) phone.view(R.id.drawerlayout)).openDrawer(GravityCompat.START);
        phone.screenshotWithDialog("profile-switched");
    }

    private void switchToTheSecondHousehold() {
        phone.view(R.id.view_change_ac).performClick();
        phone.waitForActivity(SelectAcActivity.class, 10000);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        // Clicking before both rows are bound would find no view holder at position 1.
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("請選擇要切換的戶別", phone.text(R.id.tv_title));
        // Position 1 is the second household, which the stub server gives sa_no 201; the wait
        // below relies on that.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        phone.waitForActivity(MainActivity.class, 10000);
        phone.waitFor("switched", 15000, () -> !phone.loading() && stored().getUserBeanContent().getSaNo() == 201);
    }

    @Test
    public void switchingHouseholdWorksAfterTheProfileOpenedOffline() {
        openProfileOffline("0922222222", 102);
        // A new stub on the same port is reachable at the address the app already uses. The
        // finally block stops it even when the switch fails, since close only handles the phone's
        // own server.
        StubServer back = StubServer.start(phone.server.port());
        try {
            switchToTheSecondHousehold();
        } finally {
            back.stop();
        }
    }

    @Test
    public void logoutAsksThenRestartsLoggedOut() {
        openProfile("fedcba9876543210", "0912345678", 101);
        assertEquals("登出", phone.text(R.id.tv_logout_t));
        phone.view(R.id.view_logout).performClick();
        phone.step();
        assertTrue(phone.dialogText(), phone.dialogText().contains("您是否要登出？"));
        phone.tapDialog("確定");
        // this device is not bound, so the start-up shows its activation code
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
        phone.screenshotWithDialog("profile-logout");
    }

    @Test
    public void logoutWhileOfflineStillLogsOut() {
        openProfileOffline("0912345678", 101);
        phone.view(R.id.view_logout).performClick();
        phone.step();
        phone.tapDialog("確定");
        // The timeout is longer than for the online logout, because the logout has to wait for the
        // calls to the stopped server to fail before it moves on.
        phone.waitForActivity(QrCodeRegActivity.class, 40000);
        assertFalse(stored().checkLogin());
    }

    @Test
    public void deviceAccountUnbindsThisDevice() throws Exception {
        // A bound device with no stored account logs in by itself, so the profile shows the
        // unregistered label instead of a phone number.
        openProfile(Phone.BOUND_DEVICE, null, 0);
        assertEquals("未註冊", phone.text(R.id.tv_phone));
        // Registers a second device to the same household, so the unbind list must show two rows:
        // this device and the other one.
        phone.get(API + "userToRegSaNo&device_no=" + StartUpTest.deviceNo("another") + "&sa_no=101");
        phone.view(R.id.view_logout).performClick();
        phone.waitForActivity(UnbindActivity.class, 5000);
        RecyclerView list = phone.view(R.id.rv_bind_list);
        phone.waitFor("devices", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(phone.text(R.id.tv_my_time), phone.text(R.id.tv_my_time).startsWith("開通日期：20"));
        // this device was bound at 12:00, shown as past noon, in the header and in the list
        assertTrue(phone.text(R.id.tv_my_time), phone.text(R.id.tv_my_time).endsWith("12:00下午"));
        // The row whose text includes "robolectric" is this device; its bind time must use the
        // same afternoon format as the header.
        String bound = Phone.text(phone.rowShowing(list, "robolectric"), R.id.tv_bind_time);
        assertTrue(bound, bound.endsWith("12:00下午"));
        phone.screenshotWithDialog("profile-unbind");

        phone.view(R.id.bt_unbind).performClick();
        phone.step();
        assertTrue(phone.dialogText(), phone.dialogText().contains("您是否要解除綁定此裝置？"));
        phone.tapDialog("確定");
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
        // Status 0 from the device lookup shows that the server no longer links this device to an
        // account.
        assertTrue(phone.get(API + "deviceNoGetAccount&device_no=" + StartUpTest.deviceNo(Phone.BOUND_DEVICE)).contains("\"Status\":\"0\""));
    }

    @Test
    public void unbindingWithoutTheServerKeepsTheDeviceBoundAndLoggedIn() {
        openProfile(Phone.BOUND_DEVICE, null, 0);
        phone.view(R.id.view_logout).performClick();
        phone.waitForActivity(UnbindActivity.class, 5000);
        RecyclerView list = phone.view(R.id.rv_bind_list);
        // Without the extra registration, only this device is listed.
        phone.waitFor("devices", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        phone.server.stop();
        phone.view(R.id.bt_unbind).performClick();
        phone.step();
        phone.tapDialog("確定");
        // A failed unbind must leave the user on the unbind screen with the login still stored.
        phone.waitFor("refused", 20000, () -> phone.dialogText().contains("解除綁定失敗，請稍後再試") && !phone.loading());
        assertTrue(phone.describe(), phone.top() instanceof UnbindActivity);
        assertTrue(stored().checkLogin());
    }

    @Test
    public void registeringAPhoneLogsInWithItAndItsNewPassword() {
        openProfile(Phone.BOUND_DEVICE, "0912345678", 101);
        toolbarItem(R.id.action_register);
        phone.waitForActivity(PhoneBingActivity.class, 5000);
        ((EditText) phone.view(R.id.et_phone)).setText("0955555555");
        phone.view(R.id.bt_sendcode).performClick();
        phone.waitFor("code sent", 10000, () -> phone.dialogText().contains("驗證碼已發送至 0955555555"));
        phone.tapDialog("確定");

        String code = phone.server.pendingCode("0955555555");
        ((EditText) phone.view(R.id.et_code)).setText(code.equals("0000") ? "1111" : "0000");
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("wrong code refused", 10000, () -> phone.dialogText().contains("驗證碼錯誤"));
        phone.tapDialog("確定");
        ((EditText) phone.view(R.id.et_code)).setText(code);
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("code checked", 10000, () -> phone.dialogText().contains("認證成功"));
        phone.tapDialog("確定");
        // The password form appears only after the code check succeeds.
        assertTrue(phone.view(R.id.view_set_pwd).isShown());
        String temporary = phone.server.tempPassword("0955555555");
        // The server-issued temporary password must never appear in any log entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(temporary));
        }

        ((EditText) phone.view(R.id.et_pwd)).setText("9999");
        phone.view(R.id.bt_confirm_pwd).performClick();
        phone.waitFor("registered", 10000, () -> phone.dialogText().contains("註冊完成"));
        phone.screenshotWithDialog("profile-phone-registered");
        phone.tapDialog("確定");
        phone.waitForActivity(MainActivity.class, 5000);
        phone.waitFor("logged in with the new phone", 15000, () -> !phone.loading()
                && "0955555555".equals(stored().getUserBeanContent().getSaMobile()));
        assertEquals("0955555555", phone.text(R.id.tv_phone));
        assertEquals("9999", stored().getUserBeanContent().getSaPassword());
        phone.screenshotWithDialog("profile-phone-login");
    }

    @Test
    public void changingThePhoneLogsInWithTheReturnedPassword() {
        phone = new Phone("fedcba9876543210");
        phone.startLoggedIn("0912345678", 101, "U", "1");
        // the older profile, its only caller, is reached by nothing: started directly
        phone.show(new UpdateUserFragment());
        // The old number showing and loading ending mean the fragment has its data, so the phone
        // view is ready to be tapped.
        phone.waitFor("older profile", 20000, () -> "0912345678".equals(phone.text(R.id.tv_phone)) && !phone.loading());
        phone.view(R.id.tv_phone).performClick();
        phone.waitForActivity(ChangePhoneActivity.class, 5000);

        ((EditText) phone.view(R.id.et_phone)).setText("0977777777");
        phone.view(R.id.bt_sendcode).performClick();
        phone.waitFor("code sent", 10000, () -> phone.toast().contains("驗證碼已發送至 0977777777"));
        ((EditText) phone.view(R.id.et_code)).setText(phone.server.pendingCode("0977777777"));
        phone.view(R.id.bt_confirm).performClick();
        // The success message carries the password the server returned after the colon; the app
        // then logs in with the new number and that password.
        phone.waitFor("code checked", 10000, () -> phone.dialogText().contains("手機號碼變更成功:1234"));
        phone.screenshotWithDialog("profile-phone-changed");
        phone.tapDialog("確定");

        phone.waitForActivity(MainActivity.class, 5000);
        phone.waitFor("logged in with the new phone", 15000, () -> !phone.loading()
                && "0977777777".equals(stored().getUserBeanContent().getSaMobile()));
        assertEquals("0977777777", phone.text(R.id.tv_phone));
        // After the change, the old number must no longer log in with its password.
        assertTrue(loginSub("0912345678", "1234").contains("\"Status\":\"0\""));
    }

    // ------------------------------------------------------------------------------------------------ rules

    @Test
    public void codeCheckRefusesAWrongCodeAndReturnsAPasswordThatLogsIn() {
        phone = new Phone("fedcba9876543210");
        // Calls the server directly, with no UI: asking to change the number creates a pending
        // code that the stub exposes through pendingCode.
        phone.get(API + "update_mobile&sa_no=102&ac_no=1&update_phone=0966666666&device_no=x");
        String code = phone.server.pendingCode("0966666666");
        // The same rule as in the registration test guarantees a code that does not match.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertTrue(phone.get(API + "update_check_code&sa_no=102&ac_no=1&check_phone=0966666666&check_code=" + wrong)
                .contains("\"Status\":\"0\""));
        String reply = phone.get(API + "update_check_code&sa_no=102&ac_no=1&check_phone=0966666666&check_code=" + code);
        String message = new com.google.gson.JsonParser().parse(reply).getAsJsonObject().get("Message").getAsString();
        // The message has the form text:password, so the part after the first colon is the new
        // password; for example, "手機號碼變更成功:1234" gives "1234".
        String password = message.split(":")[1];
        assertTrue(loginSub("0966666666", password).contains("\"sa_no\":102"));
        assertTrue(phone.get(API + "update_password&login_sub_account=0966666666&login_sub_password=" + password
                + "&update_new_password=4321").contains("\"Status\":\"1\""));
        // The new password is accepted and the returned one is refused, so update_password
        // replaces the password instead of adding one.
        assertTrue(loginSub("0966666666", "4321").contains("\"Status\":\"1\""));
        assertTrue(loginSub("0966666666", password).contains("\"Status\":\"0\""));
    }
}
