/*
 * Shows the splash screen and requests all-files access when it is not yet granted.
 * AppUtils.prepare and PanKeys.sync run on a background thread. After 1200 ms on the main looper,
 * it opens HomeActivity with a fade and finishes. The navigated flag and the onDestroy cleanup
 * keep the delayed jump from running twice or after the activity is gone.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.base.AppUtils;
import androidx.base.ListUtils;
import androidx.base.PermissionRequest;
import androidx.base.Permissions;

import com.github.tvbox.osc.base.BaseActivity;
import com.github.tvbox.osc.util.PanKeys;
import com.youyouzi.tv.R;

/** 闪屏页：预初始化 + 权限请求，约 1.2 秒后跳转主页 */
public class SplashActivity extends BaseActivity {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean navigated = false;

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_splash;
    }

    @Override
    public final void init() {
        // 申请文件权限
        try {
            // Any error from the check or the request is swallowed, so startup still reaches the
            // delayed jump.
            if (!Permissions.isGranted(this, ListUtils.asList(new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"}))) {
                PermissionRequest pr = new PermissionRequest(this);
                pr.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
                pr.request(new PermissionCallback());
            }
        } catch (Throwable ignored) {}

        // 后台预初始化与盘 Key 同步
        new Thread(() -> {
            // Each step has its own catch, so a failing prepare does not stop the key sync.
            try { AppUtils.prepare(SplashActivity.this); } catch (Throwable ignored) {}
            try { PanKeys.sync(); } catch (Throwable ignored) {}
        }, "tv-pkg-prep").start();

        // 闪屏停留 ~1.2 秒后跳转主页
        handler.postDelayed(() -> {
            // Skips the jump if it already ran or the activity is finishing or destroyed.
            if (navigated || isFinishing() || isDestroyed()) return;
            navigated = true;
            try {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Throwable ignored) {}
            // finish runs even if starting HomeActivity threw.
            finish();
        }, 1200);
    }

    @Override
    public final void onDestroy() {
        // Drops the pending delayed jump, so a splash closed within 1200 ms never starts
        // HomeActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
