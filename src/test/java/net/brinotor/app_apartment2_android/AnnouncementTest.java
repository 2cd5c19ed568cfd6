package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brinotor.app_apartment2_android.db.MyDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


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
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void residentOpensAndLikesAnAnnouncement() {
        start("0912345678", 101, "U", "1");
        drawer("社區公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("電梯保養公告"));
        assertEquals(3, this.<RecyclerView>view(R.id.rv_list).getAdapter().getItemCount());
        assertFalse("a resident has no post button", phone.view(R.id.bt_add_post).isShown());

        tap(card("電梯保養公告"), R.id.tv_anno_title);
        phone.waitForActivity(AnnoMoreContentActivity.class, 5000);
        assertEquals("電梯保養公告", this.<TextView>view(R.id.tv_push_title).getText().toString());
        assertTrue(phone.shows("本週三 09:00-12:00 進行電梯保養，請住戶改走樓梯。"));
        phone.screenshot("announcement-content");
        tap(phone.view(R.id.iv_close));
        phone.waitForActivity(MainActivity.class, 5000);

        // 102 liked it before; 101's like makes two
        tap(card("電梯保養公告").findViewById(R.id.tv_good));
        phone.waitFor("like", 10000, () -> phone.shows("已讚 2"));
        assertEquals("已按讚", ShadowToast.getTextOfLatestToast());
        phone.screenshot("announcement-liked");
    }

    @Test
    public void pictureOpensFullScreenAndClosesOnCloseAndBack() {
        start("0912345678", 101, "U", "1");
        tap(phone.view(R.id.rv_topbar), "公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("停水通知"));

        tap(card("停水通知").findViewById(R.id.iv_pic));
        phone.waitFor("picture", 5000, () -> fragment("IMAGEVIEWER") != null);
        assertNotNull(this.<ImageView>view(R.id.photo_view).getDrawable());
        phone.screenshot("announcement-picture");
        tap(phone.view(R.id.iv_close));
        phone.waitFor("picture closed", 5000, () -> fragment("IMAGEVIEWER") == null);

        tap(card("停水通知").findViewById(R.id.iv_pic));
        phone.waitFor("picture", 5000, () -> fragment("IMAGEVIEWER") != null);
        View root = fragment("IMAGEVIEWER").getView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.waitFor("picture closed by Back", 5000, () -> fragment("IMAGEVIEWER") == null);
    }

    @Test
    public void managerPostsEditsAndDeletesAnAnnouncement() {
        start("0933333333", 1, "M", "2");
        gridTile("社區公告");
        phone.waitFor("announcements", 20000, () -> phone.shows("停水通知"));

        tap(phone.view(R.id.bt_add_post));
        phone.waitFor("form", 5000, () -> phone.shows("新增公告"));
        type(R.id.et_title, "健身房消毒");
        type(R.id.et_content, "週五下午健身房暫停開放。");
        tap(phone.view(R.id.view_sel_photo));
        phone.pickPicture(Color.rgb(0, 150, 136));
        phone.screenshot("announcement-new-form");
        tap(phone.view(R.id.toolbar), "發布");
        phone.waitFor("new announcement", 20000, () -> fragment("ADD_POST") == null && phone.shows("健身房消毒"));
        assertEquals("健身房消毒", firstTitle());
        phone.screenshot("announcement-posted");

        manage("健身房消毒", "修改");
        phone.waitFor("edit form", 5000, () -> phone.shows("編輯公告"));
        assertEquals("週五下午健身房暫停開放。", this.<EditText>view(R.id.et_content).getText().toString());
        type(R.id.et_title, "健身房消毒延期");
        tap(phone.view(R.id.toolbar), "修改");
        phone.waitFor("edited announcement", 20000, () -> fragment("ADD_POST") == null && phone.shows("健身房消毒延期"));

        manage("健身房消毒延期", "刪除");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否確認刪除此公告？", shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        phone.waitFor("deleted", 20000, () -> !phone.shows("健身房消毒延期") && phone.shows("停水通知"));
        assertFalse(phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=Announcement_manage"
                + "&login_sub_account=0933333333&login_sub_password=1234&sa_no=1").contains("健身房"));
    }

    @Test
    public void chiefRepliesToAnAnnouncement() {
        start("0944444444", 103, "U", "6");
        phone.waitFor("chief list", 20000, () -> phone.shows("里長公告") && phone.shows("電梯保養公告"));
        card("和平社區中秋晚會");
        tap(card("里民健康講座"), R.id.tv_anno_title);
        phone.waitFor("replies", 5000, () -> fragment("ANNO_REPLY") != null && phone.view(R.id.tv_noreply).isShown());

        tap(phone.view(R.id.bt_send));
        assertEquals("請輸入留言內容", ShadowToast.getTextOfLatestToast());
        type(R.id.et_msg, "歡迎大家踴躍參加");
        tap(phone.view(R.id.bt_send));
        phone.waitFor("reply", 10000, () -> phone.shows("歡迎大家踴躍參加") && phone.shows("林里長"));
        assertEquals("", this.<EditText>view(R.id.et_msg).getText().toString());
        phone.screenshot("chief-reply");
        assertTrue(phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=Announcement_data"
                + "&login_sub_account=0944444444&login_sub_password=1234&sa_no=103").contains("\"data_count\":\"1\""));
    }

    @Test
    public void chiefPostsAndEditsForChosenCommunities() {
        // a chief with management rights (user_type M) gets the post button
        phone = new Phone("a0b1c2d3e4f50003");
        phone.login("0944444444", "1234", 1, 103, "幸福社區", "M", "6");
        phone.launch(MainActivity.class);
        phone.waitFor("chief list", 20000, () -> phone.shows("電梯保養公告"));

        tap(phone.view(R.id.bt_add_post));
        phone.waitFor("form", 5000, () -> phone.shows("新增里長公告"));
        type(R.id.et_title, "里民大會");
        type(R.id.et_content, "下週日召開里民大會。");
        tap(phone.view(R.id.view_sel_village));
        waitForCommunities();
        tap(phone.view(R.id.toolbar), "確認");
        assertEquals("您未選擇社區", ShadowToast.getTextOfLatestToast());
        tap(phone.view(R.id.bt_select_all));
        phone.screenshot("chief-select");
        tap(phone.view(R.id.toolbar), "確認");
        phone.waitFor("chosen", 5000, () -> phone.shows("幸福社區,和平社區"));
        tap(phone.view(R.id.toolbar), "發布");
        phone.waitFor("new post", 20000, () -> fragment("ADD_POST") == null && phone.shows("里民大會"));
        assertEquals("里民大會", firstTitle());
        // residents of both communities see it
        assertTrue(phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=Announcement_data"
                + "&login_sub_account=0922222222&login_sub_password=1234&sa_no=201").contains("里民大會"));

        manage("里民大會", "修改");
        phone.waitFor("edit form", 5000, () -> phone.shows("編輯里長公告") && phone.shows("幸福社區、和平社區"));
        tap(phone.view(R.id.view_sel_village));
        waitForCommunities();
        tap(card(phone.view(R.id.rv_ac_list), "幸福社區"));
        tap(phone.view(R.id.toolbar), "確認");
        phone.waitFor("chosen", 5000, () -> fragment("SEL_VILLAGE") == null);
        assertEquals("幸福社區", this.<TextView>view(R.id.tv_sel_village).getText().toString());
        tap(phone.view(R.id.toolbar), "修改");
        phone.waitFor("edited", 20000, () -> fragment("ADD_POST") == null);
        phone.screenshot("chief-posted");
        assertFalse(phone.get("/Wisdomoflife_app_Web/AnnouncementAction.do?method=Announcement_data"
                + "&login_sub_account=0922222222&login_sub_password=1234&sa_no=201").contains("里民大會"));
    }

    @Test
    public void onlyAuthorsAndManagersMayEditAndLikesAreCountedPerHousehold() {
        start("0944444444", 103, "U", "6");
        phone.waitFor("chief list", 20000, () -> phone.shows("電梯保養公告"));
        assertTrue("own announcement", card("里民健康講座").findViewById(R.id.tv_edit).isShown());
        assertFalse("the manager's announcement", card("電梯保養公告").findViewById(R.id.tv_edit).isShown());

        tap(card("停水通知").findViewById(R.id.tv_good));
        phone.waitFor("like", 10000, () -> text(card("停水通知"), R.id.tv_good).equals("已讚 2"));
        tap(card("停水通知").findViewById(R.id.tv_good));
        phone.waitFor("like taken back", 10000, () -> text(card("停水通知"), R.id.tv_good).equals("讚 1"));
        assertEquals("已收回讚", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------------------------ helpers

    private void start(String account, int saNo, String userType, String roleId) {
        phone = new Phone("a0b1c2d3e4f5" + saNo);
        phone.login(account, "1234", 1, saNo, "幸福社區", userType, roleId);
        phone.launch(LoadingActivity.class);
        phone.waitForActivity(MainActivity.class, 20000);
    }

    private void drawer(String name) {
        phone.waitFor("drawer item " + name, 20000, () -> menuItem(name) != null);
        ((MainActivity) phone.top()).onNavigationItemSelected(menuItem(name));
        phone.step();
    }

    /** Taps the home grid's tile of the menu entry (the grid shows Menu_list in its order). */
    private void gridTile(String name) {
        RecyclerView grid = phone.view(R.id.rv_list);
        phone.waitFor("home grid", 20000, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        int position = -1;
        try (Cursor cursor = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select menu_name from Menu_list", null)) {
            for (int i = 0; cursor.moveToNext(); i++) {
                if (cursor.getString(0).equals(name)) {
                    position = i;
                }
            }
        }
        grid.scrollToPosition(position);
        phone.step();
        tap(grid.findViewHolderForAdapterPosition(position).itemView);
    }

    private void waitForCommunities() {
        phone.waitFor("communities", 10000, () -> fragment("SEL_VILLAGE") != null
                && this.<RecyclerView>view(R.id.rv_ac_list).getChildCount() == 2
                && !fragment("SEL_VILLAGE").getView().findViewById(R.id.progressBar).isShown());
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

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) phone.view(id);
    }

    private Fragment fragment(String tag) {
        return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The row of the list (rv_list) that shows the text. */
    private View card(String text) {
        return card(phone.view(R.id.rv_list), text);
    }

    private View card(RecyclerView list, String text) {
        for (int position = -1; position < list.getAdapter().getItemCount(); position++) {
            if (position >= 0) {
                list.scrollToPosition(position);
                phone.step();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text + "; screen: " + phone.describe());
    }

    private String firstTitle() {
        RecyclerView list = phone.view(R.id.rv_list);
        return text(list.getChildAt(0), R.id.tv_anno_title);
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

    /** Taps the view inside root that shows the text (or the clickable view around it). */
    private void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + "; screen: " + phone.describe());
        }
        tap(view);
    }

    private void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    private void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        phone.step();
    }

    private void type(int id, String text) {
        this.<EditText>view(id).setText(text);
        phone.step();
    }

    /** The announcement's 管理 menu, then the operation. */
    private void manage(String title, String operation) {
        tap(card(title).findViewById(R.id.tv_edit));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(operation)) {
                shadowOf(menu).clickOnItem(i);
                phone.step();
                return;
            }
        }
        throw new AssertionError("no " + operation + " in the menu");
    }
}
