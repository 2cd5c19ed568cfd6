// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Push_messageAction.do: the household's notification records (push_list) and their deletion. */
final class PushMessageAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        switch (method) {
            case "push_list":
                return list(r, db);
            case "push_record_delete":
                return delete(r, db);
            default:
                return null;
        }
    }

    private Object list(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String type = r.s("msg_type");
        List<Db.Push> list = new ArrayList<>();
        for (Db.Push p : db.pushes) {
            if (p.saNo == c.home.saNo && (type.isEmpty() || type.equals(p.msgType))) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Db.Push p) -> p.msgData).thenComparingInt(p -> p.recNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Push p : list) {
            content.add(Reply.of("queue_no", p.queueNo, "rec_no", p.recNo, "msg_content", p.msgContent,
                    "msg_data", p.msgData, "msg_status", p.msgStatus, "rec_status", p.recStatus));
        }
        return Reply.ok("", content);
    }

    /** delete_rec_no = the household's record number. */
    private Object delete(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Push found = find(db, c, r.i("delete_rec_no", -1));
        if (found == null) {
            return Reply.fail("查無此通知紀錄");
        }
        db.pushes.remove(found);
        return Reply.ok("通知紀錄已刪除");
    }

    private static Db.Push find(Db db, Auth.Ctx c, int recNo) {
        for (Db.Push p : db.pushes) {
            if (p.recNo == recNo && p.saNo == c.home.saNo) {
                return p;
            }
        }
        return null;
    }
}
