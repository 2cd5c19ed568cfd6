/*
 * Drives the app on a simulated phone from a logged-in start to the home grid, then taps grid
 * tiles, drawer entries, bottom tabs and list rows. Each test checks the fragment shown in the nav
 * host, the toolbar title, the URL a WebView loaded, or the intent handed to another app. The
 * helpers at the top build the phone and poll with phone.waitFor until a screen or list is ready,
 * looking first in the top content fragment and then in the activity. Several tests also query the
 * test server directly through json or phone.get, so the screen can be compared with the server's
 * answer. Every test assigns the phone field, which close releases after the test.
 */
package net.brinotor.app_apartment2_android;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.brinotor.app_apartment2_android.bean.AcStoreRecommBean;
import net.brinotor.app_apartment2_android.utils.AppVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import static net.brinotor.app_apartment2_android.Phone.WEB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home grid, store offers, rules and "more" pages, government notices, the market and the barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndStoreTest {
    /**
     * Set by each test before anything else, because close calls phone.close() with no null check
     * and would throw if a test never assigned it.
     */
    private Phone phone;

    /**
     * Runs after every test, failing ones included, so each test's phone is closed before the next
     * test builds its own.
     */
    @After
    public void close() {
        phone.close();
    }

    // ------------------------------------------------------------------------------------------------- helpers

    /** From the app's start to the home grid, with the account stored as the login stores it. */
    static Phone start(String account, int saNo, String userType, String roleId) {
        // Each test passes its own device id string to the Phone constructor; this helper always
        // uses the same one.
        Phone phone = new Phone("00000000c0ffee00");
        // Stores the account as the login screen would, so the app opens as that household without
        // going through the login UI.
        phone.startLoggedIn(account, saNo, userType, roleId);
        // The home grid is the rv_list RecyclerView, so waiting for one row means the menu has
        // loaded before the caller taps a tile.
        list(phone, R.id.rv_list, 1);
        return phone;
    }

    /**
     * The household most tests use: sa_no 101, user type "U" and role "1". The same values appear
     * in the server queries below (sa_no=101&user_type=U).
     */
    static Phone resident() {
        return start("0912345678", 101, "U", "1");
    }

    /** The shown RecyclerView with that id on the top screen, once it lists at least n rows. */
    static RecyclerView list(Phone phone, int id, int n) {
        // The label uses the resource entry name, so a timeout names the list that never filled.
        // The predicate needs the view to exist, be shown, have an adapter and hold at least n
        // items. With n = 1, one grid tile is enough.
        phone.waitFor("list " + phone.top().getResources().getResourceEntryName(id), 20000, () -> {
            RecyclerView rv = find(phone, id);
            return rv != null && rv.isShown() && rv.getAdapter() != null && rv.getAdapter().getItemCount() >= n;
        });
        // Looks the view up again after the wait rather than keeping the one the predicate saw.
        return find(phone, id);
    }

    /** The view in the top fragment of the content area (screens may be added over others), else in the activity. */
    private static <T extends View> T find(Phone phone, int id) {
        // Screens can be added on top of others in the nav host, so the top fragment's view is
        // searched first. An id that also exists in a screen underneath then resolves to the
        // visible copy.
        Fragment top = content(phone);
        T view = top == null || top.getView() == null ? null : top.getView().findViewById(id);
        // Falls back to the activity for views outside the content area, or when no fragment or
        // fragment view exists yet.
        return view != null ? view : phone.view(id);
    }

    static void click(Phone phone, View view) {
        view.performClick();
        // Runs the work the click posted, so the next screen's transaction is under way before the
        // caller waits for it.
        phone.step();
    }

    /** The fragment shown on top of the content area, once it is of that class. */
    static <T extends Fragment> T shown(Phone phone, Class<T> cls) {
        // Matching the class is not enough: the wait also needs the fragment resumed, so its view
        // exists and its start-up callbacks have run before the caller reads from it. The limit is
        // 10 s.
        phone.waitFor(cls.getSimpleName(), 10000, () -> cls.isInstance(content(phone)) && content(phone).isResumed());
        return cls.cast(content(phone));
    }

    static Fragment content(Phone phone) {
        // Casts the top activity to FragmentActivity, so this throws ClassCastException if another
        // kind of activity is on top.
        return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    static void back(Phone phone) {
        phone.top().onBackPressed();
        // Lets the back stack pop before the caller waits for the screen underneath.
        phone.step();
    }

    static String title(Phone phone) {
        // Reads the title the activity's toolbar currently shows, which the screens set when they
        // open.
        return ((Toolbar) phone.view(R.id.toolbar)).getTitle().toString();
    }

    static JsonObject json(Phone phone, String pathAndQuery) {
        // phone.get returns the raw body; this throws if the answer is not a JSON object.
        return JsonParser.parseString(phone.get(pathAndQuery)).getAsJsonObject();
    }

    static Intent lastExternal(Phone phone) {
        // The wait only checks that the list is not empty, so it returns at once if an earlier
        // step of the same test already recorded an intent. The returned intent is always the last
        // one in the list.
        phone.waitFor("an intent for another app", 5000, () -> !phone.external.isEmpty());
        return phone.external.get(phone.external.size() - 1);
    }

    // ------------------------------------------------------------------------------------------------- home grid

    @Test
    public void everyGridTileOpensItsScreenWithItsBadge() throws Exception {
        // Fetches the menu as the app would for this account, so the expected badge counts come
        // from the same server data the grid shows.
        phone = resident();
        JsonObject menu = json(phone, WEB + "menuAction.do?method=getMenu&login_sub_account=0912345678"
                + "&login_sub_password=1234&login_type=1&sa_no=101&user_type=U&device=A");
        Map<String, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        screens.put("社區公告", AnnouncementFragment.class);
        screens.put("意見反應", MessageBoardFragment.class);
        screens.put("我的包裹", MailFragment.class);
        screens.put("管理費", FeeFragment.class);
        screens.put("通知記錄", PushFragment.class);
        screens.put("公設預約", PublicReserveFragment.class);
        screens.put("公設報修", PublicReportFragment.class);
        screens.put("線上投票", VoteListFragment.class);
        screens.put("訪客紀錄", VisitorsFragment.class);
        screens.put("監視器", AcIpCamFragment.class);
        screens.put("我的條碼", BarcodeFragment.class);
        screens.put("政府公告", GovDataFragment.class);
        screens.put("社區規範", ApartRuleFragment.class);
        screens.put("商家優惠", AcStore2Fragment.class);
        // Pairs of tile label and JSON key, read two at a time. For i = 0 the tile "社區公告" is
        // checked against annCount.
        String[] badges = {"社區公告", "annCount", "我的包裹", "mailCount", "意見反應", "messageCount"};
        for (int i = 0; i < badges.length; i += 2) {
            String count = menu.get(badges[i + 1]).getAsString();
            TextView badge = phone.gridTile(badges[i]).findViewById(R.id.tv_badge);
            // A count of "0" must hide the badge (GONE). Any other count must show it, with the
            // count as its text.
            assertEquals(badges[i], count.equals("0") ? View.GONE : View.VISIBLE, badge.getVisibility());
            if (!count.equals("0")) {
                assertEquals(count, badge.getText().toString());
            }
        }
        // Ensures the visible branch above was exercised at least once, not only the hidden one.
        assertTrue("some badge shows", !menu.get("annCount").getAsString().equals("0"));
        phone.screenshot("home-grid");
        // The LinkedHashMap keeps insertion order, so the tiles are opened in a fixed order. Each
        // one is closed with back, and the home fragment ApartServiceFragment2 must be resumed
        // again before the next tap.
        for (Map.Entry<String, Class<? extends Fragment>> e : screens.entrySet()) {
            click(phone, phone.gridTile(e.getKey()));
            shown(phone, e.getValue());
            back(phone);
            shown(phone, ApartServiceFragment2.class);
        }
    }

    @Test
    public void aLoggedOutTapAsksToLogIn() throws Exception {
        // Uses a device id of its own and launches from LoadingActivity without storing any
        // account, so the app starts logged out.
        phone = new Phone("00000000c0ffee01");
        phone.launch(LoadingActivity.class);
        // logged out, MainActivity sends the user to the login, which the user leaves
        phone.waitForActivity(QrCodeRegActivity.class, 20000);
        // Finishes activities one by one, the login among them, until MainActivity is on top, as a
        // user leaving the login would.
        while (!(phone.top() instanceof MainActivity)) {
            phone.top().finish();
            phone.step();
        }
        click(phone, phone.gridTile("政府公告"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("請先登入帳號後即可使用智慧社區服務", shadowOf(dialog).getMessage().toString());
        // The tap only raises the dialog; the content area must still show the home grid fragment.
        assertTrue(content(phone) instanceof ApartServiceFragment2);
    }

    // ------------------------------------------------------------------------------------------------ store offers

    @Test
    public void storeOffersLeadToItemsAndStores() throws Exception {
        phone = resident();
        // the household's password holds signs that an address reserves
        phone.changeResidentPassword("12&4#5");
        click(phone, phone.gridTile("商家優惠"));
        shown(phone, AcStore2Fragment.class);
        RecyclerView categories = list(phone, R.id.rv_store, 2);
        // Waits for the first category's name, recommended items and a sale-price text, all of
        // which come from the store answer.
        phone.waitFor("recommended items", 5000, () -> phone.shows("美食餐飲") && phone.shows("招牌牛肉麵")
                && phone.shows("洗衣精") && phone.shows("特價：150"));
        // An item that is not recommended must not appear on the overview; the category page below
        // lists it.
        assertTrue(!phone.shows("珍珠奶茶")); // not recommended
        phone.screenshot("store-offers");

        // "more" lists every item of the category
        click(phone, phone.row(categories, 0).findViewById(R.id.tv_more));
        shown(phone, AcStoreCategoyFragment.class);
        assertEquals("商家優惠 - 美食餐飲", title(phone));
        RecyclerView items = list(phone, R.id.rv_list, 3);
        phone.waitFor("all items", 5000, () -> phone.shows("珍珠奶茶"));
        phone.screenshot("store-category");

        // an item: its prices, its store's phone and the store's other items
        click(phone, phone.row(items, 1));
        AcStoreItemFragment item = shown(phone, AcStoreItemFragment.class);
        View itemView = item.getView();
        list(phone, R.id.rv_item, 3);
        // The detail shows three prices, original, sale and top, each with its own label, plus the
        // store's phone number.
        phone.waitFor("item detail", 5000, () -> phone.shows("滷味拼盤") && phone.shows("原價：$120")
                && phone.shows("特價：$99") && phone.shows("top價：$89") && phone.shows("0223456789"));
        phone.screenshot("store-item");

        // The phone text hands an ACTION_DIAL intent with a tel: URI to another app rather than
        // placing the call.
        click(phone, itemView.findViewById(R.id.tv_ac_tel));
        Intent dial = lastExternal(phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0223456789", dial.getData().toString());
        click(phone, itemView.findViewById(R.id.tv_item_addr));
        Intent map = lastExternal(phone);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address becomes a geo:0,0 URI with the address as the q query, so a map app searches
        // for it.
        assertEquals("geo:0,0?q=台北市中山區幸福路10號", map.getData().toString());

        // the store name opens the store's page
        click(phone, itemView.findViewById(R.id.tv_item_acname));
        AcStoreInfoFragment store = shown(phone, AcStoreInfoFragment.class);
        phone.waitFor("store page", 5000, () -> phone.shows("地址：台北市中山區幸福路10號")
                && phone.shows("電話：0223456789"));
        RecyclerView storeItems = list(phone, R.id.rv_item, 3);
        // Exactly three items on the store page, matching the three allItem entries the server
        // returns for store 501 in storeLookupsAnswerByItemAndByStore.
        assertEquals(3, storeItems.getAdapter().getItemCount());
        phone.screenshot("store-info");
        click(phone, store.getView().findViewById(R.id.tv_ac_tel));
        // The phone text on the store page must dial the same number.
        assertEquals("tel:0223456789", lastExternal(phone).getData().toString());
    }

    @Test
    public void theStoreNameInACategoryOpensTheItemWithItsPicture() throws Exception {
        phone = resident();
        click(phone, phone.gridTile("商家優惠"));
        RecyclerView categories = list(phone, R.id.rv_store, 2);
        // Category row 1, then item row 1 of that category; tapping the store name in an item row
        // opens the item page.
        click(phone, phone.row(categories, 1).findViewById(R.id.tv_more));
        shown(phone, AcStoreCategoyFragment.class);
        RecyclerView items = list(phone, R.id.rv_list, 2);
        click(phone, phone.row(items, 1).findViewById(R.id.tv_ac_name));
        AcStoreItemFragment item = shown(phone, AcStoreItemFragment.class);
        RecyclerView others = list(phone, R.id.rv_item, 2);
        phone.waitFor("item", 5000, () -> phone.shows("衛生紙 12 捲") && phone.shows("0227654321"));

        // an item of the store's grid opens with its own picture, not the placeholder
        click(phone, phone.row(others, 0));
        // A new item page replaces the old one, so the wait needs a fragment instance other than
        // item, not merely a matching class.
        phone.waitFor("other item", 5000, () -> content(phone) != item && phone.shows("洗衣精"));
        // The item opened from the store's grid is passed as the Serializable "Itemcontent"
        // argument. Its picture must be the full server URL of that item's image.
        AcStoreRecommBean.Itemcontent opened = (AcStoreRecommBean.Itemcontent) content(phone).getArguments().getSerializable("Itemcontent");
        assertEquals(phone.server.baseUrl() + WEB + "img/item4.png", opened.getItemPic());
        phone.screenshot("store-item-from-grid");
    }

    @Test
    public void storeLookupsAnswerByItemAndByStore() {
        // No login or screen: these calls go straight to the test server.
        phone = new Phone("00000000c0ffee02");
        String login = WEB + "acServiceAction.do?method=acStoreContentList&login_sub_account=0912345678"
                + "&login_sub_password=1234&login_type=U&sa_no=101";
        JsonObject byItem = json(phone, login + "&type=I&item_no=5").getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("日日生活百貨", byItem.get("ac_name").getAsString());
        assertEquals("5", byItem.get("item_no").getAsString());
        assertEquals("149", byItem.get("item_top_price").getAsString());
        assertEquals(2, byItem.getAsJsonArray("allItem").size());
        JsonObject byStore = json(phone, login + "&type=S&acNo=501").getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("台北市中山區幸福路10號", byStore.get("ac_addr").getAsString());
        assertEquals(3, byStore.getAsJsonArray("allItem").size());
        // Status "0" is the answer both for an unknown item_no and for a wrong password.
        assertEquals("0", json(phone, login + "&type=I&item_no=99").get("Status").getAsString());
        assertEquals("0", json(phone, WEB + "acServiceAction.do?method=acStoreContentList&login_sub_account=0912345678"
                + "&login_sub_password=bad&login_type=U&sa_no=101&type=S&acNo=501").get("Status").getAsString());
    }

    @Test
    public void theOlderStoreScreenFiltersItemsByStore() {
        phone = resident();
        // Shows the older store fragment directly, since no tile in the grid above opens it.
        phone.show(new AcStoreFragment());
        // Three rows in rv_store, so position 2 exists. The wait that follows checks the
        // recommended items, with the non-recommended one absent.
        RecyclerView chips = list(phone, R.id.rv_store, 3);
        phone.waitFor("recommended items", 5000, () -> phone.shows("推薦優惠") && phone.shows("招牌牛肉麵")
                && phone.shows("洗衣精") && !phone.shows("珍珠奶茶"));
        // Tapping a store row swaps the items for that store's: its item appears and the first
        // store's item goes.
        click(phone, phone.row(chips, 2));
        phone.waitFor("the second store's items", 5000, () -> phone.shows("衛生紙 12 捲") && !phone.shows("招牌牛肉麵"));
        phone.screenshot("store-old");
    }

    // ---------------------------------------------------------------------------------------- rules, more, notices

    @Test
    public void communityRulesOpenTheCommunitysPages() {
        phone = resident();
        phone.drawer("社區規範");
        ApartRuleFragment rules = shown(phone, ApartRuleFragment.class);
        // The version text shown is built from the running app's version name, so the check holds
        // whatever the version is.
        assertTrue(phone.describe(), phone.shows("Ver " + new AppVersion(phone.top()).getVersionName()));
        String base = phone.server.baseUrl() + WEB + "moreAction.do?method=regulations&type=";
        int[] rows = {R.id.view_more_q, R.id.view_more_s, R.id.view_more_c};
        String[][] pages = {{"I", "社區簡介"}, {"M", "社區手冊"}, {"C", "社區住戶公約"}};
        for (int i = 0; i < rows.length; i++) {
            // Index 0 is left null so that r[1] is the type code and r[2] the expected title. For
            // i = 0, the expected URL is base + "I&acNo=1" and the title is "社區簡介".
            String[] r = {null, pages[i][0], pages[i][1]};
            click(phone, rules.getView().findViewById(rows[i]));
            WebViewFragment page = shown(phone, WebViewFragment.class);
            assertEquals(r[2], title(phone));
            // Robolectric's WebView shadow records the last URL passed to loadUrl, which is all
            // that can be checked without rendering the page.
            assertEquals(base + r[1] + "&acNo=1", shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
            back(phone);
            rules = shown(phone, ApartRuleFragment.class);
        }
        // The type C page is fetched directly to confirm it holds the community's own text.
        assertTrue(phone.get(WEB + "moreAction.do?method=regulations&type=C&acNo=1").contains("幸福社區"));
        // the law page: the URL that regulations type=Q returns, which is a page
        String law = json(phone, WEB + "moreAction.do?method=regulations&type=Q&acNo=1").get("url").getAsString();
        click(phone, rules.getView().findViewById(R.id.view_more_a));
        WebViewFragment page = shown(phone, WebViewFragment.class);
        assertEquals("公寓大廈法規查詢", title(phone));
        String loaded = shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(law + "&acNo=1", loaded);
        // Removing the server's base URL turns the loaded URL back into the path-and-query that
        // phone.get expects, and the answer must be HTML.
        assertTrue(phone.get(loaded.substring(phone.server.baseUrl().length())).contains("<html"));
        phone.screenshot("rules-law");
    }

    @Test
    public void moreRowsOpenTheServersPages() {
        phone = resident();
        phone.drawer("更多");
        MoreInfoFragment more = shown(phone, MoreInfoFragment.class);
        assertTrue(phone.shows("Ver " + new AppVersion(phone.top()).getVersionName()));
        phone.screenshot("more");
        int[] rows = {R.id.view_more_a, R.id.view_more_s, R.id.view_more_c, R.id.view_more_p, R.id.view_more_q, R.id.view_more_e};
        String[][] pages = {{"A", "關於我們"}, {"S", "使用教學"}, {"C", "聯絡我們"}, {"P", "隱私權政策"}, {"Q", "常見問題"}, {"E", "服務條款"}};
        for (int i = 0; i < rows.length; i++) {
            // Same layout as in the rules test: r[1] is the type letter and r[2] the title. The
            // six rows use method=more instead of regulations.
            String[] r = {null, pages[i][0], pages[i][1]};
            click(phone, more.getView().findViewById(rows[i]));
            WebViewFragment page = shown(phone, WebViewFragment.class);
            assertEquals(r[2], title(phone));
            String url = shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals(phone.server.baseUrl() + WEB + "moreAction.do?method=more&type=" + r[1] + "&acNo=1", url);
            back(phone);
            more = shown(phone, MoreInfoFragment.class);
        }
    }

    @Test
    public void governmentNoticesListAndOpenTheirLinks() throws Exception {
        phone = resident();
        click(phone, phone.gridTile("政府公告"));
        shown(phone, GovDataFragment.class);
        RecyclerView notices = list(phone, R.id.rv_list, 3);
        phone.waitFor("notices", 5000, () -> phone.shows("防疫資訊") && phone.shows("颱風防災準備"));
        phone.screenshot("gov");
        // Row 1 has no link, so no intent may be recorded. Row 0 then sends an ACTION_VIEW for its
        // link.
        click(phone, phone.row(notices, 1)); // no link
        assertTrue(phone.external.isEmpty());
        click(phone, phone.row(notices, 0));
        Intent tab = lastExternal(phone);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.cdc.gov.tw/", tab.getData().toString());
    }

    // ------------------------------------------------------------------------------------------- market and barcode

    @Test
    public void theMarketTabBrowsesTheStorePage() {
        phone = resident();
        // The server gives the market page's URL, and the page itself must contain a store's name
        // before the app is opened on it.
        String url = json(phone, WEB + "moreAction.do?method=getStoreUrl").get("url").getAsString();
        assertTrue(phone.get(url.substring(phone.server.baseUrl().length())).contains("好味小館"));
        click(phone, phone.view(R.id.view_bt_1));
        WebView2Fragment market = shown(phone, WebView2Fragment.class);
        assertEquals("居家服務", title(phone));
        // Searched through the whole view tree, since the market fragment exposes no WebView id to
        // this test.
        WebView web = findWebView(market.getView());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // the page has loaded and the user follows a link on it (history as a browser keeps it)
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "&page=2");
        phone.toolbarAction("上一頁");
        assertEquals(url, web.getUrl());
        phone.toolbarAction("下一頁");
        assertEquals(url + "&page=2", web.getUrl());
        // back in the app after a moment away, the page keeps its actions
        phone.leaveAndReturn();
        phone.toolbarAction("上一頁");
        assertEquals(url, web.getUrl());
        phone.screenshot("market");

        // the drawer's 市集 opens the same page in a custom tab
        phone.drawer("市集");
        Intent tab = lastExternal(phone);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getData().toString());
    }

    /**
     * Depth-first search in child order. It returns the first WebView met, or null when the
     * subtree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The code an image view shows, read as a scanner reads it. */
    private static String decode(ImageView view) {
        android.graphics.drawable.Drawable shown = view.getDrawable();
        // Layer 1 of the transition is the picture it fades to, which is the code itself.
        if (shown instanceof android.graphics.drawable.TransitionDrawable) { // Glide's cross-fade: its end picture
            shown = ((android.graphics.drawable.TransitionDrawable) shown).getDrawable(1);
        }
        // Assumes the final drawable is a BitmapDrawable; any other kind throws ClassCastException
        // and fails the test.
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row. A stride equal to the width packs
        // the rows with no gaps, so the array needs width × height ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // A luminance source built from those pixels is binarized and decoded by a reader that
            // tries each supported format, with TRY_HARDER spending more effort on the search.
            return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                            bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (com.google.zxing.NotFoundException e) {
            // Turns "no code found" into a test failure carrying the decoder's exception.
            throw new AssertionError("no code on screen", e);
        }
    }

    @Test
    public void theBarcodeTabAndDrawerShowTheHouseholdsCode() {
        phone = resident();
        // Tab 2 opens the barcode screen, and the wait for a drawable covers the image loading
        // after the view exists.
        click(phone, phone.view(R.id.view_bt_2));
        BarcodeFragment barcode = shown(phone, BarcodeFragment.class);
        ImageView code = barcode.getView().findViewById(R.id.iv_my_code);
        phone.waitFor("code image", 5000, () -> code.getDrawable() != null);
        assertEquals("我的條碼", title(phone));
        // The decoded text carries the logged-in household's sa_no, 101, and an ac_no.
        assertEquals("sa_no=101&ac_no=1", decode(code));
        phone.screenshot("barcode");
        // Back to home through tab 0 first, so the drawer entry is tested as a second, separate
        // way in to a new BarcodeFragment.
        click(phone, phone.view(R.id.view_bt_0));
        shown(phone, ApartServiceFragment2.class);
        phone.drawer("我的條碼");
        BarcodeFragment again = shown(phone, BarcodeFragment.class);
        phone.waitFor("code image", 5000, () -> ((ImageView) again.getView().findViewById(R.id.iv_my_code)).getDrawable() != null);
    }
}
