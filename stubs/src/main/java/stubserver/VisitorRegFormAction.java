// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** VisitorRegFormAction.do visitorRegList: the household's visitor registrations, newest first. */
final class VisitorRegFormAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        if (!"visitorRegList".equals(method)) {
            return null;
        }
        Auth.Ctx c = Auth.ctx(db, r);
        List<Db.Visitor> list = new ArrayList<>();
        for (Db.Visitor v : db.visitors) {
            if (v.saNo == c.home.saNo) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparing((Db.Visitor v) -> v.startTime).thenComparingInt(v -> v.visitorNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Visitor v : list) {
            content.add(Reply.of("visitor_no", v.visitorNo, "visitor_name", v.visitorName,
                    "visitor_start_time", v.startTime, "visitor_end_time", v.endTime, "memo", v.memo,
                    "ipcam_url", r.url(v.ipcamUrl)));
        }
        return Reply.ok("", content);
    }
}
