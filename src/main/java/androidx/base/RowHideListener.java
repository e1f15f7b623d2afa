/*
 * Hides a header row once its collapse animation ends, based on the activity's headerState.
 */
package androidx.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.github.tvbox.osc.ui.activity.DoubanMoreActivity;

/** 折叠动画结束时隐藏该行; 若期间头部已改为显示(动画被取消)则不隐藏。 */
public final class RowHideListener extends AnimatorListenerAdapter {
    public final DoubanMoreActivity activity;
    public final View row;

    public RowHideListener(DoubanMoreActivity activity, View row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also fires after a cancel, so the state read here, not the animation,
        // decides whether to hide.
        if (activity.headerState == 1) row.setVisibility(View.GONE);
    }
}
