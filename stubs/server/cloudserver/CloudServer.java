// Stand-in for the app's cloud API server (can't be had here): a small in-memory server for the endpoints that SomApi and OAuth call, for tests and manual runs.
package cloudserver;

import static cloudserver.Json.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the SomTodo API on 127.0.0.1 from memory: accounts, tokens, premium, Kakao/external links,
 * sync data (see Account), app version, notice time, FAQ categories, ads and their image files.
 * Every API reply is HTTP 200 with {"result", "code", "msg", "data"} ("success"/200 or
 * "error"/4xx); /files/NAME answers raw bytes or HTTP 404. Calls that need a token read the
 * "Authorization: OAuth oauth_token=.., oauth_signature=&SECRET" header that SomApi sends.
 */
public class CloudServer {
    private final HttpServer http;
    /** lower-case user name -> account */
    private final Map<String, Account> accounts = new HashMap<>();
    /** oauth token -> its account and secret */
    private final Map<String, Session> sessions = new HashMap<>();
    /** "kakao:ID", "facebook:ID", "google:ID" -> account */
    private final Map<String, Account> links = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> lockMails = new ArrayList<>();
    private int versionCode = 2026012818;
    private String versionName = "2.7.6";
    private long versionTime = Account.now();
    private long lastNoticeTime;
    private List<Map<String, Object>> faqCategories = new ArrayList<>();
    private List<Map<String, Object>> adInfos = new ArrayList<>();
    private final CozyAdServer cozy;

    private record Session(Account account, String secret) {
    }

    /** Binds 127.0.0.1:port (0 = a free port); start() begins serving. */
    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        cozy = new CozyAdServer(http, getBaseUrl());
        files.put("faq-1.png", png(0x4a90d9));
        files.put("faq-2.png", png(0x7ed321));
        files.put("ad-s1.png", png(0xf5a623));
        files.put("cozy.png", png(0xe53935));
        faqCategories.add(obj("id", "1", "title_ko", "사용법", "title_en", "How to use", "title_ja", "使い方",
                "title_zh", "使用方法", "icon", getBaseUrl() + "/files/faq-1.png", "suffix", "usage", "cdate", versionTime));
        faqCategories.add(obj("id", "2", "title_ko", "계정", "title_en", "Account", "title_ja", "アカウント",
                "title_zh", "账户", "icon", getBaseUrl() + "/files/faq-2.png", "suffix", "account", "cdate", versionTime));
        adInfos.add(obj("id", "1", "advertiser", "SomTodo", "target", "somtodo://action?move=premiuminfo", "bg", "#f5a623",
                "x", "1", "premium", false, "src", getBaseUrl() + "/files/ad-s1.png", "type", "S"));
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Cozy's ad server, on this server's port. */
    public CozyAdServer getCozy() {
        return cozy;
    }

    public synchronized void addUser(String user, String pw) {
        accounts.put(key(user), new Account(user, pw, false));
    }

    /** The newest app version, answered by /app/version (update_time becomes now). */
    public synchronized void setAppVersion(int code, String name) {
        versionCode = code;
        versionName = name;
        versionTime = Account.now();
    }

    /** Epoch seconds of the newest notice (default 0 = none). */
    public synchronized void setLastNoticeTime(long seconds) {
        lastNoticeTime = seconds;
    }

    /** Rows {id, title_ko, title_en, title_ja, title_zh, icon (URL), suffix, cdate}. */
    public synchronized void setFaqCategories(List<Map<String, Object>> list) {
        faqCategories = new ArrayList<>(list);
    }

    /** Rows {id, advertiser, target, bg, x, premium, src (URL), type "S"|"M"|"L"|"C"}. */
    public synchronized void setAdInfos(List<Map<String, Object>> list) {
        adInfos = new ArrayList<>(list);
    }

    /** Bytes served at getBaseUrl() + "/files/" + name. */
    public synchronized void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    private synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** "user:password" of every app-lock mail sent through /user/lock_mail. */
    public synchronized List<String> getLockMails() {
        return new ArrayList<>(lockMails);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (OutputStream os = ex.getResponseBody()) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] bytes = file(path.substring(7));
                ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                if (bytes != null)
                    os.write(bytes);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if (!body.startsWith("{"))
                form(body, p);
            Object reply;
            try {
                synchronized (this) {
                    reply = route(ex.getRequestMethod() + " " + path, p, body, ex.getRequestHeaders().getFirst("Authorization"));
                }
            } catch (RuntimeException e) {
                reply = error(400, e.toString());
            }
            byte[] out = Json.write(reply).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            os.write(out);
        }
    }

    private Object route(String call, Map<String, String> p, String body, String auth) {
        switch (call) {
            case "POST /oauth/signin": {
                Account a = accounts.get(key(p.get("username")));
                if (a == null || !a.password.equals(p.get("password")))
                    return error(401, "wrong username or password");
                return ok(session(a));
            }
            case "POST /user/signup": {
                String user = p.getOrDefault("username", "").trim();
                if (user.isEmpty() || p.getOrDefault("password", "").isEmpty())
                    return error(400, "username and password required");
                if (accounts.containsKey(key(user)))
                    return error(409, "username taken");
                addUser(user, p.get("password"));
                return ok(obj("user_id", user));
            }
            case "POST /oauth/external": {
                if (p.get("from") == null || p.get("id") == null)
                    return error(400, "from and id required");
                String link = p.get("from") + ":" + p.get("id");
                if (!links.containsKey(link))
                    links.put(link, newAccount(p.get("from") + "-" + p.get("id"), false));
                return ok(session(links.get(link)));
            }
            case "POST /kakao/login": {
                if (p.get("kakaoid") == null)
                    return error(400, "kakaoid required");
                String link = "kakao:" + p.get("kakaoid");
                if (!links.containsKey(link))
                    links.put(link, newAccount("kakao-" + hex().substring(0, 8), true));
                Account a = links.get(link);
                Map<String, Object> data = session(a);
                if (a.temp) {
                    data.put("tmpid", a.name);
                    data.put("tmppw", a.password);
                }
                data.put("version", Integer.parseInt(p.getOrDefault("version", "2")));
                return ok(data);
            }
            case "GET /kakao/joined": {
                Account a = links.get("kakao:" + p.get("kakao_id"));
                Map<String, Object> data = obj("joined", a != null && !a.temp);
                if (a != null && !a.temp)
                    data.put("user_id", a.name);
                return ok(data);
            }
            case "GET /kakao/connected": {
                // Connects the Kakao id to the albetor account unless another real account holds it.
                Account a = accounts.get(key(p.get("user_id")));
                Account held = links.get("kakao:" + p.get("kakao_id"));
                boolean connected = a != null && !a.temp && p.get("kakao_id") != null && (held == null || held == a || held.temp);
                if (connected)
                    links.put("kakao:" + p.get("kakao_id"), a);
                return ok(obj("connected", connected));
            }
            case "GET /notice/last":
                return ok(obj("last_notice_time", lastNoticeTime));
            case "GET /app/version":
                return ok(obj("update_time", versionTime, "code", versionCode, "name", versionName));
            case "GET /app/init":
                return ok(obj("new_kakao", true));
            case "GET /faq/categories":
                return ok(faqCategories);
            case "GET /ads":
                return ok(adInfos);
            default:
                break;
        }

        // Calls below need the token pair.
        String token = auth == null ? null : header(auth, "oauth_token");
        Session s = sessions.get(token);
        if (s == null || !("&" + s.secret()).equals(header(auth, "oauth_signature")))
            return error(401, "invalid token");
        Account a = s.account();
        switch (call) {
            case "POST /kakao/withdraw":
                links.remove("kakao:" + p.get("kakao_id"), a);
                return ok(null);
            case "GET /sync/items":
                return ok(a.checkItems(Integer.parseInt(p.getOrDefault("rev", "0")), token));
            case "POST /sync/items":
                return ok(a.updateItems(json(body), token));
            case "GET /sync/folders":
                return ok(a.checkFolders(Integer.parseInt(p.getOrDefault("rev", "0"))));
            case "POST /sync/folders": {
                Map<String, Object> reply = ok(a.updateFolders(json(body), token));
                reply.put("rev", a.replyRev(token));
                return reply;
            }
            case "GET /user/premium":
                return ok(a.premium());
            case "POST /pay": {
                int months = Integer.parseInt(p.getOrDefault("item_id", p.getOrDefault("month", "0")));
                if (p.get("order_id") == null || months <= 0)
                    return error(400, "order_id and item_id required");
                return ok(obj("enddate", a.pay(p.get("order_id"), months, p.get("purchase_token"))));
            }
            case "POST /pay/token":
                if (p.get("purchase_token") == null)
                    return error(400, "purchase_token required");
                a.purchaseToken = p.get("purchase_token");
                return ok(null);
            case "POST /user/lock_mail":
                if (p.get("password") == null)
                    return error(400, "password required");
                lockMails.add(a.name + ":" + p.get("password"));
                return ok(null);
            default:
                return error(404, "no such call: " + call);
        }
    }

    private Account newAccount(String name, boolean temp) {
        Account a = new Account(name, hex().substring(0, 16), temp);
        accounts.put(key(name), a);
        return a;
    }

    /** A new token pair for the account: {oauth_token, oauth_token_secret}. */
    private Map<String, Object> session(Account a) {
        String token = hex();
        String secret = hex();
        sessions.put(token, new Session(a, secret));
        return obj("oauth_token", token, "oauth_token_secret", secret);
    }

    private static Map<String, Object> ok(Object data) {
        return obj("result", "success", "code", 200, "msg", "success", "data", data);
    }

    private static Map<String, Object> error(int code, String msg) {
        return obj("result", "error", "code", code, "msg", msg, "data", null);
    }

    /** A sync body; empty counts as {}. */
    private static JSONObject json(String body) {
        try {
            return new JSONObject(body.trim().isEmpty() ? "{}" : body);
        } catch (JSONException e) {
            throw new IllegalArgumentException("body is not a JSON object");
        }
    }

    /** A quoted value of the OAuth Authorization header, or null. */
    private static String header(String auth, String name) {
        int i = auth.indexOf(name + "=\"");
        int end = i < 0 ? -1 : auth.indexOf('"', i + name.length() + 2);
        return end < 0 ? null : auth.substring(i + name.length() + 2, end);
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static String key(String user) {
        return user == null ? "" : user.trim().toLowerCase(Locale.ROOT);
    }

    /** 32 random hex digits. */
    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A 16x16 one-colour PNG. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++)
            img.setRGB(i % 16, i / 16, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Args: [port, default 8080] then accounts "user:password". Prints the base URL. */
    public static void main(String[] args) throws IOException {
        int first = args.length > 0 && args[0].matches("\\d+") ? 1 : 0;
        CloudServer server = new CloudServer(first == 1 ? Integer.parseInt(args[0]) : 8080);
        for (int i = first; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.addUser(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
