/*
 * Clips all child drawing to a rounded rectangle by wrapping FrameLayout's child dispatch in a
 * clip path; in circular mode the radius is half the shorter side, giving a circle or a pill
 * shape. Every constructor sets a 12 dp radius first, the XML attributes read afterwards may
 * override it, and setRadiusDp changes it at runtime.
 */
package com.github.tvbox.osc.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.github.tvbox.osc.R;

/**
 * 圆角裁剪容器：在 dispatchDraw 中给子 View 套圆角矩形裁剪路径。
 */
public class RoundedFrameLayout extends FrameLayout {

    /**
     * Corner radius in pixels, used only when circular is false.
     */
    public float radius;
    public boolean circular;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundedFrameLayout(Context context) {
        super(context);
        radius = dpToPx(12);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = dpToPx(12);
        readAttributes(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = dpToPx(12);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        // Any failure while reading attributes is swallowed, keeping whatever values were already
        // set.
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout);
            radius = a.getDimension(R.styleable.RoundedFrameLayout_radius, radius);
            circular = a.getBoolean(R.styleable.RoundedFrameLayout_circular, false);
            a.recycle();
        } catch (Throwable ignored) {
        }
    }

    public void setRadiusDp(float dp) {
        this.radius = dpToPx(dp);
        invalidate();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // For example, a 120x80 circular layout clips with radius 40.
        float clipRadius = circular ? Math.min(getWidth(), getHeight()) / 2f : radius;
        // A zero radius or an unsized view needs no clip, so children draw unclipped.
        if (clipRadius <= 0f || getWidth() <= 0 || getHeight() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, clipRadius, clipRadius, Path.Direction.CW);
        // restoreToCount with the saved count removes the clip along with any extra saves made
        // during child drawing.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
