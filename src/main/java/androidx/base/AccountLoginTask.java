/*
 * Sends an account and password login off the main thread and applies the outcome on the
 * activity's handler. run builds a JSON body with the device ID and name, posts it, and parses the
 * reply. Any exception leaves the result null. The posted block either stores the token, user and
 * account in Hawk and finishes login, or shows the server's msg (or a fallback) and restores the
 * button text.
 */
package androidx.base;

import android.text.TextUtils;

import com.github.tvbox.osc.ui.activity.TvLoginActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;

/** 账号密码登录：后台提交，主线程处理结果。 */
public final class AccountLoginTask implements Runnable {
    public final TvLoginActivity activity;
    public final String account;
    public final String password;

    public AccountLoginTask(TvLoginActivity activity, String account, String password) {
        this.activity = activity;
        this.account = account;
        this.password = password;
    }

    @Override
    public void run() {
        // Stays null on a network failure, an empty body or a parse error, and all three lead to
        // the failure branch below.
        JSONObject resp = null;
        try {
            JSONObject body = new JSONObject();
            body.put("account", account);
            body.put("password", password);
            body.put("device_id", ServerClient.deviceId());
            body.put("device_name", ServerClient.deviceName());
            String r = ServerClient.post("/api/tv/login", body);
            if (!TextUtils.isEmpty(r)) resp = new JSONObject(r);
        } catch (Throwable ignored) {
        }
        final JSONObject result = resp;
        activity.handler.post(() -> {
            // The reply can arrive after the page is gone, so its views are left untouched.
            if (activity.destroyed) return;
            JSONObject data = result == null ? null : result.optJSONObject("data");
            // A missing code reads as -1, so only an explicit 0 with a data object counts as
            // success.
            if (result != null && result.optInt("code", -1) == 0 && data != null) {
                activity.loggedIn = true;
                // A reply without a token stores an empty string rather than skipping the key.
                Hawk.put("app_user_token", data.optString("token", ""));
                JSONObject user = data.optJSONObject("user");
                if (user != null) ServerClient.saveUser(user);
                Hawk.put("tv_login_account", account);
                activity.finishLogin();
            } else {
                String msg = result == null ? "" : result.optString("msg", "");
                activity.showMessage(TextUtils.isEmpty(msg) ? "登录失败,请稍后重试" : msg, true);
                activity.submitButton.setText("登录");
            }
        });
    }
}
