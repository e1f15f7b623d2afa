package com.github.tvbox.osc.ui.activity;

import androidx.base.sg;

/** 片单拉取任务的回调, 持有所属页面。 */
public final class DoubanMoreActivity$DataCallback implements sg.a {
    /**
     * A new callback is made for each page request.
     */
    public final DoubanMoreActivity activity;

    public DoubanMoreActivity$DataCallback(DoubanMoreActivity activity) {
        this.activity = activity;
    }
}
