// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Public_facilityAction.do: facilities (list; managers add, modify, delete), hourly slots and bookings paid with the
 * household's monthly points, repair reports.
 */
final class PublicFacilityAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        switch (method) {
            case "Public_list":
                return list(r, db);
            case "manageAppendPublicFacility":
                return save(r, db, false);
            case "manageModfiyPublicFacility":
                return save(r, db, true);
            case "manageDeletePublicFacility":
                return delete(r, db);
            case "Public_time_list":
                return timeList(r, db);
            case "Public_facility_add":
                return "1".equals(r.s("type").trim()) ? cancel(r, db) : book(r, db);
            case "Public_facility_alllist":
                return allList(r, db);
            case "Public_facility_repair_add":
                return repairAdd(r, db);
            case "Public_facility_repair_search":
                return repairSearch(r, db);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------------ facilities

    private Object list(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        boolean report = "1".equals(r.s("type").trim());
        List<Object> content = new ArrayList<>();
        for (Db.Facility f : db.facilities) {
            if (f.acNo != c.home.acNo) {
                continue;
            }
            if (!report && !c.who.manager() && !"T".equals(f.pfEnabled)) {
                continue;
            }
            content.add(Reply.of(
                    "pf_no", f.pfNo,
                    "pf_name", f.pfName,
                    "pf_enabled", "T".equals(f.pfEnabled) ? "T" : "F",
                    "pf_pic_no", Fmt.toInt(f.pfPicNo, 0),
                    "pic_data", db.pictureData(f.pfPicNo),
                    "pf_limit", f.pfLimit,
                    "pf_stime", f.pfStime,
                    "pf_etime", f.pfEtime,
                    "pf_coin", f.pfCoin,
                    "ac_no", f.acNo));
        }
        return Reply.ok("", content);
    }

    private Auth.Ctx manager(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        if (!c.who.manager()) {
            throw new Reply.Fail("只有管理員可以管理公設");
        }
        return c;
    }

    private Object save(Req r, Db db, boolean modify) {
        Auth.Ctx c = manager(r, db);
        String name = r.s("pf_name").trim();
        if (name.isEmpty()) {
            return Reply.fail("請輸入公設名稱");
        }
        int[] start = Fmt.hourMinute(r.s("pf_stime"));
        int[] end = Fmt.hourMinute(r.s("pf_etime"));
        if (start == null || end == null) {
            return Reply.fail("請選擇開放時間");
        }
        if (start[0] * 60 + start[1] >= end[0] * 60 + end[1]) {
            return Reply.fail("結束時間需晚於開始時間");
        }
        int coin = r.i("coin", -1);
        if (coin < 0) {
            return Reply.fail("請輸入所需點數");
        }
        String picNo = r.s("pf_pic_no").trim();
        if (!picNo.isEmpty() && !db.pictureExists(picNo)) {
            return Reply.fail("查無此圖片，請重新上傳");
        }
        Db.Facility f;
        if (modify) {
            f = db.facility(r.i("pf_no", 0));
            if (f == null || f.acNo != c.home.acNo) {
                return Reply.fail("查無此公設");
            }
        } else {
            f = new Db.Facility();
            f.pfNo = db.nextId(db.facilities, x -> x.pfNo);
            f.acNo = c.home.acNo;
            db.facilities.add(f);
        }
        f.pfName = name;
        f.pfStime = start[0] + ":" + String.format("%02d", start[1]);
        f.pfEtime = end[0] + ":" + String.format("%02d", end[1]);
        f.pfCoin = coin;
        f.pfEnabled = "F".equalsIgnoreCase(r.s("pf_enabled").trim()) ? "F" : "T";
        if (!picNo.isEmpty() || !modify) {
            f.pfPicNo = picNo;
        }
        return Reply.ok(modify ? "公設修改成功" : "公設新增成功");
    }

    private Object delete(Req r, Db db) {
        Auth.Ctx c = manager(r, db);
        Db.Facility f = db.facility(r.i("pf_no", 0));
        if (f == null || f.acNo != c.home.acNo) {
            return Reply.fail("查無此公設");
        }
        db.facilities.remove(f);
        db.bookings.removeIf(b -> b.pfNo == f.pfNo);
        return Reply.ok("公設已刪除");
    }

    // -------------------------------------------------------------------------------------------------- bookings

    /** Facility of the community of the caller's household. */
    private static Db.Facility facilityOf(Auth.Ctx c, Db db, int pfNo) {
        Db.Facility f = db.facility(pfNo);
        if (f == null || f.acNo != c.home.acNo) {
            throw new Reply.Fail("查無此公設");
        }
        return f;
    }

    /** Hours of the slots: from the start hour up to (not including) the end hour. */
    private static List<Integer> hours(Db.Facility f) {
        List<Integer> hours = new ArrayList<>();
        int start = Fmt.hourOf(f.pfStime);
        int end = Fmt.hourOf(f.pfEtime);
        for (int h = Math.max(0, start); h < end && h < 24; h++) {
            hours.add(h);
        }
        return hours;
    }

    private static Db.Booking booking(Db db, int pfNo, String date, int hour) {
        for (Db.Booking b : db.bookings) {
            if (b.pfNo == pfNo && b.date.equals(date) && b.hour == hour) {
                return b;
            }
        }
        return null;
    }

    private Object timeList(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Facility f = facilityOf(c, db, r.i("search_pf_no", 0));
        String date = Fmt.datePart(r.s("search_order_data"));
        if (date.isEmpty()) {
            return Reply.fail("日期格式錯誤");
        }
        int remain = db.remainCoin(c.home, date);
        List<Object> content = new ArrayList<>();
        for (int hour : hours(f)) {
            Db.Booking b = booking(db, f.pfNo, date, hour);
            content.add(Reply.of(
                    "time_str", Fmt.hh(hour),
                    "use_status", b != null ? "0" : "1",
                    "sa_use_status", b != null && b.saNo == c.home.saNo ? "T" : "F",
                    "sa_nickname", b != null ? b.nickname : "",
                    "remain_coin", remain));
        }
        return Reply.ok("", content);
    }

    private Object book(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Facility f = facilityOf(c, db, r.i("pf_no", 0));
        String date = Fmt.datePart(r.s("order_stime"));
        int hour = date.isEmpty() ? -1 : Fmt.hourOf(r.s("order_stime").trim().substring(10).trim());
        if (date.isEmpty() || !hours(f).contains(hour)) {
            return Reply.fail("預約時段錯誤");
        }
        if (!"T".equals(f.pfEnabled)) {
            return Reply.fail("此公設暫停開放");
        }
        if (booking(db, f.pfNo, date, hour) != null) {
            return Reply.fail("此時段已被預約");
        }
        int remain = db.remainCoin(c.home, date);
        if (remain < f.pfCoin) {
            return Reply.fail("本月點數不足，剩餘點數：" + remain);
        }
        Db.Booking b = new Db.Booking();
        b.orderNo = db.nextId(db.bookings, x -> x.orderNo);
        b.pfNo = f.pfNo;
        b.saNo = c.home.saNo;
        b.nickname = c.who.nickname(db, c.home);
        b.date = date;
        b.hour = hour;
        b.coin = f.pfCoin;
        b.memo = r.s("order_memo");
        b.crtTime = Fmt.now();
        db.bookings.add(b);
        return Reply.ok("公設預約成功");
    }

    private Object cancel(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Facility f = facilityOf(c, db, r.i("pf_no", 0));
        String date = Fmt.datePart(r.s("order_stime"));
        int hour = date.isEmpty() ? -1 : Fmt.hourOf(r.s("order_stime").trim().substring(10).trim());
        Db.Booking b = booking(db, f.pfNo, date, hour);
        if (b == null || b.saNo != c.home.saNo) {
            return Reply.fail("查無您在此時段的預約");
        }
        db.bookings.remove(b);
        return Reply.ok("已取消預約");
    }

    private Object allList(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Facility f = facilityOf(c, db, r.i("pf_no", 0));
        List<Db.Booking> list = new ArrayList<>();
        for (Db.Booking b : db.bookings) {
            if (b.pfNo == f.pfNo) {
                list.add(b);
            }
        }
        list.sort(Comparator.comparing((Db.Booking b) -> b.date).thenComparingInt(b -> b.hour).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Booking b : list) {
            content.add(Reply.of("status", "已預約", "order_date", b.date, "order_stime", Fmt.hh(b.hour),
                    "order_etime", Fmt.hh(b.hour + 1), "nickname", b.nickname));
        }
        return Reply.ok("", content);
    }

    // --------------------------------------------------------------------------------------------------- repairs

    private Object repairAdd(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String text = r.s("pfr_content").trim();
        if (text.isEmpty()) {
            return Reply.fail("請輸入報修說明");
        }
        int pfNo = r.i("pf_no", 0);
        if (pfNo != 0) {
            facilityOf(c, db, pfNo);
        }
        String picNo = r.s("pfr_pic_no").trim();
        if ("null".equals(picNo) || !db.pictureExists(picNo)) {
            picNo = "";
        }
        Db.Repair x = new Db.Repair();
        x.pfrNo = db.nextId(db.repairs, y -> y.pfrNo);
        x.pfNo = pfNo;
        x.saNo = c.home.saNo;
        x.acNo = c.home.acNo;
        x.content = text;
        x.picNo = picNo;
        x.status = "3";
        x.crtTime = Fmt.now();
        db.repairs.add(x);
        return Reply.ok("報修已送出");
    }

    private Object repairSearch(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String status = r.s("pfr_status").trim();
        if (status.isEmpty()) {
            status = "3";
        }
        List<Db.Repair> list = new ArrayList<>();
        for (Db.Repair x : db.repairs) {
            boolean mine = c.who.manager() ? x.acNo == c.home.acNo : x.saNo == c.home.saNo;
            if (mine && x.status.equals(status)) {
                list.add(x);
            }
        }
        list.sort(Comparator.comparing((Db.Repair x) -> x.crtTime).thenComparingInt(x -> x.pfrNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Repair x : list) {
            Db.Facility f = db.facility(x.pfNo);
            content.add(Reply.of(
                    "pfr_no", x.pfrNo,
                    "pf_no", x.pfNo,
                    "pf_name", f != null ? f.pfName : "其他",
                    "pfr_content", x.content,
                    "pfr_pic_no", Fmt.toInt(x.picNo, 0),
                    "pfr_status", "4".equals(x.status) ? "已完成" : "處理中",
                    "pic_data", db.pictureData(x.picNo),
                    "crt_time", Fmt.withTenths(x.crtTime),
                    "memo", x.memo));
        }
        return Reply.ok("", content);
    }
}
