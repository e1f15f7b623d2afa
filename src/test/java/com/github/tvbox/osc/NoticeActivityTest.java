/*
 * Checks NoticeActivity against the local app server. On a first visit all three notices are
 * listed as unread and reported as read (readCount 3), and a second visit finds none unread.
 * Moving focus to a row switches the detail pane. With no notices the page shows its empty hint
 * and a count of 0.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.github.tvbox.osc.ui.activity.NoticeActivity;
import com.youyouzi.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 公告: 列表、两次进入的未读标记、聚焦切换详情; 无公告时的空提示。 */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest extends StandInTest {

    @Test
    public void listsNoticesMarksUnreadOnceAndShowsTheFocusedOne() {
        NoticeActivity first = open(3);
        assertEquals(3, first.readCount);
        assertRow(first, 0, "新版本上线", "· 未读", View.VISIBLE);
        assertRow(first, 2, "欢迎使用", "· 未读", View.VISIBLE);
        assertEquals("新版本上线", first.titleView.getText().toString());
        assertEquals(View.GONE, first.emptyView.getVisibility());

        // Focus alone, with no click, swaps the title and content to that notice.
        first.recyclerView.getChildAt(1).requestFocus();
        assertEquals("服务维护通知", first.titleView.getText().toString());
        assertTrue(first.contentView.getText().toString().startsWith("11月20日凌晨2点"));

        // The second visit shares the server state from the first, so nothing is newly read and
        // the unread dot is hidden.
        NoticeActivity second = open(3);
        assertEquals(0, second.readCount);
        assertRow(second, 0, "新版本上线", "· 已读", View.GONE);
    }

    @Test
    public void noNoticesShowsTheEmptyHint() {
        while (server.notices.length() > 0) server.notices.remove(0);
        NoticeActivity page = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        waitFor(() -> page.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("共 0 条", page.countView.getText().toString());
    }

    /**
     * Waits until the list has laid out the expected number of rows, not for a loading flag.
     */
    NoticeActivity open(int rows) {
        NoticeActivity page = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        waitFor(() -> page.recyclerView.getChildCount() == rows);
        return page;
    }

    /**
     * Checks a row's title, that its time text ends with the read or unread mark, and the
     * visibility of its dot.
     */
    static void assertRow(NoticeActivity page, int index, String title, String mark, int dot) {
        View row = page.recyclerView.getChildAt(index);
        assertEquals(title, ((TextView) row.findViewById(R.id.tvNoticeItemTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvNoticeItemTime)).getText().toString().endsWith(mark));
        assertEquals(dot, row.findViewById(R.id.ivNoticeItemDot).getVisibility());
    }
}
