/*
 * Renders one feedback JSON object per row: its content and creation time, an optional admin reply
 * line with the reply time, and a badge marking the item replied or awaiting reply.
 */
package com.github.tvbox.osc.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.base.ItemAdapter;
import androidx.base.ItemViewHolder;

import com.youyouzi.tv.R;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FeedbackAdapter extends ItemAdapter {
    public FeedbackAdapter(ArrayList<JSONObject> data) {
        super(R.layout.item_fb, data);
    }

    @Override
    public final void bind(ItemViewHolder holder, Object item) {
        JSONObject fb = (JSONObject) item;
        String content = fb.optString("content", "");
        String time = fb.optString("created_at", "");
        String reply = fb.optString("reply", "");
        // A JSON null reply comes back from optString as the text "null", so it counts as no
        // reply, just like an empty string.
        boolean hasReply = !TextUtils.isEmpty(reply) && !"null".equals(reply);

        holder.setText(R.id.tvFbItemContent, content);
        holder.setText(R.id.tvFbItemTime, time);

        TextView replyView = (TextView) holder.getView(R.id.tvFbItemReply);
        // Reply text is rewritten only when a reply exists; otherwise the view is hidden below, so
        // text left over from a reused row never shows.
        if (hasReply) {
            String replyTime = fb.optString("replied_at", "");
            replyView.setText("管理员回复" + (TextUtils.isEmpty(replyTime) ? "" : "(" + replyTime + ")") + ":" + reply);
        }
        replyView.setVisibility(hasReply ? View.VISIBLE : View.GONE);

        TextView badge = (TextView) holder.getView(R.id.tvFbItemBadge);
        badge.setText(hasReply ? "已回复" : "待回复");
    }
}
