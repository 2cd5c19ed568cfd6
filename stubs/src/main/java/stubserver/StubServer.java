// Stand-in: small working replacement of the app's community server, for local runs and tests (details below).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * StubServer: small working replacement of the app's community server, for local runs and tests.
 *
 * Serves GET /Wisdomoflife_app_Web/<Action>.do?method=<m>&... (AnnouncementAction, menuAction, message_boardAction,
 * MailAction, Push_messageAction, Public_facilityAction, acServiceAction, VisitorRegFormAction, moreAction), the picture
 * upload POST at /Wisdomoflife_app_Web/picUpload and /Wisdomoflife_app_Web/picUpload/wisdomofilefePic, generated PNG
 * files at /Wisdomoflife_app_Web/img/<name>.png and HTML pages of moreAction. All replies are computed from an
 * in-memory copy of stubserver/seed.json (a fresh copy per start); writes are kept in memory only. Contract:
 * /work/shared/reference/server.md.
 *
 * Seed accounts (login_sub_account / login_sub_password):
 *   0912345678 / 1234  resident 小明 (user_type U, role_id 1), household sa_no 101 in ac_no 1 幸福社區
 *   0922222222 / 1234  resident 大文, households sa_no 102 (ac_no 1) and 201 (ac_no 2 和平社區)
 *   0933333333 / 1234  manager (user_type M, role_id 2) of ac_no 1; its entry has sa_no = ac_no = 1
 *   0944444444 / 1234  village chief (user_type M, role_id 6), household sa_no 103, covers ac_no 1 and 2
 *   device device_no 4032af8d61035123906e58e067140cc5 (= lower-hex MD5 of ANDROID_ID "0123456789abcdef") is bound to
 *   sa_no 101 with virtual account D0001 / dpass; every other device is unbound until userToRegSaNo binds it.
 *
 * Test hooks: pendingCode(phone) = the verification code waiting for that phone (no SMS is sent);
 * tempPassword(phone) = the temporary password issued by forget_password or a code check;
 * passwordsInAddress() = the requests whose address, not their form body, carried login_sub_password.
 *
 * Run: StubServer.start(0) in tests (0 = a free port; baseUrl() = "http://localhost:<port>", stop() ends it), or
 * java -cp <classes>:<gson-2.8.9.jar>:<resources> stubserver.StubServer [port]   (default 8080; runs until killed).
 */
public final class StubServer {
    private static final String ROOT = "/Wisdomoflife_app_Web/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Db db;
    private final Map<String, Action> actions = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** "<User-Agent> <Action>.do?method=<m>" of each request whose address carried login_sub_password. */
    private final List<String> passwordsInAddress = new ArrayList<>();

    private StubServer(int port) throws IOException {
        db = Db.load();
        actions.put("announcementaction", new AnnouncementAction());
        actions.put("menuaction", new MenuAction());
        actions.put("message_boardaction", new MessageBoardAction());
        actions.put("mailaction", new MailAction());
        actions.put("push_messageaction", new PushMessageAction());
        actions.put("public_facilityaction", new PublicFacilityAction());
        actions.put("acserviceaction", new AcServiceAction());
        actions.put("visitorregformaction", new VisitorRegFormAction());
        actions.put("moreaction", new MoreAction());
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on {@code port} (0 = a free port) with a fresh copy of the seed. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The verification code waiting for {@code phone} (the latest one), or null. */
    public String pendingCode(String phone) {
        synchronized (db) {
            String code = null;
            for (Db.Pending p : db.pending) {
                if (p.phone.equals(phone)) {
                    code = p.code;
                }
            }
            return code;
        }
    }

    /** Requests whose address (not their body) carried a login password, as "<User-Agent> <Action>.do?method=<m>". */
    public List<String> passwordsInAddress() {
        synchronized (passwordsInAddress) {
            return new ArrayList<>(passwordsInAddress);
        }
    }

    /** The temporary password issued for {@code phone} (forget_password, code check), or null. */
    public String tempPassword(String phone) {
        synchronized (db) {
            return db.tempPasswords.get(phone);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("Stub server running at " + s.baseUrl());
    }

    // ------------------------------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port() : host);
            if (!path.startsWith(ROOT)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rest = path.substring(ROOT.length());
            if (rest.equals("picUpload") || rest.startsWith("picUpload/")) {
                String body = readBody(ex);
                String query = ex.getRequestURI().getRawQuery();
                Req req = new Req(body.isEmpty() ? query : body, base);
                Object reply;
                synchronized (db) {
                    reply = PicUpload.upload(req, db);
                }
                sendJson(ex, reply);
            } else if (rest.startsWith("img/") && rest.endsWith(".png")) {
                String name = rest.substring(4, rest.length() - 4);
                send(ex, 200, "image/png", Images.pngForName(name));
            } else if (rest.endsWith(".do")) {
                String actionName = rest.substring(0, rest.length() - 3).toLowerCase(Locale.ROOT);
                Action action = actions.get(actionName);
                String query = ex.getRequestURI().getRawQuery();
                if (query != null && Req.parseForm(query).containsKey("login_sub_password")) {
                    synchronized (passwordsInAddress) {
                        passwordsInAddress.add(ex.getRequestHeaders().getFirst("User-Agent") + " " + rest + "?method="
                                + Req.parseForm(query).get("method"));
                    }
                }
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    String body = readBody(ex);
                    if (!body.isEmpty()) {
                        query = query == null || query.isEmpty() ? body : query + "&" + body;
                    }
                }
                Req req = new Req(query, base);
                Object reply;
                if (action == null) {
                    reply = Reply.fail("未知的服務：" + actionName);
                } else {
                    reply = dispatch(action, req);
                }
                if (reply instanceof Reply.Html) {
                    send(ex, 200, "text/html; charset=utf-8",
                            ((Reply.Html) reply).text.getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, reply);
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, Reply.fail("伺服器錯誤"));
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Action action, Req req) {
        String method = req.s("method");
        synchronized (db) {
            try {
                Object reply = action.handle(method, req, db);
                return reply != null ? reply : Reply.fail("未知的功能：" + method);
            } catch (Reply.Fail f) {
                return f.body;
            }
        }
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
