/*
 * Loads the feedback list for the current token and device on a worker thread and refills the
 * activity's list on the main looper. fetchList is shared with the notice loader. It returns the
 * data array only for a code-0 reply and null otherwise, and the UI treats null as an empty list.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.github.tvbox.osc.ui.activity.FeedbackActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 后台拉取本人(或本设备)的反馈列表。 */
public final class FeedbackLoadTask implements Runnable {
    public final FeedbackActivity activity;

    public FeedbackLoadTask(FeedbackActivity activity) {
        this.activity = activity;
    }

    /** 带 token 与设备 ID 拉取列表，取 data 数组；失败返回 null。 */
    public static JSONArray fetchList(String path) {
        try {
            // Both values are URL-encoded, and an unset token is sent as an empty parameter.
            String body = ServerClient.get(path + "?token=" + ServerClient.encode(ServerClient.userToken()) + "&device_id=" + ServerClient.encode(ServerClient.deviceId()));
            if (TextUtils.isEmpty(body)) return null;
            JSONObject resp = new JSONObject(body);
            // A missing code reads as -1, so the result is null unless the server says 0.
            return resp.optInt("code", -1) == 0 ? resp.optJSONArray("data") : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void run() {
        final JSONArray list = fetchList("/api/tv/feedback");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) return;
            // The list is cleared before the refill, so a failed load shows an empty list and the
            // empty view.
            activity.items.clear();
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.optJSONObject(i) != null) activity.items.add(list.optJSONObject(i));
            }
            activity.adapter.notifyDataSetChanged();
            activity.emptyView.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
