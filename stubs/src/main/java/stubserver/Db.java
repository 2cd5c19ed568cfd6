// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * The in-memory state, loaded from {@code stubserver/seed.json} (snake_case keys → the camelCase fields below). Writes
 * change only this copy. Callers hold the lock of this object.
 */
final class Db {
    List<Community> communities = new ArrayList<>();
    List<Account> accounts = new ArrayList<>();
    List<Household> households = new ArrayList<>();
    List<Device> devices = new ArrayList<>();
    List<SetTopBox> setTopBoxes = new ArrayList<>();
    Menus menus = new Menus();
    /** moreAction {@code more} pages by type (A, S, C, P, Q, E). */
    Map<String, Page> morePages = new LinkedHashMap<>();
    /** The page behind the regulations type Q URL (公寓大廈法規查詢). */
    Page lawPage = new Page();
    List<Picture> pictures = new ArrayList<>();
    List<Announcement> announcements = new ArrayList<>();
    List<ReplyRec> replies = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Mail> mails = new ArrayList<>();
    List<Push> pushes = new ArrayList<>();
    List<GovNotice> govNotices = new ArrayList<>();
    List<Fee> fees = new ArrayList<>();
    List<Facility> facilities = new ArrayList<>();
    List<Booking> bookings = new ArrayList<>();
    List<Repair> repairs = new ArrayList<>();
    List<StoreType> storeTypes = new ArrayList<>();
    List<Store> stores = new ArrayList<>();
    List<StoreItem> storeItems = new ArrayList<>();
    List<Camera> cameras = new ArrayList<>();
    List<PatrolPoint> patrolPoints = new ArrayList<>();
    List<PatrolCheck> patrolChecks = new ArrayList<>();
    List<Vote> votes = new ArrayList<>();
    List<VoteChoice> voteChoices = new ArrayList<>();
    List<Visitor> visitors = new ArrayList<>();
    /** Verification codes waiting for {@code update_check_code}. */
    List<Pending> pending = new ArrayList<>();
    /** Temporary passwords by phone (code checks, forget_password); login_sub accepts them until update_password. */
    Map<String, String> tempPasswords = new HashMap<>();

    final transient Random random = new SecureRandom();
    /** Last number given out per record list (identity of the list). */
    private final transient Map<List<?>, Integer> lastIds = new java.util.IdentityHashMap<>();

    // ---------------------------------------------------------------------------------------------- model classes

    static final class Community {
        int acNo;
        String acName = "";
        String acAddr = "";
        /** regulations pages by type (I 社區簡介, M 社區手冊, C 社區住戶公約). */
        Map<String, Page> pages = new LinkedHashMap<>();
    }

    static final class Page {
        String title = "";
        String text = "";
    }

    static final class Account {
        String mobile = "";
        String password = "";
        String nickname = "";
        String name = "";
        String info = "";
        String picNo = "";
        String userType = "U";
        String roleId = "1";
        String virtualAccount = "";
        String virtualPassword = "";
        List<Integer> saNos = new ArrayList<>();
        /** Communities a village chief (role_id 6) covers. */
        List<Integer> chiefAcNos = new ArrayList<>();
        List<Token> tokens = new ArrayList<>();
    }

    /** An FCM token (deviceSN) sent with login_sub. */
    static final class Token {
        String token = "";
        String deviceName = "";
        String platform = "";
        String time = "";
    }

    static final class Household {
        int saNo;
        int acNo;
        String saName = "";
        String saInfo = "";
        String buildingNo = "";
        String buildingName = "";
        String floorNo = "";
        String apartmentNo = "";
        String apartmentNoStr = "";
        /** Facility points per month. */
        int points;
    }

    static final class Device {
        String deviceNo = "";
        String deviceName = "";
        String crtTime = "";
        List<Integer> saNos = new ArrayList<>();
        String virtualAccount = "";
        String virtualPassword = "";
        String picNo = "";
        List<Token> tokens = new ArrayList<>();
    }

    static final class SetTopBox {
        String mac = "";
        int acNo;
        List<Integer> saNos = new ArrayList<>();
        String crtTime = "";
    }

    static final class Pending {
        String phone = "";
        String code = "";
        /** "change" (update_user_info), "reg" (reg_mobile), "mobile" (update_mobile). */
        String kind = "";
        List<Integer> saNos = new ArrayList<>();
        /** Mobile of the account whose phone changes (kind "change"). */
        String account = "";
        String deviceNo = "";
        String crtTime = "";
    }

    static final class Menus {
        List<MenuItem> guest = new ArrayList<>();
        List<MenuItem> resident = new ArrayList<>();
        List<MenuItem> manager = new ArrayList<>();
        List<MenuItem> chief = new ArrayList<>();
    }

    static final class MenuItem {
        int id;
        String menu = "";
        String menuName = "";
        /** Image file name: served at /Wisdomoflife_app_Web/img/&lt;img&gt;.png. */
        String img = "";
    }

    static final class Picture {
        String picNo = "";
        /** Plain base64 PNG. */
        String data = "";
        /** Seed pictures: {@code #rrggbb}, drawn at load time when {@code data} is empty. */
        String color = "";
    }

    static final class Announcement {
        int annNo;
        List<Integer> acNos = new ArrayList<>();
        String title = "";
        String content = "";
        String picNo = "";
        String crtDate = "";
        String edate = "";
        String annStatus = "1";
        int authorSaNo;
        String author = "";
        /** Posted by a village chief for several communities. */
        boolean village;
        List<Integer> likes = new ArrayList<>();
        List<Integer> readBy = new ArrayList<>();
    }

    /** A reply to an announcement (type A) or a board post (type M). */
    static final class ReplyRec {
        int reNo;
        String type = "M";
        int targetNo;
        int saNo;
        String nickname = "";
        String content = "";
        String reTime = "";
    }

    static final class Post {
        int msgNo;
        int acNo;
        int saNo;
        String nickname = "";
        String title = "";
        String content = "";
        String picNo = "";
        String crtTime = "";
        String directMessage = "F";
        List<Integer> readBy = new ArrayList<>();
    }

    static final class Mail {
        int mailNo;
        int saNo;
        String mailType = "";
        String crtDate = "";
        /** "T" picked up, "F" waiting. */
        String mailStatus = "F";
        int serialNumber;
        String picNo = "";
        String traceCode = "";
        String signTime = "";
    }

    static final class Push {
        int recNo;
        int queueNo;
        int saNo;
        String msgType = "C";
        String msgContent = "";
        String msgData = "";
        String msgStatus = "1";
        String recStatus = "1";
    }

    static final class GovNotice {
        int id;
        String title = "";
        String content = "";
        String datetime = "";
        String url = "";
    }

    static final class Fee {
        int mfNo;
        int saNo;
        String mfVol = "";
        int mfFee;
        String mfStatus = "N";
        String mfDaedline = "";
        String mfPaymentDate = "";
        String barcode1 = "";
        String barcode2 = "";
        String barcode3 = "";
    }

    static final class Facility {
        int pfNo;
        int acNo;
        String pfName = "";
        String pfEnabled = "T";
        String pfPicNo = "";
        int pfLimit = 1;
        String pfStime = "";
        String pfEtime = "";
        int pfCoin;
    }

    /** One booked hour of a facility. */
    static final class Booking {
        int orderNo;
        int pfNo;
        int saNo;
        String nickname = "";
        /** yyyy-MM-dd */
        String date = "";
        int hour;
        /** Points charged (refunded on cancel). */
        int coin;
        String memo = "";
        String crtTime = "";
    }

    static final class Repair {
        int pfrNo;
        int pfNo;
        int saNo;
        int acNo;
        String content = "";
        String picNo = "";
        /** "3" in progress, "4" done. */
        String status = "3";
        String crtTime = "";
        String memo = "";
    }

    static final class StoreType {
        int typeNo;
        String typeName = "";
        int typeOrder;
    }

    /** A shop (its number is sent as {@code ac_no} by the store endpoints). */
    static final class Store {
        int storeNo;
        String name = "";
        String addr = "";
        String tel = "";
        /** Image file name. */
        String pic = "";
    }

    static final class StoreItem {
        int itemNo;
        int storeNo;
        int typeNo;
        String itemName = "";
        String oldPrice = "0";
        String newPrice = "0";
        /** "0" = none. */
        String topPrice = "0";
        /** Image file name. */
        String pic = "";
        boolean recommend;
    }

    static final class Camera {
        int ipcamNo;
        int acNo;
        String buildingName = "";
        String ipcamName = "";
        /** A path on this server or an absolute stream URL. */
        String url = "";
    }

    static final class PatrolPoint {
        int patrolId;
        int acNo;
        String patrolName = "";
        /** The {@code ramdon} value in the point's QR code. */
        String token = "";
    }

    static final class PatrolCheck {
        int patrolId;
        String account = "";
        String manName = "";
        String time = "";
    }

    static final class Vote {
        int voteNo;
        int acNo;
        String voteTitle = "";
        /** yyyy-MM-dd; open while today ≤ this date. */
        String voteEdate = "";
        List<VoteItem> items = new ArrayList<>();
    }

    static final class VoteItem {
        int voteItemNo;
        String voteItemName = "";
    }

    static final class VoteChoice {
        int voteNo;
        int saNo;
        int voteItemNo;
        String time = "";
    }

    static final class Visitor {
        int visitorNo;
        int saNo;
        String visitorName = "";
        String startTime = "";
        String endTime = "";
        String memo = "";
        /** A path on this server or an absolute stream URL. */
        String ipcamUrl = "";
    }

    // ------------------------------------------------------------------------------------------------------- load

    /** A fresh copy of the seed. */
    static Db load() {
        try (InputStream in = Db.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubserver/seed.json is not on the class path");
            }
            JsonElement tree = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            Db db = gson.fromJson(resolve(tree), Db.class);
            for (Picture p : db.pictures) {
                if (p.data.isEmpty() && !p.color.isEmpty()) {
                    p.data = Images.base64ForColor(p.color);
                }
            }
            return db;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces relative seed dates ({@code @today…}, {@code @month…}) throughout the tree. */
    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.add(en.getKey(), resolve(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(resolve(x));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(Fmt.resolveRelative(e.getAsString()));
        }
        return e;
    }

    // ---------------------------------------------------------------------------------------------------- lookups

    Community community(int acNo) {
        for (Community c : communities) {
            if (c.acNo == acNo) {
                return c;
            }
        }
        return null;
    }

    String acName(int acNo) {
        Community c = community(acNo);
        return c == null ? "" : c.acName;
    }

    Household household(int saNo) {
        for (Household h : households) {
            if (h.saNo == saNo) {
                return h;
            }
        }
        return null;
    }

    Account accountByMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (mobile.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    Account accountByVirtual(String virtual) {
        if (virtual == null || virtual.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (virtual.equals(a.virtualAccount)) {
                return a;
            }
        }
        return null;
    }

    Device device(String deviceNo) {
        if (deviceNo == null || deviceNo.isEmpty()) {
            return null;
        }
        for (Device d : devices) {
            if (deviceNo.equalsIgnoreCase(d.deviceNo)) {
                return d;
            }
        }
        return null;
    }

    Device deviceByVirtual(String virtual) {
        if (virtual == null || virtual.isEmpty()) {
            return null;
        }
        for (Device d : devices) {
            if (virtual.equals(d.virtualAccount) && !d.saNos.isEmpty()) {
                return d;
            }
        }
        return null;
    }

    /** The nickname shown for a household: its first resident account's, else its name. */
    String nicknameOf(Household h) {
        for (Account a : accounts) {
            if (a.saNos.contains(h.saNo) && !a.nickname.isEmpty()) {
                return a.nickname;
            }
        }
        return h.saName.isEmpty() ? "住戶" : h.saName;
    }

    /** Plain base64 of picture {@code picNo}, or "" when there is none. */
    String pictureData(String picNo) {
        if (picNo == null || picNo.isEmpty()) {
            return "";
        }
        for (Picture p : pictures) {
            if (picNo.equals(p.picNo)) {
                return p.data;
            }
        }
        return "";
    }

    boolean pictureExists(String picNo) {
        return !pictureData(picNo).isEmpty();
    }

    /** Stores a plain base64 picture and returns its new id. */
    String addPicture(String base64) {
        int max = 0;
        for (Picture p : pictures) {
            max = Math.max(max, Fmt.toInt(p.picNo, 0));
        }
        Picture p = new Picture();
        p.picNo = String.valueOf(max + 1);
        p.data = base64;
        pictures.add(p);
        return p.picNo;
    }

    Facility facility(int pfNo) {
        for (Facility f : facilities) {
            if (f.pfNo == pfNo) {
                return f;
            }
        }
        return null;
    }

    Announcement announcement(int annNo) {
        for (Announcement a : announcements) {
            if (a.annNo == annNo) {
                return a;
            }
        }
        return null;
    }

    Post post(int msgNo) {
        for (Post p : posts) {
            if (p.msgNo == msgNo) {
                return p;
            }
        }
        return null;
    }

    Store store(int storeNo) {
        for (Store s : stores) {
            if (s.storeNo == storeNo) {
                return s;
            }
        }
        return null;
    }

    /** Replies of one announcement (A) or post (M). */
    List<ReplyRec> repliesOf(String type, int targetNo) {
        List<ReplyRec> list = new ArrayList<>();
        for (ReplyRec r : replies) {
            if (r.type.equals(type) && r.targetNo == targetNo) {
                list.add(r);
            }
        }
        return list;
    }

    /** Points a household has left in the month ({@code yyyy-MM}) of {@code date}. */
    int remainCoin(Household h, String date) {
        String month = Fmt.monthOf(date);
        int used = 0;
        for (Booking b : bookings) {
            if (b.saNo == h.saNo && Fmt.monthOf(b.date).equals(month)) {
                used += b.coin;
            }
        }
        return h.points - used;
    }

    /** A random code or password of {@code digits} digits. */
    String digits(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Next number of a list of records: above every number in it and every number given out before (never reused). */
    <T> int nextId(List<T> list, java.util.function.ToIntFunction<T> id) {
        int max = lastIds.getOrDefault(list, 0);
        for (T t : list) {
            max = Math.max(max, id.applyAsInt(t));
        }
        lastIds.put(list, max + 1);
        return max + 1;
    }
}
