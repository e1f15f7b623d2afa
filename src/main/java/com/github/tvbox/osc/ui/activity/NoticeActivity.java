/*
 * Shows a vertical list of notices with the selected notice's title, time and body beside it. init
 * wires the views, hides the empty placeholder and starts NoticeLoadTask with this activity on a
 * background thread. items is both the list NoticeAdapter renders and the list showItem reads by
 * index. The first two item callbacks of the list call showItem for the reported position.
 * NoticeAdapter is an inner class, so each bind reads the activity's current readCount to style
 * the row as read or unread.
 */
package com.github.tvbox.osc.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.base.ItemAdapter;
import androidx.base.ItemViewHolder;
import androidx.base.NoticeLoadTask;

import com.github.tvbox.osc.base.BaseActivity;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager;
import com.youyouzi.tv.R;

import java.util.ArrayList;

import org.json.JSONObject;

/** 公告：左侧列表，右侧显示选中公告的详情。 */
public class NoticeActivity extends BaseActivity {

    public TvRecyclerView recyclerView;
    public TextView titleView;
    public TextView timeView;
    public TextView contentView;
    public TextView countView;
    public TextView emptyView;

    public NoticeAdapter adapter;
    public final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Rows at positions below this count get unread styling; at the starting value of 0 every row
     * renders as read.
     */
    public int readCount = 0;
    public static final int DEFAULT_INDEX = 0;

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_notice;
    }

    @Override
    public final void init() {
        findViewById(R.id.tvNoticeBack).setOnClickListener(v -> finish());
        titleView = findViewById(R.id.tvNoticeDetailTitle);
        timeView = findViewById(R.id.tvNoticeDetailTime);
        contentView = findViewById(R.id.tvNoticeDetailContent);
        countView = findViewById(R.id.tvNoticeCount);
        emptyView = findViewById(R.id.tvNoticeEmpty);

        recyclerView = findViewById(R.id.rvNoticeList);
        recyclerView.setLayoutManager(new V7LinearLayoutManager(this, V7LinearLayoutManager.VERTICAL));
        adapter = new NoticeAdapter(items);
        recyclerView.setAdapter(adapter);

        // The first two callbacks both fill the detail pane from the item at the reported
        // position; the third does nothing.
        recyclerView.setOnItemListener(new TvRecyclerView.e() {
            @Override public void a(View itemView, int position) { showItem(NoticeActivity.this, position); }
            @Override public void b(View itemView, int position) { showItem(NoticeActivity.this, position); }
            @Override public void c(View itemView, int position) { }
        });
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        // 后台加载公告列表
        new Thread(new NoticeLoadTask(this), "tv-notice-load").start();
    }

    /**
     * Static and given the activity explicitly. An out-of-range index, including any position
     * while items is still empty, returns without touching the detail views.
     */
    public static void showItem(NoticeActivity activity, int index) {
        if (index < 0 || index >= activity.items.size()) return;
        JSONObject n = activity.items.get(index);
        String title = n.optString("title", "");
        String content = n.optString("content", "");
        // Missing, empty or JSON-null content falls back to summary; for example,
        // {"content":null,"summary":"x"} displays x in the detail pane.
        if (content == null || content.isEmpty() || "null".equals(content)) {
            content = n.optString("summary", "");
        }
        activity.titleView.setText(title);
        activity.timeView.setText(n.optString("created_at", ""));
        activity.contentView.setText(content != null ? content : "");
    }

    /**
     * Non-static, so bind can read readCount from the enclosing activity without it being passed
     * in.
     */
    public final class NoticeAdapter extends ItemAdapter {
        public NoticeAdapter(ArrayList<JSONObject> data) {
            super(R.layout.item_notice, data);
        }

        @Override
        public final void bind(ItemViewHolder holder, Object item) {
            JSONObject notice = (JSONObject) item;
            // 位置小于 readCount 的条目显示为未读
            boolean unread = holder.getLayoutPosition() < readCount;
            TextView itemTitle = (TextView) holder.getView(R.id.tvNoticeItemTitle);
            itemTitle.setText(notice.optString("title", ""));
            itemTitle.setTextColor(unread ? 0xFFFFFFFF : 0xB3FFFFFF);
            holder.setText(R.id.tvNoticeItemTime,
                    notice.optString("created_at", "") + (unread ? " · 未读" : " · 已读"));
            // The dot shows only on unread rows and is removed from the layout otherwise.
            holder.getView(R.id.ivNoticeItemDot).setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }
}
