/*
 * Drives a TV login page with two routes: a QR ticket that the phone app approves, and an account
 * and password form. loadQrCode asks the server for a ticket on a worker thread, draws the QR on
 * the main thread, then starts pollTask, which asks for the ticket's status every 2 s on short
 * worker threads. All shared fields (ticket, expireTime, loggedIn, accountMode, destroyed) are
 * written only on the main thread through handler posts, and worker threads work on captured
 * copies. A confirmed status stores the token and user, then finishLogin starts a key sync and
 * closes the page; onDestroy clears pending callbacks and cancels an unfinished ticket.
 */
package com.github.tvbox.osc.ui.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.AccountLoginTask;
import androidx.base.QrCodeEncoder;
import androidx.base.QrLoginCloseTask;
import androidx.base.ServerClient;

import com.github.tvbox.osc.base.BaseActivity;
import com.orhanobut.hawk.Hawk;
import com.youyouzi.tv.R;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.json.JSONObject;

/**
 * QR scan login page with an account/password tab. The QR path polls the server every 2 s until it
 * logs in, expires, switches tab (until it switches back) or the page is destroyed.
 */
public class TvLoginActivity extends BaseActivity {

    /** 手机扫码登录:电视展示二维码,手机扫码授权完成登录 */
    public ImageView qrImage;
    public TextView statusText;
    public TextView helpText;
    public TextView refreshButton;
    /** 二维码页 / 账号密码页 切换 */
    public View qrLayout;
    public View accountLayout;
    public TextView qrTab;
    public TextView accountTab;
    public TextView submitButton;
    public EditText accountInput;
    public EditText passwordInput;
    public TextView messageText;
    /**
     * True while the account tab is shown; pollTask returns without rescheduling, so the QR loop
     * stays stopped until switchTab turns it back on.
     */
    public boolean accountMode = false;

    /**
     * Bound to the main looper, so every callback posted here runs on the UI thread and may touch
     * views and the fields below.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Empty means no live QR; pollTask stops on it and onDestroy then skips the cancel.
     */
    public String ticket = "";
    /**
     * Wall-clock millis after which pollTask stops asking the server and offers a refresh.
     */
    public long expireTime = 0L;
    public boolean destroyed = false;
    public boolean loggedIn = false;

    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // 账号登录之后或切到账号 tab,停止轮询
            if (destroyed || loggedIn || accountMode) return;
            // No ticket yet (still loading, or creation failed) ends the loop; loadQrCode starts a
            // new one.
            if (TextUtils.isEmpty(ticket)) return;
            // Expiry is checked locally, so an expired ticket costs no request and the loop ends
            // here without rescheduling.
            if (System.currentTimeMillis() > expireTime) {
                setStatus("二维码已过期,请点下方按钮刷新");
                refreshButton.setVisibility(View.VISIBLE);
                return;
            }
            // Captured so the request and the later reply check both refer to this tick's ticket,
            // even if a refresh replaces the field meanwhile.
            final String currentTicket = ticket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = null;
                    try {
                        // 电视轮询要回传 ticket 查询状态
                        String body = ServerClient.get(
                                "/api/tv/qr/status?ticket=" + ServerClient.encode(currentTicket));
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject resp = new JSONObject(body);
                            // Any code other than 0, a blank body or a parse error leaves data
                            // null, which the reply step treats as no news until the next tick.
                            if (resp.optInt("code", -1) == 0) data = resp.optJSONObject("data");
                        }
                    } catch (Throwable ignored) {
                    }
                    final JSONObject finalData = data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because the page may have closed,
                            // or another login may have completed, while the request ran.
                            // A reply for a ticket that a refresh has replaced is dropped too.
                            if (destroyed || loggedIn || finalData == null || !currentTicket.equals(ticket)) return;
                            String st = finalData.optString("status", "");
                            if ("confirmed".equals(st)) {
                                // Set first so any later reply or queued tick returns early and no
                                // second login runs.
                                loggedIn = true;
                                Hawk.put("app_user_token", finalData.optString("token", ""));
                                JSONObject user = finalData.optJSONObject("user");
                                if (user != null) ServerClient.saveUser(user);
                                finishLogin();
                                setStatus("登录成功 ✓");
                                // Greets with the nickname stored under app_user_nick, or plain
                                // "已登录" when it is empty.
                                helpText.setText(TextUtils.isEmpty(ServerClient.text(Hawk.get("app_user_nick", "")))
                                        ? "已登录" : "欢迎回来," + ServerClient.text(Hawk.get("app_user_nick", "")));
                                refreshButton.setVisibility(View.GONE);
                                // Both this 800 ms close and the 700 ms finish in finishLogin are
                                // dropped by onDestroy if the page is gone first.
                                handler.postDelayed(new QrLoginCloseTask(TvLoginActivity.this), 800L);
                            } else if ("pending".equals(st)) {
                                String msg = finalData.optString("msg", "");
                                // Polling simply continues; the server's msg, if any, replaces the
                                // default wait text.
                                setStatus(TextUtils.isEmpty(msg) ? "等待扫码…" : msg);
                            } else if ("expired".equals(st) || "canceled".equals(st)
                                    || "rejected".equals(st)) {
                                String msg = finalData.optString("msg", "");
                                // These end states show a refresh button, but the loop is not
                                // stopped here; ticks keep coming until expireTime passes. Unknown
                                // status values are ignored.
                                setStatus(TextUtils.isEmpty(msg) ? "二维码已失效,请点下方按钮刷新" : msg);
                                refreshButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }, "tv-qr-poll").start();
            // Rescheduled as soon as the worker starts, not when it replies, so a request slower
            // than 2 s can overlap the next one; stale replies are dropped by the ticket check.
            handler.postDelayed(this, 2000L);
        }
    };

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_tv_login;
    }

    @Override
    public final void init() {
        qrImage = findViewById(R.id.ivLoginQr);
        statusText = findViewById(R.id.tvLoginStatus);
        helpText = findViewById(R.id.tvLoginHelp);
        refreshButton = findViewById(R.id.tvLoginRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a fresh ticket; replies for the old one no longer match the ticket
                // field and are ignored.
                loadQrCode();
            }
        });

        qrLayout = findViewById(R.id.llLoginQr);
        accountLayout = findViewById(R.id.llLoginAccount);
        qrTab = findViewById(R.id.tvTabQr);
        accountTab = findViewById(R.id.tvTabAccount);
        submitButton = findViewById(R.id.tvLoginSubmit);
        accountInput = findViewById(R.id.etLoginAccount);
        passwordInput = findViewById(R.id.etLoginPassword);
        messageText = findViewById(R.id.tvLoginMsg);

        // The back link and the QR tab both lead to the same switch, so either restores the QR
        // view and its polling.
        findViewById(R.id.tvLoginBackQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(TvLoginActivity.this, false); }
        });
        qrTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(TvLoginActivity.this, false); }
        });
        accountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(TvLoginActivity.this, true); }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the form once a QR login has already been confirmed.
                if (loggedIn) return;
                // The account is trimmed but the password is not, so spaces in a password are
                // kept.
                String account = accountInput == null ? "" : accountInput.getText().toString().trim();
                String password = passwordInput == null ? "" : passwordInput.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    showMessage("请输入手机号或邮箱", true);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showMessage("请输入密码", true);
                    return;
                }
                showMessage("登录中,请稍候…", false);
                if (submitButton != null) submitButton.setText("登录中…");
                // Sends the network login off the UI thread; the task gets the activity so it can
                // report back.
                new Thread(new AccountLoginTask(TvLoginActivity.this, account, password), "tv-acc-login").start();
            }
        });

        // 记住上次登录账号
        try {
            // A Hawk read failure is swallowed so the page still opens with an empty field.
            String lastAccount = Hawk.get("tv_login_account", "");
            if (!TextUtils.isEmpty(lastAccount) && accountInput != null) {
                accountInput.setText(lastAccount);
            }
        } catch (Throwable ignored) {
        }

        // The page opens on the QR tab, so a ticket is requested right away.
        loadQrCode();
    }

    /** 切换扫码/账号 tab */
    public static void switchTab(TvLoginActivity activity, boolean account) {
        // Set before anything else so ticks already queued see the new mode and stop.
        activity.accountMode = account;
        if (activity.qrLayout != null) activity.qrLayout.setVisibility(account ? View.GONE : View.VISIBLE);
        if (activity.accountLayout != null) activity.accountLayout.setVisibility(account ? View.VISIBLE : View.GONE);
        // The inactive tab gets translucent white (alpha 0x99) and the active one opaque white.
        if (activity.qrTab != null) activity.qrTab.setTextColor(account ? 0x99FFFFFF : 0xFFFFFFFF);
        if (activity.accountTab != null) activity.accountTab.setTextColor(account ? 0xFFFFFFFF : 0x99FFFFFF);
        if (account) {
            if (activity.accountInput != null) activity.accountInput.requestFocus();
        } else {
            // 切回二维码:尚无 ticket 且未登录时重新生成; 已有 ticket 时重启在账号 tab 停下的轮询
            if (TextUtils.isEmpty(activity.ticket) && !activity.loggedIn) {
                // No ticket, for example after a failed creation, means there is nothing to
                // resume, so a new QR is requested.
                activity.loadQrCode();
            } else if (!activity.loggedIn) {
                // Removing any queued tick before posting keeps this path from adding a second
                // loop beside one already waiting.
                activity.handler.removeCallbacks(activity.pollTask);
                activity.handler.post(activity.pollTask);
            }
        }
    }

    /** 向服务端申请一个二维码 ticket 并渲染 */
    public final void loadQrCode() {
        // Clearing the ticket first makes any tick in flight stop and any reply for the old ticket
        // fail the match.
        ticket = "";
        loggedIn = false;
        expireTime = 0L;
        refreshButton.setVisibility(View.GONE);
        qrImage.setImageDrawable(null);
        setStatus("正在生成二维码…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerClient.QrTicket created = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_id", ServerClient.deviceId());
                    body.put("device_name", ServerClient.deviceName());
                    String resp = ServerClient.post("/api/tv/qr/create", body);
                    if (!TextUtils.isEmpty(resp)) {
                        JSONObject json = new JSONObject(resp);
                        if (json.optInt("code", -1) == 0) {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                ServerClient.QrTicket candidate = new ServerClient.QrTicket();
                                candidate.ticket = data.optString("ticket", "");
                                candidate.url = data.optString("url", "");
                                // A reply without expire is treated as 180 s.
                                candidate.expire = data.optInt("expire", 180);
                                // A ticket without an id is discarded; a missing url is caught
                                // later on the main thread.
                                if (!TextUtils.isEmpty(candidate.ticket)) created = candidate;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                final ServerClient.QrTicket finalCreated = created;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed while the request ran; its views
                        // must not be touched then.
                        if (destroyed) return;
                        if (finalCreated == null || TextUtils.isEmpty(finalCreated.url)) {
                            setStatus("二维码生成失败,请点下方按钮重试");
                            refreshButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        ticket = finalCreated.ticket;
                        // The lifetime is floored at 30 s: expire 180 gives now + 180000 ms,
                        // expire 10 gives now + 30000 ms.
                        expireTime = System.currentTimeMillis()
                                + Math.max(30, finalCreated.expire) * 1000L;
                        try {
                            // One side length converted from AutoSize mm to pixels is used for
                            // both width and height, giving a square image.
                            int size = AutoSizeUtils.mm2px(TvLoginActivity.this, 300f);
                            Bitmap qr = QrCodeEncoder.encode(size, size,
                                    6, finalCreated.url);
                            qrImage.setImageBitmap(qr);
                        } catch (Throwable t) {
                            // The ticket stays set here, so polling does not start but onDestroy
                            // will still cancel it on the server.
                            setStatus("二维码绘制失败,请重试");
                            refreshButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Polling begins 1.2 s after the code is shown, giving the phone time to
                        // scan before the first status request.
                        setStatus("等待扫码…");
                        helpText.setText("手机 App → 我的 → 扫一扫(二维码 3 分钟有效)");
                        // 启动轮询
                        handler.postDelayed(pollTask, 1200);
                    }
                });
            }
        }, "tv-qr-create").start();
    }

    /** 登录成功收尾:同步网盘 KEY,稍后关闭页面 */
    public final void finishLogin() {
        ServerClient.dropToken();
        // The sync runs on its own thread so the UI is not held up by the network.
        new Thread(new PanSyncTask(), "pan-after-login").start();
        showMessage("登录成功 ✓", false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guard covers a destroy that lands between posting and running; onDestroy
                // also removes this callback.
                if (!destroyed) finish();
            }
        }, 700);
    }

    @Override
    public final void onDestroy() {
        // Set before callbacks are cleared so worker threads that post a reply afterwards find the
        // page closed.
        destroyed = true;
        // A null token removes every pending post: poll ticks, close and finish timers, and queued
        // replies.
        handler.removeCallbacksAndMessages(null);
        // 未完成登录就离开:服务端取消扫码单
        if (!loggedIn && !TextUtils.isEmpty(ticket)) {
            new Thread(new QrCancelTask(ticket), "tv-qr-cancel").start();
        }
        super.onDestroy();
    }

    /**
     * Callers here all run on the main thread, as touching the view requires.
     */
    public final void setStatus(String text) {
        statusText.setText(text);
    }

    /**
     * A null or empty text clears and hides the line; errors are drawn in red, other messages in
     * green.
     */
    public final void showMessage(String text, boolean error) {
        if (messageText == null) return;
        messageText.setText(text == null ? "" : text);
        messageText.setTextColor(error ? 0xFFFF6B6B : 0xFF37C871);
        messageText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
