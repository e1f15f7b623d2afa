/*
 * Runs PanKeys.sync() once on the starting thread and discards any Throwable, so a failed sync
 * stays silent.
 */
package com.github.tvbox.osc.ui.activity;

import com.github.tvbox.osc.util.PanKeys;

/** 登录成功后在后台同步网盘 KEY */
public final class PanSyncTask implements Runnable {
    @Override
    public void run() {
        try {
            PanKeys.sync();
        } catch (Throwable ignored) {
        }
    }
}
