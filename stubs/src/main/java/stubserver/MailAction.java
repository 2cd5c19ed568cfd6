// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** MailAction.do mail_list: the household's parcels, newest first. */
final class MailAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        if (!"mail_list".equals(method)) {
            return null;
        }
        Auth.Ctx c = Auth.ctx(db, r);
        List<Db.Mail> list = new ArrayList<>();
        for (Db.Mail m : db.mails) {
            if (m.saNo == c.home.saNo) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparing((Db.Mail m) -> m.crtDate).thenComparingInt(m -> m.mailNo).reversed());
        List<Object> content = new ArrayList<>();
        int number = 1;
        for (Db.Mail m : list) {
            content.add(Reply.of(
                    "mail_no", m.mailNo,
                    "mail_type", m.mailType,
                    "crt_date", m.crtDate,
                    "mail_status", "T".equals(m.mailStatus) ? "T" : "F",
                    "serialNumber", m.serialNumber,
                    "mail_pic", Fmt.toInt(m.picNo, 0),
                    "mail_pic_str", db.pictureData(m.picNo),
                    "trace_code", m.traceCode,
                    "sign_pic", 0,
                    "sign_time", m.signTime,
                    "sign_pic_str", "",
                    "number", number++));
        }
        return Reply.ok("", content);
    }
}
