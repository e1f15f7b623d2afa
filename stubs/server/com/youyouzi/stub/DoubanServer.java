// Stands in for Douban's mobile list API (recommend filter and subject collections) for tests and local runs.
package com.youyouzi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 豆瓣 rexxar 列表接口的替身服务器：按请求对目录文件做筛选、排序和分页。 */
public class DoubanServer {
    /** 目录中的全部条目。 */
    public final List<JSONObject> items = new ArrayList<>();
    /** 片单：id → {name, ids}。 */
    public final JSONObject collections;
    /** 底层 HTTP 服务器。 */
    public HttpServer server;

    /** 读取 douban.json 目录文件。 */
    public DoubanServer(File dataFile) throws IOException, JSONException {
        // The whole catalog comes from this one file rather than a live catalog as on Douban's
        // service, so every filter, sort and total covers only the items listed there.
        JSONObject root = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray arr = root.getJSONArray("items");
        for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
        collections = root.getJSONObject("collections");
    }

    /** 在 127.0.0.1:port 上启动（0 表示任意空闲端口）。 */
    public DoubanServer start(int port) throws IOException {
        // Bound to the loopback interface only, so unlike Douban's public service it answers just
        // clients on the same machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** 实际监听的端口。 */
    public int port() { return server.getAddress().getPort(); }

    /** 基础地址，如 http://127.0.0.1:8081。 */
    public String base() { return "http://127.0.0.1:" + port(); }

    /** 停止服务器。 */
    public void stop() { server.stop(0); }

    /** 路由请求。 */
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            String[] p = path.split("/");
            if (path.equals("/rexxar/api/v2/movie/recommend") || path.equals("/rexxar/api/v2/tv/recommend")) {
                send(ex, 200, recommend(p[4], q));
            } else if (p.length == 7 && path.startsWith("/rexxar/api/v2/subject_collection/") && p[6].equals("items")) {
                JSONObject r = collection(p[5], q);
                send(ex, r == null ? 404 : 200, r == null ? new JSONObject().put("msg", "collection not found") : r);
            } else {
                send(ex, 404, new JSONObject().put("msg", "not found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** 推荐筛选：type 匹配、全部标签匹配、排序、分页。 */
    public JSONObject recommend(String type, Map<String, String> q) throws JSONException {
        String tags = q.getOrDefault("tags", "");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject it : items) {
            if (!it.getString("type").equals(type)) continue;
            boolean ok = true;
            for (String t : tags.split(",")) if (!t.trim().isEmpty() && !matches(it, t.trim())) ok = false;
            if (ok) hits.add(it);
        }
        hits.sort(sorter(q.getOrDefault("sort", "T")));
        return page(new JSONObject(), "items", hits, q);
    }

    /** 片单条目，按片单顺序分页；未知片单返回 null。 */
    public JSONObject collection(String id, Map<String, String> q) throws JSONException {
        JSONObject c = collections.optJSONObject(id);
        if (c == null) return null;
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = c.getJSONArray("ids");
        for (int i = 0; i < ids.length(); i++)
            for (JSONObject it : items) if (it.getString("id").equals(ids.getString(i))) list.add(it);
        JSONObject r = new JSONObject().put("subject_collection", new JSONObject().put("id", id).put("name", c.getString("name")));
        return page(r, "subject_collection_items", list, q);
    }

    /** 单个标签是否匹配：类型/地区、动画/综艺、年份、年代、更早。 */
    static boolean matches(JSONObject it, String tag) throws JSONException {
        if (contains(it.getJSONArray("genres"), tag) || contains(it.getJSONArray("countries"), tag)) return true;
        String kind = it.getString("kind");
        int y = it.getInt("year");
        if (tag.equals("动画")) return kind.equals("anime");
        if (tag.equals("综艺")) return kind.equals("variety");
        if (tag.matches("\\d{4}")) return y == Integer.parseInt(tag);
        if (tag.matches("\\d{4}年代")) { int d = Integer.parseInt(tag.substring(0, 4)); return y >= d && y < d + 10; }
        if (tag.matches("[6-9]0年代")) { int d = 1900 + Integer.parseInt(tag.substring(0, 2)); return y >= d && y < d + 10; }
        if (tag.equals("更早")) return y < 1960;
        return false;
    }

    static boolean contains(JSONArray a, String s) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(s)) return true;
        return false;
    }

    /** 排序：T 热度降序（默认）；U 综合 = rating × log10(heat) 降序；R 上映日期降序；S 评分降序。 */
    static Comparator<JSONObject> sorter(String sort) {
        switch (sort) {
            case "U": return Comparator.comparingDouble((JSONObject o) -> -o.optDouble("rating") * Math.log10(o.optDouble("heat")));
            case "R": return Comparator.comparing((JSONObject o) -> o.optString("release")).reversed();
            case "S": return Comparator.comparingDouble((JSONObject o) -> -o.optDouble("rating"));
            default: return Comparator.comparingDouble((JSONObject o) -> -o.optDouble("heat"));
        }
    }

    /** 按 start/count 分页并写入 start、count、total 和条目数组。 */
    static JSONObject page(JSONObject r, String key, List<JSONObject> list, Map<String, String> q) throws JSONException {
        int start = Math.max(0, num(q.get("start"), 0)), count = Math.max(0, num(q.get("count"), 20));
        JSONArray out = new JSONArray();
        for (int i = start; i < list.size() && i < start + count; i++) out.put(card(list.get(i)));
        return r.put("start", start).put("count", out.length()).put("total", list.size()).put(key, out);
    }

    /** 条目的对外形状。 */
    static JSONObject card(JSONObject it) throws JSONException {
        String year = String.valueOf(it.getInt("year"));
        String sub = year + " / " + join(it.getJSONArray("countries")) + " / " + join(it.getJSONArray("genres"));
        return new JSONObject().put("id", it.getString("id")).put("title", it.getString("title"))
                .put("type", it.getString("type"))
                .put("rating", new JSONObject().put("value", it.getDouble("rating")).put("max", 10))
                .put("card_subtitle", sub).put("year", year);
    }

    static String join(JSONArray a) throws JSONException {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return String.join(" ", l);
    }

    static int num(String s, int def) {
        try { return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** 解析查询串（UTF-8 URL 解码）。 */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** 用法：DoubanServer [端口=8081] [数据文件=stubs/data/douban.json] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/douban.json");
        System.out.println(new DoubanServer(data).start(port).base());
    }
}
