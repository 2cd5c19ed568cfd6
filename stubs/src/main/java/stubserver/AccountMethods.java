// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** AnnouncementAction's account and device methods: login, device binding, profile, phone verification. */
final class AccountMethods {
    private static final String PHONE = "09\\d{8}";

    private AccountMethods() {
    }

    /** Handles the method, or returns null when it is not one of these. */
    static Object handle(String method, Req r, Db db) {
        switch (method) {
            case "login_sub":
                return loginSub(r, db);
            case "deviceNoGetAccount":
                return deviceNoGetAccount(r, db);
            case "userToRegSaNo":
                return userToRegSaNo(r, db);
            case "unDeviceReg":
                return unDeviceReg(r, db);
            case "saDeviceList":
                return saDeviceList(r, db);
            case "mac_regis":
                return macRegis(r, db);
            case "forget_password":
                return forgetPassword(r, db);
            case "update_user_info":
                return updateUserInfo(r, db);
            case "reg_mobile":
                return regMobile(r, db);
            case "update_mobile":
                return updateMobile(r, db);
            case "update_check_code":
                return updateCheckCode(r, db);
            case "update_password":
                return updatePassword(r, db);
            case "update_image":
                return updateImage(r, db);
            case "logout_sub":
                return logoutSub(r, db);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------------------ login

    private static Object loginSub(Req r, Db db) {
        Auth.Who who = Auth.find(db, r.s("login_sub_account"), r.s("login_sub_password"));
        if (who == null) {
            return loginReply("0", "帳號或密碼錯誤", "", "", new ArrayList<>());
        }
        if (who.households.isEmpty()) {
            return loginReply("0", "此帳號尚未設定戶別", "", "", new ArrayList<>());
        }
        rememberToken(r, who);
        List<Object> content = new ArrayList<>();
        for (Db.Household h : who.households) {
            content.add(entry(db, who, h));
        }
        return loginReply("1", "登入成功", who.userType(), who.roleId(), content);
    }

    private static Map<String, Object> loginReply(String status, String message, String userType, String roleId,
                                                  List<Object> content) {
        return Reply.of("Status", status, "Message", message, "user_type", userType, "role_id", roleId,
                "content", content);
    }

    /** One household entry of login_sub (UserBean.Content keys). */
    static Map<String, Object> entry(Db db, Auth.Who who, Db.Household h) {
        Db.Account a = who.account;
        String picNo = a != null ? a.picNo : who.device.picNo;
        return Reply.of(
                "ac_no", h.acNo,
                "sa_no", h.saNo,
                "ac_name", db.acName(h.acNo),
                "sa_nickname", who.nickname(db, h),
                "pic_data", db.pictureData(picNo),
                "sa_mobile", a != null ? a.mobile : "",
                "sa_info", a != null && !a.info.isEmpty() ? a.info : h.saInfo,
                "sa_name", a != null && !a.name.isEmpty() ? a.name : h.saName,
                "sa_password", a != null ? a.password : "",
                "apartment_no", h.apartmentNo,
                "apartment_no_str", h.apartmentNoStr,
                "floor_no", h.floorNo,
                "building_no", h.buildingNo,
                "building_name", h.buildingName,
                "virtual_account", a != null ? a.virtualAccount : who.device.virtualAccount,
                "virtual_password", a != null ? a.virtualPassword : who.device.virtualPassword,
                "user_type", who.userType(),
                "role_id", who.roleId());
    }

    /** Keeps deviceSN (FCM token) and deviceName of a login. */
    private static void rememberToken(Req r, Auth.Who who) {
        String token = r.s("deviceSN");
        String name = r.s("deviceName");
        if (who.device != null && !name.isEmpty()) {
            who.device.deviceName = name;
        }
        if (token.isEmpty() || "null".equals(token)) {
            return;
        }
        List<Db.Token> tokens = who.account != null ? who.account.tokens : who.device.tokens;
        tokens.removeIf(t -> t.token.equals(token));
        Db.Token t = new Db.Token();
        t.token = token;
        t.deviceName = name;
        t.platform = r.s("devicePlatform");
        t.time = Fmt.now();
        tokens.add(t);
    }

    private static Object logoutSub(Req r, Db db) {
        Auth.Who who = Auth.find(db, r.s("login_sub_account"), r.s("login_sub_password"));
        String token = r.s("deviceSN");
        if (who != null && !token.isEmpty()) {
            List<Db.Token> tokens = who.account != null ? who.account.tokens : who.device.tokens;
            tokens.removeIf(t -> t.token.equals(token));
        }
        return loginReply("1", "登出成功", "", "", new ArrayList<>());
    }

    // ---------------------------------------------------------------------------------------------------- devices

    private static Object deviceNoGetAccount(Req r, Db db) {
        Db.Device d = db.device(r.s("device_no"));
        if (d == null || d.saNos.isEmpty()) {
            return Reply.fail("此裝置尚未開通");
        }
        List<Object> content = new ArrayList<>();
        content.add(Reply.of("virtual_account", d.virtualAccount, "virtual_password", d.virtualPassword,
                "device_no", d.deviceNo));
        return Reply.ok("此裝置已開通", content);
    }

    private static Object userToRegSaNo(Req r, Db db) {
        String deviceNo = r.s("device_no").trim().toLowerCase();
        if (!deviceNo.matches("[0-9a-f]{32}")) {
            return Reply.fail("裝置條碼錯誤");
        }
        List<Integer> saNos = existingHouseholds(db, r.ints("sa_no"));
        if (saNos.isEmpty()) {
            return Reply.fail("請選擇戶別");
        }
        Db.Device d = db.device(deviceNo);
        if (d == null) {
            d = new Db.Device();
            d.deviceNo = deviceNo;
            d.deviceName = "行動裝置";
            db.devices.add(d);
        }
        if (d.saNos.isEmpty()) {
            d.crtTime = Fmt.now();
        }
        if (d.virtualAccount.isEmpty()) {
            d.virtualAccount = newVirtualAccount(db);
            d.virtualPassword = db.digits(6);
        }
        for (int saNo : saNos) {
            if (!d.saNos.contains(saNo)) {
                d.saNos.add(saNo);
            }
        }
        return Reply.ok("手機掃碼綁定成功");
    }

    private static String newVirtualAccount(Db db) {
        for (int n = db.devices.size(); ; n++) {
            String id = String.format("D%04d", n);
            boolean used = db.accountByVirtual(id) != null;
            for (Db.Device d : db.devices) {
                used |= id.equals(d.virtualAccount);
            }
            if (!used) {
                return id;
            }
        }
    }

    private static Object unDeviceReg(Req r, Db db) {
        Auth.Who who = Auth.who(db, r);
        Db.Device d = db.device(r.s("device_no"));
        if (d == null || d.saNos.isEmpty()) {
            return Reply.fail("此裝置尚未綁定");
        }
        boolean related = who.device == d;
        for (Db.Household h : who.households) {
            related |= d.saNos.contains(h.saNo);
        }
        if (!related) {
            return Reply.fail("您無權解除此裝置的綁定");
        }
        db.devices.remove(d);
        return Reply.ok("解除綁定成功");
    }

    private static Object saDeviceList(Req r, Db db) {
        int saNo = r.i("sa_no", 0);
        if (db.household(saNo) == null) {
            return Reply.fail("查無此戶別資料");
        }
        List<Object> content = new ArrayList<>();
        for (Db.Device d : db.devices) {
            if (d.saNos.contains(saNo)) {
                content.add(Reply.of("deviceNo", d.deviceNo, "deviceName", d.deviceName, "crtTime", d.crtTime));
            }
        }
        return Reply.ok("", content);
    }

    private static Object macRegis(Req r, Db db) {
        String mac = r.s("mac").trim().toLowerCase();
        if (!mac.matches("[0-9a-f]{12}")) {
            return Reply.fail("機上盒條碼錯誤");
        }
        List<Integer> saNos = existingHouseholds(db, r.ints("sa_no"));
        if (saNos.isEmpty()) {
            return Reply.fail("查無此戶別資料");
        }
        db.setTopBoxes.removeIf(b -> b.mac.equals(mac));
        Db.SetTopBox box = new Db.SetTopBox();
        box.mac = mac;
        box.acNo = r.i("ac_no", db.household(saNos.get(0)).acNo);
        box.saNos.addAll(saNos);
        box.crtTime = Fmt.now();
        db.setTopBoxes.add(box);
        return Reply.ok("機上盒綁定成功");
    }

    private static List<Integer> existingHouseholds(Db db, List<Integer> saNos) {
        List<Integer> list = new ArrayList<>();
        for (int saNo : saNos) {
            if (db.household(saNo) != null) {
                list.add(saNo);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------------- profile

    private static Object updateUserInfo(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Account a = c.who.account;
        if (a == null) {
            return Reply.fail("請先註冊手機號碼");
        }
        String phone = r.s("update_phone").trim();
        if (!phone.isEmpty() && !phone.equals(a.mobile)) {
            if (!phone.matches(PHONE)) {
                return Reply.fail("請輸入正確手機號碼");
            }
            if (db.accountByMobile(phone) != null) {
                return Reply.fail("此手機號碼已被使用");
            }
            Db.Pending p = newPending(db, phone, "change");
            p.saNos.add(c.home.saNo);
            p.account = a.mobile;
            return Reply.status("2", "驗證碼已發送至 " + phone + "，請輸入簡訊中的驗證碼", new ArrayList<>());
        }
        String password = r.s("update_new_password");
        String nickname = r.s("update_nick_name").trim();
        if (!password.isEmpty()) {
            if (password.length() < 3) {
                return Reply.fail("密碼需大於三碼");
            }
            a.password = password;
        }
        if (!nickname.isEmpty()) {
            a.nickname = nickname;
        }
        return Reply.ok("資料儲存成功");
    }

    private static Object updateImage(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String picNo = r.s("pic_no");
        if (!db.pictureExists(picNo)) {
            return Reply.of("Status", "0", "Message", "查無此圖片", "pictureNo", "");
        }
        if (c.who.account != null) {
            c.who.account.picNo = picNo;
        } else {
            c.who.device.picNo = picNo;
        }
        return Reply.of("Status", "1", "Message", "頭像更新成功", "pictureNo", picNo);
    }

    private static Object forgetPassword(Req r, Db db) {
        String phone = r.s("forget_phone").trim();
        Db.Account a = db.accountByMobile(phone);
        if (a == null) {
            return Reply.fail("查無此手機號碼，請確認後再試");
        }
        db.tempPasswords.put(phone, db.digits(6));
        return Reply.ok("臨時密碼已以簡訊發送至 " + phone + "，請登入後修改密碼");
    }

    // ------------------------------------------------------------------------------------------------ phone codes

    private static Db.Pending newPending(Db db, String phone, String kind) {
        db.pending.removeIf(p -> p.phone.equals(phone));
        Db.Pending p = new Db.Pending();
        p.phone = phone;
        p.kind = kind;
        p.code = String.format("%04d", db.random.nextInt(10000));
        p.crtTime = Fmt.now();
        db.pending.add(p);
        return p;
    }

    private static Object regMobile(Req r, Db db) {
        String phone = r.s("update_phone").trim();
        if (!phone.matches(PHONE)) {
            return Reply.fail("請輸入正確手機號碼");
        }
        Db.Device d = db.device(r.s("device_no"));
        if (d == null || d.saNos.isEmpty()) {
            return Reply.fail("此裝置尚未開通，無法註冊");
        }
        Db.Pending p = newPending(db, phone, "reg");
        p.saNos.addAll(d.saNos);
        p.deviceNo = d.deviceNo;
        return Reply.status("2", "驗證碼已發送至 " + phone + "，請輸入簡訊中的驗證碼", new ArrayList<>());
    }

    private static Object updateMobile(Req r, Db db) {
        String phone = r.s("update_phone").trim();
        if (!phone.matches(PHONE)) {
            return Reply.fail("請輸入正確手機號碼");
        }
        Db.Household h = db.household(r.i("sa_no", 0));
        if (h == null) {
            return Reply.fail("查無此戶別資料");
        }
        Db.Pending p = newPending(db, phone, "mobile");
        p.saNos.add(h.saNo);
        p.deviceNo = r.s("device_no");
        return Reply.status("2", "驗證碼已發送至 " + phone + "，請輸入簡訊中的驗證碼", new ArrayList<>());
    }

    private static Object updateCheckCode(Req r, Db db) {
        String phone = r.s("check_phone").trim();
        String code = r.s("check_code").trim();
        Db.Pending found = null;
        boolean anyForPhone = false;
        for (Db.Pending p : db.pending) {
            if (p.phone.equals(phone)) {
                anyForPhone = true;
                if (p.code.equals(code)) {
                    found = p;
                }
            }
        }
        if (found == null) {
            return Reply.fail(anyForPhone ? "驗證碼錯誤，請重新輸入" : "請先取得驗證碼");
        }
        String message;
        if ("change".equals(found.kind)) {
            Db.Account a = db.accountByMobile(found.account);
            if (a == null) {
                return Reply.fail("查無此帳號");
            }
            if (db.accountByMobile(phone) != null) {
                return Reply.fail("此手機號碼已被使用");
            }
            db.tempPasswords.remove(a.mobile);
            a.mobile = phone;
            message = "手機號碼變更成功:" + a.password;
        } else {
            String temp = db.digits(6);
            Db.Account a = db.accountByMobile(phone);
            if (a == null) {
                a = new Db.Account();
                a.mobile = phone;
                a.password = temp;
                Db.Household first = db.household(found.saNos.isEmpty() ? 0 : found.saNos.get(0));
                if (first != null) {
                    a.nickname = db.nicknameOf(first);
                    a.name = first.saName;
                }
                db.accounts.add(a);
            }
            for (int saNo : found.saNos) {
                if (!a.saNos.contains(saNo)) {
                    a.saNos.add(saNo);
                }
            }
            db.tempPasswords.put(phone, temp);
            message = "簡訊認證成功:" + temp;
        }
        for (Iterator<Db.Pending> it = db.pending.iterator(); it.hasNext(); ) {
            if (it.next().phone.equals(phone)) {
                it.remove();
            }
        }
        return Reply.of("Status", "1", "Message", message, "phone", phone, "content", new ArrayList<>());
    }

    private static Object updatePassword(Req r, Db db) {
        String phone = r.s("login_sub_account").trim();
        String current = r.s("login_sub_password");
        String next = r.s("update_new_password");
        Db.Account a = db.accountByMobile(phone);
        if (a == null || current.isEmpty()
                || !(current.equals(a.password) || current.equals(db.tempPasswords.get(phone)))) {
            return Reply.fail("驗證資料錯誤，請重新認證");
        }
        if (next.length() < 4) {
            return Reply.fail("密碼需至少四碼");
        }
        a.password = next;
        db.tempPasswords.remove(phone);
        return Reply.of("Status", "1", "Message", "密碼設定成功", "phone", phone, "content", new ArrayList<>());
    }
}
