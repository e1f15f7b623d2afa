/*
 * Returns true only when every listed permission is held, and stops at the first one that is
 * missing. An empty list returns true.
 */
package androidx.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import java.util.List;

/** 权限检查。 */
public final class Permissions {
    /** 全部持有时为 true；所有文件访问权限看 isExternalStorageManager。 */
    public static boolean isGranted(Context context, List<String> permissions) {
        for (String p : permissions) {
            boolean held;
            // From API 30, all-files access is read from Environment.isExternalStorageManager
            // instead of the grant table.
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(p) && Build.VERSION.SDK_INT >= 30) {
                held = Environment.isExternalStorageManager();
            } else {
                // Below API 30, the all-files permission is checked as WRITE_EXTERNAL_STORAGE.
                String name = Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(p) ? Manifest.permission.WRITE_EXTERNAL_STORAGE : p;
                // Checked for this app's own pid and uid.
                held = context.checkPermission(name, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            }
            if (!held) return false;
        }
        return true;
    }
}
