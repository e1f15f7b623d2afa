/*
 * Exercises FeedbackActivity against the local app server. Blank input is refused on the page,
 * accepted posts are added to the list and clear the input, and text over 500 characters is
 * refused by the server while the input is kept. A reply posted through the admin endpoint then
 * appears on a freshly opened page, which lists the newest item first.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.base.ServerClient;

import com.github.tvbox.osc.ui.activity.FeedbackActivity;
import com.youyouzi.tv.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 反馈: 空内容拦截、提交、列表与管理员回复、服务端拒绝。 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends StandInTest {

    @Test
    public void submitsListsRepliesAndShowsRefusals() throws Exception {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The page first loads an empty list and shows its empty view.
        waitFor(() -> page.emptyView.getVisibility() == View.VISIBLE);

        // Whitespace-only content counts as empty; the red error colour is shown and no submit is
        // left in progress.
        submit(page, "   ");
        assertEquals("请先填写反馈内容", page.messageView.getText().toString());
        assertEquals(0xFFFF6B6B, page.messageView.getCurrentTextColor());
        assertFalse(page.submitting);

        // A successful post shows the green thanks message, clears the input and grows the list to
        // one item.
        submit(page, "播放卡顿");
        waitFor(() -> page.items.size() == 1);
        assertEquals("提交成功,感谢反馈", page.messageView.getText().toString());
        assertEquals(0xFF37C871, page.messageView.getCurrentTextColor());
        assertEquals("", page.contentInput.getText().toString());
        submit(page, "希望增加收藏");
        waitFor(() -> page.items.size() == 2);

        // 501 copies of one character, one more than the limit.
        String tooLong = new String(new char[501]).replace('\0', '字');
        submit(page, tooLong);
        // The server's refusal ends the submit: the error is red, the button label is restored and
        // the typed text is kept.
        waitFor(() -> !page.submitting);
        assertEquals("反馈内容不能超过500字", page.messageView.getText().toString());
        assertEquals(0xFFFF6B6B, page.messageView.getCurrentTextColor());
        assertEquals("提交反馈", page.submitButton.getText().toString());
        assertEquals(tooLong, page.contentInput.getText().toString());

        // Id 1 is the first submission, so the reply lands on the older item.
        ServerClient.post("/api/admin/feedback/reply", new JSONObject().put("id", 1).put("reply", "已修复"));
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        waitFor(() -> again.recyclerView.getChildCount() == 2);
        // Newest first: child 0 is the second post, still pending with its reply line hidden, and
        // child 1 is the replied one.
        View newest = again.recyclerView.getChildAt(0), oldest = again.recyclerView.getChildAt(1);
        assertEquals("希望增加收藏", text(newest, R.id.tvFbItemContent));
        assertEquals("待回复", text(newest, R.id.tvFbItemBadge));
        assertEquals(View.GONE, newest.findViewById(R.id.tvFbItemReply).getVisibility());
        assertEquals("已回复", text(oldest, R.id.tvFbItemBadge));
        // The reply line embeds the replied_at time the server returned, so that value is read
        // back from the loaded item.
        String repliedAt = again.items.get(1).getString("replied_at");
        assertEquals("管理员回复(" + repliedAt + "):已修复", text(oldest, R.id.tvFbItemReply));
    }

    static void submit(FeedbackActivity page, String content) {
        page.contentInput.setText(content);
        page.submitButton.performClick();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
