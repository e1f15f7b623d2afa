/*
 * HTTP helper for the app's server, plus the device and user identity kept in Hawk. get and post
 * prefix the configured base and go through http, which returns the body only for 2xx replies and
 * null for anything else, including exceptions. deviceId creates and saves a random ID once.
 * userToken caches the stored token in the volatile token field until dropToken clears it.
 */
package androidx.base;

import android.os.Build;
import android.text.TextUtils;

import com.github.tvbox.osc.base.App;
import com.orhanobut.hawk.Hawk;
import com.youyouzi.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** 自有服务端客户端：地址取 Hawk 键 app_server_url，默认见 strings.xml。 */
public final class ServerClient {

    public static final String URL_KEY = "app_server_url";
    /** 登录 token，首次读取 Hawk 后常驻，登录后由 dropToken() 丢弃。 */
    public static volatile String token;

    /** 扫码单：ticket，二维码内容 url，有效秒数 expire。 */
    public static final class QrTicket {
        public String ticket;
        public String url;
        public int expire;
    }

    public static String base() {
        // The string resource is used only when Hawk holds no value for URL_KEY.
        return Hawk.get(URL_KEY, App.instance.getString(R.string.app_server_url));
    }

    /** GET，返回响应体；失败返回 null。 */
    public static String get(String path) {
        return http("GET", base() + path, null);
    }

    /** POST JSON，返回响应体；失败返回 null。 */
    public static String post(String path, JSONObject body) {
        // body must be non-null, because it is serialized before the request.
        return http("POST", base() + path, body.toString());
    }

    /** 发一次请求，非 2xx 或异常返回 null。 */
    public static String http(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // A connect or read timeout throws, which http turns into null.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            if (body != null) {
                // Output is enabled only when there is a body, so GET requests send none.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            // Non-2xx replies return null without reading the error body.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            // Decoded as UTF-8 whatever charset the reply declares.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable th) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    public static String encode(String s) {
        try {
            // Form encoding turns null into "" and spaces into +, so "a b" becomes "a+b".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable th) {
            return "";
        }
    }

    /** 设备 ID，首次生成后存入 Hawk。 */
    public static synchronized String deviceId() {
        // Synchronized so two first callers cannot create and save different IDs.
        String id = Hawk.get("app_device_id", "");
        if (TextUtils.isEmpty(id)) {
            // Removing the hyphens leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            Hawk.put("app_device_id", id);
        }
        return id;
    }

    public static String deviceName() {
        // trim removes the space when either part is empty.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    public static String userToken() {
        String t = token;
        // Only null triggers a read. An empty stored token is cached too and is not re-read until
        // dropToken.
        if (t == null) token = t = Hawk.get("app_user_token", "");
        return t;
    }

    /** 保存登录用户。 */
    public static void saveUser(JSONObject user) {
        Hawk.put("app_user_nick", user.optString("nickname", ""));
        Hawk.put("app_user", user.toString());
    }

    public static String text(Object o) {
        // Null becomes an empty string and anything else its String.valueOf form.
        return o == null ? "" : String.valueOf(o);
    }

    /** 登录后丢弃常驻 token，下次请求重新读取。 */
    public static void dropToken() {
        token = null;
    }
}
