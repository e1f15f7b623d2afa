// 应用自有后端服务器的替身(TV 登录、扫码登录及手机端、公告、反馈、网盘 key 会员门槛),
// 供测试和本地运行使用,状态只保存在内存中。
package com.youyouzi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** 应用后端替身:HTTP + JSON,数据来自数据目录,状态在内存。 */
public class AppServer {
    /** 已付费(会员)账号,默认为空,只有测试代码会加入。 */
    public final Set<String> paidAccounts = ConcurrentHashMap.newKeySet();
    /** 下发 key 时的 hidden 标志: 只有 false 时 App 才写 /sdcard 明文镜像; null(默认)时不下发。 */
    public Boolean panHidden = System.getProperty("stub.panHidden") == null ? null : Boolean.getBoolean("stub.panHidden");
    /** 二维码有效期(秒)。 */
    public int qrExpireSeconds = 180;
    /** 公告列表。 */
    public final JSONArray notices;
    /** 各网盘的 key。 */
    public final JSONObject panKeys;
    /** 账号列表。 */
    public final JSONArray accounts;
    /** token → 账号。 */
    public final Map<String, String> tokens = new HashMap<>();
    /** ticket → 扫码登录状态。 */
    public final Map<String, Ticket> tickets = new HashMap<>();
    /** 反馈 id → 反馈内容;id → 所属者。 */
    public final Map<Integer, JSONObject> feedback = new LinkedHashMap<>();
    public final Map<Integer, String> feedbackOwner = new HashMap<>();
    public int feedbackSeq = 0;
    public HttpServer http;

    /** 扫码登录票据。 */
    public static class Ticket {
        public String status = "pending", token;
        public boolean scanned;
        public long created = System.currentTimeMillis();
        public JSONObject user;
    }

    /** 从数据目录读取 accounts.json、notices.json、pan_keys.json。 */
    public AppServer(File dataDir) {
        try {
            // Accounts, notices and pan keys are read once here and never written back, so later
            // edits to the data files are not seen until a new instance is built.
            accounts = new JSONArray(read(new File(dataDir, "accounts.json")));
            notices = new JSONArray(read(new File(dataDir, "notices.json")));
            panKeys = new JSONObject(read(new File(dataDir, "pan_keys.json")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** 在 127.0.0.1:port 上启动(0 = 任意空闲端口)。 */
    public AppServer start(int port) throws Exception {
        // Listens only on the loopback interface, unlike a backend that TVs and phones reach over
        // the network, so only clients on the same machine can call it and a phone cannot open the
        // QR url that base() puts into each ticket.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    /** 停止服务。 */
    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** 命令行启动:参数为端口和数据目录。 */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dir = args.length > 1 ? args[1] : "stubs/data";
        AppServer s = new AppServer(new File(dir)).start(port);
        System.out.println(s.base());
    }

    /** 处理一个请求:合并查询参数与 JSON 请求体,分发后写回 JSON。 */
    void serve(HttpExchange ex) {
        int status = 200;
        JSONObject out;
        try {
            JSONObject p = new JSONObject();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.isEmpty()) {
                JSONObject b = new JSONObject(body);
                for (Iterator<String> it = b.keys(); it.hasNext(); ) { String k = it.next(); p.put(k, b.get(k)); }
            }
            out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), p);
            if (out == null) { status = 404; out = new JSONObject().put("code", 404).put("msg", "not found"); }
        } catch (Exception e) {
            status = 500;
            out = new JSONObject();
            try { out.put("code", 500).put("msg", String.valueOf(e)); } catch (Exception ignored) { }
        }
        try {
            byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    /** 按 "方法 路径" 分发,未知路径返回 null。 */
    synchronized JSONObject route(String key, JSONObject p) throws Exception {
        switch (key) {
            case "POST /api/tv/login": {
                JSONObject err = check(p);
                if (err != null) return err;
                String token = newToken(p.optString("account"));
                return ok().put("msg", "登录成功").put("data",
                        new JSONObject().put("token", token).put("user", user(p.optString("account"))));
            }
            case "POST /api/tv/qr/create": {
                String ticket = uuid();
                tickets.put(ticket, new Ticket());
                return ok().put("data", new JSONObject().put("ticket", ticket)
                        .put("url", base() + "/m/qr?ticket=" + ticket).put("expire", qrExpireSeconds));
            }
            case "GET /api/tv/qr/status": {
                Ticket t = ticket(p);
                if (t == null) return fail("ticket 不存在");
                JSONObject d = new JSONObject().put("status", t.status);
                switch (t.status) {
                    case "pending": d.put("msg", t.scanned ? "已扫码,请在手机上确认" : ""); break;
                    case "confirmed": d.put("msg", "登录成功").put("token", t.token).put("user", t.user); break;
                    case "expired": d.put("msg", "二维码已过期,请刷新"); break;
                    case "canceled": d.put("msg", "已取消"); break;
                    default: d.put("msg", "已在手机上拒绝登录");
                }
                return ok().put("data", d);
            }
            case "POST /api/tv/qr/cancel": {
                Ticket t = ticket(p);
                if (t != null && t.status.equals("pending")) t.status = "canceled";
                return ok();
            }
            case "POST /api/phone/qr/scan":
            case "POST /api/phone/qr/confirm":
            case "POST /api/phone/qr/reject": {
                Ticket t = ticket(p);
                if (t == null) return fail("ticket 不存在");
                if (!t.status.equals("pending")) return fail("二维码已失效");
                if (key.endsWith("scan")) t.scanned = true;
                else if (key.endsWith("reject")) t.status = "rejected";
                else {
                    JSONObject err = check(p);
                    if (err != null) return err;
                    t.token = newToken(p.optString("account"));
                    t.user = user(p.optString("account"));
                    t.status = "confirmed";
                }
                return ok();
            }
            case "GET /api/tv/notices": {
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < notices.length(); i++) l.add(notices.getJSONObject(i));
                l.sort(Comparator.comparing((JSONObject o) -> o.optString("created_at"))
                        .thenComparing(o -> o.optLong("id")).reversed());
                return ok().put("data", new JSONArray(l));
            }
            case "POST /api/tv/feedback": {
                String c = p.optString("content").trim();
                if (c.isEmpty()) return fail("反馈内容不能为空");
                if (c.length() > 500) return fail("反馈内容不能超过500字");
                int id = ++feedbackSeq;
                feedback.put(id, new JSONObject().put("id", id).put("content", c)
                        .put("created_at", now()).put("reply", "").put("replied_at", ""));
                feedbackOwner.put(id, owner(p));
                return ok().put("msg", "提交成功,感谢反馈");
            }
            case "GET /api/tv/feedback": {
                String o = owner(p);
                List<JSONObject> l = new ArrayList<>();
                for (Map.Entry<Integer, JSONObject> e : feedback.entrySet())
                    if (o.equals(feedbackOwner.get(e.getKey()))) l.add(0, e.getValue());
                return ok().put("data", new JSONArray(l));
            }
            case "POST /api/admin/feedback/reply": {
                JSONObject f = feedback.get(p.optInt("id"));
                if (f == null) return fail("反馈不存在");
                f.put("reply", p.optString("reply")).put("replied_at", now());
                return ok();
            }
            case "GET /api/app/pan": {
                String a = tokens.get(p.optString("token"));
                if (a == null || !paidAccounts.contains(a))
                    return new JSONObject().put("code", 403).put("msg", "网盘播放为会员专享,请先开通会员");
                return ok().put("hidden", panHidden).put("data", panKeys);
            }
            default:
                return null;
        }
    }

    /** 校验账号密码,通过返回 null,否则返回错误结果。 */
    JSONObject check(JSONObject p) throws Exception {
        JSONObject a = find(p.optString("account"));
        if (a == null) return fail("账号不存在");
        if (!a.optString("password").equals(p.optString("password"))) return fail("密码错误");
        return null;
    }

    /** 按账号查找,返回账号记录或 null。 */
    JSONObject find(String account) throws Exception {
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).optString("account").equals(account)) return accounts.getJSONObject(i);
        return null;
    }

    /** 对外的用户信息(不含密码)。 */
    JSONObject user(String account) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.optString("account").equals(account))
                return new JSONObject().put("id", i + 1).put("account", account).put("nickname", a.optString("nickname"));
        }
        return null;
    }

    /** 为账号签发新 token。 */
    String newToken(String account) {
        String t = uuid();
        tokens.put(t, account);
        return t;
    }

    /** 取票据,并在仍待确认且超时的情况下标记为过期。 */
    Ticket ticket(JSONObject p) {
        Ticket t = tickets.get(p.optString("ticket"));
        if (t != null && t.status.equals("pending")
                && System.currentTimeMillis() > t.created + qrExpireSeconds * 1000L) t.status = "expired";
        return t;
    }

    /** 反馈所属者:有效 token 的账号,否则 "device:"+device_id。 */
    String owner(JSONObject p) {
        String a = tokens.get(p.optString("token"));
        return a != null ? a : "device:" + p.optString("device_id");
    }

    static String uuid() { return UUID.randomUUID().toString().replace("-", ""); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static JSONObject ok() throws Exception { return new JSONObject().put("code", 0); }

    static JSONObject fail(String msg) throws Exception { return new JSONObject().put("code", 1).put("msg", msg); }
}
