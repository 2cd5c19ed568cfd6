/*
 * Drives the message board screen on a simulated phone, from a logged-in household through the
 * top-bar entry that openBoard taps. The tests check paging (ten posts on page 1, twelve after
 * page 2) and the quick form's checks, with posting both with and without a picture. Other tests
 * cover behaviour once the test server stops, the full post form with private posts and a camera
 * photo, replies, and deleting a post or a reply. Some assertions fetch the board as other
 * accounts through phone.getAs, to check what the server shows them. The Gallery shadow lets
 * pickPicture hand the app a picture of a chosen colour.
 */
package net.brinotor.app_apartment2_android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static net.brinotor.app_apartment2_android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message board (意見反應): posts, pages, pictures, private posts, replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Gallery.class)
public class MessageBoardTest {
    /**
     * Page 1 of the board list; getAs adds the account and the sa_no query to it.
     */
    private static final String BOARD = "message_boardAction.do?method=Message_board&page=1";

    /**
     * Assigned in openBoard, which every test calls first; close releases it after each test.
     */
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void boardListsNewestFirstAndLoadsTheNextPageAtTheEnd() {
        openBoard();
        // Newest first: the latest post sits at position 0, and it is a private one whose title
        // carries the "[私訊管理員] " prefix.
        assertEquals("[私訊管理員] 停車位被佔用", title(0));
        assertEquals(10, list().getAdapter().getItemCount());
        phone.screenshot("board");

        // Reaching the last row loads page 2, which adds two posts to the ten of page 1.
        scrollToEnd();
        phone.waitFor("page 2", 10000, () -> list().getAdapter().getItemCount() == 12);
        assertEquals("游泳池開放", title(11));
    }

    @Test
    public void quickFormPostsTitleTextAndPictureOnce() {
        openBoard();
        // Typing and then clearing makes the field report its empty state: the error text is set
        // and the send button turns off.
        phone.type(R.id.et_title, "x");
        phone.type(R.id.et_title, "");
        assertEquals("請輸入標題", phone.<EditText>view(R.id.et_title).getError().toString());
        assertFalse(phone.view(R.id.bt_send).isEnabled());
        phone.type(R.id.et_title, "電梯異音");
        phone.type(R.id.et_msg, "x");
        phone.type(R.id.et_msg, "");
        assertEquals("請輸入內容", phone.<EditText>view(R.id.et_msg).getError().toString());

        phone.type(R.id.et_msg, "B棟電梯運轉時有異音。");
        phone.tap(phone.view(R.id.bt_uppic));
        // The Gallery shadow hands back a picture of this colour as the chosen image.
        phone.pickPicture(Color.rgb(255, 152, 0));
        phone.tap(phone.view(R.id.bt_send));
        phone.waitFor("new post", 20000, () -> title(0).equals("電梯異音"));
        // After a successful post the title field is cleared, ready for the next one.
        assertEquals("", phone.<EditText>view(R.id.et_title).getText().toString());
        assertTrue(row(0).findViewById(R.id.iv_pic).isShown());
        phone.screenshot("board-posted");

        // the next post carries no picture
        phone.type(R.id.et_title, "謝謝");
        phone.type(R.id.et_msg, "已經修好了。");
        phone.tap(phone.view(R.id.bt_send));
        phone.waitFor("second post", 20000, () -> title(0).equals("謝謝"));
        // A post without a picture must not reuse the picture of the post before it.
        assertFalse(row(0).findViewById(R.id.iv_pic).isShown());

        // after the refresh the pages start again from 2
        scrollToEnd();
        // The refresh after posting resets paging, so page 2 is loaded again: twelve posts plus
        // the two new ones make fourteen.
        phone.waitFor("page 2 after the refresh", 10000, () -> list().getAdapter().getItemCount() == 14);
    }

    @Test
    public void doneKeySendsTheQuickFormAsTheSendButtonDoes() {
        openBoard();
        phone.type(R.id.et_title, "電梯異音");
        phone.type(R.id.et_msg, "B棟電梯運轉時有異音。");
        phone.tap(phone.view(R.id.bt_uppic));
        phone.pickPicture(Color.rgb(255, 152, 0));
        phone.tap(phone.view(R.id.bt_send));
        phone.waitFor("new post", 20000, () -> title(0).equals("電梯異音"));

        // the next one, sent from the keyboard without a picture, does not take the last one's picture
        phone.type(R.id.et_title, "謝謝");
        phone.type(R.id.et_msg, "已經修好了。");
        // The done key on the message field must send, just as the button does.
        phone.<EditText>view(R.id.et_msg).onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.waitFor("second post", 20000, () -> title(0).equals("謝謝"));
        assertFalse(row(0).findViewById(R.id.iv_pic).isShown());
    }

    @Test
    public void withTheServerGoneNoPageShowsTwiceAndTheQuickFormStopsWaiting() {
        openBoard();
        scrollToEnd();
        phone.waitFor("page 2", 10000, () -> list().getAdapter().getItemCount() == 12);
        // Asks the same owner fragment for the view model, so this is the instance the screen uses
        // and its refreshing flag can be watched.
        MessageBoardViewModel board = new ViewModelProvider(phone.shownFragment(MessageBoardFragment.class)).get(MessageBoardViewModel.class);
        phone.server.stop();
        // Scrolling back to the top and settling first lets the next scroll to the end start a new
        // page-3 load.
        list().smoothScrollToPosition(0);
        phone.settle(500);
        scrollToEnd();
        // The flag is up while the page-3 load is under way and must drop once it fails. After
        // that the count is still 12, so nothing was added twice.
        assertTrue(board.isRefreshing());
        phone.waitFor("page 3 tried", 20000, () -> !board.isRefreshing());
        phone.step();
        assertEquals(12, list().getAdapter().getItemCount());

        phone.type(R.id.et_title, "電梯異音");
        phone.type(R.id.et_msg, "B棟電梯運轉時有異音。");
        phone.tap(phone.view(R.id.bt_send));
        // With the server gone, the quick form shows the connection-error toast and hides its
        // loading view instead of waiting forever.
        phone.waitFor("failed upload", 10000, () -> phone.toast().equals("連線錯誤，請稍後再試!"));
        assertFalse(phone.view(R.id.view_load_more).isShown());
    }

    @Test
    public void privatePostWithCameraPictureIsSeenByAuthorAndManagementOnly() throws Exception {
        openBoard();
        phone.tap(phone.view(R.id.bt_add_post));
        phone.waitFor("post form", 5000, () -> phone.shows("建立留言"));
        // The full form is a fragment with the tag "ADD_POST", and its fields are filled directly.
        View form = phone.fragment("ADD_POST").getView();
        ((EditText) form.findViewById(R.id.et_title)).setText("管理費疑問");
        ((EditText) form.findViewById(R.id.et_msg)).setText("本月管理費金額是否有誤？");
        phone.view(R.id.rb_msg_private).performClick();
        assertFalse(phone.<android.widget.RadioButton>view(R.id.rb_msg_public).isChecked());
        // the camera permission denied: no camera opens
        phone.tap(phone.view(R.id.view_sel_camera));
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.top()).getLastRequestedPermission();
        phone.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        phone.step();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.external.remove(phone.external.size() - 1).getAction());
        takePhoto(Color.rgb(63, 81, 181));
        phone.waitFor("photo", 5000, () -> phone.<ImageView>view(R.id.iv_pic_camera).getDrawable() != null);
        phone.screenshot("board-post-form");
        phone.tap(phone.view(R.id.toolbar), "發布");
        // The form must close, and the private post must head the list with the private prefix.
        phone.waitFor("private post", 20000, () -> phone.fragment("ADD_POST") == null && title(0).equals("[私訊管理員] 管理費疑問"));
        assertTrue(row(0).findViewById(R.id.iv_pic).isShown());
        phone.screenshot("board-private");

        // Another household, sa_no 102, must not get the private post, while the account with
        // sa_no 1 must.
        assertFalse(phone.getAs("0922222222", BOARD, "&sa_no=102").contains("管理費疑問"));
        assertTrue(phone.getAs("0933333333", BOARD, "&sa_no=1").contains("管理費疑問"));
    }

    @Test
    public void postFormSaysWhenThePostFailsAndPostsWhenLeftWhilePosting() {
        openBoard();
        // a title of spaces only: the server refuses the post
        View form = openPostForm(" ");
        phone.tap(phone.view(R.id.toolbar), "發布");
        phone.waitFor("refused post", 20000, () -> phone.toast().equals("請輸入留言"));
        assertNotNull(phone.fragment("ADD_POST"));
        assertFalse(form.findViewById(R.id.pb_loading).isShown());

        // the form closed while the post is on its way
        ((EditText) form.findViewById(R.id.et_title)).setText("管理費疑問");
        // Back is pressed right after sending. The post must still reach the board, and the form
        // must be gone.
        Phone.find(phone.view(R.id.toolbar), "發布").performClick();
        phone.top().onBackPressed();
        phone.waitFor("post", 20000, () -> title(0).equals("管理費疑問"));
        assertNull(phone.fragment("ADD_POST"));

        form = openPostForm("管理費疑問");
        phone.server.stop();
        phone.tap(phone.view(R.id.toolbar), "發布");
        phone.waitFor("failed upload", 10000, () -> phone.toast().equals("連線錯誤，請稍後再試!"));
        assertNotNull(phone.fragment("ADD_POST"));
        assertFalse(form.findViewById(R.id.pb_loading).isShown());
    }

    @Test
    public void passwordWithAmpersandAndHashLoadsPagesAndRepliesAndSendsThem() {
        openBoard();
        phone.changeResidentPassword("12&34#5");
        scrollToEnd();
        phone.waitFor("page 2", 10000, () -> list().getAdapter().getItemCount() == 12);
        // Both the next page and the reply sheet are loaded with the changed password, and a reply
        // is sent with it. This only works if '&' and '#' are encoded in those requests.
        phone.tap(row("垃圾車時間"), R.id.tv_title);
        phone.waitFor("replies", 10000, () -> phone.shows("週六早上八點左右。"));
        View sheet = phone.fragment("MESSAGE_CONTENT").getView();
        ((EditText) sheet.findViewById(R.id.et_msg)).setText("謝謝回覆");
        phone.tap(sheet.findViewById(R.id.bt_send));
        phone.waitFor("reply", 10000, () -> phone.shows("謝謝回覆"));
    }

    @Test
    public void ownPostIsDeletedAfterTheConfirmAndPicturesOpenFullScreen() {
        openBoard();
        // Only the household's own posts show the delete icon.
        assertFalse("another's post", row("垃圾車時間").findViewById(R.id.iv_del).isShown());
        View own = row("中庭路燈故障");
        phone.tap(own.findViewById(R.id.iv_pic));
        // A post's picture opens an "IMAGEVIEWER" fragment, and its close button removes it again.
        phone.waitFor("picture", 5000, () -> phone.fragment("IMAGEVIEWER") != null);
        assertNotNull(phone.<ImageView>view(R.id.photo_view).getDrawable());
        phone.screenshot("board-picture");
        phone.tap(phone.view(R.id.iv_close));
        phone.waitFor("picture closed", 5000, () -> phone.fragment("IMAGEVIEWER") == null);

        phone.tap(row("中庭路燈故障").findViewById(R.id.iv_del));
        // Deleting needs the positive button of the confirm dialog. Afterwards the server's list
        // for another household no longer contains the post.
        phone.press(phone.alert("您是否確認要刪除這一則留言？"), DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("deleted", 20000, () -> !phone.visibleText().contains("中庭路燈故障"));
        assertFalse(phone.getAs("0922222222", BOARD, "&sa_no=102").contains("中庭路燈故障"));
        // another household's post cannot be deleted by this one
        assertTrue(phone.getAs("0912345678",
                "message_boardAction.do?method=Message_board_Modify", "&sa_no=101&message_no=2").contains("\"Status\":\"0\""));
    }

    @Test
    public void repliesAreSentCountedAndOwnOnesDeleted() {
        openBoard();
        // The row shows one reply for this post before the test adds any.
        assertEquals("1", text(row("垃圾車時間"), R.id.tv_msgcount));
        phone.tap(row("垃圾車時間"), R.id.tv_title);
        phone.waitFor("replies", 10000, () -> phone.shows("週六早上八點左右。"));
        View sheet = phone.fragment("MESSAGE_CONTENT").getView();
        RecyclerView replies = sheet.findViewById(R.id.rv_content);

        ((EditText) sheet.findViewById(R.id.et_msg)).setText("好");
        phone.tap(sheet.findViewById(R.id.bt_send));
        ((EditText) sheet.findViewById(R.id.et_msg)).setText("謝謝回覆");
        phone.tap(sheet.findViewById(R.id.bt_send));
        phone.waitFor("reply", 10000, () -> replies.getAdapter().getItemCount() == 2);
        // The replies list puts the newest at child 0, so the new reply comes before the existing
        // one.
        assertEquals("謝謝回覆", text(replies.getChildAt(0), R.id.tv_content));
        assertEquals("a one-letter reply is not sent", "週六早上八點左右。", text(replies.getChildAt(1), R.id.tv_content));
        // The server's re_play count for post 2 must follow the sheet's count, both after sending
        // and after deleting.
        assertEquals(2, replyCount(2));
        phone.screenshot("board-replies");

        phone.tap(replies.getChildAt(0).findViewById(R.id.iv_del));
        phone.press(phone.alert("您是否確認要刪除這一則回覆留言？"), DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("reply deleted", 10000, () -> replies.getAdapter().getItemCount() == 1);
        assertEquals(1, replyCount(2));
    }

    // ------------------------------------------------------------------------------------------ helpers

    private void openBoard() {
        // The board list is ready once it has an adapter and at least one laid-out child.
        phone = new Phone("b0b1c2d3e4f50101");
        phone.startLoggedIn("0912345678", 101, "U", "1");
        phone.tap(phone.view(R.id.rv_topbar), "意見反應");
        phone.waitFor("board", 20000, () -> list() != null && list().getAdapter() != null && list().getChildCount() > 0);
    }

    /** The post's reply count as the board lists it. */
    private int replyCount(int msgNo) {
        // Only page 1 is searched, so a post that is not on page 1 ends in the AssertionError
        // below.
        String board = phone.getAs("0912345678", BOARD, "&sa_no=101");
        for (JsonElement post : JsonParser.parseString(board).getAsJsonObject().getAsJsonArray("content")) {
            if (post.getAsJsonObject().get("msg_no").getAsInt() == msgNo) {
                return post.getAsJsonObject().get("re_play").getAsInt();
            }
        }
        throw new AssertionError("no post " + msgNo);
    }

    /** Opens the post form with that title and a text; returns its view. */
    private View openPostForm(String title) {
        phone.tap(phone.view(R.id.bt_add_post));
        phone.waitFor("post form", 5000, () -> phone.shows("建立留言"));
        View form = phone.fragment("ADD_POST").getView();
        ((EditText) form.findViewById(R.id.et_title)).setText(title);
        ((EditText) form.findViewById(R.id.et_msg)).setText("本月管理費金額是否有誤？");
        return form;
    }

    /**
     * Taken from the activity, where the board's rv_list is looked up.
     */
    private RecyclerView list() {
        return phone.view(R.id.rv_list);
    }

    private void scrollToEnd() {
        // Scrolling to the last position is what triggers loading the next page. settle then lets
        // the scroll and the request run.
        list().smoothScrollToPosition(list().getAdapter().getItemCount() - 1);
        phone.settle(1000);
    }

    private View row(int position) {
        return phone.row(list(), position);
    }

    private View row(String title) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Matching the end of the title also finds private posts, whose shown title carries a
            // prefix.
            if (title(i).endsWith(title)) {
                return row(i);
            }
        }
        throw new AssertionError("no post " + title);
    }

    private String title(int position) {
        return text(row(position), R.id.tv_title);
    }

    /** The phone has a camera app; it takes a photo of one colour into the file the app names. */
    private void takePhoto(int color) throws Exception {
        // Grants the camera permission and installs a camera app, so the tap goes straight to an
        // image-capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.installCamera();
        phone.tap(phone.view(R.id.view_sel_camera));
        Intent capture = phone.external.remove(phone.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The app has already created the output file, and it must be the only one in the pictures
        // folder. The photo is written there as a 320×240 JPEG of the given colour.
        File[] shots = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(shots[0].toPath(), jpeg.toByteArray());
        // RESULT_OK with no data, as a camera app does when it has written into the given output
        // file.
        shadowOf(phone.top()).receiveResult(capture, Activity.RESULT_OK, null);
        phone.step();
    }
}
