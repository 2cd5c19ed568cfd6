/*
 * Runs the community service screens under Robolectric and checks what they show: the camera list
 * and its player, visitor records, patrol check-in by scanned code, the patrol history by date,
 * and online votes both open and ended. Navigation, waiting and lookups go through Phone and the
 * static helpers taken from HomeAndStoreTest, and each test puts its Phone in the field phone,
 * from resident(), manager() or a constructor call, for close to shut afterwards. Several tests
 * stop the server to check that a failed load leaves no earlier list on screen. Others read the
 * server's JSON directly to confirm what a scan or a vote did or refused. Patrol codes are handed
 * to the fragment's private barcode callback, so no camera frame is needed.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static net.brinotor.app_apartment2_android.HomeAndStoreTest.click;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.json;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.list;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.resident;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.shown;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.start;
import static net.brinotor.app_apartment2_android.HomeAndStoreTest.title;
import static net.brinotor.app_apartment2_android.Phone.WEB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cameras, visitor records, patrol check-in and history, votes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityServiceTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /**
     * The camera permission is granted before login, for the patrol screens that scan codes.
     */
    private Phone manager() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the phone plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return start("0933333333", 1, "M", "2");
    }

    /**
     * Depth-first search of the view tree, children in index order; returns the first VideoView
     * found, or null when there is none.
     */
    private static VideoView video(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView v = video(((ViewGroup) view).getChildAt(i));
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The player screen is open with that name and stream; back leaves it. */
    private void playerShows(String name, String url) {
        phone.waitForActivity(IpCamVideoActivity.class, 5000);
        assertEquals(name, ((TextView) phone.view(R.id.tv_name)).getText().toString());
        // The VideoView is found under surfaceView, and its URI must be the server base followed
        // by the given path, e.g. base + WEB + "video/cam2.mp4".
        assertEquals(phone.server.baseUrl() + url, shadowOf(video(phone.view(R.id.surfaceView))).getVideoURIString());
        phone.screenshot("player-" + name);
        // Back returns to MainActivity, so the calling test can check the screen it came from.
        phone.top().onBackPressed();
        phone.waitForActivity(MainActivity.class, 5000);
    }

    // ------------------------------------------------------------------------------------------------- cameras

    @Test
    public void aCameraOpensItsStream() {
        phone = resident();
        phone.drawer("監視器");
        shown(phone, AcIpCamFragment.class);
        RecyclerView cams = list(phone, R.id.recyclerView, 2);
        assertEquals(2, cams.getAdapter().getItemCount()); // not the other community's camera
        assertTrue(phone.shows("A棟") && phone.shows("大廳") && phone.shows("B1 停車場"));
        phone.screenshot("cameras");
        // Row 1 is the second camera, B1 停車場, whose stream is cam2.
        click(phone, phone.row(cams, 1));
        playerShows("B1 停車場", WEB + "video/cam2.mp4");
        shown(phone, AcIpCamFragment.class);
    }

    // ------------------------------------------------------------------------------------------------ visitors

    @Test
    public void visitorRecordsShowTheirTimesAndVideo() throws Exception {
        phone = resident();
        click(phone, phone.gridTile("訪客紀錄"));
        shown(phone, VisitorsFragment.class);
        RecyclerView visitors = list(phone, R.id.rv_list, 2);
        assertEquals(2, visitors.getAdapter().getItemCount());
        // hh is the 12-hour clock, so noon and midnight both print 12; only the a field, the
        // locale's AM/PM marker, tells them apart, and the noon departure check rests on it.
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("yyyy-MM-dd, hh:mma", Locale.TAIWAN);
        // Expected dates follow the day the test runs: today for the 10:00 and 12:00 times, the
        // day before for the 15:30 departure.
        LocalDate today = LocalDate.now();
        // a departure at noon shows as noon, not midnight
        assertTrue(phone.describe(), phone.shows("訪客名稱：王小姐") && phone.shows("備註：親友拜訪")
                && phone.shows("來訪時間：" + shown.format(today.atTime(10, 0)))
                && phone.shows("離開時間：" + shown.format(today.atTime(12, 0)))
                && phone.shows("離開時間：" + shown.format(today.minusDays(1).atTime(15, 30))));
        phone.screenshot("visitors");
        // Row 0 is the first visit; its recording plays cam1.mp4 under the visitor's name.
        click(phone, phone.row(visitors, 0));
        playerShows("王小姐", WEB + "video/cam1.mp4");

        // Reopened from the drawer to check that the list loads again after the player.
        phone.drawer("訪客紀錄");
        shown(phone, VisitorsFragment.class);
        list(phone, R.id.rv_list, 2);
    }

    // -------------------------------------------------------------------------------------------------- patrol

    private void scan(PatrolFragment patrol, String text) throws Exception {
        // The barcode callback is a private field of PatrolFragment, read by reflection so a code
        // can be delivered without a camera frame.
        Field f = PatrolFragment.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(patrol)).barcodeResult(
                new BarcodeResult(new com.google.zxing.Result(text, null, null, BarcodeFormat.QR_CODE), null));
        phone.settle(1500);
    }

    private String pointStatus(String name) {
        // Reads the manager's patrol list for ac_no 1 straight from the server and returns
        // patrol_status of the named point; an unknown name fails with that name as the message.
        for (com.google.gson.JsonElement e : json(phone, WEB + "acServiceAction.do?method=acPatrolList"
                + "&login_sub_account=0933333333&login_sub_password=1234&ac_no=1").getAsJsonArray("content")) {
            if (e.getAsJsonObject().get("patrol_name").getAsString().equals(name)) {
                return e.getAsJsonObject().get("patrol_status").getAsString();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void aScannedPatrolPointIsCheckedIn() throws Exception {
        phone = manager();
        click(phone, phone.gridTile("巡邏管理"));
        PatrolFragment patrol = shown(phone, PatrolFragment.class);
        list(phone, R.id.rv_patrol_list, 3);
        // Of the three points 大門 is already done, one has no patrol yet, and 頂樓 starts unchecked.
        phone.waitFor("points", 5000, () -> phone.shows("大門 (已完成)") && phone.shows("最後巡邏時間：尚無巡邏紀錄"));
        assertFalse(phone.shows("頂樓 (已完成)"));

        // A valid code is the full patrolPointCheck URL on the app's own server host, carrying the
        // point's ramdon value.
        String code = phone.server.baseUrl() + WEB + "acServiceAction.do?method=patrolPointCheck&ramdon=P7G8H9";
        scan(patrol, code);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reports that the point 頂樓 was checked in.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("巡邏點「頂樓」打卡成功"));
        phone.waitFor("refreshed list", 5000, () -> phone.shows("頂樓 (已完成)"));
        // the camera still sees the code when the dialog is closed: no second check-in
        phone.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A second scan of the same code must raise no new dialog: the latest dialog is still the
        // first one.
        scan(patrol, code);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        phone.screenshot("patrol");
    }

    @Test
    public void aPatrolCodeOfAnotherHostIsIgnored() throws Exception {
        phone = manager();
        phone.drawer("巡邏管理");
        PatrolFragment patrol = shown(phone, PatrolFragment.class);
        list(phone, R.id.rv_patrol_list, 3);
        // the same server under another host name: a check sent there would be recorded
        String other = phone.server.baseUrl().replace("localhost", "127.0.0.1");
        scan(patrol, other + WEB + "acServiceAction.do?method=patrolPointCheck&ramdon=P7G8H9");
        // getLatestAlertDialog stays null, so no dialog was shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The server still reports status F for 頂樓, so no check-in reached it.
        assertEquals("F", pointStatus("頂樓"));
        // a text without the check URL is not a patrol code either
        scan(patrol, "P7G8H9");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("F", pointStatus("頂樓"));
    }

    @Test
    public void patrolHistoryListsTheChecksOfThePickedDay() throws Exception {
        phone = manager();
        click(phone, phone.gridTile("巡邏記錄"));
        PatrolHistoryFragment history = shown(phone, PatrolHistoryFragment.class);
        // Opens on today's date, where the 08:00:00 check at 大門 by the 管理員 is listed.
        list(phone, R.id.rv_patrol_list, 1);
        phone.waitFor("today's checks", 5000, () -> phone.shows("管理員") && phone.shows("大門")
                && phone.shows(LocalDate.now() + " 08:00:00"));
        DatePicker picker = history.getView().findViewById(R.id.datePicker);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months count from 0, so the month value is lowered by one, e.g. March (3) is
        // passed as 2.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        phone.waitFor("yesterday's checks", 5000, () -> phone.shows("B1 停車場") && !phone.shows(LocalDate.now() + " 08:00:00"));
        phone.screenshot("patrol-history");
        // Five days back has no checks, so tv_nodata shows and yesterday's rows are gone.
        LocalDate quiet = LocalDate.now().minusDays(5);
        picker.updateDate(quiet.getYear(), quiet.getMonthValue() - 1, quiet.getDayOfMonth());
        phone.waitFor("no data", 5000, () -> history.getView().findViewById(R.id.tv_nodata).isShown()
                && !phone.shows("B1 停車場"));
        phone.screenshot("patrol-history-empty");

        // a day that cannot be loaded shows none of the day before
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        // Yesterday is loaded again first, so the list has rows a failed load could leave behind.
        phone.waitFor("yesterday's checks", 5000, () -> phone.shows("B1 停車場"));
        phone.server.stop();
        picker.updateDate(quiet.getYear(), quiet.getMonthValue() - 1, quiet.getDayOfMonth());
        // Done once pb_loading hides; the 20 s limit leaves time for the failing request to end.
        phone.waitFor("the failed load", 20000, () -> !history.getView().findViewById(R.id.pb_loading).isShown());
        // The failed load must clear yesterday's rows and raise the 伺服器錯誤請稍後再試 toast, asking to
        // try again later.
        assertFalse(phone.shows("B1 停車場"));
        assertEquals("伺服器錯誤請稍後再試", phone.toast());
    }

    // --------------------------------------------------------------------------------------------------- votes

    private VoteItemFragment openVote(RecyclerView votes, int position) {
        // Opens the vote in that row and returns its VoteItemFragment once the options list has
        // rows.
        click(phone, phone.row(votes, position));
        VoteItemFragment item = shown(phone, VoteItemFragment.class);
        list(phone, R.id.rv_item, 2);
        return item;
    }

    /** As the resident, opens the vote list from the drawer; returns it once it shows a vote. */
    private RecyclerView openVotes() {
        phone = resident();
        phone.drawer("線上投票");
        shown(phone, VoteListFragment.class);
        return list(phone, R.id.rv_vote, 1);
    }

    @Test
    public void aHouseholdVotesOnceAndSeesItsVote() {
        // One open vote, not yet marked as voted for this household.
        RecyclerView votes = openVotes();
        assertEquals(1, votes.getAdapter().getItemCount());
        assertTrue(phone.shows("中庭植栽更新方案") && !phone.shows("已投票"));
        VoteItemFragment item = openVote(votes, 0);
        assertEquals("線上投票", title(phone));
        // tv_tip shows while the household has not voted.
        assertTrue(item.getView().findViewById(R.id.tv_tip).isShown());
        RecyclerView options = item.getView().findViewById(R.id.rv_item);
        assertTrue(phone.shows("1. 方案A：櫻花") && phone.shows("2. 方案B：楓樹") && phone.shows("3. 維持現狀"));

        // Tapping row 1, the second option, votes at once: the tip hides and that row's radio
        // button is checked.
        click(phone, phone.row(options, 1));
        phone.waitFor("voted", 5000, () -> !item.getView().findViewById(R.id.tv_tip).isShown()
                && ((RadioButton) phone.row((RecyclerView) item.getView().findViewById(R.id.rv_item), 1)
                .findViewById(R.id.radioButton)).isChecked());
        phone.screenshot("vote-voted");
        phone.top().onBackPressed();
        shown(phone, VoteListFragment.class);
        list(phone, R.id.rv_vote, 1);
        // Back on the list the vote is marked 已投票 and ends in 14 days.
        phone.waitFor("voted mark", 5000, () -> phone.shows("已投票") && phone.shows("14天後截止"));
        phone.screenshot("vote-list");
    }

    @Test
    public void endedVotesShowTheCountsAndTheHouseholdsChoice() {
        openVotes();
        // bt_end switches to ended votes; the ended one shows its end date, ten days before today,
        // followed by 結束.
        click(phone, phone.view(R.id.bt_end));
        phone.waitFor("ended votes", 5000, () -> phone.shows("管委會主委選舉") && phone.shows("已結束")
                && phone.shows(LocalDate.now().minusDays(10) + "結束"));
        RecyclerView votes = list(phone, R.id.rv_vote, 1);
        VoteItemFragment item = openVote(votes, 0);
        RecyclerView options = item.getView().findViewById(R.id.rv_item);
        // Ended votes show counts such as (1) next to the numbered options.
        assertTrue(phone.describe(), phone.shows("1. 張先生") && phone.shows("2. 李小姐") && phone.shows("(1)"));
        // The household's own choice, row 1, has the card colour bg_card_blue2, and row 0 does
        // not.
        int mine = ContextCompat.getColor(phone.top(), R.color.bg_card_blue2);
        assertEquals(mine, ((CardView) phone.row(options, 1).findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor());
        assertNotEquals(mine, ((CardView) phone.row(options, 0).findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor());
        phone.screenshot("vote-ended");
    }

    @Test
    public void aVoteListThatCannotLoadShowsNoOtherList() {
        openVotes();
        // The server stops before the switch, so the ended list cannot load.
        phone.server.stop();
        click(phone, phone.view(R.id.bt_end));
        phone.waitFor("the failed load", 20000, () -> !phone.view(R.id.progressBar6).isShown());
        // The failed load shows tv_nodata and drops the open vote that was listed before.
        assertTrue(phone.view(R.id.tv_nodata).isShown());
        assertFalse(phone.shows("中庭植栽更新方案"));
    }

    @Test
    public void aSecondVoteOfAHouseholdIsRefusedAndCountsFollowTheChoices() {
        // Only server requests are checked here; no screen is driven.
        phone = new Phone("00000000c0ffee03");
        // vote takes the option number appended at its end, and list takes the vote_status
        // appended, T giving the open votes and F the ended ones.
        String vote = WEB + "acServiceAction.do?method=vote&login_sub_account=0912345678&login_sub_password=1234"
                + "&login_type=1&sa_no=101&vote_no=1&vote_item_no=";
        String list = WEB + "acServiceAction.do?method=voteList&login_sub_account=0912345678&login_sub_password=1234"
                + "&login_type=1&sa_no=101&vote_status=";
        // Status 1 accepts household 101's first vote, for option 3; its second, for option 1,
        // gets 0 and is refused.
        assertEquals("1", json(phone, vote + "3").get("Status").getAsString());
        assertEquals("0", json(phone, vote + "1").get("Status").getAsString());
        JsonObject open = json(phone, list + "T").getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("T", open.get("voted_status").getAsString());
        assertEquals("3", open.get("voted_item_no").getAsString());
        assertEquals(2, open.get("voteCount").getAsInt()); // household 102's and this one
        JsonArray items = open.getAsJsonArray("voteItem");
        // Option 1 and option 3 count 1 each; had the refused vote for option 1 counted, the first
        // would read 2.
        assertEquals(1, items.get(0).getAsJsonObject().get("vote_item_count").getAsInt());
        assertEquals(1, items.get(2).getAsJsonObject().get("vote_item_count").getAsInt());
        // the other account of household 102 voted already; an ended vote takes no votes
        assertEquals("0", json(phone, vote.replace("0912345678", "0922222222").replace("sa_no=101", "sa_no=102") + "2")
                .get("Status").getAsString());
        assertEquals("0", json(phone, vote.replace("vote_no=1", "vote_no=2") + "1").get("Status").getAsString());
        // The ended list reports option 2 as this household's choice there.
        JsonObject ended = json(phone, list + "F").getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("2", ended.get("voted_item_no").getAsString());
        // Under sa_no 201 the same second account's first open vote reports voted_status F.
        assertEquals("F", json(phone, list.replace("0912345678", "0922222222").replace("sa_no=101", "sa_no=201") + "T")
                .getAsJsonArray("content").get(0).getAsJsonObject().get("voted_status").getAsString());
    }
}
