// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The "login set": {@code login_sub_account} + {@code login_sub_password}. The account id is an account's mobile or
 * its virtual_account, or a bound device's virtual account; the password is the account's (or device's) password or a
 * temporary password issued for that phone. {@code login_type} is never checked.
 */
final class Auth {
    private Auth() {
    }

    /** Who is calling: an account, or a device logged in with its virtual account. */
    static final class Who {
        Db.Account account;
        Db.Device device;
        final List<Db.Household> households = new ArrayList<>();

        String userType() {
            return account != null ? account.userType : "U";
        }

        String roleId() {
            return account != null ? account.roleId : "1";
        }

        /** A community's management; a village chief (also user_type M) manages only what the chief wrote. */
        boolean manager() {
            return "M".equals(userType()) && !chief();
        }

        boolean chief() {
            return "6".equals(roleId());
        }

        Db.Household household(int saNo) {
            for (Db.Household h : households) {
                if (h.saNo == saNo) {
                    return h;
                }
            }
            return null;
        }

        /** Name shown as author / booker / patrol man. */
        String nickname(Db db, Db.Household h) {
            if (account != null && !account.nickname.isEmpty()) {
                return account.nickname;
            }
            return h != null ? db.nicknameOf(h) : "住戶";
        }

        /** Account id as the app stores it (mobile, else virtual account). */
        String id() {
            if (account != null) {
                return account.mobile.isEmpty() ? account.virtualAccount : account.mobile;
            }
            return device.virtualAccount;
        }
    }

    /** A caller and the household ({@code sa_no}) it acts for. */
    static final class Ctx {
        final Who who;
        final Db.Household home;

        Ctx(Who who, Db.Household home) {
            this.who = who;
            this.home = home;
        }
    }

    /** The caller of these credentials, or null. */
    static Who find(Db db, String id, String password) {
        if (id == null || id.isEmpty() || password == null) {
            return null;
        }
        Db.Account account = db.accountByMobile(id);
        if (account != null && (password.equals(account.password) || password.equals(db.tempPasswords.get(id)))
                && !password.isEmpty()) {
            return of(db, account, null);
        }
        account = db.accountByVirtual(id);
        if (account != null && !password.isEmpty() && password.equals(account.virtualPassword)) {
            return of(db, account, null);
        }
        Db.Device device = db.deviceByVirtual(id);
        if (device != null && !password.isEmpty() && password.equals(device.virtualPassword)) {
            return of(db, null, device);
        }
        return null;
    }

    private static Who of(Db db, Db.Account account, Db.Device device) {
        Who who = new Who();
        who.account = account;
        who.device = device;
        for (int saNo : account != null ? account.saNos : device.saNos) {
            Db.Household h = db.household(saNo);
            if (h != null) {
                who.households.add(h);
            }
        }
        return who;
    }

    /** The caller of the request's login set; a failure reply otherwise. */
    static Who who(Db db, Req r) {
        Who who = find(db, r.s("login_sub_account"), r.s("login_sub_password"));
        if (who == null) {
            throw new Reply.Fail("帳號或密碼錯誤，請重新登入");
        }
        return who;
    }

    /** The caller and its household {@code sa_no}; a failure reply when either is wrong. */
    static Ctx ctx(Db db, Req r) {
        return ctx(db, r, "sa_no");
    }

    static Ctx ctx(Db db, Req r, String saKey) {
        Who who = who(db, r);
        Db.Household home = who.household(r.i(saKey, 0));
        if (home == null) {
            throw new Reply.Fail("查無此戶別資料");
        }
        return new Ctx(who, home);
    }

    /** Like {@link #ctx} but without sa_no: the caller's household in community {@code acNo}, else its first one. */
    static Ctx ctxInCommunity(Db db, Req r, int acNo) {
        Who who = who(db, r);
        if (who.households.isEmpty()) {
            throw new Reply.Fail("查無此戶別資料");
        }
        for (Db.Household h : who.households) {
            if (h.acNo == acNo) {
                return new Ctx(who, h);
            }
        }
        return new Ctx(who, who.households.get(0));
    }
}
