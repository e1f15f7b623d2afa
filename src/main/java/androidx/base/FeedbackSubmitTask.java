/*
 * Posts the feedback text with the token and device ID on a worker thread. On the main looper it
 * clears the submitting flag, restores the button, and shows the server's msg or a fallback. On
 * success it also empties the input and starts a FeedbackLoadTask thread to refresh the list.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.github.tvbox.osc.ui.activity.FeedbackActivity;

import org.json.JSONObject;

/** 后台提交反馈，主线程显示结果，成功后清空输入并刷新列表。 */
public final class FeedbackSubmitTask implements Runnable {
    public final FeedbackActivity activity;
    public final String content;

    public FeedbackSubmitTask(FeedbackActivity activity, String content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void run() {
        // Null means no reply, an empty body or unparsable JSON, and each of these is shown as a
        // failure.
        JSONObject resp = null;
        try {
            JSONObject body = new JSONObject();
            body.put("content", content);
            body.put("token", ServerClient.userToken());
            body.put("device_id", ServerClient.deviceId());
            String r = ServerClient.post("/api/tv/feedback", body);
            if (!TextUtils.isEmpty(r)) resp = new JSONObject(r);
        } catch (Throwable ignored) {
        }
        final JSONObject result = resp;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) return;
            // Reset before branching, so either outcome allows another submission.
            activity.submitting = false;
            activity.submitButton.setText("提交反馈");
            String msg = result == null ? "" : result.optString("msg", "");
            if (result != null && result.optInt("code", -1) == 0) {
                activity.showMessage(TextUtils.isEmpty(msg) ? "提交成功" : msg, false);
                activity.contentInput.setText("");
                // The reload fetches on its own thread and posts its result back later, not within
                // this callback.
                new Thread(new FeedbackLoadTask(activity), "tv-feedback-load").start();
            } else {
                activity.showMessage(TextUtils.isEmpty(msg) ? "提交失败,请稍后重试" : msg, true);
            }
        });
    }
}
