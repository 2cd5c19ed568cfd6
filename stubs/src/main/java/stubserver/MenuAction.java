// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * menuAction.do getMenu: the menu of the caller (resident, manager, village chief) with badge counts of its household,
 * or the guest menu when the login set or sa_no is empty/unknown.
 */
final class MenuAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        if (!"getMenu".equals(method)) {
            return null;
        }
        Auth.Who who = Auth.find(db, r.s("login_sub_account"), r.s("login_sub_password"));
        Db.Household home = who == null ? null : who.household(r.i("sa_no", 0));
        if (home == null) {
            return menu(r, db.menus.guest, 0, 0, 0, "0");
        }
        Auth.Ctx c = new Auth.Ctx(who, home);
        List<Db.MenuItem> items = who.chief() ? db.menus.chief : who.manager() ? db.menus.manager : db.menus.resident;
        return menu(r, items, annCount(c, db), mailCount(home, db), messageCount(c, db), "1");
    }

    private static Object menu(Req r, List<Db.MenuItem> items, int ann, int mail, int message, String accountStatus) {
        List<Object> content = new ArrayList<>();
        for (Db.MenuItem m : items) {
            int count = m.menuName.equals("社區公告") ? ann : m.menuName.equals("我的包裹") ? mail
                    : m.menuName.equals("意見反應") ? message : 0;
            content.add(Reply.of("id", m.id, "menu", m.menu, "menu_name", m.menuName, "img_url", r.img(m.img),
                    "menu_count", String.valueOf(count), "accountStatus", accountStatus));
        }
        java.util.Map<String, Object> reply = Reply.ok("", content);
        reply.put("annCount", String.valueOf(ann));
        reply.put("mailCount", String.valueOf(mail));
        reply.put("messageCount", String.valueOf(message));
        reply.put("accountStatus", accountStatus);
        return reply;
    }

    /** Announcements of the caller's communities the household has not listed yet. */
    private static int annCount(Auth.Ctx c, Db db) {
        List<Integer> scope = AnnouncementAction.scope(c);
        int n = 0;
        for (Db.Announcement a : db.announcements) {
            if (AnnouncementAction.visible(a, scope) && !a.readBy.contains(c.home.saNo)) {
                n++;
            }
        }
        return n;
    }

    /** Parcels waiting to be picked up. */
    private static int mailCount(Db.Household home, Db db) {
        int n = 0;
        for (Db.Mail m : db.mails) {
            if (m.saNo == home.saNo && !"T".equals(m.mailStatus)) {
                n++;
            }
        }
        return n;
    }

    /** Board posts visible to the household, written by others and not listed by it yet. */
    private static int messageCount(Auth.Ctx c, Db db) {
        int n = 0;
        for (Db.Post p : db.posts) {
            if (MessageBoardAction.visible(c, p) && p.saNo != c.home.saNo && !p.readBy.contains(c.home.saNo)) {
                n++;
            }
        }
        return n;
    }
}
