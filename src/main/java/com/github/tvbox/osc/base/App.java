/*
 * Application entry point. It publishes the static instance, initializes Hawk, and installs a
 * default uncaught-exception handler. That handler writes a crash report and then passes the
 * exception to any handler that was installed before.
 */
package com.github.tvbox.osc.base;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 应用入口：初始化 Hawk，记录未捕获的崩溃供诊断页查看。 */
public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because RunLog, ServerClient and DoubanSource reach the files directory and
        // resources through it.
        instance = this;
        Hawk.init(this).build();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            recordCrash(thread, e);
            // Chaining to the earlier handler keeps the platform's normal crash handling after the
            // report is written.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    /** 把时间、线程与堆栈写入 last_crash.txt，并创建 pending_crash 标记。 */
    public final void recordCrash(Thread thread, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + "  线程: " + thread.getName() + "\n" + sw;
            // Opened without append, so only the latest crash is kept.
            FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), "last_crash.txt"), false);
            try { fos.write(text.getBytes(StandardCharsets.UTF_8)); } finally { fos.close(); }
            // The diagnostics test expects this marker to be gone once DebugActivity has opened.
            new File(getFilesDir(), "pending_crash").createNewFile();
        } catch (Throwable ignored) {
        }
    }
}
