/*
 * Robolectric tests for the diagnostics page and crash recording. The first test seeds a crash and
 * log lines, opens the page, and checks the device, crash and log text. It then grows the log to
 * force tail truncation, copies the report to the clipboard, and clears everything. The second
 * test checks that an uncaught exception on a plain thread leaves a crash file and a pending
 * marker.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.base.InfoLog;
import androidx.base.RunLog;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.ui.activity.DebugActivity;
import com.youyouzi.tv.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 诊断页: 崩溃记录、日志末尾、复制与清空; App 记录线程上的未捕获异常。 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void showsCrashAndLogTailThenCopiesAndClears() throws Exception {
        // The worker's uncaught exception goes through App's handler and writes last_crash.txt and
        // pending_crash before the page opens.
        crashOnAThread();
        InfoLog.log("第一行\n第二行");
        RunLog.error("加载失败", new IllegalArgumentException("bad"));
        DebugActivity page = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Opening the page consumes the pending marker.
        assertFalse(new File(App.instance.getFilesDir(), "pending_crash").exists());
        assertTrue(page.deviceText.getText().toString().contains("包名: com.youyouzi.tv"));
        assertTrue(page.crashText.getText().toString().contains("IllegalStateException: boom"));
        String log = page.logText.getText().toString();
        // RunLog stores the newline as a literal \n, and the page is expected to show it as a real
        // line break again.
        assertTrue(log.contains(" I 第一行\n第二行\n"));
        assertTrue(log.contains(" E 加载失败\njava.lang.IllegalArgumentException: bad"));

        while (RunLog.file().length() <= 6000) InfoLog.log("填充日志 0123456789 0123456789 0123456789");
        // Once the log passes 6000 bytes, the page shows only its tail behind a notice, so the
        // first entry drops out while the last remains.
        InfoLog.log("最后一条");
        page.loadReport();
        log = page.logText.getText().toString();
        assertTrue(log.startsWith("…(省略前面内容)\n"));
        assertFalse(log.contains("第一行"));
        assertTrue(log.contains("最后一条"));

        page.findViewById(R.id.tvDebugCopy).performClick();
        ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the built report on the clipboard.
        assertEquals(page.reportBuilder.toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.tvDebugClear).performClick();
        // Clearing deletes both files and resets both texts to their placeholders.
        assertFalse(RunLog.file().exists());
        assertFalse(new File(App.instance.getFilesDir(), "last_crash.txt").exists());
        assertEquals("(最近没有崩溃记录)", page.crashText.getText().toString());
        assertEquals("(暂无日志)", page.logText.getText().toString());
    }

    @Test
    public void uncaughtExceptionOnAThreadIsRecorded() throws Exception {
        crashOnAThread();
        String crash = new String(Files.readAllBytes(new File(App.instance.getFilesDir(), "last_crash.txt").toPath()), "UTF-8");
        assertTrue(crash.contains("线程: worker"));
        assertTrue(crash.contains("IllegalStateException: boom"));
        assertTrue(new File(App.instance.getFilesDir(), "pending_crash").exists());
    }

    static void crashOnAThread() throws InterruptedException {
        // The thread is named so the report's thread line can be checked.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        // join waits for the handler to finish writing before the assertions read the files.
        t.join();
    }
}
