package com.github.tvbox.osc.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.base.InfoLog;
import androidx.base.ServerClient;

import com.github.tvbox.osc.base.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 网盘 key 同步: 后台拉 /api/app/pan, 把每个网盘的 key 写进 PanCrypto 加密保险箱。
 *   后台明确下发 hidden=false 时另写 /sdcard/.ybox 与 /sdcard/TVBox 明文镜像; 否则清理 /sdcard 上的明文残留。
 */
public class PanKeys {

    // (服务名, 文件名, JSON 字段名)
    private static final String[][] MAP = {
        {"quark", "quark_cookie.txt", "cookie"},
        {"uc", "uc_cookie.txt", "cookie"},
        {"baidu", "baidu.txt", "cookie"},
        {"ali", "aliyun.txt", "refresh_token"},
        {"pan123", "cloud123.txt", null},   // null=纯文本,直接写key
        {"tianyi", "cloud189.txt", null},
        {"xunlei", "xunlei.txt", null},
        {"guangya", "guangya.txt", null},
        {"bili", "bili_cookie.txt", null},  // B站登录 cookie
    };

    private static volatile boolean syncing = false;
    private static volatile boolean quarkOkNotified = false;  // 仅首次真正写入 quark key 时吐司,防重复刷屏
    private static volatile boolean legacyMirror = false;  // 后台 hidden 标志取反: true=写 /sdcard 明文镜像; false(默认, 未下发 hidden 时)=不写并清理明文残留
    private static volatile boolean vipDeniedNotified = false; // 会员门禁 403 吐司本次进程只弹一次

    public static File panDir() {
        return new File(Environment.getExternalStorageDirectory(), ".ybox");
    }
    private static File legacyDir() {  // 旧目录 TVBox 镜像
        return new File(Environment.getExternalStorageDirectory(), "TVBox");
    }

    /**
     * 会员门禁拒绝 key 下发(403): 清空保险箱与 .ybox/TVBox 中的网盘 key,
     *   确有 key 被清时 Toast 引导开通会员一次。
     */
    private static void denyByVipGate(String msg) {
        boolean purged = false;
        // 清空前先看保险箱里是否真有 key 以决定要不要吐司
        for (String[] m : MAP) {
            if (PanCrypto.has(m[1])) { purged = true; break; }
        }
        PanCrypto.purge();
        for (String[] m : MAP) {
            // .ybox + 旧 TVBox 明文镜像同删
            File a = null, b = null;
            try { a = new File(panDir(), m[1]); if (a.exists()) { purged = true; a.delete(); } } catch (Throwable ignored) { }
            try { b = new File(legacyDir(), m[1]); if (b.exists()) { purged = true; b.delete(); } } catch (Throwable ignored) { }
        }
        InfoLog.log("PanKeys: 会员门禁拒绝,已清理本地网盘key had=" + purged + " msg=" + msg);
        if (purged && !vipDeniedNotified) {
            vipDeniedNotified = true;
            toast(TextUtils.isEmpty(msg) ? "网盘播放为会员专享,请先开通会员" : msg);
        }
    }

    /** 异步同步(低优先级后台守护线程) */
    public static void sync() {
        if (syncing) return;
        syncing = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try { doSync(); } catch (Throwable ignored) { }
                syncing = false;
            }
        }, "pan-keys");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static volatile String idCookie = null;   // 已识别身份的 cookie(换 cookie 时重拉)
    private static volatile String[] idCache = null;  // [nickname, member_type]

    /**
     * 从夸克账号接口取身份(昵称 + 会员类型), 同 cookie 走缓存。
     * @return [nickname, member_type]; 任一失败记空串。
     */
    private static String[] quarkIdentity(String cookie) {
        String[] c = idCache;
        if (c != null && cookie.equals(idCookie)) return c;
        String nick = "", mt = "";
        // 1) 会员类型
        try {
            String r = httpGet("https://drive-pc.quark.cn/1/clouddrive/member?pr=ucpro&fr=pc&uc_param_str=&fetch_subscribe=true&_ch=home&fetch_identity=true", cookie);
            if (r != null) {
                JSONObject j = new JSONObject(r);
                JSONObject d = j.optJSONObject("data");
                if (d != null) mt = d.optString("member_type", "");
            }
        } catch (Throwable ignored) { }
        // 2) 昵称
        try {
            String r2 = httpGet("https://pan.quark.cn/account/info?fr=pc&platform=pc", cookie);
            if (r2 != null) {
                JSONObject j2 = new JSONObject(r2);
                JSONObject d2 = j2.optJSONObject("data");
                if (d2 != null) nick = d2.optString("nickname", "");
            }
        } catch (Throwable ignored) { }
        String[] res = {nick, mt};
        if (!TextUtils.isEmpty(nick) || !TextUtils.isEmpty(mt)) {  // 两项都失败不缓存, 下次重试
            idCookie = cookie;
            idCache = res;
        }
        InfoLog.log("PanKeys: quark identity nickname=" + nick + " member_type=" + mt);
        return res;
    }

    // GET url, 返回 body(String); 失败 null
    private static String httpGet(String urlStr, String cookie) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36");
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable th) {
            return null;
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) { }
        }
    }

    /** 清理 /sdcard 上网盘 key 的明文落点(.ybox + 旧 TVBox)。 */
    private static void purgeLegacy() {
        int n = 0;
        for (String[] m : MAP) {
            for (File d : new File[]{panDir(), legacyDir()}) {
                try { File f = new File(d, m[1]); if (f.exists() && f.delete()) n++; } catch (Throwable ignored) { }
            }
        }
        if (n > 0) InfoLog.log("PanKeys: 已清理 /sdcard 明文 key n=" + n + "(改由 App 加密保险箱提供)");
    }

    private static void doSync() {
        String body = ServerClient.get(new StringBuilder("/api/app/pan").append(userQuery()).toString());
        if (TextUtils.isEmpty(body)) return;
        try {
            JSONObject root = new JSONObject(body);
            int code = root.optInt("code", -1);
            // 会员门禁: 服务端拒绝下发 key → 清空本地网盘 key 并吐司引导开通会员
            if (code == 403) { denyByVipGate(root.optString("msg")); return; }
            if (code != 0) return;
            JSONObject data = root.optJSONObject("data");
            // 只有明确 hidden=false 时才写 /sdcard 明文镜像
            legacyMirror = !root.optBoolean("hidden", true);
            if (data == null) return;
            if (!legacyMirror) purgeLegacy();
            boolean mkPan = panDir().exists() || panDir().mkdirs();
            boolean mkLegacy = legacyMirror && (legacyDir().exists() || legacyDir().mkdirs());
            for (String[] m : MAP) {
                String svc = m[0], fname = m[1], fmt = m[2];
                JSONObject item = data.optJSONObject(svc);
                String key = item == null ? "" : item.optString("key", "");
                if (TextUtils.isEmpty(key)) {
                    PanCrypto.remove(fname);  // 服务端该项 key 为空 → 删除,防陈旧 key 残留
                    if (legacyMirror) {  // 仅写镜像时才清理明文镜像
                        try { File pf = new File(panDir(), fname); if (pf.exists()) pf.delete(); } catch (Throwable ignored) { }
                        if (mkLegacy) try { File lf = new File(legacyDir(), fname); if (lf.exists()) lf.delete(); } catch (Throwable ignored) { }
                    }
                    continue;
                }
                String content = key.trim();  // 去首尾空白
                if ("quark".equals(svc)) {
                    // quark: cookie + 身份(昵称/会员类型)
                    String[] id = quarkIdentity(content);
                    try {
                        JSONObject o = new JSONObject();
                        o.put("cookie", content);
                        o.put("nickname", TextUtils.isEmpty(id[0]) ? "夸克用户" : id[0]);
                        o.put("member_type", TextUtils.isEmpty(id[1]) ? "normal" : id[1]);
                        content = o.toString();
                    } catch (Throwable ignored) { }
                } else if (fmt != null) {
                    // 按 fmt 包装成 {fmt: key}
                    try {
                        JSONObject o = new JSONObject();
                        o.put(fmt, content);
                        content = o.toString();
                    } catch (Throwable ignored) { }
                }
                // 先记旧值用于比对 → 写保险箱 → 明文镜像 → 日志 → 失败检测
                String prevVal = PanCrypto.has(fname) ? PanCrypto.readByName(fname) : readFile(new File(panDir(), fname));
                boolean savedVault = PanCrypto.write(fname, content);
                boolean savedFile = false;
                if (legacyMirror && mkPan) { savedFile = writeFile(new File(panDir(), fname), content); }
                if (legacyMirror && mkLegacy) { try { writeFile(new File(legacyDir(), fname), content); } catch (Throwable ignored) { } }
                InfoLog.log("PanKeys: " + svc + " key len=" + key.length() + " vault=" + savedVault + " sdcard=" + savedFile + " mirror=" + legacyMirror);
                if (!savedFile && !savedVault) {
                    toastFail("网盘key写入失败:请先给 App 开启「所有文件访问权限」(系统设置→应用→权限管理)");
                } else if ("quark".equals(svc) && !content.equals(prevVal) && !quarkOkNotified) {
                    // quark 新 key 落盘时吐司一次告知用户就绪
                    quarkOkNotified = true;
                    toast("夸克网盘已配置成功,可以播放了");
                }
            }
        } catch (Throwable ignored) { }
    }

    private static String readFile(File f) {
        // 空文件视作不存在
        if (f == null || !f.exists() || f.length() <= 0) return null;
        FileInputStream in = null;
        try {
            int len = (int) f.length();
            byte[] b = new byte[len];
            in = new FileInputStream(f);
            int off = 0, n;
            while (off < len && (n = in.read(b, off, len - off)) > 0) off += n;
            return new String(b, 0, off, StandardCharsets.UTF_8);
        } catch (Throwable th) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) { }
        }
    }

    private static boolean writeFile(File f, String content) {
        FileOutputStream out = null;
        try {
            if (f.exists() && !f.canWrite()) f.setWritable(true);
            out = new FileOutputStream(f, false);  // append=false 清空替换
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            return f.exists() && f.length() == bytes.length;  // 写后校验长度
        } catch (Throwable ignored) {
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) { }
        }
        return false;
    }

    private static volatile boolean failToastShown = false;  // 写失败 Toast 本次进程只弹一次
    /** 写失败时 Toast 提示用户去开权限(本次进程只弹一次)。 */
    private static void toastFail(final String msg) {
        if (failToastShown) return;
        failToastShown = true;
        toast(msg);
    }
    /** 通用主线程 Toast。 */
    private static void toast(final String msg) {
        try {
            final Context ctx = App.instance;
            if (ctx == null) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }

    // 拼请求 query: token 与 device_id(有则带上)
    private static String userQuery() {
        StringBuilder sb = new StringBuilder("?");
        try { String tk = ServerClient.userToken(); if (!TextUtils.isEmpty(tk)) sb.append("token=").append(URLEncoder.encode(tk, "UTF-8")); } catch (Throwable ignored) { }
        try { String did = ServerClient.deviceId(); if (!TextUtils.isEmpty(did)) { if (sb.length() > 1) sb.append("&"); sb.append("device_id=").append(URLEncoder.encode(did, "UTF-8")); } } catch (Throwable ignored) { }
        return sb.toString();
    }
}
