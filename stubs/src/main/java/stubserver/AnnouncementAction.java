// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * AnnouncementAction.do: account/device methods (see {@link AccountMethods}), announcements (list, add, modify,
 * delete; village chief posts), village chief communities, government notices, management fees.
 */
final class AnnouncementAction implements Action {
    /** Picture sent for announcements without one (the app decodes {@code pic} on every row tap). */
    private static final String NO_PICTURE_COLOR = "#e0e0e0";

    @Override
    public Object handle(String method, Req r, Db db) {
        Object account = AccountMethods.handle(method, r, db);
        if (account != null) {
            return account;
        }
        switch (method) {
            case "Announcement_data":
            case "Announcement_manage":
                return list(r, db);
            case "manageAppendAnn":
                return save(r, db, false, false);
            case "manageModifyAnn":
                return save(r, db, true, false);
            case "villageAppendAnn":
                return save(r, db, false, true);
            case "villageModifyAnn":
                return save(r, db, true, true);
            case "manageDeleteAnn":
                return delete(r, db);
            case "villageOfChiefAC":
                return villageOfChiefAc(r, db);
            case "Announcement_Gov_data":
                return govData(r, db);
            case "management_fee_data_all":
                return fees(r, db);
            default:
                return null;
        }
    }

    /** Communities whose announcements the caller sees: the household's, plus a chief's communities. */
    static List<Integer> scope(Auth.Ctx c) {
        List<Integer> acNos = new ArrayList<>();
        acNos.add(c.home.acNo);
        if (c.who.chief() && c.who.account != null) {
            for (int acNo : c.who.account.chiefAcNos) {
                if (!acNos.contains(acNo)) {
                    acNos.add(acNo);
                }
            }
        }
        return acNos;
    }

    static boolean visible(Db.Announcement a, List<Integer> scope) {
        for (int acNo : a.acNos) {
            if (scope.contains(acNo)) {
                return true;
            }
        }
        return false;
    }

    /** Managers of one of its communities and its author may modify/delete it. */
    private static boolean canEdit(Auth.Ctx c, Db.Announcement a) {
        return (c.who.manager() && a.acNos.contains(c.home.acNo)) || a.authorSaNo == c.home.saNo;
    }

    private Object list(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        List<Integer> scope = scope(c);
        List<Db.Announcement> list = new ArrayList<>();
        for (Db.Announcement a : db.announcements) {
            if (visible(a, scope)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparing((Db.Announcement a) -> a.crtDate).thenComparingInt(a -> a.annNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Announcement a : list) {
            String pic = db.pictureData(a.picNo);
            List<String> names = new ArrayList<>();
            for (int acNo : a.acNos) {
                names.add(db.acName(acNo));
            }
            boolean edit = canEdit(c, a);
            content.add(Reply.of(
                    "ann_no", String.valueOf(a.annNo),
                    "title", a.title,
                    "content", a.content,
                    "pic", pic.isEmpty() ? Images.base64ForColor(NO_PICTURE_COLOR) : pic,
                    "crt_date", a.crtDate,
                    "edate", a.edate,
                    "good", a.likes.size(),
                    "nogood", 0,
                    "goodFlag", a.likes.contains(c.home.saNo) ? "T" : "F",
                    "data_count", String.valueOf(db.repliesOf("A", a.annNo).size()),
                    "ann_status", a.annStatus,
                    "ac_name", String.join("、", names),
                    "author", a.author,
                    "auth_modify", edit ? "1" : "0",
                    "auth_delete", edit ? "1" : "0",
                    "auth_verify", c.who.manager() && a.acNos.contains(c.home.acNo) ? "1" : "0"));
            if (!a.readBy.contains(c.home.saNo)) {
                a.readBy.add(c.home.saNo);
            }
        }
        java.util.Map<String, Object> reply = Reply.ok("", content);
        reply.put("role_id", c.who.roleId());
        return reply;
    }

    /** manageAppendAnn / manageModifyAnn / villageAppendAnn / villageModifyAnn. */
    private Object save(Req r, Db db, boolean modify, boolean village) {
        Auth.Ctx c = Auth.ctx(db, r);
        List<Integer> acNos = new ArrayList<>();
        if (village) {
            if (!c.who.chief()) {
                return Reply.fail("只有里長可以發布里長公告");
            }
            for (int acNo : r.ints("sel_ac")) {
                if (c.who.account.chiefAcNos.contains(acNo) || acNo == c.home.acNo) {
                    acNos.add(acNo);
                }
            }
            // an edit without a new choice keeps the announcement's communities
            if (acNos.isEmpty() && !(modify && r.s("sel_ac").trim().isEmpty())) {
                return Reply.fail("您未選擇社區");
            }
        } else {
            if (!c.who.manager()) {
                return Reply.fail("只有管理員可以發布公告");
            }
            acNos.add(c.home.acNo);
        }
        String title = r.s("title").trim();
        if (title.isEmpty()) {
            return Reply.fail("請輸入公告標題");
        }
        String picNo = r.s("pic_no").trim();
        if (!picNo.isEmpty() && !db.pictureExists(picNo)) {
            return Reply.fail("查無此圖片，請重新上傳");
        }
        String edate = r.s("edate").trim();
        if (!edate.isEmpty() && Fmt.datePart(edate).isEmpty()) {
            return Reply.fail("公告截止日期格式錯誤");
        }
        edate = Fmt.datePart(edate);
        Db.Announcement a;
        if (modify) {
            a = db.announcement(r.i("ann_no", 0));
            if (a == null) {
                return Reply.fail("查無此公告");
            }
            if (!canEdit(c, a)) {
                return Reply.fail("您沒有修改此公告的權限");
            }
        } else {
            a = new Db.Announcement();
            a.annNo = db.nextId(db.announcements, x -> x.annNo);
            a.crtDate = Fmt.now();
            a.authorSaNo = c.home.saNo;
            a.author = c.who.nickname(db, c.home);
            a.village = village;
            db.announcements.add(a);
        }
        if (!modify || (village && !acNos.isEmpty())) {
            a.acNos = acNos;
        }
        a.title = title;
        a.content = r.s("content");
        a.edate = edate;
        if (!picNo.isEmpty() || !modify) {
            a.picNo = picNo;
        }
        return Reply.ok(modify ? "公告修改成功" : "公告新增成功");
    }

    private Object delete(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Announcement a = db.announcement(r.i("ann_no", 0));
        if (a == null) {
            return Reply.fail("查無此公告");
        }
        if (!canEdit(c, a)) {
            return Reply.fail("您沒有刪除此公告的權限");
        }
        if (a.authorSaNo != c.home.saNo && a.acNos.size() > 1) {
            // a manager removes another author's multi-community post from its own community only
            a.acNos.remove(Integer.valueOf(c.home.acNo));
            return Reply.ok("公告已刪除");
        }
        db.announcements.remove(a);
        db.replies.removeIf(x -> x.type.equals("A") && x.targetNo == a.annNo);
        return Reply.ok("公告已刪除");
    }

    private Object villageOfChiefAc(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        if (!c.who.chief()) {
            return Reply.fail("您不是里長");
        }
        List<Object> content = new ArrayList<>();
        for (int acNo : scope(c)) {
            content.add(Reply.of("ac_no", acNo, "ac_name", db.acName(acNo)));
        }
        return Reply.ok("", content);
    }

    private Object govData(Req r, Db db) {
        Auth.ctx(db, r);
        List<Db.GovNotice> list = new ArrayList<>(db.govNotices);
        list.sort(Comparator.comparing((Db.GovNotice g) -> g.datetime).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.GovNotice g : list) {
            content.add(Reply.of("id", g.id, "title", g.title, "content", g.content, "datetime", g.datetime,
                    "url", g.url));
        }
        return Reply.ok("", content);
    }

    private Object fees(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        List<Db.Fee> list = new ArrayList<>();
        for (Db.Fee f : db.fees) {
            if (f.saNo == c.home.saNo) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparing((Db.Fee f) -> f.mfDaedline).thenComparingInt(f -> f.mfNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Fee f : list) {
            content.add(Reply.of(
                    "mf_no", f.mfNo,
                    "mf_vol", f.mfVol,
                    "mf_fee", f.mfFee,
                    "mf_status", f.mfStatus,
                    "mf_daedline", f.mfDaedline,
                    "mf_payment_date", f.mfPaymentDate,
                    "barcode1", f.barcode1,
                    "barcode2", f.barcode2,
                    "barcode3", f.barcode3));
        }
        return Reply.ok("", content);
    }
}
