/*
 * Collects a feedback message and lists earlier feedback in a horizontal row that renders the
 * items list. init wires the views, then starts FeedbackLoadTask with this activity on a
 * background thread. Tapping submit trims the input and rejects blank text through showMessage.
 * Otherwise it marks the screen as submitting and starts FeedbackSubmitTask with the text on its
 * own thread.
 */
package com.github.tvbox.osc.ui.activity;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.base.FeedbackLoadTask;
import androidx.base.FeedbackSubmitTask;

import com.github.tvbox.osc.base.BaseActivity;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager;
import com.youyouzi.tv.R;

import java.util.ArrayList;

import org.json.JSONObject;

/** 客户反馈：提交反馈内容，下方展示已提交的反馈与管理员回复。 */
public class FeedbackActivity extends BaseActivity {

    public EditText contentInput;
    public TextView submitButton;
    public TextView messageView;
    public TextView emptyView;
    public TvRecyclerView recyclerView;
    public FeedbackAdapter adapter;
    /**
     * The list passed to FeedbackAdapter when it is built; rows are drawn from these JSON objects.
     */
    public final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * While true, further taps on submit return at once, so one tap starts at most one submit
     * thread.
     */
    public boolean submitting = false;

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_feedback;
    }

    @Override
    public final void init() {
        findViewById(R.id.tvFbBack).setOnClickListener(v -> finish());
        contentInput = findViewById(R.id.etFbContent);
        submitButton = findViewById(R.id.btnFbSubmit);
        messageView = findViewById(R.id.tvFbMsg);
        emptyView = findViewById(R.id.tvFbEmpty);
        recyclerView = findViewById(R.id.rvFbList);
        recyclerView.setLayoutManager(new V7LinearLayoutManager(this, V7LinearLayoutManager.HORIZONTAL));
        adapter = new FeedbackAdapter(items);
        recyclerView.setAdapter(adapter);

        submitButton.setOnClickListener(v -> {
            if (submitting) return;
            // A missing input view or null text counts as empty, so the blank check below rejects
            // it.
            String content = (contentInput != null && contentInput.getText() != null) ? contentInput.getText().toString().trim() : "";
            if (TextUtils.isEmpty(content)) {
                showMessage("请先填写反馈内容", true);
                return;
            }
            // The flag is set before the label change and thread start, so a second tap arriving
            // now is already ignored.
            submitting = true;
            submitButton.setText("提交中…");
            new Thread(new FeedbackSubmitTask(this, content), "tv-feedback").start();
        });

        // 后台加载反馈列表
        new Thread(new FeedbackLoadTask(this), "tv-feedback-load").start();
    }

    /**
     * A null msg shows as empty text, and error chooses the error colour over the success colour.
     * If the message view was not found, the call does nothing.
     */
    public final void showMessage(String msg, boolean error) {
        if (messageView == null) return;
        messageView.setText(msg == null ? "" : msg);
        messageView.setTextColor(error ? 0xFFFF6B6B : 0xFF37C871);
    }
}
