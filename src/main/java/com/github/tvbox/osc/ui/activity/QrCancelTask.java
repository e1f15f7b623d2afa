/*
 * Posts the ticket as JSON to the QR cancel endpoint once, on whatever thread runs it, and
 * swallows every error.
 */
package com.github.tvbox.osc.ui.activity;

import androidx.base.ServerClient;

import org.json.JSONObject;

/** 退出登录页时通知服务端取消本次扫码单 */
public final class QrCancelTask implements Runnable {
    public final String ticket;

    public QrCancelTask(String ticket) { this.ticket = ticket; }

    @Override
    public void run() {
        try {
            JSONObject b = new JSONObject();
            // A null ticket is sent as an empty string, so the put never fails on it.
            b.put("ticket", ticket == null ? "" : ticket);
            ServerClient.post("/api/tv/qr/cancel", b);
        } catch (Throwable ignored) {
        }
    }
}
