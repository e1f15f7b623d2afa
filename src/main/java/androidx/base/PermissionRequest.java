/*
 * Requests all-files access by opening the system settings page for this package and acting when
 * the user comes back. request registers this object for app-wide lifecycle callbacks. A pause of
 * the target activity sets left. The next resume unregisters, checks each collected permission,
 * and calls onGranted or onDenied with the missing ones. Destroying the activity also unregisters.
 */
package androidx.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

/** 所有文件访问权限申请：打开系统设置页，用户返回页面时重新检查并回调。 */
public final class PermissionRequest implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;
    /**
     * Filled by permission(). The check keeps this order when building the denied list.
     */
    public final ArrayList<String> permissions = new ArrayList<>();
    public PermissionResultListener listener;
    /** 页面离开过(去了设置页)后，再回来才检查。 */
    public boolean left = false;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequest permission(String permission) {
        permissions.add(permission);
        return this;
    }

    /**
     * The listener is stored before the settings page opens, because the resume callback calls it.
     */
    public void request(PermissionResultListener listener) {
        this.listener = listener;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Leaving for the settings page pauses this activity, which arms the check.
        if (a == activity) left = true;
    }

    @Override
    public void onActivityResumed(Activity a) {
        // Resumes of other activities, or a resume without a prior pause, are ignored.
        if (a != activity || !left) return;
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            // Each permission is checked alone, so denied lists exactly the ones not held.
            if (!Permissions.isGranted(activity, ListUtils.asList(new String[]{p}))) denied.add(p);
        }
        // An empty permission list reports granted, and quick is always false here.
        if (denied.isEmpty()) listener.onGranted(true);
        else listener.onDenied(denied, false);
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Unregisters if the page ends before the user returns, so the callback does not outlive
        // the activity.
        if (a == activity) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
}
