/*
 * Loads notices through the shared fetchList on a worker thread. On the main looper it refills the
 * list and counts unread entries against the saved timestamp. It then saves the first entry's
 * timestamp, updates the count and empty views, and shows the default item.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.github.tvbox.osc.ui.activity.NoticeActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;

/** 后台拉取公告，主线程刷新列表、未读数与详情。 */
public final class NoticeLoadTask implements Runnable {
    public final NoticeActivity activity;

    public NoticeLoadTask(NoticeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final JSONArray list = FeedbackLoadTask.fetchList("/api/tv/notices");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) return;
            activity.items.clear();
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.optJSONObject(i) != null) activity.items.add(list.optJSONObject(i));
            }
            // 比上次看到的最新一条更新的公告记为未读
            String seen = Hawk.get("notice_seen_at", "");
            int unread = 0;
            for (int i = 0; i < activity.items.size(); i++) {
                // This is a plain string comparison, so it follows time order only when created_at
                // values sort lexically, as with a fixed zero-padded format. An empty seen mark
                // counts every non-empty timestamp.
                if (activity.items.get(i).optString("created_at", "").compareTo(seen) > 0) unread++;
            }
            // readCount receives the unread count computed above.
            activity.readCount = unread;
            // The first entry's timestamp becomes the mark for the next load. An empty list leaves
            // the previous mark in place.
            if (!activity.items.isEmpty()) Hawk.put("notice_seen_at", activity.items.get(0).optString("created_at", ""));
            activity.adapter.notifyDataSetChanged();
            activity.countView.setText("共 " + activity.items.size() + " 条");
            activity.emptyView.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
            NoticeActivity.showItem(activity, NoticeActivity.DEFAULT_INDEX);
        });
    }
}
