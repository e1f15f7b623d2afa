package com.github.tvbox.osc.ui.activity;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.base.DoubanSource;

import com.youyouzi.tv.R;

import java.util.ArrayList;

import org.json.JSONObject;

import me.jessyan.autosize.utils.AutoSizeUtils;

/** 片单拉取任务的回调, 持有所属页面。 */
public final class DoubanMoreActivity$DataCallback implements DoubanSource.PageCallback {
    /**
     * A new callback is made for each page request.
     */
    public final DoubanMoreActivity activity;

    public DoubanMoreActivity$DataCallback(DoubanMoreActivity activity) {
        this.activity = activity;
    }

    /** 把一页条目追加为四列卡片, 提示行保持在网格末尾。 */
    @Override
    public void onPage(ArrayList<JSONObject> items, boolean last) {
        DoubanMoreActivity a = activity;
        if (a.isDestroyed()) return;
        for (JSONObject item : items) {
            if (a.currentRow == null || a.chipCount >= 4) {
                a.currentRow = new LinearLayout(a);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = a.itemCount > 0 ? a.gap : 0;
                int at = a.loadingView == null ? a.gridLayout.getChildCount() : a.gridLayout.indexOfChild(a.loadingView);
                a.gridLayout.addView(a.currentRow, at, rowLp);
                a.chipCount = 0;
            }
            JSONObject rating = item.optJSONObject("rating");
            double score = rating == null ? 0 : rating.optDouble("value", 0);
            TextView card = new TextView(a);
            card.setText(DoubanMoreActivity.stripHtml(item.optString("title", "")) + (score > 0 ? "  " + score : "")
                    + "\n" + DoubanMoreActivity.stripHtml(item.optString("card_subtitle", "")));
            card.setTextColor(0xFFFFFFFF);
            card.setGravity(Gravity.BOTTOM);
            int pad = AutoSizeUtils.mm2px(a, 12);
            card.setPadding(pad, pad, pad, pad);
            card.setFocusable(true);
            card.setBackgroundResource(R.drawable.bg_button);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.itemWidth, a.posterHeight);
            if (a.chipCount > 0) lp.leftMargin = a.gap;
            a.currentRow.addView(card, lp);
            a.chipViews.add(card);
            a.chipCount++;
            a.itemCount++;
            a.resultItems.add(item);
        }
        a.pageIndex++;
        a.loading = false;
        a.loadDone = last;
        if (a.resultItems.isEmpty()) {
            a.showStatus("暂无内容");
            return;
        }
        a.statusView.setVisibility(View.GONE);
        a.showGridMessage(last ? "没有更多了" : "");
    }

    /** 首页失败显示在状态文字, 之后的页显示在网格末尾。 */
    @Override
    public void onError(String msg) {
        DoubanMoreActivity a = activity;
        if (a.isDestroyed()) return;
        a.loading = false;
        if (a.resultItems.isEmpty()) a.showStatus(msg);
        else a.showGridMessage(msg);
    }
}
