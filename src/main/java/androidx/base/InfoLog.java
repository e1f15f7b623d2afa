/*
 * Writes an info message to logcat under YYZ and to the run log.
 */
package androidx.base;

import android.util.Log;

/** 运行日志的信息级条目。 */
public final class InfoLog {
    public static void log(String msg) {
        Log.i("YYZ", String.valueOf(msg));
        RunLog.append("I", msg);
    }
}
