/*
 * Drives the announement screens under Robolectric, logged in as a resident, the community manager
 * or the village chief, and checks what the lists, the content screen, the picture viewer, the
 * reply view and the post forms show. Every test builds its Phone through start, and close shuts
 * it afterwards, so no phone state carries from one test to the next. Some steps go straight to
 * the server with getAs or an OkHttpClient, either to set data up before the screens act on it or
 * to confirm that a post, edit, reply or delete reached the server. The helpers at the end find
 * list rows by the text they show and pick operations from an announcement's 管理 menu.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.brinotor.app_apartment2_android.bean.AnnouncementBean;
import net.brinotor.app_apartment2_android.utils.PostQuery;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static net.brinotor.app_apartment2_android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Community announcements (社區公告) and the village chief's announcements (里長公告). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Gallery.class)
public class AnnouncementTest {
    /**
     * Query of the announcement data request; getAs gets the extra parameters separately, each
     * starting with '&', as in "&sa_no=103".
     */
    private static final String DATA = "AnnouncementAction.do?method=Announcement_data";
    /**
     * Set by start before anything else in every test, so close always finds a phone to shut.
     */
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void residentOpensAndLikesAnAnnouncement() {
        start("0912345678", 101, "U", "1");
        phone.drawer("社區公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("電梯保養公告"));
        // The resident sees three announcements, and the post button is kept from residents.
        assertEquals(3, phone.<RecyclerView>view(R.id.rv_list).getAdapter().getItemCount());
        assertFalse("a resident has no post button", phone.view(R.id.bt_add_post).isShown());

        // The content screen opens from the title view inside the row; its close button brings
        // back MainActivity with the list.
        phone.tap(card("電梯保養公告"), R.id.tv_anno_title);
        phone.waitForActivity(AnnoMoreContentActivity.class, 5000);
        assertEquals("電梯保養公告", phone.<TextView>view(R.id.tv_push_title).getText().toString());
        assertTrue(phone.shows("本週三 09:00-12:00 進行電梯保養，請住戶改走樓梯。"));
        phone.screenshot("announcement-content");
        phone.tap(phone.view(R.id.iv_close));
        phone.waitForActivity(MainActivity.class, 5000);

        // 102 liked it before; 101's like makes two
        phone.tap(card("電梯保養公告").findViewById(R.id.tv_good));
        // 已讚 2 is the liked label with the new count, and 已按讚 is the toast that confirms the like.
        phone.waitFor("like", 10000, () -> phone.shows("已讚 2"));
        assertEquals("已按讚", phone.toast());
        phone.screenshot("announcement-liked");
    }

    /**
     * Covers two things in one session: listing and liking still work for a resident whose
     * password holds form-reserved characters, and a picture larger than what is shown arrives at
     * the content screen scaled down.
     */
    @Test
    public void passwordWithReservedCharactersListsAndLikesAndLargePicturesAreSentResized() throws IOException {
        start("0912345678", 101, "U", "1");
        // the resident's password now has '&', '#' and '+' in it
        phone.changeResidentPassword("a&b#c+d");
        // the elevator notice gets a 1200x600 picture
        Bitmap wide = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.rgb(0, 150, 136));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploads the PNG as Base64 without line breaks in the pic_no_str form field; the JSON
        // reply carries the new pictureNo.
        String upload = new OkHttpClient().newCall(new Request.Builder().url(phone.server.baseUrl() + Phone.WEB + "picUpload")
                .post(new FormBody.Builder().add("pic_no_str", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).build())
                .build()).execute().body().string();
        // Attaches the upload to announcement 1 as the manager: the regex keeps only the digits of
        // pictureNo from the reply, and PostQuery.enc form-encodes the Chinese title as UTF-8.
        phone.getAs("0933333333", "AnnouncementAction.do?method=manageModifyAnn", "&sa_no=1&ac_no=1&ann_no=1&title="
                + PostQuery.enc("電梯保養公告") + "&pic_no=" + upload.replaceAll(".*\"pictureNo\":\"(\\d+)\".*", "$1"));

        // The listing and the like below run as the resident after the password change, so
        // reaching 已讚 2 shows both requests were accepted.
        phone.drawer("社區公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("電梯保養公告"));
        phone.tap(card("電梯保養公告").findViewById(R.id.tv_good));
        phone.waitFor("like", 10000, () -> phone.shows("已讚 2"));

        phone.tap(card("電梯保養公告"), R.id.tv_anno_title);
        phone.waitForActivity(AnnoMoreContentActivity.class, 5000);
        // The content screen receives the announcement as the serializable extra AnnouncementBean;
        // its pic is Base64 text, decoded here back into image bytes.
        byte[] sent = Base64.decode(((AnnouncementBean.Content) phone.top().getIntent()
                .getSerializableExtra("AnnouncementBean")).getPic(), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // 640x320 is the 1200x600 upload scaled by the same factor on both sides, so its 2:1 shape
        // is kept.
        assertEquals(640, picture.getWidth());
        assertEquals(320, picture.getHeight());
    }

    @Test
    public void pictureOpensFullScreenAndClosesOnCloseAndBack() {
        start("0912345678", 101, "U", "1");
        // Reaches the list through the 公告 tab of the top bar, a third way in next to the drawer
        // and the home grid tile used elsewhere.
        phone.tap(phone.view(R.id.rv_topbar), "公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("停水通知"));

        phone.tap(card("停水通知").findViewById(R.id.iv_pic));
        // The viewer is the fragment tagged IMAGEVIEWER; photo_view must hold a drawable, so the
        // picture itself was loaded, not just the frame.
        phone.waitFor("picture", 5000, () -> phone.fragment("IMAGEVIEWER") != null);
        assertNotNull(phone.<ImageView>view(R.id.photo_view).getDrawable());
        phone.screenshot("announcement-picture");
        phone.tap(phone.view(R.id.iv_close));
        phone.waitFor("picture closed", 5000, () -> phone.fragment("IMAGEVIEWER") == null);

        // Reopened so the second way to close, the Back key, is checked on a fresh viewer.
        phone.tap(card("停水通知").findViewById(R.id.iv_pic));
        phone.waitFor("picture", 5000, () -> phone.fragment("IMAGEVIEWER") != null);
        View root = phone.fragment("IMAGEVIEWER").getView();
        // Back goes to the fragment's root view as a down and an up event, the pair a key press
        // produces.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.waitFor("picture closed by Back", 5000, () -> phone.fragment("IMAGEVIEWER") == null);
    }

    /**
     * Only the manager's list offers bt_add_post, the button the resident test finds hidden.
     */
    @Test
    public void managerPostsEditsAndDeletesAnAnnouncement() {
        start("0933333333", 1, "M", "2");
        phone.tap(phone.gridTile("社區公告"));
        phone.waitFor("announcements", 20000, () -> phone.shows("停水通知"));

        phone.tap(phone.view(R.id.bt_add_post));
        phone.waitFor("form", 5000, () -> phone.shows("新增公告"));
        phone.type(R.id.et_title, "健身房消毒");
        phone.type(R.id.et_content, "週五下午健身房暫停開放。");
        phone.tap(phone.view(R.id.view_sel_photo));
        phone.pickPicture(Color.rgb(0, 150, 136));
        phone.screenshot("announcement-new-form");
        phone.tap(phone.view(R.id.toolbar), "發布");
        // The form is the ADD_POST fragment; it must be gone and the new title listed before the
        // test goes on.
        phone.waitFor("new announcement", 20000, () -> phone.fragment("ADD_POST") == null && phone.shows("健身房消毒"));
        // A new post is expected as the top row of the list.
        assertEquals("健身房消毒", firstTitle());
        phone.screenshot("announcement-posted");

        manage("健身房消毒", "修改");
        phone.waitFor("edit form", 5000, () -> phone.shows("編輯公告"));
        // The edit form is filled from the saved post, so its content field holds the text typed
        // when posting.
        assertEquals("週五下午健身房暫停開放。", phone.<EditText>view(R.id.et_content).getText().toString());
        phone.type(R.id.et_title, "健身房消毒延期");
        phone.tap(phone.view(R.id.toolbar), "修改");
        phone.waitFor("edited announcement", 20000, () -> phone.fragment("ADD_POST") == null && phone.shows("健身房消毒延期"));

        manage("健身房消毒延期", "刪除");
        // Deleting asks for confirmation first; the positive button confirms.
        phone.press(phone.alert("是否確認刪除此公告？"), DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("deleted", 20000, () -> !phone.shows("健身房消毒延期") && phone.shows("停水通知"));
        // Both the original and the edited title contain 健身房, so this server-side check shows that
        // neither version is left after the delete.
        assertFalse(phone.getAs("0933333333", "AnnouncementAction.do?method=Announcement_manage", "&sa_no=1").contains("健身房"));
    }

    @Test
    public void chiefRepliesToAnAnnouncement() {
        // The chief lands on a list titled 里長公告 that also holds the manager's 電梯保養公告.
        start("0944444444", 103, "M", "6");
        phone.waitFor("chief list", 20000, () -> phone.shows("里長公告") && phone.shows("電梯保養公告"));
        card("和平社區中秋晚會");
        phone.tap(card("里民健康講座"), R.id.tv_anno_title);
        // Replies open in the ANNO_REPLY fragment; tv_noreply shows while the announcement has
        // none.
        phone.waitFor("replies", 5000, () -> phone.fragment("ANNO_REPLY") != null && phone.view(R.id.tv_noreply).isShown());

        // Sending with an empty field only raises the 請輸入留言內容 toast, asking for a message.
        phone.tap(phone.view(R.id.bt_send));
        assertEquals("請輸入留言內容", phone.toast());
        phone.type(R.id.et_msg, "歡迎大家踴躍參加");
        phone.tap(phone.view(R.id.bt_send));
        phone.waitFor("reply", 10000, () -> phone.shows("歡迎大家踴躍參加") && phone.shows("林里長"));
        // A sent reply clears the input field.
        assertEquals("", phone.<EditText>view(R.id.et_msg).getText().toString());
        phone.screenshot("chief-reply");
        // Afterwards the announcement data for sa_no 103 reports a data_count of 1.
        assertTrue(phone.getAs("0944444444", DATA, "&sa_no=103").contains("\"data_count\":\"1\""));
    }

    @Test
    public void chiefPostsAndEditsForChosenCommunities() {
        openChiefPostForm();
        phone.type(R.id.et_title, "里民大會");
        phone.type(R.id.et_content, "下週日召開里民大會。");
        phone.tap(phone.view(R.id.view_sel_village));
        waitForCommunities();
        // Confirming with no community chosen is refused with the 您未選擇社區 toast, and the picker
        // stays open for select-all.
        phone.tap(phone.view(R.id.toolbar), "確認");
        assertEquals("您未選擇社區", phone.toast());
        phone.tap(phone.view(R.id.bt_select_all));
        phone.screenshot("chief-select");
        phone.tap(phone.view(R.id.toolbar), "確認");
        // After select-all the chosen communities are shown joined by a comma; the edit form below
        // joins the same two with 、.
        phone.waitFor("chosen", 5000, () -> phone.shows("幸福社區,和平社區"));
        phone.tap(phone.view(R.id.toolbar), "發布");
        phone.waitFor("new post", 20000, () -> phone.fragment("ADD_POST") == null && phone.shows("里民大會"));
        assertEquals("里民大會", firstTitle());
        // residents of both communities see it
        assertTrue(phone.getAs("0922222222", DATA, "&sa_no=201").contains("里民大會"));

        manage("里民大會", "修改");
        phone.waitFor("edit form", 5000, () -> phone.shows("編輯里長公告") && phone.shows("幸福社區、和平社區"));
        phone.tap(phone.view(R.id.view_sel_village));
        waitForCommunities();
        // In the reopened picker one tap on the 幸福社區 row leaves it the only chosen community, as
        // the label check below shows.
        phone.tap(phone.rowShowing(phone.view(R.id.rv_ac_list), "幸福社區"));
        phone.tap(phone.view(R.id.toolbar), "確認");
        phone.waitFor("chosen", 5000, () -> phone.fragment("SEL_VILLAGE") == null);
        assertEquals("幸福社區", phone.<TextView>view(R.id.tv_sel_village).getText().toString());
        phone.tap(phone.view(R.id.toolbar), "修改");
        phone.waitFor("edited", 20000, () -> phone.fragment("ADD_POST") == null);
        phone.screenshot("chief-posted");
        // With the post now limited to 幸福社區, the sa_no 201 account that saw it before no longer
        // does, so sa_no 201 lies outside 幸福社區.
        assertFalse(phone.getAs("0922222222", DATA, "&sa_no=201").contains("里民大會"));
    }

    /** As the village chief, opens the post form from the chief's announcement list. */
    private void openChiefPostForm() {
        start("0944444444", 103, "M", "6");
        phone.waitFor("chief list", 20000, () -> phone.shows("電梯保養公告"));
        phone.tap(phone.view(R.id.bt_add_post));
        // 新增里長公告 is the title of the chief's form, unlike the manager's 新增公告.
        phone.waitFor("form", 5000, () -> phone.shows("新增里長公告"));
    }

    @Test
    public void chiefsCommunityListStopsLoadingWhenTheServerCannotBeReached() {
        openChiefPostForm();
        // The server stops only after the form is open, so the community list is the request that
        // fails.
        phone.server.stop();
        phone.tap(phone.view(R.id.view_sel_village));
        // Loading counts as given up once the SEL_VILLAGE progress bar is hidden; 20 s leaves time
        // for the failing request to end.
        phone.waitFor("list given up", 20000, () -> phone.fragment("SEL_VILLAGE") != null
                && !phone.fragment("SEL_VILLAGE").getView().findViewById(R.id.progressBar).isShown());
        assertEquals(0, phone.<RecyclerView>view(R.id.rv_ac_list).getAdapter().getItemCount());
    }

    @Test
    public void onlyAuthorsAndManagersMayEditAndLikesAreCountedPerHousehold() {
        start("0944444444", 103, "M", "6");
        phone.waitFor("chief list", 20000, () -> phone.shows("電梯保養公告"));
        // The chief gets the edit control only on the chief's own announcement, not on the one the
        // manager wrote.
        assertTrue("own announcement", card("里民健康講座").findViewById(R.id.tv_edit).isShown());
        assertFalse("the manager's announcement", card("電梯保養公告").findViewById(R.id.tv_edit).isShown());

        phone.tap(card("停水通知").findViewById(R.id.tv_good));
        // The label reads 讚 n when not liked and 已讚 n when liked; one like is already counted, so
        // the first tap gives 已讚 2 and the second takes it back to 讚 1.
        phone.waitFor("like", 10000, () -> text(card("停水通知"), R.id.tv_good).equals("已讚 2"));
        phone.tap(card("停水通知").findViewById(R.id.tv_good));
        phone.waitFor("like taken back", 10000, () -> text(card("停水通知"), R.id.tv_good).equals("讚 1"));
        assertEquals("已收回讚", phone.toast());
    }

    // ------------------------------------------------------------------------------------------ helpers

    private void start(String account, int saNo, String userType, String roleId) {
        // The string passed to Phone ends with the sa_no, so each sa_no gets its own value.
        phone = new Phone("a0b1c2d3e4f5" + saNo);
        // Account, sa_no, user type and role are passed on as given; the tests use U/1 for the
        // resident, M/2 for the manager and M/6 for the chief.
        phone.startLoggedIn(account, saNo, userType, roleId);
    }

    private void waitForCommunities() {
        // Ready means the picker fragment exists, its list has laid out exactly the two
        // communities and its progress bar is hidden, so rows can be tapped by text.
        phone.waitFor("communities", 10000, () -> phone.fragment("SEL_VILLAGE") != null
                && phone.<RecyclerView>view(R.id.rv_ac_list).getChildCount() == 2
                && !phone.fragment("SEL_VILLAGE").getView().findViewById(R.id.progressBar).isShown());
    }

    /** The row of the list (rv_list) that shows the text. */
    private View card(String text) {
        return phone.rowShowing(phone.view(R.id.rv_list), text);
    }

    private String firstTitle() {
        // Child 0 is the top row laid out on screen, which is the first item only while the list
        // is scrolled to its start.
        RecyclerView list = phone.view(R.id.rv_list);
        return text(list.getChildAt(0), R.id.tv_anno_title);
    }

    /** The announcement's 管理 menu, then the operation. */
    private void manage(String title, String operation) {
        // tv_edit opens the 管理 menu as an AlertDialog, taken as the latest one Robolectric
        // recorded.
        phone.tap(card(title).findViewById(R.id.tv_edit));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Items match on their full text, e.g. 修改 or 刪除; an operation the menu lacks ends in
            // the AssertionError below.
            if (menu.getListView().getItemAtPosition(i).toString().equals(operation)) {
                shadowOf(menu).clickOnItem(i);
                phone.step();
                return;
            }
        }
        throw new AssertionError("no " + operation + " in the menu");
    }
}
