/*
 * Closes the login page, unless it is already destroyed or finishing, so a late run does nothing.
 */
package androidx.base;

import com.github.tvbox.osc.ui.activity.TvLoginActivity;

/** 扫码登录成功后关闭登录页。 */
public final class QrLoginCloseTask implements Runnable {
    public final TvLoginActivity activity;

    public QrLoginCloseTask(TvLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.destroyed && !activity.isFinishing()) activity.finish();
    }
}
