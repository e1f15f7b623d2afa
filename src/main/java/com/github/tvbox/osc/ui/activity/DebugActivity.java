/*
 * Builds a plain-text diagnostic report from the device's build data, the saved last-crash file
 * and the end of the run log. Each part is shown in its own TextView, and the joined text is kept
 * in reportBuilder for the copy button. init binds the views and buttons, deletes the
 * pending_crash marker and then calls loadReport. The clear button deletes the crash files and the
 * log, then calls loadReport again, so the screen and reportBuilder both show the emptied state.
 * loadReport writes to the three TextViews directly, so it must run after they are bound.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.base.RunLog;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.base.BaseActivity;
import com.youyouzi.tv.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * 报错反馈页：展示最近一次崩溃、运行日志和设备信息，可一键复制。
 */
public class DebugActivity extends BaseActivity {

    public TextView deviceText, crashText, logText;
    /**
     * Rebuilt on every loadReport call and read by the copy button, so it always matches what was
     * last put on screen.
     */
    public final StringBuilder reportBuilder = new StringBuilder();

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_debug;
    }

    @Override
    public final void init() {
        deviceText = findViewById(R.id.tvDebugDevice);
        crashText = findViewById(R.id.tvDebugCrash);
        logText = findViewById(R.id.tvDebugLog);

        View back = findViewById(R.id.tvDebugBack);
        if (back != null) back.setOnClickListener(v -> finish());

        View copy = findViewById(R.id.tvDebugCopy);
        // Any failure here, including a clipboard service that cannot be obtained, is caught and
        // reported with a short failure toast instead of ending the activity.
        if (copy != null) copy.setOnClickListener(v -> {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("柚子TV报错", reportBuilder.toString()));
                Toast.makeText(this, "已复制,粘贴发给我们即可", Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
            }
        });

        View clear = findViewById(R.id.tvDebugClear);
        if (clear != null) clear.setOnClickListener(v -> {
            // Each delete has its own try, so one failure does not stop the others. loadReport
            // then shows the placeholder texts for the files that are gone.
            try { new File(App.instance.getFilesDir(), "last_crash.txt").delete(); } catch (Throwable ignored) {}
            try { new File(App.instance.getFilesDir(), "pending_crash").delete(); } catch (Throwable ignored) {}
            try { File f = RunLog.file(); if (f.exists()) f.delete(); } catch (Throwable ignored) {}
            loadReport();
            Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
        });

        // 进入诊断页时清除待报崩溃标记
        try { new File(App.instance.getFilesDir(), "pending_crash").delete(); } catch (Throwable ignored) {}

        loadReport();
    }

    public final void loadReport() {
        // ---- 设备 ----
        StringBuilder d = new StringBuilder();
        d.append("机型: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        d.append("设备: ").append(Build.DEVICE).append("  (产品 ").append(Build.PRODUCT).append(")\n");
        d.append("系统: Android ").append(Build.VERSION.RELEASE).append("  /  SDK ").append(Build.VERSION.SDK_INT).append("\n");
        try {
            // SUPPORTED_ABIS is indexed directly; if that throws, only the CPU line is left out.
            d.append("CPU: ").append(Build.SUPPORTED_ABIS[0]).append("\n");
        } catch (Throwable ignored) {}
        try {
            // If the package lookup fails, the whole App line is skipped rather than printed half
            // filled.
            String vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            d.append("App: ").append(vn)
                    .append("  (").append(vc).append(")\n");
        } catch (Throwable ignored) {}
        d.append("包名: ").append(getPackageName()).append("\n");
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            d.append("屏幕: ").append(dm.widthPixels).append(" x ").append(dm.heightPixels)
                    .append("  dpi ").append(dm.densityDpi).append("\n");
        } catch (Throwable ignored) {}
        String deviceInfo = d.toString();

        // ---- 最近一次崩溃记录 ----
        String lastCrash = "";
        try {
            File cf = new File(App.instance.getFilesDir(), "last_crash.txt");
            if (cf.exists() && cf.length() > 0) {
                // The file is read with a single read call into a buffer sized to its length, and
                // only the n bytes returned are decoded. Math.max turns an end-of-stream result of
                // -1 into an empty string.
                byte[] buf = new byte[(int) cf.length()];
                FileInputStream fis = new FileInputStream(cf);
                int n = fis.read(buf);
                fis.close();
                lastCrash = new String(buf, 0, Math.max(0, n), "UTF-8");
            }
        } catch (Throwable ignored) {}
        // A missing, empty or whitespace-only crash file falls back to the no-crash placeholder.
        if (lastCrash.trim().isEmpty()) lastCrash = "(最近没有崩溃记录)";

        // ---- 运行日志(只取最后 6000 字节) ----
        String logTail = "";
        try {
            File f = RunLog.file();
            if (!f.exists()) {
                logTail = "(暂无日志)";
            } else {
                long len = f.length();
                // Keeps only the last 6000 bytes. For a 10000-byte log, start is 4000 and 6000
                // bytes are read; for a 2500-byte log, start is 0 and the whole file is read.
                long start = Math.max(0, len - 6000);
                FileInputStream fis = new FileInputStream(f);
                if (start > 0) fis.skip(start);
                byte[] buf = new byte[(int) (len - start)];
                int n = fis.read(buf);
                fis.close();
                logTail = new String(buf, 0, Math.max(0, n), "UTF-8");
                // 把字面量 "\n" 还原成真换行
                logTail = logTail.replace("\\n", "\n");
                // The omission marker is added only when bytes at the front were skipped.
                if (start > 0) logTail = "…(省略前面内容)\n" + logTail;
            }
        } catch (Throwable e) {
            // Any read error replaces the whole log section with the failure text, including text
            // already read.
            logTail = "(日志读取失败)";
        }

        deviceText.setText(deviceInfo);
        crashText.setText(lastCrash);
        logText.setText(logTail);

        // ---- 拼完整报告文本(用于一键复制) ----
        reportBuilder.setLength(0);
        // reportBuilder was emptied just before, so repeated calls after clearing never append to
        // an older report. The sections follow the same order as on screen.
        reportBuilder.append("===== 柚子TV 报错反馈 =====\n");
        reportBuilder.append(deviceInfo);
        reportBuilder.append("\n----- 最近一次崩溃 -----\n").append(lastCrash).append("\n");
        reportBuilder.append("\n----- 运行日志(末尾) -----\n").append(logTail).append("\n");
    }
}
