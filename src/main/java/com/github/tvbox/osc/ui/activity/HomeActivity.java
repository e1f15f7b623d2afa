/*
 * Home page that wires five entries to their pages and starts focus on the login entry.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.Intent;

import com.github.tvbox.osc.base.BaseActivity;
import com.youyouzi.tv.R;

/** 主页：登录、公告、反馈、诊断与「更多」片单的入口。 */
public class HomeActivity extends BaseActivity {

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_home;
    }

    @Override
    public final void init() {
        open(R.id.tvHomeLogin, new Intent(this, TvLoginActivity.class));
        open(R.id.tvHomeNotice, new Intent(this, NoticeActivity.class));
        open(R.id.tvHomeFeedback, new Intent(this, FeedbackActivity.class));
        open(R.id.tvHomeDebug, new Intent(this, DebugActivity.class));
        // The "more" page is told to use the filter kind.
        open(R.id.tvHomeMore, new Intent(this, DoubanMoreActivity.class).putExtra("kind", "filter"));
        findViewById(R.id.tvHomeLogin).requestFocus();
    }

    public final void open(int id, Intent intent) {
        // Each click starts a new instance of the intent's page.
        findViewById(id).setOnClickListener(v -> startActivity(intent));
    }
}
