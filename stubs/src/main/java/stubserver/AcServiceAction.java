// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** acServiceAction.do: cameras, store offers, patrol points and checks, votes. */
final class AcServiceAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        switch (method) {
            case "acIpcamList":
                return cameras(r, db);
            case "acStoreRecommendList":
                return recommend(r, db);
            case "acStoreTypeList":
                return typeList(r, db);
            case "acStoreContentList":
                return storeContent(r, db);
            case "acStoreList":
                return storeList(r, db);
            case "acStoreItemList":
                return itemList(r, db, false);
            case "acStoreItemInitList":
                return itemList(r, db, true);
            case "acPatrolList":
                return patrolList(r, db);
            case "patrolPointCheck":
                return patrolCheck(r, db);
            case "custPatrolList":
                return patrolHistory(r, db);
            case "voteList":
                return voteList(r, db);
            case "vote":
                return vote(r, db);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------- cameras

    private Object cameras(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        List<Object> content = new ArrayList<>();
        for (Db.Camera cam : db.cameras) {
            if (cam.acNo == c.home.acNo) {
                content.add(Reply.of("ac_no", cam.acNo, "building_name", cam.buildingName, "ipcam_no", cam.ipcamNo,
                        "ipcam_name", cam.ipcamName, "ipcam_url", r.url(cam.url)));
            }
        }
        return Reply.ok("", content);
    }

    // ------------------------------------------------------------------------------------------------------ store

    private static Map<String, Object> item(Req r, Db db, Db.StoreItem i) {
        Db.Store s = db.store(i.storeNo);
        return Reply.of(
                "ac_no", i.storeNo,
                "ac_name", s != null ? s.name : "",
                "item_no", i.itemNo,
                "item_name", i.itemName,
                "item_old_price", i.oldPrice,
                "item_new_price", i.newPrice,
                "item_top_price", i.topPrice == null || i.topPrice.isEmpty() ? "0" : i.topPrice,
                "item_pic", r.img(i.pic));
    }

    /** A category with its items (only the recommended ones when {@code recommendedOnly}). */
    private static Map<String, Object> category(Req r, Db db, Db.StoreType t, boolean recommendedOnly) {
        List<Object> items = new ArrayList<>();
        for (Db.StoreItem i : db.storeItems) {
            if (i.typeNo == t.typeNo && (i.recommend || !recommendedOnly)) {
                items.add(item(r, db, i));
            }
        }
        return Reply.of("type_no", t.typeNo, "type_name", t.typeName, "type_order", t.typeOrder,
                "itemContent", items);
    }

    private List<Db.StoreType> sortedTypes(Db db) {
        List<Db.StoreType> types = new ArrayList<>(db.storeTypes);
        types.sort(Comparator.comparingInt(t -> t.typeOrder));
        return types;
    }

    private Object recommend(Req r, Db db) {
        Auth.ctx(db, r);
        List<Object> content = new ArrayList<>();
        for (Db.StoreType t : sortedTypes(db)) {
            Map<String, Object> cat = category(r, db, t, true);
            if (!((List<?>) cat.get("itemContent")).isEmpty()) {
                content.add(cat);
            }
        }
        return Reply.ok("", content);
    }

    private Object typeList(Req r, Db db) {
        Auth.ctx(db, r);
        int typeNo = r.i("type_no", 0);
        for (Db.StoreType t : db.storeTypes) {
            if (t.typeNo == typeNo) {
                List<Object> content = new ArrayList<>();
                content.add(category(r, db, t, false));
                return Reply.ok("", content);
            }
        }
        return Reply.fail("查無此分類");
    }

    private Object storeContent(Req r, Db db) {
        Auth.ctx(db, r);
        Db.StoreItem item = null;
        Db.Store store;
        if ("I".equalsIgnoreCase(r.s("type").trim())) {
            int itemNo = r.i("item_no", 0);
            for (Db.StoreItem i : db.storeItems) {
                if (i.itemNo == itemNo) {
                    item = i;
                }
            }
            if (item == null) {
                return Reply.fail("查無此商品");
            }
            store = db.store(item.storeNo);
        } else {
            store = db.store(r.i("acNo", r.i("ac_no", 0)));
        }
        if (store == null) {
            return Reply.fail("查無此商家");
        }
        List<Object> all = new ArrayList<>();
        for (Db.StoreItem i : db.storeItems) {
            if (i.storeNo == store.storeNo) {
                all.add(item(r, db, i));
            }
        }
        List<Object> content = new ArrayList<>();
        content.add(Reply.of(
                "ac_no", store.storeNo,
                "ac_name", store.name,
                "ac_addr", store.addr,
                "ac_tel", store.tel,
                "item_no", item != null ? String.valueOf(item.itemNo) : "",
                "item_name", item != null ? item.itemName : "",
                "item_pic", r.img(item != null ? item.pic : store.pic),
                "item_old_price", item != null ? item.oldPrice : "",
                "item_new_price", item != null ? item.newPrice : "",
                "item_top_price", item != null && !item.topPrice.isEmpty() ? item.topPrice : "0",
                "allItem", all));
        return Reply.ok("", content);
    }

    private Object storeList(Req r, Db db) {
        Auth.ctx(db, r);
        List<Object> content = new ArrayList<>();
        for (Db.Store s : db.stores) {
            content.add(Reply.of("ac_no", s.storeNo, "ac_name", s.name, "ac_addr", s.addr, "ac_tel", s.tel));
        }
        return Reply.ok("", content);
    }

    private Object itemList(Req r, Db db, boolean recommendedOnly) {
        Auth.ctx(db, r);
        List<Object> content = new ArrayList<>();
        for (Db.StoreItem i : db.storeItems) {
            if (!recommendedOnly || i.recommend) {
                content.add(item(r, db, i));
            }
        }
        return Reply.ok("", content);
    }

    // ----------------------------------------------------------------------------------------------------- patrol

    private static Db.PatrolCheck lastCheck(Db db, int patrolId) {
        Db.PatrolCheck last = null;
        for (Db.PatrolCheck k : db.patrolChecks) {
            if (k.patrolId == patrolId && (last == null || k.time.compareTo(last.time) >= 0)) {
                last = k;
            }
        }
        return last;
    }

    private Object patrolList(Req r, Db db) {
        int acNo = r.i("ac_no", 0);
        Auth.Ctx c = Auth.ctxInCommunity(db, r, acNo);
        if (acNo == 0) {
            acNo = c.home.acNo;
        }
        String today = Fmt.today();
        List<Object> content = new ArrayList<>();
        for (Db.PatrolPoint p : db.patrolPoints) {
            if (p.acNo != acNo) {
                continue;
            }
            Db.PatrolCheck last = lastCheck(db, p.patrolId);
            content.add(Reply.of(
                    "patrol_id", p.patrolId,
                    "patrol_name", p.patrolName,
                    "patrol_status", last != null && last.time.startsWith(today) ? "T" : "F",
                    "patrol_last_time", last != null ? last.time : "尚無巡邏紀錄"));
        }
        return Reply.ok("", content);
    }

    private Object patrolCheck(Req r, Db db) {
        Auth.Who who = Auth.who(db, r);
        String token = r.s("ramdon").trim();
        Db.PatrolPoint point = null;
        for (Db.PatrolPoint p : db.patrolPoints) {
            if (!token.isEmpty() && p.token.equals(token)) {
                point = p;
            }
        }
        if (point == null) {
            return Reply.fail("查無此巡邏點，請重新掃描");
        }
        Db.Household home = null;
        for (Db.Household h : who.households) {
            if (h.acNo == point.acNo) {
                home = h;
            }
        }
        if (home == null) {
            return Reply.fail("此巡邏點不屬於您的社區");
        }
        Db.PatrolCheck k = new Db.PatrolCheck();
        k.patrolId = point.patrolId;
        k.account = who.id();
        k.manName = who.nickname(db, home);
        k.time = Fmt.now();
        db.patrolChecks.add(k);
        return Reply.ok("巡邏點「" + point.patrolName + "」打卡成功\n" + k.time);
    }

    private Object patrolHistory(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        String day = Fmt.datePart(r.s("query_time"));
        if (day.isEmpty()) {
            day = Fmt.today();
        }
        List<Db.PatrolCheck> list = new ArrayList<>();
        for (Db.PatrolCheck k : db.patrolChecks) {
            Db.PatrolPoint p = point(db, k.patrolId);
            if (p != null && p.acNo == c.home.acNo && k.time.startsWith(day)) {
                list.add(k);
            }
        }
        list.sort(Comparator.comparing((Db.PatrolCheck k) -> k.time).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.PatrolCheck k : list) {
            content.add(Reply.of("man_name", k.manName, "patrol_name", point(db, k.patrolId).patrolName,
                    "patrol_time", k.time));
        }
        return Reply.ok("", content);
    }

    private static Db.PatrolPoint point(Db db, int patrolId) {
        for (Db.PatrolPoint p : db.patrolPoints) {
            if (p.patrolId == patrolId) {
                return p;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------ votes

    private static boolean open(Db.Vote v) {
        return v.voteEdate.compareTo(Fmt.today()) >= 0;
    }

    private static Map<String, Object> vote(Db db, Db.Vote v, int saNo) {
        Db.VoteChoice mine = null;
        int total = 0;
        List<Object> items = new ArrayList<>();
        for (Db.VoteChoice ch : db.voteChoices) {
            if (ch.voteNo == v.voteNo) {
                total++;
                if (ch.saNo == saNo) {
                    mine = ch;
                }
            }
        }
        for (Db.VoteItem i : v.items) {
            int count = 0;
            for (Db.VoteChoice ch : db.voteChoices) {
                if (ch.voteNo == v.voteNo && ch.voteItemNo == i.voteItemNo) {
                    count++;
                }
            }
            items.add(Reply.of("vote_item_no", i.voteItemNo, "vote_item_name", i.voteItemName,
                    "vote_item_count", count));
        }
        return Reply.of(
                "vote_no", v.voteNo,
                "vote_title", v.voteTitle,
                "vote_edate", v.voteEdate,
                "voted_status", mine != null ? "T" : "F",
                "voted_item_no", mine != null ? String.valueOf(mine.voteItemNo) : "",
                "voteCount", total,
                "ac_no", v.acNo,
                "voteItem", items);
    }

    private Object voteList(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        boolean wantOpen = !"F".equalsIgnoreCase(r.s("vote_status").trim());
        List<Db.Vote> list = new ArrayList<>();
        for (Db.Vote v : db.votes) {
            if (v.acNo == c.home.acNo && open(v) == wantOpen) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparing((Db.Vote v) -> v.voteEdate).thenComparingInt(v -> v.voteNo).reversed());
        List<Object> content = new ArrayList<>();
        for (Db.Vote v : list) {
            content.add(vote(db, v, c.home.saNo));
        }
        return Reply.ok("", content);
    }

    private Object vote(Req r, Db db) {
        Auth.Ctx c = Auth.ctx(db, r);
        Db.Vote v = null;
        for (Db.Vote x : db.votes) {
            if (x.voteNo == r.i("vote_no", 0) && x.acNo == c.home.acNo) {
                v = x;
            }
        }
        if (v == null) {
            return Reply.fail("查無此投票");
        }
        if (!open(v)) {
            return Reply.fail("投票已結束");
        }
        int itemNo = r.i("vote_item_no", 0);
        boolean valid = false;
        for (Db.VoteItem i : v.items) {
            valid |= i.voteItemNo == itemNo;
        }
        if (!valid) {
            return Reply.fail("查無此投票選項");
        }
        for (Db.VoteChoice ch : db.voteChoices) {
            if (ch.voteNo == v.voteNo && ch.saNo == c.home.saNo) {
                return Reply.fail("您的戶別已投過票，每戶限投一票");
            }
        }
        Db.VoteChoice ch = new Db.VoteChoice();
        ch.voteNo = v.voteNo;
        ch.saNo = c.home.saNo;
        ch.voteItemNo = itemNo;
        ch.time = Fmt.now();
        db.voteChoices.add(ch);
        List<Object> content = new ArrayList<>();
        content.add(vote(db, v, c.home.saNo));
        return Reply.ok("投票成功", content);
    }
}
