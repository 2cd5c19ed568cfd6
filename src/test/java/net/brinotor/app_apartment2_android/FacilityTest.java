/*
 * Robolectric tests of the public-facility screens, reached from the drawer after starting logged
 * in as a resident or as the community's manager. Helpers find views inside PublicReserveFragment
 * (facility cards), PublicContentFragment (hourly slots and points left) and PublicAddFragment
 * (the add/edit form). When a fragment is absent they return an empty RecyclerView rather than
 * null, so wait conditions can keep polling. bookOnServer and facilitiesOnServer call the test
 * server directly, as another phone would, to set up bookings or read back what a form saved.
 * holdRequests and releaseRequests bracket tests that leave a screen before the server has
 * answered.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static net.brinotor.app_apartment2_android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Public facilities: the list, hourly bookings paid with points, cancelling, the history, managers' add/edit/delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Gallery.class)
public class FacilityTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /** From the app's start as resident 101 (小明) or the manager of 幸福社區, to 公設預約 from the drawer. */
    private void openFacilities(boolean manager) {
        // The same device number is used for both roles. The manager is household 1 with role "M"
        // and "2"; the resident is household 101 with "U" and "1".
        phone = new Phone("1111222233334444");
        if (manager) {
            phone.startLoggedIn("0933333333", 1, "M", "2");
        } else {
            phone.startLoggedIn("0912345678", 101, "U", "1");
        }
        phone.drawer("公設預約");
        // The list counts as loaded only when it has an adapter with at least one facility.
        phone.waitFor("facilities", 20000, () -> cards().getAdapter() != null && cards().getAdapter().getItemCount() > 0);
    }

    private RecyclerView cards() {
        RecyclerView list = phone.viewIn(PublicReserveFragment.class, R.id.rv_list);
        // The fallback list has no adapter and no rows, so cards().getAdapter() is null and the
        // wait conditions that check it stay false until the fragment exists.
        return list != null ? list : new RecyclerView(phone.top());
    }

    private View card(String name) {
        return phone.rowWith(cards(), R.id.tv_title, name);
    }

    private RecyclerView slots() {
        RecyclerView list = phone.viewIn(PublicContentFragment.class, R.id.rv_time);
        // Same fallback as cards(): an empty list with no adapter and no children, so
        // slots().getChildCount() is 0 until the booking screen exists.
        return list != null ? list : new RecyclerView(phone.top());
    }

    private View slot(String time) {
        return phone.rowWith(slots(), R.id.tv_time, time);
    }

    private String booker(String time) {
        // The booker's name on a slot row; tests compare it with "" for a free slot.
        return text(slot(time), R.id.tv_bk_saname);
    }

    private int remainCoin() {
        String text = ((TextView) phone.viewIn(PublicContentFragment.class, R.id.tv_remain_coin)).getText().toString();
        // Strips the label prefix and parses what is left, so a label ending in "：3" gives 3. Any
        // other text throws NumberFormatException, which is why openBooking waits for that prefix
        // first.
        return Integer.parseInt(text.replace("本月可用點數：", ""));
    }

    /** Opens the booking screen of a facility from its card and waits for its slots. */
    private void openBooking(String facility) {
        card(facility).findViewById(R.id.bt_booking).performClick();
        // Waiting on both the drawn slots and the points label keeps remainCoin from parsing a
        // label that has not been filled yet.
        phone.waitFor("slots", 20000, () -> slots().getChildCount() > 0 && remainText().startsWith("本月可用點數："));
    }

    private String remainText() {
        TextView tv = phone.viewIn(PublicContentFragment.class, R.id.tv_remain_coin);
        // Null-safe variant for use inside wait conditions, where the fragment may not exist yet.
        return tv == null ? "" : tv.getText().toString();
    }

    private void waitForToast(String text) {
        // text.equals(phone.toast()) is false for a missing toast rather than throwing.
        phone.waitFor("toast " + text, 20000, () -> text.equals(phone.toast()));
    }

    private static String today() {
        // Today's date as yyyy-MM-dd, the form the server requests and the cancel prompt use.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(new Date());
    }

    /** Books a slot as another phone of the household would, straight on the server. */
    private String bookOnServer(String account, int saNo, int pfNo, int hour) {
        // "%%20" formats to a literal %20, the URL-encoded space. Hour 9 gives
        // "<today>%2009:00:00", used for both start and end, while order_date is today at
        // midnight.
        String t = String.format(Locale.ROOT, "%s%%20%02d:00:00", today(), hour);
        // Returns the server's reply text; callers look in it for the success, refusal or Status
        // fields.
        return phone.getAs(account, "Public_facilityAction.do?method=Public_facility_add", "&login_type=2&order_stime="
                + t + "&order_etime=" + t + "&order_date=" + today() + "%2000:00:00&order_memo=&pf_no=" + pfNo
                + "&sa_no=" + saNo + "&type=0");
    }

    /** Sets a time with the time picker that the view opens. */
    private void pickTime(int viewId, int hour, int minute) {
        phone.viewIn(PublicAddFragment.class, viewId).performClick();
        // The step lets the picker dialog appear. The step after the positive button lets the
        // fragment's listener write the chosen time into the form.
        phone.step();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.step();
    }

    /** The add/edit form is still shown, without its spinner. */
    private void assertFormStays() {
        assertNotNull(phone.shownFragment(PublicAddFragment.class));
        // The spinner must be GONE, not just hidden, showing the form left its saving state after
        // the refusal.
        assertEquals(View.GONE, phone.viewIn(PublicAddFragment.class, R.id.pb_loading).getVisibility());
    }

    /** Answers the add form's camera permission prompt, as the system hands the answer to the fragment. */
    private void answerCameraPrompt(int result) {
        // Calls the fragment's callback directly, with the request code the fragment declares and
        // one camera permission paired with one result.
        phone.shownFragment(PublicAddFragment.class).onRequestPermissionsResult(PublicAddFragment.CAMERA_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{result});
        phone.step();
    }

    private String facilitiesOnServer(String account) {
        return phone.getAs(account, "Public_facilityAction.do?method=Public_list",
                "&login_type=2&sa_no=" + ("0933333333".equals(account) ? 1 : 101) + "&ac_no=1");
    }

    @Test
    public void residentSeesTheCommunitysFacilitiesWithPictures() {
        openFacilities(false);
        assertEquals(2, cards().getAdapter().getItemCount());
        assertNotNull(card("健身房"));
        assertNotNull(card("KTV室"));
        phone.screenshot("facility-list");
        ImageView picture = card("健身房").findViewById(R.id.iv_pic);
        assertNotNull(picture.getDrawable());
        // Residents see the cards but not the add button.
        assertFalse("no add button for residents", phone.viewIn(PublicReserveFragment.class, R.id.view_public_add).isShown());
    }

    @Test
    public void bookingAFreeSlotCostsItsPoints() {
        openFacilities(false);
        openBooking("健身房");
        // one slot an hour from 8:00 up to 22:00
        assertEquals(14, slots().getAdapter().getItemCount());
        assertNotNull(slot("08:00"));
        // The gym costs one point per slot, so booking 09:00 must lower the points left by exactly
        // one.
        assertTrue(phone.shows("健身房需要點數：1"));
        int before = remainCoin();

        slot("09:00").performClick();
        waitForToast("公設預約成功");
        phone.waitFor("my booking", 20000, () -> booker("09:00").equals("小明"));
        assertEquals(before - 1, remainCoin());
        phone.screenshot("facility-booked");
    }

    @Test
    public void tappingMyOwnSlotCancelsItAndReturnsThePoints() {
        openFacilities(false);
        // pf_no 1 is the gym. The 10:00 slot is booked on the server first, so the screen opens
        // with it already held by this household.
        assertTrue(bookOnServer("0912345678", 101, 1, 10).contains("公設預約成功"));
        openBooking("健身房");
        assertEquals("小明", booker("10:00"));
        int before = remainCoin();

        slot("10:00").performClick();
        // Tapping one's own slot asks to cancel, naming today's date and the slot's hour. The
        // positive button frees the slot and refunds the point.
        phone.press(phone.alert("是否要取消預約此時段 \n" + today() + " 10:00"), DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("slot freed", 20000, () -> booker("10:00").isEmpty());
        assertEquals(before + 1, remainCoin());
        phone.screenshot("facility-cancelled");
    }

    @Test
    public void historyListsTheFacilitysBookings() {
        openFacilities(false);
        card("健身房").findViewById(R.id.bt_history).performClick();
        phone.waitFor("bookings", 20000, () -> phone.shows("大文"));
        assertTrue(phone.describe(), phone.shows(today()));
        // Either spacing of the time range is accepted for the booking seen in the history.
        assertTrue(phone.describe(), phone.shows("19:00-20:00") || phone.shows("19:00 - 20:00"));
        phone.screenshot("facility-history");
    }

    @Test
    public void managerAddsAFacilityWithTimesPointsAndPicture() throws Exception {
        openFacilities(true);
        phone.viewIn(PublicReserveFragment.class, R.id.bt_public_add).performClick();
        phone.waitFor("add form", 5000, () -> phone.viewIn(PublicAddFragment.class, R.id.et_title) != null);
        assertEquals("新增公設", ((MainActivity) phone.top()).getSupportActionBar().getTitle().toString());
        phone.toolbarAction("發布");
        // An empty name is refused with a toast before anything is sent.
        assertEquals("請輸入公設名稱", phone.toast());

        ((EditText) phone.viewIn(PublicAddFragment.class, R.id.et_title)).setText("游泳池");
        pickTime(R.id.tv_sddate, 6, 0);
        pickTime(R.id.tv_eddate, 12, 30);
        ((EditText) phone.viewIn(PublicAddFragment.class, R.id.et_coin)).setText("3");
        phone.viewIn(PublicAddFragment.class, R.id.view_sel_photo).performClick();
        // The picture is picked through the gallery shadow the class installs.
        phone.pickPicture(0xff3f51b5);
        phone.screenshot("facility-add-form");
        phone.toolbarAction("發布");

        phone.waitFor("new facility listed", 20000, () -> card("游泳池") != null);
        String list = facilitiesOnServer("0933333333");
        // The server list must hold the fields as sent: times without a leading zero, enabled as
        // T, a picture number and three points.
        assertTrue(list, list.contains("\"pf_name\":\"游泳池\",\"pf_enabled\":\"T\",\"pf_pic_no\":9"));
        assertTrue(list, list.contains("\"pf_stime\":\"6:00\",\"pf_etime\":\"12:30\",\"pf_coin\":3"));
        phone.screenshot("facility-added");
    }

    /** As the manager, opens the edit form of the KTV room from its card's menu. */
    private void openEditFormOfKtv() {
        openFacilities(true);
        card("KTV室").findViewById(R.id.iv_more).performClick();
        // In the card's menu the negative button opens editing; the delete test shows the positive
        // button deletes.
        phone.press(phone.alert("請選擇操作"), DialogInterface.BUTTON_NEGATIVE);
        phone.waitFor("edit form", 5000, () -> phone.viewIn(PublicAddFragment.class, R.id.et_title) != null);
    }

    @Test
    public void managerEditsAFacility() {
        openEditFormOfKtv();
        EditText name = phone.viewIn(PublicAddFragment.class, R.id.et_title);
        assertEquals("KTV室", name.getText().toString());
        // The edit form opens filled from the facility, with 9:00 as its start.
        assertEquals("9:00", ((TextView) phone.viewIn(PublicAddFragment.class, R.id.tv_sddate)).getText().toString());
        name.setText("KTV包廂");
        ((Switch) phone.viewIn(PublicAddFragment.class, R.id.switch1)).setChecked(false);
        phone.toolbarAction("修改");

        phone.waitFor("renamed facility", 20000, () -> card("KTV包廂") != null);
        String list = facilitiesOnServer("0933333333");
        assertTrue(list, list.contains("\"pf_name\":\"KTV包廂\",\"pf_enabled\":\"F\",\"pf_pic_no\":9"));
        phone.screenshot("facility-edited");
    }

    @Test
    public void managerDeletesAFacilityAfterConfirming() {
        openFacilities(true);
        card("健身房").findViewById(R.id.iv_more).performClick();
        phone.press(phone.alert("請選擇操作"), DialogInterface.BUTTON_POSITIVE);
        // Deleting needs a second confirmation before anything is sent; the other card must stay
        // listed.
        phone.press(phone.alert("是否確認刪除此公告？"), DialogInterface.BUTTON_POSITIVE);
        waitForToast("公設已刪除");
        phone.waitFor("list without it", 20000, () -> card("健身房") == null && card("KTV室") != null);
        assertFalse(facilitiesOnServer("0933333333").contains("健身房"));
        phone.screenshot("facility-deleted");
    }

    @Test
    public void aPasswordWithSignsInItStillListsAndBooks() {
        phone = new Phone("1111222233334444");
        phone.startLoggedIn("0912345678", 101, "U", "1");
        // The new password holds characters that carry meaning in a URL query (&, #, + and %).
        // Listing and booking succeed only if the app's requests carry it intact.
        phone.changeResidentPassword("12&3#4+5%");
        phone.drawer("公設預約");
        phone.waitFor("facilities", 20000, () -> cards().getAdapter() != null && cards().getAdapter().getItemCount() > 0);
        openBooking("健身房");
        slot("09:00").performClick();
        waitForToast("公設預約成功");
    }

    @Test
    public void theListSaysSoWhenTheServerCannotBeReached() {
        phone = new Phone("1111222233334444");
        phone.startLoggedIn("0912345678", 101, "U", "1");
        // The server is stopped after login, so the first request that fails is the facility list.
        phone.server.stop();
        phone.drawer("公設預約");
        waitForToast("伺服器錯誤請稍後再試");
        phone.waitFor("loading ended", 5000, () -> !phone.viewIn(PublicReserveFragment.class, R.id.progressBar).isShown());
        // The list still gets an adapter with no rows, which this line needs to avoid a null
        // adapter.
        assertEquals(0, cards().getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeTheServerAnswersKeepsTheAppRunning() {
        openFacilities(false);
        openBooking("健身房");
        Fragment booking = phone.shownFragment(PublicContentFragment.class);
        // Held requests let the screen close before the booking's reply arrives.
        phone.holdRequests();
        slot("09:00").performClick();
        phone.top().onBackPressed();
        // getContext() is null once the fragment is detached, so the reply reaches a closed
        // screen.
        phone.waitFor("booking screen closed", 5000, () -> booking.getContext() == null);
        phone.releaseRequests();
        // A second booking of 09:00 being refused shows the held request still reached the server.
        assertTrue(bookOnServer("0912345678", 101, 1, 9).contains("此時段已被預約"));

        phone.holdRequests();
        card("健身房").findViewById(R.id.bt_history).performClick();
        phone.step();
        Fragment history = phone.shownFragment(PublicBookingFragment.class);
        phone.top().onBackPressed();
        // The history view is destroyed before its held request is answered. The card still being
        // found afterwards shows the app kept running.
        phone.waitFor("history closed", 5000, () -> history.getView() == null);
        phone.releaseRequests();
        assertNotNull(card("健身房"));
    }

    @Test
    public void aFacilityThatIsNotSavedKeepsItsFormAndSaysWhy() {
        openEditFormOfKtv();
        // An 8:00 end is earlier than the KTV room's 9:00 start, so the save is refused locally
        // and the form stays.
        pickTime(R.id.tv_eddate, 8, 0);
        phone.toolbarAction("修改");
        waitForToast("結束時間需晚於開始時間");
        assertFormStays();

        // corrected, and saved although the manager leaves before the server answers
        ((EditText) phone.viewIn(PublicAddFragment.class, R.id.et_title)).setText("KTV包廂");
        pickTime(R.id.tv_eddate, 22, 0);
        Fragment form = phone.shownFragment(PublicAddFragment.class);
        phone.holdRequests();
        // The corrected form is saved while requests are held, and the manager leaves before the
        // reply. The rename must still reach the list.
        phone.toolbarAction("修改");
        phone.top().onBackPressed();
        phone.waitFor("form closed", 5000, () -> form.getActivity() == null);
        phone.releaseRequests();
        phone.waitFor("renamed facility", 20000, () -> card("KTV包廂") != null);

        phone.viewIn(PublicReserveFragment.class, R.id.bt_public_add).performClick();
        phone.waitFor("add form", 5000, () -> phone.viewIn(PublicAddFragment.class, R.id.et_title) != null);
        ((EditText) phone.viewIn(PublicAddFragment.class, R.id.et_title)).setText("游泳池");
        phone.toolbarAction("發布");
        // A new facility with only a name is refused for lacking opening times.
        waitForToast("請選擇開放時間");
        assertFormStays();

        phone.server.stop();
        phone.toolbarAction("發布");
        // With the server stopped the save fails at connection, and the form stays with its
        // spinner gone.
        waitForToast("伺服器錯誤請稍後再試");
        assertFormStays();
    }

    @Test
    public void theFormsCameraOpensOnlyOnceAllowedAndKeepsTheFullPhoto() {
        openFacilities(true);
        phone.viewIn(PublicReserveFragment.class, R.id.bt_public_add).performClick();
        phone.waitFor("add form", 5000, () -> phone.viewIn(PublicAddFragment.class, R.id.et_title) != null);
        // Installs a handler for the capture intent, so a started capture can be recorded in
        // phone.external.
        phone.installCamera();

        phone.viewIn(PublicAddFragment.class, R.id.view_sel_camera).performClick();
        answerCameraPrompt(PackageManager.PERMISSION_DENIED);
        // After a denial no capture intent is started.
        assertFalse(phone.external.toString(), phone.external.toString().contains(MediaStore.ACTION_IMAGE_CAPTURE));

        phone.viewIn(PublicAddFragment.class, R.id.view_sel_camera).performClick();
        // The grant is also recorded with the application, so a permission check in the fragment
        // agrees with the result passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraPrompt(PackageManager.PERMISSION_GRANTED);
        Intent capture = phone.external.get(phone.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT asks the camera app to write the full-size photo to the given location
        // rather than return a thumbnail.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    // ------------------------------------------------------------------------------------------------- rules

    @Test
    public void aSlotHeldBySomeoneElseCannotBeTaken() {
        openFacilities(false);
        openBooking("健身房");
        assertEquals("大文", booker("19:00"));
        slot("19:00").performClick();
        // settle leaves time for any dialog, toast or request a tap would cause. None must appear,
        // and the slot keeps its other booker.
        phone.settle(1000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("大文", booker("19:00"));
        // The server refuses the slot as well.
        assertTrue(bookOnServer("0912345678", 101, 1, 19).contains("此時段已被預約"));
    }

    @Test
    public void notEnoughPointsIsRefusedWithTheServersMessage() {
        openFacilities(false);
        // the household's points go on KTV bookings made from another phone
        for (int hour = 9; hour < 21 && bookOnServer("0912345678", 101, 2, hour).contains("\"Status\":\"1\""); hour++) {
        }
        openBooking("健身房");
        assertEquals(0, remainCoin());
        slot("08:00").performClick();
        // With no points left, booking is refused with the server's message naming the remaining
        // 0, and the slot stays free.
        waitForToast("本月點數不足，剩餘點數：0");
        assertEquals("", booker("08:00"));
    }

    @Test
    public void onlyManagersAddEditOrDeleteFacilities() {
        openFacilities(false);
        assertFalse(phone.viewIn(PublicReserveFragment.class, R.id.view_public_add).isShown());
        assertFalse(card("健身房").findViewById(R.id.iv_more).isShown());
        assertTrue(card("健身房").findViewById(R.id.bt_booking).isShown());
        String form = "&login_type=2&sa_no=101&ac_no=1&pf_no=1&pf_name=X&pf_stime=8:00&pf_etime=9:00&pf_pic_no=&coin=1&pf_enabled=T";
        // Each manage method, called straight on the server with a resident's login, must return
        // the managers-only message.
        for (String method : new String[]{"manageAppendPublicFacility", "manageModfiyPublicFacility", "manageDeletePublicFacility"}) {
            assertTrue(method, phone.getAs("0912345678", "Public_facilityAction.do?method=" + method, form)
                    .contains("只有管理員可以管理公設"));
        }
        String list = facilitiesOnServer("0912345678");
        // The list is unchanged: the gym is still there and no facility named X was added.
        assertTrue(list, list.contains("健身房") && !list.contains("\"X\""));
    }
}
