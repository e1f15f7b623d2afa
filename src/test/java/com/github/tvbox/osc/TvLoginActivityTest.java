/*
 * Tests TvLoginActivity against the app server. The phone side of the QR login is acted out by
 * posting the scan, confirm and reject endpoints, and main-looper time is advanced so the page can
 * react. The tests cover QR login across tab switches, rejecting and refreshing a ticket,
 * cancelling a ticket by leaving, and account login with input checks. A successful login stores
 * the token in Hawk, logs the refused key sync through RunLog, finishes the page after a delay and
 * remembers the account.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.base.ServerClient;
import androidx.base.RunLog;

import com.github.tvbox.osc.ui.activity.TvLoginActivity;
import com.orhanobut.hawk.Hawk;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvLoginActivityTest extends StandInTest {

    /** 扫码登录: 二维码 → 手机扫码 → 切到账号 tab 再切回 → 手机确认 → 登录成功、存 token、同步网盘 key、关页。 */
    @Test
    public void qrScanAndConfirmLogsIn() throws Exception {
        TvLoginActivity page = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        // The page obtains a ticket and shows its QR image before it waits for a scan.
        waitFor(() -> "等待扫码…".equals(page.statusText.getText().toString()));
        assertNotNull(page.qrImage.getDrawable());
        String t = page.ticket;
        ServerClient.post("/api/phone/qr/scan", new JSONObject().put("ticket", t));
        // 1.2 s of looper time lets work the page has scheduled run, so it picks up the scan.
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
        waitFor(() -> "已扫码,请在手机上确认".equals(page.statusText.getText().toString()));
        // Switching to the account tab and back must not break the QR flow; the confirmation after
        // the return still logs in.
        page.accountTab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        page.qrTab.performClick();
        ServerClient.post("/api/phone/qr/confirm", new JSONObject().put("ticket", t)
                .put("account", "13800000000").put("password", "123456"));
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        waitFor(() -> "登录成功 ✓".equals(page.statusText.getText().toString()));
        assertEquals("欢迎回来,小柚", page.helpText.getText().toString());
        // The stored token is the one the server issued for this ticket.
        assertEquals(server.tickets.get(t).token, Hawk.get("app_user_token"));
        // The account is not paid, so the key sync after login is refused and the refusal is
        // written to the run log.
        waitFor(() -> RunLog.file().exists() && read().contains("PanKeys: 会员门禁拒绝"));
        // The page finishes only after a short delay, here 800 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        assertTrue(page.isFinishing());
    }

    /** 手机拒绝显示原因与刷新按钮, 刷新换新票据; 未登录离开页面则取消票据。 */
    @Test
    public void rejectRefreshAndLeaveCancels() throws Exception {
        ActivityController<TvLoginActivity> c = Robolectric.buildActivity(TvLoginActivity.class).setup();
        TvLoginActivity page = c.get();
        waitFor(() -> !page.ticket.isEmpty());
        String t = page.ticket;
        // A rejection shows its reason and a refresh button. Refreshing fetches a different ticket
        // and hides the button again.
        ServerClient.post("/api/phone/qr/reject", new JSONObject().put("ticket", t));
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
        waitFor(() -> "已在手机上拒绝登录".equals(page.statusText.getText().toString()));
        assertEquals(View.VISIBLE, page.refreshButton.getVisibility());
        page.refreshButton.performClick();
        waitFor(() -> "等待扫码…".equals(page.statusText.getText().toString()));
        String t2 = page.ticket;
        assertNotEquals(t, t2);
        assertEquals(View.GONE, page.refreshButton.getVisibility());
        // Destroying the page before login must mark the latest ticket canceled on the server.
        c.destroy();
        waitFor(() -> "canceled".equals(server.tickets.get(t2).status));
    }

    /** 账号登录: 空账号、空密码、错误密码的提示, 正确密码登录并在下次打开时预填账号。 */
    @Test
    public void accountLoginChecksAndRemembersAccount() {
        TvLoginActivity page = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        page.accountTab.performClick();
        assertEquals(View.VISIBLE, page.accountLayout.getVisibility());
        // Empty fields are checked in order, account first and then password, before any request
        // is sent.
        page.submitButton.performClick();
        assertEquals("请输入手机号或邮箱", page.messageText.getText().toString());
        // The account has surrounding spaces; the server's token map and the prefilled input both
        // expect it trimmed.
        page.accountInput.setText(" demo@youyouzi.test ");
        page.submitButton.performClick();
        assertEquals("请输入密码", page.messageText.getText().toString());
        page.passwordInput.setText("wrong");
        page.submitButton.performClick();
        // While the request runs the button reads "logging in", and it reads "log in" again after
        // the wrong-password reply.
        assertEquals("登录中…", page.submitButton.getText().toString());
        waitFor(() -> "密码错误".equals(page.messageText.getText().toString()));
        assertEquals("登录", page.submitButton.getText().toString());
        page.passwordInput.setText("abc123");
        page.submitButton.performClick();
        waitFor(() -> page.loggedIn);
        assertEquals("登录成功 ✓", page.messageText.getText().toString());
        assertEquals("demo@youyouzi.test", server.tokens.get(Hawk.get("app_user_token", "")));
        waitFor(() -> RunLog.file().exists() && read().contains("PanKeys: 会员门禁拒绝"));
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS);
        assertTrue(page.isFinishing());
        // A newly opened page prefills the account from the last successful login.
        TvLoginActivity again = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        assertEquals("demo@youyouzi.test", again.accountInput.getText().toString());
    }

    /**
     * Returns "" on any read failure, so waitFor keeps polling until the log file is readable.
     */
    static String read() {
        try { return new String(Files.readAllBytes(RunLog.file().toPath()), "UTF-8"); } catch (Exception e) { return ""; }
    }
}
