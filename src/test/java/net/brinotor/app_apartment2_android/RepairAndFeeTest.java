/*
 * Checks two drawer screens against the stub server: facility repair reports, with an optional
 * picture, and the management fee bills with the payment barcodes of an unpaid bill. Every test
 * starts logged in as household 101, opens a screen from the drawer or the top bar, and waits
 * until its lists are filled. Lists are read through rows matched by their text, and the server's
 * stored reports are queried directly. The gallery shadow applies to the whole class, so
 * pickPicture can deliver a coloured image wherever a test needs one.
 */
package net.brinotor.app_apartment2_android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

import static net.brinotor.app_apartment2_android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Repair reports of the facilities, the household's management fees and their payment barcodes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Gallery.class)
public class RepairAndFeeTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /** From the app's start as resident 101 (小明, 幸福社區). */
    private void start() {
        phone = new Phone("1111222233334444");
        phone.startLoggedIn("0912345678", 101, "U", "1");
    }

    // ------------------------------------------------------------------------------------------------ repairs

    private void openRepairs() {
        start();
        phone.drawer("公設報修");
        // The facility spinner is ready once it holds the stub's two facilities; the report list
        // only needs an adapter, since it may be empty.
        phone.waitFor("facilities and reports", 20000, () -> {
            Spinner facilities = phone.viewIn(PublicReportFragment.class, R.id.sp_public);
            RecyclerView reports = phone.viewIn(PublicReportFragment.class, R.id.rv_list);
            return facilities.getAdapter() != null && facilities.getAdapter().getCount() == 2 && reports.getAdapter() != null;
        });
    }

    private View report(String text) {
        // Matches the whole row text, prefix included; the tests use a null result to assert that
        // a report is absent from the current list.
        return phone.rowWith(phone.viewIn(PublicReportFragment.class, R.id.rv_list), R.id.tv_content, "報修說明：" + text);
    }

    /** Fills in a report for the facility at that place of the spinner and sends it. */
    private void send(int facility, String text) {
        ((Spinner) phone.viewIn(PublicReportFragment.class, R.id.sp_public)).setSelection(facility);
        ((EditText) phone.viewIn(PublicReportFragment.class, R.id.et_rp_content)).setText(text);
        phone.viewIn(PublicReportFragment.class, R.id.bt_send).performClick();
        // The list refreshes after the server accepts a report, so a report showing up in it
        // confirms that the send went through.
        phone.waitFor("report " + text + " listed", 20000, () -> report(text) != null);
    }

    private String reportsOnServer(int status) {
        // Queries the server as the resident's account; the tests find their newly sent reports
        // under status 3.
        return phone.getAs("0912345678", "Public_facilityAction.do?method=Public_facility_repair_search",
                "&login_type=2&sa_no=101&pfr_status=" + status);
    }

    @Test
    public void residentReportsAFaultWithAPicture() throws Exception {
        openRepairs();
        phone.viewIn(PublicReportFragment.class, R.id.bt_uppic).performClick();
        phone.pickPicture(0xffe53935);
        // Facility index 1 is the KTV room in the stub's spinner order; the picture picked above
        // is sent along with this report.
        send(1, "冷氣不冷");

        View report = report("冷氣不冷");
        assertEquals("公設名稱：KTV室", text(report, R.id.tv_title));
        assertEquals("報修狀態：處理中", text(report, R.id.tv_status));
        // A successful send clears the text field, so the next report starts out empty.
        assertEquals("", ((EditText) phone.viewIn(PublicReportFragment.class, R.id.et_rp_content)).getText().toString());
        String stored = reportsOnServer(3);
        // The stored record must name the facility and carry picture number 9; the test without a
        // picture shows 0 instead.
        assertTrue(stored, stored.contains("\"pf_name\":\"KTV室\",\"pfr_content\":\"冷氣不冷\",\"pfr_pic_no\":9"));
        phone.screenshot("repair-sent");
        assertNotNull(((ImageView) report("冷氣不冷").findViewById(R.id.iv_pic)).getDrawable());
    }

    @Test
    public void reportsInProgressAndDoneAreListedApart() {
        openRepairs();
        View open = report("跑步機皮帶鬆脫。");
        assertEquals("報修狀態：處理中", text(open, R.id.tv_status));
        assertEquals("備註：已通知廠商", text(open, R.id.tv_memo));
        assertNull(report("麥克風沒有聲音。"));

        // This button switches the list to completed reports, and each list leaves out the other's
        // reports.
        phone.viewIn(PublicReportFragment.class, R.id.bt_np).performClick();
        phone.waitFor("done reports", 20000, () -> report("麥克風沒有聲音。") != null);
        assertEquals("報修狀態：已完成", text(report("麥克風沒有聲音。"), R.id.tv_status));
        assertNull(report("跑步機皮帶鬆脫。"));
        phone.screenshot("repair-done");
    }

    @Test
    public void anEmptyReportIsNotSentAndAPictureGoesWithOneReportOnly() throws Exception {
        openRepairs();
        phone.viewIn(PublicReportFragment.class, R.id.bt_send).performClick();
        // With no text entered, the send stops at this toast and nothing reaches the server.
        assertEquals("請輸入留言", phone.toast());

        phone.viewIn(PublicReportFragment.class, R.id.bt_uppic).performClick();
        phone.pickPicture(0xff43a047);
        send(0, "鏡子破了");
        // The second report is sent without picking again; its picture number 0 shows that the
        // picture went only with the first report.
        send(0, "門鎖壞了");
        String stored = reportsOnServer(3);
        assertTrue(stored, stored.contains("\"pfr_content\":\"鏡子破了\",\"pfr_pic_no\":9"));
        assertTrue(stored, stored.contains("\"pfr_content\":\"門鎖壞了\",\"pfr_pic_no\":0"));
    }

    @Test
    public void leavingBeforeTheServerAnswersKeepsTheAppRunningAndTheReport() {
        openRepairs();
        ((EditText) phone.viewIn(PublicReportFragment.class, R.id.et_rp_content)).setText("燈不亮");
        Fragment reports = phone.shownFragment(PublicReportFragment.class);
        // Keeps requests pending, so the send and the back press both happen before any reply;
        // getContext returning null shows that the fragment has detached.
        phone.holdRequests();
        phone.viewIn(PublicReportFragment.class, R.id.bt_send).performClick();
        phone.top().onBackPressed();
        phone.waitFor("report screen closed", 5000, () -> reports.getContext() == null);
        phone.releaseRequests();
        // Once the held requests are released, the report still reaches the server even though its
        // screen is gone.
        assertTrue(reportsOnServer(3), reportsOnServer(3).contains("燈不亮"));

        // and left again before its lists arrive
        phone.holdRequests();
        phone.drawer("公設報修");
        Fragment again = phone.shownFragment(PublicReportFragment.class);
        phone.top().onBackPressed();
        phone.waitFor("report screen closed", 5000, () -> again.getContext() == null);
        // The second part only needs the released list replies to arrive without the detached
        // fragment crashing the app.
        phone.releaseRequests();
    }

    // --------------------------------------------------------------------------------------------------- fees

    private RecyclerView bills() {
        // Null until the fee fragment is shown, which is why the waits check it before the
        // adapter.
        return phone.viewIn(FeeFragment.class, R.id.rv_list);
    }

    private View bill(String status) {
        return phone.rowWith(bills(), R.id.tv_status, status);
    }

    private void openFees() {
        start();
        phone.drawer("管理費");
        // The stub serves two bills, one unpaid and one paid.
        phone.waitFor("bills", 20000, () -> bills() != null && bills().getAdapter() != null && bills().getAdapter().getItemCount() == 2);
    }

    @Test
    public void feesShowPaidAndUnpaidBillsFromTheTopBar() {
        start();
        RecyclerView topBar = phone.view(R.id.rv_topbar);
        phone.waitFor("top bar", 20000, () -> topBar.getAdapter() != null && topBar.getAdapter().getItemCount() == 5);
        // The fifth top-bar item is the payment-record label; clicking it must open the same fee
        // list as the drawer.
        View label = phone.row(topBar, 4);
        assertTrue(phone.describe(), phone.shows("繳費記錄"));
        label.performClick();
        phone.waitFor("bills", 20000, () -> bills() != null && bills().getAdapter() != null && bills().getAdapter().getItemCount() == 2);

        View unpaid = bill("未繳費");
        assertTrue(text(unpaid, R.id.tv_title), text(unpaid, R.id.tv_title).startsWith("管理費"));
        assertEquals("繳費金額：3000", text(unpaid, R.id.tv_fee));
        // Dates are set relative to today, so the unpaid bill is due in 10 days and the paid one
        // was paid 25 days ago.
        assertEquals("繳費期限：" + LocalDate.now().plusDays(10), text(unpaid, R.id.tv_date));
        assertEquals(ContextCompat.getColor(phone.top(), R.color.red), ((TextView) unpaid.findViewById(R.id.tv_status)).getCurrentTextColor());
        View paid = bill("已繳費");
        assertEquals("繳費日期：" + LocalDate.now().minusDays(25), text(paid, R.id.tv_date));
        // Only the unpaid status is shown in red.
        assertFalse(((TextView) paid.findViewById(R.id.tv_status)).getCurrentTextColor() == ContextCompat.getColor(phone.top(), R.color.red));
        phone.screenshot("fee-list");
    }

    @Test
    public void anUnpaidBillOpensItsBarcodes() {
        openFees();
        bill("未繳費").performClick();
        phone.waitFor("barcodes", 5000, () -> phone.viewIn(FeeBarcodeFragment.class, R.id.tv_code_1) != null);
        assertEquals("A1B2C3D4E5", ((TextView) phone.viewIn(FeeBarcodeFragment.class, R.id.tv_code_1)).getText().toString());
        assertEquals("1010001001", ((TextView) phone.viewIn(FeeBarcodeFragment.class, R.id.tv_code_2)).getText().toString());
        assertEquals("000003000", ((TextView) phone.viewIn(FeeBarcodeFragment.class, R.id.tv_code_3)).getText().toString());
        phone.screenshot("fee-barcode");
        for (int id : new int[]{R.id.iv_barcode_1, R.id.iv_barcode_2, R.id.iv_barcode_3}) {
            ImageView barcode = phone.viewIn(FeeBarcodeFragment.class, id);
            // a CODE_39 bitmap, not the square error icon
            TransitionDrawable faded = (TransitionDrawable) barcode.getDrawable();
            // The last layer of the fade is the image that ends up shown. A width of more than
            // twice the height marks a barcode; for example, a square icon fails with equal sides.
            Bitmap code = ((BitmapDrawable) faded.getDrawable(faded.getNumberOfLayers() - 1)).getBitmap();
            assertTrue(code.getWidth() > 2 * code.getHeight());
        }
        // The barcode screen raises the window brightness to full.
        assertEquals(1.0f, phone.top().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aFeeListThatCannotLoadSaysSo() {
        start();
        phone.server.stop();
        phone.drawer("管理費");
        // The hidden progress bar marks the end of the failed load; an error toast and an empty
        // list must follow.
        phone.waitFor("the failed load", 20000, () -> bills() != null && !phone.viewIn(FeeFragment.class, R.id.progressBar).isShown());
        assertEquals("伺服器錯誤請稍後再試", phone.toast());
        assertEquals(0, bills().getAdapter().getItemCount());
    }

    @Test
    public void aPaidBillHasNoBarcode() {
        openFees();
        bill("已繳費").performClick();
        // No barcode screen is awaited here, so the test waits a fixed time and then checks that
        // none opened and the fee list is still shown.
        phone.settle(500);
        assertNull(phone.viewIn(FeeBarcodeFragment.class, R.id.tv_code_1));
        assertNotNull(bill("未繳費"));
    }
}
