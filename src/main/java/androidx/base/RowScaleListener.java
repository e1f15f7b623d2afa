/*
 * Applies an animated fraction to a header row each frame, scaling its stored full height and top
 * margin and setting alpha to the same fraction.
 */
package androidx.base;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

/** 头部行动画帧: 高度、上边距与透明度按进度缩放。 */
public final class RowScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final LinearLayout.LayoutParams lp;
    public final int height;
    public final int topMargin;
    public final View row;

    public RowScaleListener(LinearLayout.LayoutParams lp, int height, int topMargin, View row) {
        this.lp = lp;
        this.height = height;
        this.topMargin = topMargin;
        this.row = row;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values, or this cast fails.
        float f = (Float) animation.getAnimatedValue();
        // For example, height 120 at f 0.5 gives 60. Values are truncated toward zero.
        lp.height = (int) (height * f);
        lp.topMargin = (int) (topMargin * f);
        row.setAlpha(f);
        // Re-applying the params makes the new height and margin take effect in layout.
        row.setLayoutParams(lp);
    }
}
