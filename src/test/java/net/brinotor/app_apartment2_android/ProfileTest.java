package net.brinotor.app_apartment2_android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brinotor.app_apartment2_android.ui.login.LoginUtil;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (bottom bar 個人): save, avatar, household switch, logout, unbind, phone registration; code checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private static final String LOADING = "資料讀取中";
    static final String API = "/Wisdomoflife_app_Web/AnnouncementAction.do?method=";
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    // ------------------------------------------------------------------ helpers (also used by DeviceAndLoginTest)

    static String text(Phone phone, int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** The latest dialog on screen other than the app's loading dialog, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !texts(shown.get(i)).contains(LOADING)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Whether the app's loading dialog (utils.ProgressDialog) is on screen. */
    static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d).contains(LOADING)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the dialog on screen, "" when none. */
    static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : texts(d);
    }

    private static String texts(Dialog d) {
        List<TextView> views = new ArrayList<>();
        collect(d.getWindow().getDecorView(), views);
        StringBuilder sb = new StringBuilder();
        for (TextView v : views) {
            sb.append(v.getText()).append(" | ");
        }
        return sb.toString();
    }

    /** Taps the dialog's button with this text. */
    static void tapDialog(String button) {
        List<TextView> views = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), views);
        for (TextView v : views) {
            if (v.getText().toString().equals(button)) {
                v.performClick();
                // the dialog hands the click on through the main looper
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + button + " in " + dialogText());
    }

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Like Phone.screenshot, with the dialog on screen drawn over the activity. */
    static void screenshot(Phone phone, String name) {
        File file = phone.screenshot(name);
        Dialog d = dialog();
        if (d == null) {
            return;
        }
        byte[] png;
        try {
            png = java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length).copy(Bitmap.Config.ARGB_8888, true);
        View decor = d.getWindow().getDecorView();
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0x99000000);
        canvas.translate((shot.getWidth() - decor.getWidth()) / 2f, (shot.getHeight() - decor.getHeight()) / 2f);
        decor.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    static LoginUtil stored() {
        LoginUtil util = new LoginUtil(RuntimeEnvironment.getApplication());
        util.checkLogin();
        return util;
    }

    /** Starts the app for a stored household (none: the device logs in by itself) and opens the profile tab. */
    private void openProfile(String androidId, String account, int acNo, int saNo, String acName) {
        phone = new Phone(androidId);
        if (account != null) {
            phone.login(account, "1234", acNo, saNo, acName, "U", "1");
        }
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(MainActivity.class, 20000);
        phone.view(R.id.view_bt_3).performClick();
        phone.waitFor("profile", 20000, () -> phone.view(R.id.tv_phone) != null
                && text(phone, R.id.tv_phone).length() > 0 && !loading());
    }

    private void toolbarItem(int id) {
        Toolbar toolbar = phone.view(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        phone.step();
    }

    private String loginSub(String account, String password) {
        return loginSub(phone, account, password);
    }

    static String loginSub(Phone phone, String account, String password) {
        return phone.get(API + "login_sub&login_type=2&login_sub_account=" + account + "&login_sub_password=" + password);
    }

    // ------------------------------------------------------------------------------------------------- jobs

    @Test
    public void profileSavesNicknameAndPasswordUsedAtTheNextLogin() {
        openProfile("fedcba9876543210", "0912345678", 1, 101, "幸福社區");
        EditText nickname = phone.view(R.id.et_nickname);
        EditText password = phone.view(R.id.et_pwd);
        assertEquals("0912345678", text(phone, R.id.tv_phone));
        assertEquals("1234", password.getText().toString());

        nickname.setText("");
        toolbarItem(R.id.action_save);
        assertEquals("請輸入暱稱", toast());
        nickname.setText("阿明");
        password.setText("12");
        toolbarItem(R.id.action_save);
        assertEquals("密碼需大於三碼", toast());

        password.setText("5678");
        toolbarItem(R.id.action_save);
        phone.waitFor("saved", 10000, () -> toast().equals("資料儲存成功"));
        phone.waitFor("logged in again", 15000, () -> "5678".equals(stored().getUserBeanContent().getSaPassword()));
        assertEquals("阿明", stored().getUserBeanContent().getSaNickname());
        assertTrue(loginSub("0912345678", "5678").contains("\"sa_nickname\":\"阿明\""));
        assertTrue(loginSub("0912345678", "1234").contains("\"Status\":\"0\""));
        assertEquals("阿明", nickname.getText().toString());
        screenshot(phone, "profile-saved");
    }

    @Test
    @Config(shadows = Phone.Gallery.class)
    public void avatarFromTheGalleryIsUploadedAndReturnedByTheLogin() throws Exception {
        openProfile("fedcba9876543210", "0912345678", 1, 101, "幸福社區");
        phone.view(R.id.iv_pic).performClick();
        phone.step();
        Intent pick = phone.external.get(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        phone.pickPicture(Color.RED);

        phone.waitFor("avatar stored", 15000, () -> !loading() && avatarColor(loginSub("0912345678", "1234")) == Color.RED);
        screenshot(phone, "profile-avatar");
    }

    /** Centre colour of the first household's pic_data in a login_sub reply. */
    static int avatarColor(String loginReply) {
        String pic = new com.google.gson.JsonParser().parse(loginReply).getAsJsonObject().getAsJsonArray("content")
                .get(0).getAsJsonObject().get("pic_data").getAsString();
        byte[] bytes = Base64.decode(pic, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void switchingHouseholdLogsInTheChosenOne() {
        openProfile("fedcba9876543210", "0922222222", 1, 102, "幸福社區");
        phone.view(R.id.view_change_ac).performClick();
        phone.waitForActivity(SelectAcActivity.class, 10000);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("請選擇要切換的戶別", text(phone, R.id.tv_title));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        phone.waitForActivity(MainActivity.class, 10000);
        phone.waitFor("switched", 15000, () -> !loading() && stored().getUserBeanContent().getSaNo() == 201);
        assertEquals(2, stored().getUserBeanContent().getAcNo());
        NavigationView nav = phone.view(R.id.nav_View);
        String header = ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_side_apa_name)).getText().toString();
        assertTrue(header, header.startsWith("和平社區"));
        ((DrawerLayout) phone.view(R.id.drawerlayout)).openDrawer(GravityCompat.START);
        screenshot(phone, "profile-switched");
    }

    @Test
    public void logoutAsksThenRestartsLoggedOut() {
        openProfile("fedcba9876543210", "0912345678", 1, 101, "幸福社區");
        assertEquals("登出", text(phone, R.id.tv_logout_t));
        phone.view(R.id.view_logout).performClick();
        phone.step();
        assertTrue(dialogText(), dialogText().contains("您是否要登出？"));
        tapDialog("確定");
        // this device is not bound, so the start-up shows its activation code
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
        screenshot(phone, "profile-logout");
    }

    @Test
    public void deviceAccountUnbindsThisDevice() throws Exception {
        openProfile(Phone.BOUND_DEVICE, null, 0, 0, null);
        assertEquals("未註冊", text(phone, R.id.tv_phone));
        phone.get(API + "userToRegSaNo&device_no=" + StartUpTest.deviceNo("another") + "&sa_no=101");
        phone.view(R.id.view_logout).performClick();
        phone.waitForActivity(UnbindActivity.class, 5000);
        RecyclerView list = phone.view(R.id.rv_bind_list);
        phone.waitFor("devices", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(text(phone, R.id.tv_my_time), text(phone, R.id.tv_my_time).startsWith("開通日期：20"));
        screenshot(phone, "profile-unbind");

        phone.view(R.id.bt_unbind).performClick();
        phone.step();
        assertTrue(dialogText(), dialogText().contains("您是否要解除綁定此裝置？"));
        tapDialog("確定");
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
        assertTrue(phone.get(API + "deviceNoGetAccount&device_no=" + StartUpTest.deviceNo(Phone.BOUND_DEVICE)).contains("\"Status\":\"0\""));
    }

    @Test
    public void registeringAPhoneLogsInWithItAndItsNewPassword() {
        openProfile(Phone.BOUND_DEVICE, "0912345678", 1, 101, "幸福社區");
        toolbarItem(R.id.action_register);
        phone.waitForActivity(PhoneBingActivity.class, 5000);
        ((EditText) phone.view(R.id.et_phone)).setText("0955555555");
        phone.view(R.id.bt_sendcode).performClick();
        phone.waitFor("code sent", 10000, () -> dialogText().contains("驗證碼已發送至 0955555555"));
        tapDialog("確定");

        String code = phone.server.pendingCode("0955555555");
        ((EditText) phone.view(R.id.et_code)).setText(code.equals("0000") ? "1111" : "0000");
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("wrong code refused", 10000, () -> dialogText().contains("驗證碼錯誤"));
        tapDialog("確定");
        ((EditText) phone.view(R.id.et_code)).setText(code);
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("code checked", 10000, () -> dialogText().contains("認證成功"));
        tapDialog("確定");
        assertTrue(phone.view(R.id.view_set_pwd).isShown());

        ((EditText) phone.view(R.id.et_pwd)).setText("9999");
        phone.view(R.id.bt_confirm_pwd).performClick();
        phone.waitFor("registered", 10000, () -> dialogText().contains("註冊完成"));
        screenshot(phone, "profile-phone-registered");
        tapDialog("確定");
        phone.waitForActivity(MainActivity.class, 5000);
        phone.waitFor("logged in with the new phone", 15000, () -> !loading()
                && "0955555555".equals(stored().getUserBeanContent().getSaMobile()));
        assertEquals("0955555555", text(phone, R.id.tv_phone));
        assertEquals("9999", stored().getUserBeanContent().getSaPassword());
        screenshot(phone, "profile-phone-login");
    }

    @Test
    public void changingThePhoneLogsInWithTheReturnedPassword() {
        phone = new Phone("fedcba9876543210");
        phone.login("0912345678", "1234", 1, 101, "幸福社區", "U", "1");
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(MainActivity.class, 20000);
        // the older profile, its only caller, is reached by nothing: started directly
        ((MainActivity) phone.top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, new UpdateUserFragment()).commit();
        phone.waitFor("older profile", 20000, () -> "0912345678".equals(text(phone, R.id.tv_phone)) && !loading());
        phone.view(R.id.tv_phone).performClick();
        phone.waitForActivity(ChangePhoneActivity.class, 5000);

        ((EditText) phone.view(R.id.et_phone)).setText("0977777777");
        phone.view(R.id.bt_sendcode).performClick();
        phone.waitFor("code sent", 10000, () -> toast().contains("驗證碼已發送至 0977777777"));
        ((EditText) phone.view(R.id.et_code)).setText(phone.server.pendingCode("0977777777"));
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("code checked", 10000, () -> dialogText().contains("手機號碼變更成功:1234"));
        screenshot(phone, "profile-phone-changed");
        tapDialog("確定");

        phone.waitForActivity(MainActivity.class, 5000);
        phone.waitFor("logged in with the new phone", 15000, () -> !loading()
                && "0977777777".equals(stored().getUserBeanContent().getSaMobile()));
        assertEquals("0977777777", text(phone, R.id.tv_phone));
        assertTrue(loginSub("0912345678", "1234").contains("\"Status\":\"0\""));
    }

    // ------------------------------------------------------------------------------------------------ rules

    @Test
    public void codeCheckRefusesAWrongCodeAndReturnsAPasswordThatLogsIn() {
        phone = new Phone("fedcba9876543210");
        phone.get(API + "update_mobile&sa_no=102&ac_no=1&update_phone=0966666666&device_no=x");
        String code = phone.server.pendingCode("0966666666");
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertTrue(phone.get(API + "update_check_code&sa_no=102&ac_no=1&check_phone=0966666666&check_code=" + wrong)
                .contains("\"Status\":\"0\""));
        String reply = phone.get(API + "update_check_code&sa_no=102&ac_no=1&check_phone=0966666666&check_code=" + code);
        String message = new com.google.gson.JsonParser().parse(reply).getAsJsonObject().get("Message").getAsString();
        String password = message.split(":")[1];
        assertTrue(loginSub("0966666666", password).contains("\"sa_no\":102"));
        assertTrue(phone.get(API + "update_password&login_sub_account=0966666666&login_sub_password=" + password
                + "&update_new_password=4321").contains("\"Status\":\"1\""));
        assertTrue(loginSub("0966666666", "4321").contains("\"Status\":\"1\""));
        assertTrue(loginSub("0966666666", password).contains("\"Status\":\"0\""));
    }
}
