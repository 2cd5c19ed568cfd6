// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

/**
 * moreAction.do: getStoreUrl (the market page on this server), {@code more} pages (A, S, C, P, Q, E), {@code regulations}
 * pages of a community (I, M, C; type Q = JSON with the URL of the law page), and the pages behind those URLs
 * ({@code store}, {@code regulations&type=L}).
 */
final class MoreAction implements Action {
    @Override
    public Object handle(String method, Req r, Db db) {
        switch (method) {
            case "getStoreUrl":
                return Reply.of("Status", "1", "Message", "",
                        "url", r.base + "/Wisdomoflife_app_Web/moreAction.do?method=store");
            case "more":
                return more(r, db);
            case "regulations":
                return regulations(r, db);
            case "store":
                return store(r, db);
            default:
                return null;
        }
    }

    private static String community(Db db, Req r) {
        return db.acName(r.i("acNo", 0));
    }

    private Object more(Req r, Db db) {
        String type = r.s("type").trim().toUpperCase();
        Db.Page page = db.morePages.get(type);
        if (page == null) {
            return Reply.page("查無此頁面", "", "請回上一頁重新選擇。");
        }
        return Reply.page(page.title, community(db, r), page.text);
    }

    private Object regulations(Req r, Db db) {
        String type = r.s("type").trim().toUpperCase();
        if ("Q".equals(type)) {
            return Reply.of("Status", "1", "Message", "",
                    "url", r.base + "/Wisdomoflife_app_Web/moreAction.do?method=regulations&type=L");
        }
        if ("L".equals(type)) {
            return Reply.page(db.lawPage.title, community(db, r), db.lawPage.text);
        }
        Db.Community c = db.community(r.i("acNo", 0));
        Db.Page page = c == null ? null : c.pages.get(type);
        if (page == null) {
            return Reply.page("查無此頁面", c == null ? "" : c.acName, "此社區尚未提供這項資料。");
        }
        return Reply.page(page.title, c.acName, page.text);
    }

    /** The market page: stores and their items with pictures. */
    private Object store(Req r, Db db) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>市集</title>")
                .append("<style>body{font-family:sans-serif;margin:16px}img{width:48px;height:48px;")
                .append("vertical-align:middle;margin-right:8px}li{list-style:none;margin:6px 0}</style>")
                .append("</head><body><h2>市集</h2>");
        for (Db.Store s : db.stores) {
            sb.append("<h3><img src=\"").append(Fmt.html(r.img(s.pic))).append("\" alt=\"\">")
                    .append(Fmt.html(s.name)).append("</h3><p>").append(Fmt.html(s.addr)).append("　")
                    .append(Fmt.html(s.tel)).append("</p><ul>");
            for (Db.StoreItem i : db.storeItems) {
                if (i.storeNo == s.storeNo) {
                    sb.append("<li><img src=\"").append(Fmt.html(r.img(i.pic))).append("\" alt=\"\">")
                            .append(Fmt.html(i.itemName)).append("　特價 $").append(Fmt.html(i.newPrice))
                            .append("（原價 $").append(Fmt.html(i.oldPrice)).append("）</li>");
                }
            }
            sb.append("</ul>");
        }
        sb.append("</body></html>");
        return new Reply.Html(sb.toString());
    }
}
