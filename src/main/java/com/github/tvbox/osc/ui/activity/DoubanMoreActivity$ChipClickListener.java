package com.github.tvbox.osc.ui.activity;

import android.view.View;

/**
 * 芯片点击：已选中时忽略，否则回调该芯片的值。
 */
public final class DoubanMoreActivity$ChipClickListener implements View.OnClickListener {
    public final DoubanMoreActivity.ChipListener listener;
    public final String value;

    public DoubanMoreActivity$ChipClickListener(DoubanMoreActivity.ChipListener l, String v) {
        this.listener = l;
        this.value = v;
    }

    @Override
    public final void onClick(View v) {
        // The selected chip is not reported again, so clicking it never reloads the list.
        if (v.isSelected()) return;
        listener.onSelected(value);
    }
}
