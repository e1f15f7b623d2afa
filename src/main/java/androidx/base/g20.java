package androidx.base;

import android.util.Log;

/** 运行日志的信息级条目。 */
public final class g20 {
    public static void a(String msg) {
        Log.i("YYZ", String.valueOf(msg));
        ye0.append("I", msg);
    }
}
