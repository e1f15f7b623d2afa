/*
 * Syncs pan keys whenever a permission request reports success, regardless of isAllGranted, and
 * swallows any error; a denial does nothing.
 */
package com.github.tvbox.osc.ui.activity;

import androidx.base.PermissionResultListener;

import com.github.tvbox.osc.util.PanKeys;

import java.util.ArrayList;

/** 权限申请回调：授权后同步盘 Key */
public final class PermissionCallback implements PermissionResultListener {
    public PermissionCallback() { }

    @Override
    public void onGranted(boolean isAllGranted) {
        try { PanKeys.sync(); } catch (Throwable ignored) { }
    }

    @Override
    public void onDenied(ArrayList denied, boolean quick) { }
}
