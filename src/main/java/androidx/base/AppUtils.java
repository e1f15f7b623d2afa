/*
 * Makes sure the per-request device ID exists before the first request.
 */
package androidx.base;

import android.content.Context;

/** 首次请求前的预初始化。 */
public final class AppUtils {
    /** 确保每个请求都带的设备 ID 已生成。 */
    public static void prepare(Context context) {
        ServerClient.deviceId();
    }
}
