/*
 * Fetches one page of list items on a worker thread and hands them to a PageCallback on the main
 * looper. The address comes from DoubanSource.url. Items are read from subject_collection_items
 * when that key is present, and from items otherwise. Any failure is logged and becomes onError
 * with a fixed message instead of onPage.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 后台拉取一页片单，结果回到主线程交给回调。 */
public final class DoubanPageTask implements Runnable {
    public final DoubanSource.Request spec;
    public final int page;
    public final DoubanSource.PageCallback callback;

    public DoubanPageTask(DoubanSource.Request spec, int page, DoubanSource.PageCallback callback) {
        this.spec = spec;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public void run() {
        final ArrayList<JSONObject> items = new ArrayList<>();
        boolean last = true;
        String error = null;
        try {
            String body = ServerClient.http("GET", DoubanSource.url(spec, page), null);
            // http returns null for non-2xx replies and I/O errors, so this routes those cases
            // into the error path.
            if (body == null) throw new IOException("no response");
            JSONObject root = new JSONObject(body);
            JSONArray arr = root.optJSONArray(root.has("subject_collection_items") ? "subject_collection_items" : "items");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                // Non-object entries are skipped, so a page can hold fewer items than the array
                // length.
                if (arr.optJSONObject(i) != null) items.add(arr.optJSONObject(i));
            }
            // A short page ends paging, and so does reaching total. For example, page 2 with total
            // 36 gives (2+1)*12 = 36 >= 36, which is last. A missing total counts as
            // Integer.MAX_VALUE, so only a short page can end it.
            last = items.size() < DoubanSource.PAGE_SIZE || (page + 1) * DoubanSource.PAGE_SIZE >= root.optInt("total", Integer.MAX_VALUE);
        } catch (Throwable e) {
            RunLog.error("DMORE load err", e);
            error = "加载失败,请稍后重试";
        }
        final boolean finalLast = last;
        final String finalError = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (finalError != null) callback.onError(finalError);
            else callback.onPage(items, finalLast);
        });
    }
}
