/*
 * Appends timestamped, single-line entries to run.log in the app's files directory. error adds a
 * stack trace to the message. append is synchronized so concurrent writers cannot interleave
 * lines, and it swallows any I/O failure.
 */
package androidx.base;

import android.util.Log;

import com.github.tvbox.osc.base.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 运行日志：每条一行写入 files/run.log，条目内换行写成字面量 \n。 */
public final class RunLog {

    /** 运行日志文件。 */
    public static File file() {
        return new File(App.instance.getFilesDir(), "run.log");
    }

    /** 记一条错误。 */
    public static void error(String msg, Throwable e) {
        StringWriter sw = new StringWriter();
        // With a null exception, only the message is logged.
        if (e != null) e.printStackTrace(new PrintWriter(sw));
        Log.e("YYZ", msg, e);
        append("E", msg + (e == null ? "" : "\n" + sw));
    }

    /** 追加一行: 时间 级别 内容。 */
    public static synchronized void append(String level, String text) {
        try {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + " " + String.valueOf(text).trim().replace("\r", "").replace("\n", "\\n") + "\n";
            // Opened in append mode, and reopened for every line.
            FileOutputStream fos = new FileOutputStream(file(), true);
            try { fos.write(line.getBytes(StandardCharsets.UTF_8)); } finally { fos.close(); }
        } catch (Throwable ignored) {
        }
    }
}
