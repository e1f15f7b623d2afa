// 替身: AndroidAutoSize 库无仓库可取, 只补页面调用的 mm2px。
package me.jessyan.autosize.utils;

import android.content.Context;

public final class AutoSizeUtils {
    /** 设计稿宽 1920 个单位。 */
    public static final float DESIGN_WIDTH = 1920f;

    /** 设计稿单位换算成像素: 1920 个单位铺满屏宽。 */
    public static int mm2px(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH + 0.5f);
    }
}
