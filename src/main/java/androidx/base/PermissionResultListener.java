/*
 * Callback for all permissions granted, or for the list still missing.
 */
package androidx.base;

import java.util.ArrayList;

/** 权限申请结果回调。 */
public interface PermissionResultListener {
    void onGranted(boolean isAllGranted);

    void onDenied(ArrayList denied, boolean quick);
}
