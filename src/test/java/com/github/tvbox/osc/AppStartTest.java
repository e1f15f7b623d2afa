/*
 * Robolectric test that follows the launcher intent from the splash to the home page, then clicks
 * each home entry. It checks that each entry starts the expected page and that that page can be
 * set up.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.github.tvbox.osc.ui.activity.DebugActivity;
import com.github.tvbox.osc.ui.activity.DoubanMoreActivity;
import com.github.tvbox.osc.ui.activity.FeedbackActivity;
import com.github.tvbox.osc.ui.activity.HomeActivity;
import com.github.tvbox.osc.ui.activity.NoticeActivity;
import com.github.tvbox.osc.ui.activity.SplashActivity;
import com.github.tvbox.osc.ui.activity.TvLoginActivity;
import com.youyouzi.tv.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** 启动: 桌面图标 → 闪屏 → 1.2 秒后主页, 主页每个入口打开对应页面。 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {

    @Test
    public void launcherReachesHomeAndEveryEntryOpensItsPage() {
        // Registers an external storage directory in the shadow environment before any page
        // starts.
        ShadowEnvironment.addExternalDir("sdcard");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // At 1100 ms nothing has started yet, and after 100 ms more (1200 in all) home must start.
        // Together these pin the splash delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The splash is expected to finish itself when it hands over to home.
        assertTrue(splash.isFinishing());

        HomeActivity page = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        int[] ids = {R.id.tvHomeLogin, R.id.tvHomeNotice, R.id.tvHomeFeedback, R.id.tvHomeDebug, R.id.tvHomeMore};
        Class<?>[] pages = {TvLoginActivity.class, NoticeActivity.class, FeedbackActivity.class, DebugActivity.class, DoubanMoreActivity.class};
        Intent next = null;
        for (int i = 0; i < ids.length; i++) {
            page.findViewById(ids[i]).performClick();
            next = shadowOf(page).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            // Each target page is also built and set up, so its own init runs against the real
            // layout.
            Robolectric.buildActivity(pages[i].asSubclass(android.app.Activity.class), next).setup();
        }
        // next is now the last entry's intent, the "more" page, which must carry kind filter.
        assertEquals("filter", next.getStringExtra("kind"));
    }
}
