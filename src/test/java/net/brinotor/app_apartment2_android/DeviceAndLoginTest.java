/*
 * Robolectric tests that start device-binding, community registration, password-recovery,
 * password-login and older settings screens directly on a Phone created with the device number
 * UNBOUND, then drive them with taps, typed text and answered scanner intents against the Phone's
 * test server. Each test builds its own Phone, and close() releases it after the test. Results are
 * read from dialogs, toasts and the stored login from ProfileTest.stored(), or by logging in again
 * through ProfileTest.loginSub. That last check shows what the server kept, not only what the
 * screen showed. Scanning goes through scan(), which expects the screen to have just launched
 * zxing's scan intent.
 */
package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;

import net.brinotor.app_apartment2_android.ui.login.LoginActivity;
import net.brinotor.app_apartment2_android.ui.login.SelectAcActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import jp.wasabeef.richeditor.RichEditor;

import static net.brinotor.app_apartment2_android.ProfileTest.API;
import static net.brinotor.app_apartment2_android.ProfileTest.avatarColor;
import static net.brinotor.app_apartment2_android.ProfileTest.loginSub;
import static net.brinotor.app_apartment2_android.ProfileTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device and sign-in screens reached by nothing in the app, started directly: set-top box binding, binding another
 * device, community QR registration, forgotten password, LoginActivity's password form, and the older settings
 * fragments (SettingMenuFragment, UpdateUserFragment, EditorTestFragment).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceAndLoginTest {
    /**
     * Device number every Phone in this class is created with; the device bound in the
     * multi-household test is a separate number made by StartUpTest.deviceNo.
     */
    private static final String UNBOUND = "fedcba9876543210";
    private Phone phone;

    @After
    public void close() {
        // Runs after every test, so each test must have assigned phone before it can fail.
        phone.close();
    }

    /** Answers the scanner the top activity opened, as zxing's capture activity returns a code. */
    private void scan(String code) {
        // The first step lets the screen's start of the scanner be recorded in phone.external.
        // Removing that intent keeps a later scan from picking up the same one. The action check
        // fails early if the screen opened something other than the scanner.
        phone.step();
        Intent scanner = phone.external.remove(phone.external.size() - 1);
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(phone.top()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        // The second step lets the work the screen starts in onActivityResult run before the
        // caller checks dialogs.
        phone.step();
    }

    /** The app started for a stored household, with a fragment reached by nothing shown in MainActivity. */
    private void openInMain(String account, int saNo, Fragment fragment) {
        // Role "U" and "1" are the resident values passed by the other tests in this class. The
        // fragment is then shown in MainActivity as it was started.
        phone = new Phone(UNBOUND);
        phone.startLoggedIn(account, saNo, "U", "1");
        phone.show(fragment);
    }

    // ------------------------------------------------------------------------------------------ set-top box

    @Test
    public void setTopBoxFromTheSettingsMenuIsRegisteredToTheHousehold() {
        openInMain("0912345678", 101, new SettingMenuFragment());
        phone.view(R.id.bt_tvbind).performClick();
        phone.waitForActivity(TvBindActivity.class, 5000);
        // A value not accepted as a box code brings up the rescan dialog. Dismissing it returns to
        // MainActivity, so the settings button can be pressed a second time.
        scan("not a box");
        assertTrue(phone.dialogText(), phone.dialogText().contains("掃碼錯誤請重新掃描"));
        phone.tapDialog("確定");
        phone.waitForActivity(MainActivity.class, 5000);

        phone.view(R.id.bt_tvbind).performClick();
        phone.waitForActivity(TvBindActivity.class, 5000);
        scan("a1b2c3d4e5f6");
        // Binding waits up to ten seconds because the scan result is sent to the test server
        // before the success dialog appears.
        phone.waitFor("bound", 10000, () -> phone.dialogText().contains("機上盒綁定成功"));
        phone.screenshotWithDialog("device-tv-bound");
    }

    @Test
    public void anotherDeviceScannedIsBoundToTheTickedHouseholdsAndLogsInByItself() throws Exception {
        phone = new Phone(UNBOUND);
        phone.login("0922222222", "1234", 1, 102, "幸福社區", "U", "1");
        phone.launch(QrCodeBindActivity.class);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        // This account has two households, so the list must reach two rows before any row is
        // ticked.
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        String device = StartUpTest.deviceNo("1111222233334444");
        scan(device);
        // Clicking a row ticks it. Both are ticked so the binding should cover both households.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        phone.view(R.id.bt_sel).performClick();
        phone.waitFor("bound", 10000, () -> phone.dialogText().contains("手機掃碼綁定成功"));
        phone.screenshotWithDialog("device-qr-bound");

        // The server's record for the scanned device carries a virtual account. Logging in with it
        // must list both sa_no 102 and 201, which shows every ticked household was bound.
        JsonObject account = new JsonParser().parse(phone.get(API + "deviceNoGetAccount&device_no=" + device))
                .getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject();
        String login = loginSub(phone, account.get("virtual_account").getAsString(), account.get("virtual_password").getAsString());
        assertTrue(login, login.contains("\"sa_no\":102") && login.contains("\"sa_no\":201"));
    }

    private void openSetTopBoxBindingForTheOnlyHousehold() {
        phone = new Phone(UNBOUND);
        phone.login("0912345678", "1234", 1, 101, "幸福社區", "U", "1");
        phone.launch(QrCodeBindActivity.class);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        // This account has a single household, so the list settles at one row.
        phone.waitFor("household", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void setTopBoxScannedForTheOnlyHouseholdGoesToMacRegistration() {
        openSetTopBoxBindingForTheOnlyHousehold();
        // With one household there is nothing to tick: the scan alone completes the binding.
        scan("a1b2c3d4e5f6");
        phone.waitFor("bound", 10000, () -> phone.dialogText().contains("機上盒綁定成功"));
    }

    @Test
    public void setTopBoxBindingTellsWhenTheServerCannotBeReached() {
        openSetTopBoxBindingForTheOnlyHousehold();
        // Stopping the server before the scan makes the binding request fail at connection. The
        // longer 15-second waits allow for that.
        phone.server.stop();
        scan("a1b2c3d4e5f6");
        // The wait also requires the loading spinner to be gone, so the failure must end the
        // screen's loading state.
        phone.waitFor("refused", 15000, () -> phone.dialogText().contains("機上盒綁定失敗，請稍後再試") && !phone.loading());
        phone.tapDialog("確定");
        phone.step();

        // The same failure is then checked through TvBindActivity, the other screen that binds a
        // box.
        phone.launch(TvBindActivity.class);
        scan("a1b2c3d4e5f6");
        phone.waitFor("refused", 15000, () -> phone.dialogText().contains("機上盒綁定失敗，請稍後再試"));
    }

    // ---------------------------------------------------------------------------------------- registration

    @Test
    public void communityQrCodeRegistersAPhoneWithItsOwnPassword() {
        phone = new Phone(UNBOUND);
        Activity qr = phone.launch(QRCodeActivity.class);
        // The scanned registration link points at the test server's base URL, so the screen's
        // request for community 102's registration data goes there.
        scan(phone.server.baseUrl() + "/Wisdomoflife_app_Web/AnnouncementAction.do?method=get_regis_data&sa_no=102&ac_no=1");
        phone.type(R.id.et_phone, "0988888888");
        phone.view(R.id.bt_sendcode).performClick();
        // The confirm button enables only once the code request has been answered. The code typed
        // next is the one the server holds pending for that number.
        phone.waitFor("code sent", 10000, () -> phone.view(R.id.bt_confirm).isEnabled());
        phone.type(R.id.et_code, phone.server.pendingCode("0988888888"));
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("code checked", 10000, () -> phone.dialogText().contains("簡訊認證成功，請接續步驟3設定您的登入密碼"));
        phone.tapDialog("確定");
        phone.type(R.id.et_pwd, "8888");
        phone.view(R.id.bt_confirm_pwd).performClick();
        // Step 3 sets the password; the final dialog reports registration finished.
        phone.waitFor("registered", 10000, () -> phone.dialogText().contains("註冊完成"));
        phone.screenshotWithDialog("device-qr-registered");
        phone.tapDialog("確定");

        // After the dialog, the activity finishes with RESULT_OK and hands back the phone number
        // and password as PHONE and PWD extras. A fresh login with them must list household 102.
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals("0988888888", shadowOf(qr).getResultIntent().getStringExtra("PHONE"));
        assertEquals("8888", shadowOf(qr).getResultIntent().getStringExtra("PWD"));
        assertTrue(loginSub(phone, "0988888888", "8888").contains("\"sa_no\":102"));
    }

    @Test
    public void forgottenPasswordShowsTheServersAnswer() {
        phone = new Phone(UNBOUND);
        phone.launch(ForgetPwdActivity.class);
        phone.type(R.id.et_phone, "0900000000");
        phone.view(R.id.bt_confirm).performClick();
        // An unknown number is refused with the server's text. The dialog is closed with its
        // confirm button before the known number is tried.
        phone.waitFor("refused", 10000, () -> phone.dialogText().contains("查無此手機號碼"));
        phone.tapDialog("確認");
        phone.type(R.id.et_phone, "0912345678");
        phone.view(R.id.bt_confirm).performClick();
        phone.waitFor("sent", 10000, () -> phone.dialogText().contains("臨時密碼已以簡訊發送至 0912345678"));
        phone.screenshotWithDialog("device-forgot-password");
        // The temporary password the server issued must log in with Status 1.
        assertTrue(loginSub(phone, "0912345678", phone.server.tempPassword("0912345678")).contains("\"Status\":\"1\""));
    }

    // --------------------------------------------------------------------------------------- password login

    @Test
    public void passwordFormChecksItsFieldsAndLogsInThroughTheChosenHousehold() {
        phone = new Phone(UNBOUND);
        Activity login = phone.launch(LoginActivity.class);
        // onCreate still sends the user to QrCodeRegActivity and finishes; the form it builds after that is
        // driven here, on the created activity, before the task closes it
        Intent redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QrCodeRegActivity.class.getName(), redirect.getComponent().getClassName());
        EditText user = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // Editing the username re-runs the form's check. A filled username with an empty password
        // flags the password field; an empty username flags the username field.
        user.setText("0912345678");
        assertEquals(login.getString(R.string.invalid_password), String.valueOf(password.getError()));
        user.setText("");
        assertEquals(login.getString(R.string.invalid_username), String.valueOf(user.getError()));

        user.setText("0912345678");
        password.setText("0000");
        // Any non-empty pair enables the button. The wrong password is only rejected by the
        // server, whose message arrives as a toast.
        assertTrue(login.findViewById(R.id.login).isEnabled());
        login.findViewById(R.id.login).performClick();
        Phone.idleUntil("the server's message", () -> phone.toast().equals("帳號或密碼錯誤"));
        Phone.draw(login, "login-form");

        user.setText("0922222222");
        password.setText("1234");
        login.findViewById(R.id.login).performClick();
        // A two-household account opens SelectAcActivity instead of logging in at once. The wait
        // first sees that start requested, then waits for the activity itself.
        Phone.idleUntil("the households", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        phone.waitForActivity(SelectAcActivity.class, 5000);
        RecyclerView list = phone.view(R.id.rv_ac_list);
        phone.waitFor("households", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("請選擇要登入的戶別", phone.text(R.id.tv_title));
        phone.screenshotWithDialog("login-select");
        // Row 1 is household 201. The stored login must carry that sa_no, and the login activity
        // must finish with RESULT_OK.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        phone.waitFor("logged in", 10000, () -> stored().checkLogin());
        assertEquals(201, stored().getUserBeanContent().getSaNo());
        assertEquals("0922222222", stored().getUserBeanContent().getSaMobile());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    // -------------------------------------------------------------------------------- older settings screens

    @Test
    @Config(shadows = Phone.Gallery.class)
    public void olderProfileFromTheSettingsMenuSavesChangesItsPictureAndLogsOut() {
        openInMain("0912345678", 101, new SettingMenuFragment());
        phone.view(R.id.bt_update_user).performClick();
        // The profile is ready once the save button exists, the phone field shows the account and
        // loading has stopped. The 20-second limit covers the login it performs on opening.
        phone.waitFor("older profile", 20000, () -> phone.view(R.id.bt_pwd_save) != null
                && "0912345678".equals(phone.text(R.id.tv_phone)) && !phone.loading());
        phone.type(R.id.et_nickname, "阿明");
        phone.type(R.id.et_pwd, "5678");
        phone.view(R.id.bt_pwd_save).performClick();
        phone.waitFor("saved", 10000, () -> phone.toast().equals("資料儲存成功"));
        // Saving a new password is followed by a fresh login. The stored password changes only
        // once that login completes, so the test waits on it and not only on the toast.
        phone.waitFor("logged in again", 15000, () -> !phone.loading() && "5678".equals(stored().getUserBeanContent().getSaPassword()));
        assertEquals("阿明", stored().getUserBeanContent().getSaNickname());

        phone.view(R.id.iv_pic).performClick();
        phone.step();
        phone.pickPicture(Color.GREEN);
        // The picture counts as stored only when a new login returns an avatar whose colour is the
        // picked green.
        phone.waitFor("avatar stored", 15000, () -> !phone.loading() && avatarColor(loginSub(phone, "0912345678", "5678")) == Color.GREEN);
        phone.screenshotWithDialog("settings-older-profile");

        phone.view(R.id.bt_logout).performClick();
        phone.step();
        phone.tapDialog("確定");
        // Logging out must clear the stored login and return to QrCodeRegActivity.
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
    }

    @Test
    public void olderProfileLogsOutWhileOffline() {
        openInMain("0912345678", 101, new SettingMenuFragment());
        // With the server stopped before the profile opens, its login fails. The test waits up to
        // 30 seconds for the logout button to be usable anyway.
        phone.server.stop();
        phone.view(R.id.bt_update_user).performClick();
        phone.waitFor("the failed login", 30000, () -> phone.view(R.id.bt_logout) != null && !phone.loading());
        phone.view(R.id.bt_logout).performClick();
        phone.step();
        phone.tapDialog("確定");
        phone.waitForActivity(QrCodeRegActivity.class, 40000);
        assertFalse(stored().checkLogin());
    }

    @Test
    public void settingsMenuLogsOut() {
        openInMain("0912345678", 101, new SettingMenuFragment());
        phone.screenshotWithDialog("settings-menu");
        // bt_anno is the button under test here; its confirmation text shows it asks whether to
        // log out.
        phone.view(R.id.bt_anno).performClick();
        phone.step();
        assertTrue(phone.dialogText(), phone.dialogText().contains("您是否要登出？"));
        phone.tapDialog("確定");
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        assertFalse(stored().checkLogin());
    }

    @Test
    public void editorFragmentSetsUpItsRichEditor() {
        openInMain("0912345678", 101, new EditorTestFragment());
        RichEditor editor = phone.view(R.id.editor);
        ShadowWebView web = shadowOf(editor);
        // the editor page reports it has loaded; the editor then runs the settings it was given
        web.getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        // settle gives the editor time to evaluate its queued settings script. The last evaluated
        // script must then set the comment placeholder.
        phone.settle(500);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("RE.setPlaceholder('我要留言...')"));
        phone.screenshotWithDialog("settings-editor");
    }
}
