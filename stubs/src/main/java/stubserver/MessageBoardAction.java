// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** message_boardAction.do: announcement likes and replies, the message board (意見反應) and its replies. */
final class MessageBoardAction implements Action {
    private static final int PAGE_SIZE = 10;

    @Override
    public Object handle(String method, Req r, Db db) {
        switch (method) {
            case "Announce_Record":
                return like(r, db);
            case "Message_board_reply":
                return replies(r, db);
            case "Ann_Addreply":
                return addAnnReply(r, db);
            case "Message_board":
                return board(r, db);
            case "Message_board_Add":
                return addPost(r, db);
            case "Message_board_Modify":
                return deletePost(r, db);
            case "Message_board_Addreply":
                return addPostReply(r, db);
            case "Message_board_delReply":
                return deleteReply(r, db);
            default:
                return null;
        }
    }

    /** Public posts of the household's community, the household's own private posts, and all of them for managers. */
    static boolean visible(Auth.Ctx c, Db.Post p) {
        return p.acNo == c.home.acNo && (!"T".equals(p.directMessage) || p.saNo == c.home.saNo || c.who.manager());
    }

    private Object like(Req r, Db db) {
        Auth.Who who = Auth.who(db, r);
        Db.Household home = who.household(r.i("announce_Record_sa_no", 0));
        Db.Announcement a = db.announcement(r.i("announce_Record_ann_no", 0));
        if (home == null || a == null) {
            return Reply.fail("資料錯誤，請稍後再試");
        }
        if (!AnnouncementAction.visible(a, AnnouncementAction.scope(new Auth.Ctx(who, home)))) {
            return Reply.fail("查無此公告");
        }
        if (a.likes.contains(home.saNo)) {
            a.likes.remove(Integer.valueOf(home.saNo));
            return Reply.ok("已收回讚");
        }
        a.likes.add(home.saNo);
        return Reply.ok("已按讚");
    }

    private Object replies(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String type = r.s("replay_type");
        List<Db.ReplyRec> list;
        if ("A".equals(type)) {
            Db.Announcement a = db.announcement(r.i("ann_no", 0));
            if (a == null || !AnnouncementAction.visible(a, AnnouncementAction.scope(c))) {
                return Reply.fail("查無此公告");
            }
            list = db.repliesOf("A", a.annNo);
        } else {
            Db.Post p = db.post(r.i("message_no", 0));
            if (p == null || !visible(c, p)) {
                return Reply.fail("查無此留言");
            }
            list = db.repliesOf("M", p.msgNo);
        }
        list.sort(Comparator.comparing((Db.ReplyRec x) -> x.reTime).thenComparingInt(x -> x.reNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.ReplyRec x : list) {
            content.add(Reply.of("re_no", x.reNo, "re_content", x.content, "re_time", Fmt.withTenths(x.reTime),
                    "sa_nickname", x.nickname, "delFlag", x.saNo == c.home.saNo ? "T" : "F"));
        }
        return Reply.ok("", content);
    }

    private static Object addReply(Auth.Ctx c, Db db, String type, int targetNo, String text) {
        if (text.trim().isEmpty()) {
            return Reply.fail("請輸入留言內容");
        }
        Db.ReplyRec x = new Db.ReplyRec();
        x.reNo = db.nextId(db.replies, y -> y.reNo);
        x.type = type;
        x.targetNo = targetNo;
        x.saNo = c.home.saNo;
        x.nickname = c.who.nickname(db, c.home);
        x.content = text.trim();
        x.reTime = Fmt.now();
        db.replies.add(x);
        return Reply.ok("留言成功");
    }

    private Object addAnnReply(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Announcement a = db.announcement(r.i("ann_no", 0));
        if (a == null || !AnnouncementAction.visible(a, AnnouncementAction.scope(c))) {
            return Reply.fail("查無此公告");
        }
        return addReply(c, db, "A", a.annNo, r.s("message_str"));
    }

    private Object addPostReply(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Post p = db.post(r.i("message_no", 0));
        if (p == null || !visible(c, p)) {
            return Reply.fail("查無此留言");
        }
        return addReply(c, db, "M", p.msgNo, r.s("message_str"));
    }

    private Object deleteReply(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        int reNo = r.i("reply_no", 0);
        for (Db.ReplyRec x : db.replies) {
            if (x.reNo == reNo) {
                if (x.saNo != c.home.saNo) {
                    return Reply.fail("只能刪除自己的回覆");
                }
                db.replies.remove(x);
                return Reply.ok("回覆已刪除");
            }
        }
        return Reply.fail("查無此回覆");
    }

    private Object board(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        int page = Math.max(1, r.i("page", 1));
        List<Db.Post> list = new ArrayList<>();
        for (Db.Post p : db.posts) {
            if (visible(c, p)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Db.Post p) -> p.crtTime).thenComparingInt(p -> p.msgNo).reversed());
        List<Object> content = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < list.size() && i < page * PAGE_SIZE; i++) {
            Db.Post p = list.get(i);
            content.add(Reply.of(
                    "msg_no", p.msgNo,
                    "msg_title", p.title,
                    "msg_content", p.content,
                    "re_play", db.repliesOf("M", p.msgNo).size(),
                    "pic", db.pictureData(p.picNo),
                    "crt_time", Fmt.withTenths(p.crtTime),
                    "sa_nickname", p.nickname,
                    "delFlag", p.saNo == c.home.saNo ? "T" : "F",
                    "directMessage", "T".equals(p.directMessage) ? "T" : "F"));
            if (!p.readBy.contains(c.home.saNo)) {
                p.readBy.add(c.home.saNo);
            }
        }
        return Reply.ok("", content);
    }

    private Object addPost(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String title = r.s("messag_borad_title").trim();
        String text = r.s("messag_borad_str").trim();
        if (title.isEmpty() || text.isEmpty()) {
            return Reply.fail("請輸入留言");
        }
        String picNo = r.s("pic_no").trim();
        if (!picNo.isEmpty() && !db.pictureExists(picNo)) {
            return Reply.fail("查無此圖片，請重新上傳");
        }
        Db.Post p = new Db.Post();
        p.msgNo = db.nextId(db.posts, x -> x.msgNo);
        p.acNo = c.home.acNo;
        p.saNo = c.home.saNo;
        p.nickname = c.who.nickname(db, c.home);
        p.title = title;
        p.content = text;
        p.picNo = picNo;
        p.crtTime = Fmt.now();
        p.directMessage = "T".equalsIgnoreCase(r.s("direct_message").trim()) ? "T" : "F";
        p.readBy.add(c.home.saNo);
        db.posts.add(p);
        return Reply.ok("留言成功");
    }

    private Object deletePost(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Post p = db.post(r.i("message_no", 0));
        if (p == null || !visible(c, p)) {
            return Reply.fail("查無此留言");
        }
        if (p.saNo != c.home.saNo && !c.who.manager()) {
            return Reply.fail("只能刪除自己的留言");
        }
        db.posts.remove(p);
        db.replies.removeIf(x -> x.type.equals("M") && x.targetNo == p.msgNo);
        return Reply.ok("留言已刪除");
    }
}
