// STAND-IN for the SDK's game server, NOT the real server: a small JDK-only HTTPS server for the tests and
// the example. It answers the addresses the SDK calls (replies as HttpUtils parses them) from in-memory state
// and the data files stubs/apps.properties and stubs/content.properties.
// Run from the project root: java stubs/StandInServer.java [outDir]   (outDir default target/stand-in)
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.*;

public class StandInServer {
    static final String WWW = "https://www.sdk-host.example";
    static final List<String> UNSIGNED = List.of("sign", "accessToken", "refreshToken");
    static final Refuse UNKNOWN = new Refuse(404, "地址不存在");
    static Properties apps;
    static final Map<String, TreeMap<Integer, Map<String, String>>> content = new HashMap<>();
    static final List<User> users = new ArrayList<>();
    static final List<Object> devices = new ArrayList<>(), roles = new ArrayList<>(), behavior = new ArrayList<>();
    static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    static final Set<String> paid = new HashSet<>();
    static final Map<String, Integer> handed = new HashMap<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextId = 10001, nextOrder = 1;

    static class User {
        String id, openId, userName = "", password = "", nickname = "", mobile = "", sessionId = "", accessToken = "",
                refreshToken = "", realName = "", cardId = "", pi = "", xhFather = "";
        int subs;
        Set<String> gifts = new HashSet<>();
    }

    static class Refuse extends RuntimeException {
        final int code;
        Refuse(int code, String msg) { super(msg); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "target/stand-in");
        String ks = out.resolve("keystore.p12").toString(), ts = out.resolve("truststore.p12").toString(), crt = out.resolve("standin.crt").toString();
        if (!Files.exists(Path.of(ks))) {
            Files.createDirectories(out);
            Files.deleteIfExists(Path.of(ts));
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.sdk-host.example", "-ext", "SAN=dns:www.sdk-host.example,dns:report.sdk-host.example,ip:127.0.0.1",
                    "-keystore", ks, "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin");
            keytool("-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", "standin", "-file", crt);
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore", ts, "-storetype", "PKCS12", "-storepass", "standin");
        }
        apps = load("stubs/apps.properties");
        Properties c = load("stubs/content.properties");
        for (String k : c.stringPropertyNames()) { // <list>.<id>.<field>
            String[] p = k.split("\\.", 3);
            content.computeIfAbsent(p[0], x -> new TreeMap<>())
                    .computeIfAbsent(Integer.parseInt(p[1]), x -> new HashMap<>(Map.of("id", p[1]))).put(p[2], c.getProperty(k));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in ready");
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed: " + cmd);
    }

    static Properties load(String file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(file), UTF_8)) { p.load(r); }
        return p;
    }

    static void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getRawPath().startsWith("/files/cut-")) { // test-only: a download that breaks off halfway, as a dropped network's does
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[50000]);
            ex.getResponseBody().flush();
            throw new IOException("download cut off"); // the server drops the connection before the body ends
        }
        try {
            String path = ex.getRequestURI().getRawPath(), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            split(ex.getRequestURI().getRawQuery(), q);
            if (!type.startsWith("multipart/")) split(new String(body, UTF_8), q);
            if (path.startsWith("/files/") || path.startsWith("/uploads/")) { file(ex, path); return; }
            if (path.startsWith("/h/") || path.startsWith("/h5/")) {
                String html;
                synchronized (StandInServer.class) { html = page(path, q); }
                send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? new byte[0] : html.getBytes(UTF_8));
                return;
            }
            Map<String, Object> reply;
            int status = 200;
            try {
                synchronized (StandInServer.class) { reply = obj("code", 200, "msg", "成功", "data", route(path, q, type, body)); }
            } catch (Refuse r) {
                reply = obj("code", r.code, "msg", r.getMessage(), "data", "");
                if (r == UNKNOWN) status = 404;
            }
            send(ex, status, "application/json; charset=UTF-8", json(reply).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    /** k=v&k=v split on & and the first =, each side url-decoded (UTF-8) as a form is. */
    static void split(String s, Map<String, String> q) {
        if (s != null) for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    static Object route(String path, Map<String, String> q, String type, byte[] body) {
        switch (path) {
            case "/sysdk/get_fcm.asp":
                return apps.getProperty("fcm", "0");
            case "/sysdk/check_game_version.asp": {
                String app = signed(q);
                int latest = number(apps.getProperty("app." + app + ".version"));
                if (latest <= number(v(q, "versionCode"))) throw new Refuse(400, "已是最新版本");
                return obj("title", "发现新版本", "contents", "最新版本号 " + latest + "，请更新后继续游戏",
                        "apkDownloadUrl", WWW + "/files/update-" + app + ".apk", "force", 0);
            }
            case "/sysdk/count.asp":
                signed(q);
                devices.add(record(q));
                return "";
            case "/sysdk/account.asp":
                return account(q, v(q, "action"));
            case "/sysdk/find_pwd_by_phone.asp": {
                User u = find(x -> !x.mobile.isEmpty() && x.mobile.equals(v(q, "phone")));
                if (u == null) throw new Refuse(404, "该手机号未绑定账号");
                u.sessionId = token();
                return obj("userId", u.id, "sessionId", u.sessionId);
            }
            case "/api/userbehavior.asp": {
                String app = v(q, "appid");
                if (!md5(app + v(q, "bt") + v(q, "sid") + v(q, "sessionid") + v(q, "openid") + v(q, "ot") + appKey(app)).equals(v(q, "sign")))
                    throw new Refuse(403, "签名错误");
                behavior.add(record(q));
                return "";
            }
            case "/uploadRole.php": {
                signed(q);
                Map<String, Object> role = record(q);
                role.put("openId", auth(q).openId);
                roles.add(role);
                return "";
            }
            case "/sysdk/get_cs_list.asp":
                return list("cs", c -> true, "iconUrl", "qq", "nickname", "toolType", "badNum");
            case "/sysdk/get_gift_data.asp": {
                List<Map<String, Object>> l = list("gift", g -> g.get("gameId").equals(v(q, "gameId")), "content", "name", "usage", "id");
                for (Map<String, Object> m : l) {
                    Map<String, String> g = item("gift", (String) m.get("id"), "");
                    m.put("total", String.valueOf(number(g.get("given")) + codes(g).length));
                    m.put("left", String.valueOf(codes(g).length - handed.getOrDefault(g.get("id"), 0)));
                }
                int from = Math.min(l.size(), (Math.max(1, number(v(q, "page"))) - 1) * 10);
                return l.subList(from, Math.min(l.size(), from + 10));
            }
            case "/sysdk/get_code.asp": {
                User u = auth(q);
                Map<String, String> g = item("gift", v(q, "id"), "礼包不存在");
                int h = handed.getOrDefault(g.get("id"), 0);
                if (u.gifts.contains(g.get("id"))) throw new Refuse(409, "您已领取过该礼包");
                if (h >= codes(g).length) throw new Refuse(400, "礼包已领完");
                handed.put(g.get("id"), h + 1);
                u.gifts.add(g.get("id"));
                return obj("card", codes(g)[h], "note", g.get("usage"));
            }
            case "/sysdk/get_game_data.asp": {
                String[] f = {"name", "icon", "content", "type", "link_startgame", "packageName", "id"};
                List<Map<String, Object>> hot = list("game", g -> g.get("list").contains("hot"), f), fresh = list("game", g -> g.get("list").contains("new"), f);
                for (List<Map<String, Object>> l : List.of(hot, fresh)) for (Map<String, Object> m : l) m.put("game_id", m.remove("id"));
                return obj("hot", hot, "new", fresh);
            }
            case "/sysdk/get_zone_data.asp": {
                Predicate<Map<String, String>> open = z -> !LocalDate.parse(z.get("opendate")).isAfter(LocalDate.now()), mine = z -> z.get("gameId").equals(v(q, "gameId"));
                return obj("open", list("zone", mine.and(open), "opendate", "opentime", "id"), "new", list("zone", mine.and(open.negate()), "opendate", "opentime", "id"));
            }
            case "/sysdk/get_news_data.asp":
                return list("news", n -> n.get("gameId").equals(v(q, "gameId")) && n.get("type").equals(v(q, "type")), "title", "time", "id");
            case "/sysdk/get_article.asp": {
                Map<String, String> n = item("news", v(q, "id"), "文章不存在");
                return obj("title", n.get("title"), "addtime", n.get("time"), "content", n.get("content"));
            }
            case "/sysdk/get_coupon_data.asp":
                return list("coupon", c -> c.get("gameid").equals("0") || c.get("gameid").equals(v(q, "gameId")),
                        "iconUrl", "gameid", "gameName", "minPay", "sId", "type", "vip", "timeline", "title", "id");
            case "/sysdk/get_coupon.asp": {
                User u = auth(q);
                Map<String, String> c = item("coupon", v(q, "id"), "优惠券不存在");
                return obj("code", ("CP" + c.get("id") + md5(c.get("id") + u.openId).substring(0, 8)).toUpperCase(),
                        "rebateType", c.get("type"), "title", c.get("title"), "expireTime", c.get("timeline"), "gamename", c.get("gameName"),
                        "minVip", c.get("vip"), "minPay", c.get("minPay"), "rebatePercent", c.get("rebatePercent"));
            }
            case "/sysdk/get_tangcoin.asp":
                auth(q);
                return obj("tangcoinNum", "0", "btangcoinNum", "0"); // nothing in the table credits an account
            case "/sysdk/xh/personal.asp":
                return family(auth(q));
            case "/sysdk/xh/pl_xh.asp": {
                User u = auth(q), f = father(u), s = newUser();
                s.userName = s.nickname = f.userName + "_xh" + (++f.subs);
                s.xhFather = f.userName;
                s.realName = f.realName; // same person: same identity
                s.cardId = f.cardId;
                s.pi = f.pi;
                return family(u);
            }
            case "/sysdk/xh/change_account.asp": {
                User f = father(auth(q)), t = find(x -> x.id.equals(v(q, "userid")));
                if (t == null || (t != f && !f.userName.equals(t.xhFather))) throw new Refuse(404, "小号不存在");
                return login(t);
            }
            case "/sysdk/pay.asp": {
                signed(q);
                User u = auth(q);
                String cp = v(q, "cpOrderId");
                Map<String, Object> o = orders.computeIfAbsent(cp, x -> record(q));
                if (!o.containsKey("orderId")) {
                    o.put("orderId", String.format("ST%s%04d", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), nextOrder++));
                    o.put("userId", u.id);
                }
                o.put("status", paid.contains(cp) ? "1" : "0");
                return obj("orderId", o.get("orderId"), "cpOrderId", cp, "status", o.get("status"), "info", paid.contains(cp) ? "支付成功" : "订单已创建，等待支付");
            }
            case "/sysdk/upload.asp": { // multipart/form-data; boundary=B: --B CRLF headers CRLF CRLF bytes CRLF --B-- CRLF
                Matcher b = Pattern.compile("multipart/form-data; *boundary=(\\S+)").matcher(type);
                String boundary = b.matches() ? b.group(1) : "", s = new String(body, ISO_8859_1);
                int start = s.indexOf("\r\n\r\n") + 4, end = s.lastIndexOf("\r\n--" + boundary + "--");
                Matcher m = Pattern.compile("(?i)content-disposition: *form-data;.*filename=\"([^\"]*)\"").matcher(s.substring(0, Math.max(start, 0)));
                if (boundary.isEmpty() || !s.startsWith("--" + boundary + "\r\n") || start < 4 || end < start || !m.find()) throw new Refuse(400, "上传内容不正确");
                uploads.put(new String(m.group(1).getBytes(ISO_8859_1), UTF_8), Arrays.copyOfRange(body, start, end));
                return "";
            }
            case "/standin/markPaid": // test-only
                paid.add(v(q, "cpOrderId"));
                if (orders.containsKey(v(q, "cpOrderId"))) orders.get(v(q, "cpOrderId")).put("status", "1");
                return "";
            case "/standin/dump": // test-only
                switch (v(q, "what")) {
                    case "roles": return roles;
                    case "behavior": return behavior;
                    case "orders": return orders.values();
                    default: throw new Refuse(404, "没有这类记录");
                }
            default:
                throw UNKNOWN;
        }
    }

    static Object account(Map<String, String> q, String action) {
        switch (action) {
            case "register":
            case "bind": {
                User u = action.equals("bind") ? auth(q) : null;
                if (v(q, "userName").isEmpty() || v(q, "password").isEmpty()) throw new Refuse(400, "用户名和密码不能为空");
                if (find(x -> x.userName.equals(v(q, "userName"))) != null) throw new Refuse(409, "用户名已被注册");
                if (u == null) (u = newUser()).mobile = v(q, "mobile");
                u.userName = u.nickname = v(q, "userName");
                u.password = v(q, "password");
                return login(u);
            }
            case "login":
            case "phoneLogin": {
                boolean byName = action.equals("login");
                String who = v(q, byName ? "userName" : "mobile");
                User u = find(x -> !who.isEmpty() && who.equals(byName ? x.userName : x.mobile));
                if (u == null || u.password.isEmpty() || !u.password.equals(v(q, "password")))
                    throw new Refuse(403, byName ? "用户名或密码错误" : "手机号或密码错误");
                return login(u);
            }
            case "try": {
                User u = newUser();
                u.userName = "guest" + u.id + "@st";
                u.nickname = "游客" + u.id;
                return login(u);
            }
            case "info":
                return user(auth(q));
            case "verifyCard": {
                User u = auth(q);
                String name = v(q, "realName"), card = v(q, "cardId");
                if (name.isEmpty() || age(card) < 0) throw new Refuse(400, "姓名或身份证号码不正确");
                u.realName = name;
                u.cardId = card;
                u.pi = md5(name + card);
                return obj("userId", u.id, "sessionId", u.sessionId);
            }
            case "modifyPwd": {
                User u = find(x -> x.id.equals(v(q, "userId")));
                if (u == null || u.sessionId.isEmpty() || !u.sessionId.equals(v(q, "sessionId"))) throw new Refuse(403, "会话已失效，请重新找回密码");
                if (v(q, "newPwd").isEmpty() || !v(q, "newPwd").equals(v(q, "reNewPwd"))) throw new Refuse(400, "两次输入的密码不一致");
                u.password = v(q, "newPwd");
                return "";
            }
            default:
                throw new Refuse(404, "未知操作");
        }
    }

    static User newUser() {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.openId = token();
        users.add(u);
        return u;
    }

    static User find(Predicate<User> p) {
        return users.stream().filter(p).findFirst().orElse(null);
    }

    static User auth(Map<String, String> q) {
        User u = find(x -> !x.accessToken.isEmpty() && x.accessToken.equals(v(q, "accessToken")) && x.refreshToken.equals(v(q, "refreshToken")));
        if (u == null) throw new Refuse(401, "登录已失效，请重新登录");
        return u;
    }

    static Map<String, Object> login(User u) {
        u.accessToken = token();
        u.refreshToken = token();
        u.sessionId = token();
        return user(u);
    }

    static Map<String, Object> user(User u) {
        return obj("openId", u.openId, "userName", u.userName, "nickname", u.nickname, "mobile", u.mobile, "sessionId", u.sessionId,
                "accessToken", u.accessToken, "refreshToken", u.refreshToken, "realName", u.realName, "cardId", u.cardId,
                "age", u.cardId.isEmpty() ? "" : String.valueOf(age(u.cardId)), "myKeFuId", "", "xhFather", u.xhFather, "pi", u.pi,
                "avatar", WWW + "/files/avatar.png");
    }

    static User father(User u) {
        User f = u.xhFather.isEmpty() ? null : find(x -> x.userName.equals(u.xhFather));
        return f == null ? u : f;
    }

    /** XHListData: the main account first, then its sub-accounts. */
    static Map<String, Object> family(User u) {
        User f = father(u);
        List<Object> l = new ArrayList<>();
        for (User x : users)
            if (x == f || f.userName.equals(x.xhFather)) l.add(obj("username", x.userName, "userid", x.id, "openid", x.openId));
        return obj("XHListData", l, "xh_father", f.userName, "currentuser", u.userName);
    }

    /** Age in years from chars 6..14 (yyyyMMdd) of an 18-char ID card; -1 when not valid. */
    static int age(String card) {
        try {
            LocalDate birth = LocalDate.parse(card.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return card.length() != 18 || birth.isAfter(LocalDate.now()) ? -1 : Period.between(birth, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** getParamsSign over every field except sign, accessToken and refreshToken, with appId's key; returns appId. */
    static String signed(Map<String, String> q) {
        String app = v(q, "appId"), key = appKey(app);
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(q).forEach((k, val) -> { if (!UNSIGNED.contains(k)) sb.append(k).append('=').append(val).append('&'); });
        if (!md5(sb + key).equals(v(q, "sign"))) throw new Refuse(403, "签名错误");
        return app;
    }

    static String appKey(String app) {
        String key = apps.getProperty("app." + app + ".key");
        if (key == null) throw new Refuse(404, "应用不存在");
        return key;
    }

    /** The items of a content list that pass the filter, with just the named fields ("" when absent). */
    static List<Map<String, Object>> list(String name, Predicate<Map<String, String>> filter, String... fields) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, String> m : content.getOrDefault(name, new TreeMap<>()).values()) {
            if (!filter.test(m)) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : fields) r.put(f, m.getOrDefault(f, ""));
            l.add(r);
        }
        return l;
    }

    static Map<String, String> item(String name, String id, String missing) {
        Map<String, String> m = content.getOrDefault(name, new TreeMap<>()).get(number(id));
        if (m == null || !m.get("id").equals(id)) throw new Refuse(404, missing);
        return m;
    }

    static String[] codes(Map<String, String> gift) {
        String c = gift.getOrDefault("codes", "").trim();
        return c.isEmpty() ? new String[0] : c.split("\\s*,\\s*");
    }

    static Map<String, Object> record(Map<String, String> q) {
        Map<String, Object> r = new LinkedHashMap<>(new TreeMap<>(q));
        r.keySet().removeAll(UNSIGNED);
        return r;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String v(Map<String, String> q, String k) { return q.getOrDefault(k, ""); }

    static int number(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String md5(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** JSON by hand, sent as UTF-8; control chars are written as \\uXXXX escapes. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            ((Map<?, ?>) o).forEach((k, val) -> sb.append(sb.length() > 0 ? "," : "").append(json(k)).append(':').append(json(val)));
            return "{" + sb + "}";
        }
        if (o instanceof Collection) {
            for (Object x : (Collection<?>) o) sb.append(sb.length() > 0 ? "," : "").append(json(x));
            return "[" + sb + "]";
        }
        if (o instanceof Number) return o.toString();
        for (char ch : String.valueOf(o).toCharArray())
            sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return "\"" + sb + "\"";
    }

    static String page(String path, Map<String, String> q) {
        Map<String, String> game = content.get("game").get(number(v(q, "gameId")));
        String title = path.equals("/h/index.asp") ? "游戏中心" : path.equals("/h5/game.asp") ? (game != null ? game.get("name") : "H5 游戏 " + v(q, "gameId"))
                : !path.equals("/h/msg.asp") ? null : v(q, "action").equals("qa_my") ? "我的提问" : v(q, "action").equals("qa_post") ? "提交问题" : null;
        return title == null ? null : "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>stand-in server</p></body></html>";
    }

    /** PNGs and APKs under /files/, uploaded files under /uploads/; Range: bytes=a-b gets 206 and exactly that part. */
    static void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b;
        synchronized (StandInServer.class) { b = path.startsWith("/uploads/") ? uploads.get(name) : null; }
        if (path.startsWith("/files/") && name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(name.hashCode() & 0xffffff));
            g.fillRect(0, 0, 32, 32);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            b = out.toByteArray();
        } else if (path.startsWith("/files/") && name.endsWith(".apk")) {
            b = new byte[100000];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + (i >> 8) + name.hashCode());
        }
        if (b == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        String type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (!m.matches()) { send(ex, 200, type, b); return; }
        long from = Long.parseLong(m.group(1)), to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
        ex.getResponseHeaders().set("Content-Range", from > to ? "bytes */" + b.length : "bytes " + from + "-" + to + "/" + b.length);
        send(ex, from > to ? 416 : 206, type, from > to ? new byte[0] : Arrays.copyOfRange(b, (int) from, (int) to + 1));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
