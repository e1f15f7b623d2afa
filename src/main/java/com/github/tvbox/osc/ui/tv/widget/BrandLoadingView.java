/*
 * Draws an endlessly looping loading indicator whose look depends on an integer mode, read from
 * XML or set later. Mode 2 draws a faint rounded bar with a blue highlight band sweeping left to
 * right. Mode 1 draws a rotating outer arc plus a smaller, fainter inner arc turning the other
 * way, faster. Any other value draws only the outer arc. Attaching records a start time and starts
 * a per-frame invalidate loop that detaching stops, and onDraw turns elapsed time into a 0–1
 * progress over a 1.4 second cycle. One Paint, RectF and Path are reused every frame, so mode 2
 * resets the shader and style it changes.
 */
package com.github.tvbox.osc.ui.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.github.tvbox.osc.R;

/**
 * 品牌感 Loading 控件：单层扫光弧、双层扫光弧（主弧 + 反向副弧）或圆角进度条扫描。
 */
public class BrandLoadingView extends View {

    /**
     * Starts as a round-capped stroke, which the arc modes rely on; mode 2 switches it to FILL
     * only for its own drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    public final Path clipPath = new Path();
    /**
     * Defaults to 0; onDraw treats only 1 and 2 specially.
     */
    public int mode = 0;
    /**
     * Time origin of the cycle, reset on every attach so the animation restarts from progress 0.
     */
    public long startNanos = 0L;

    /**
     * Re-posts itself after each invalidate, so it runs once per animation frame until
     * onDetachedFromWindow removes it.
     */
    public final Runnable frameTicker = new Runnable() {
        @Override
        public final void run() {
            invalidate();
            postOnAnimation(this);
        }
    };

    public BrandLoadingView(Context context) {
        this(context, null);
    }

    public BrandLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrandLoadingView);
            // Falls back to 0, the single-arc look, when the attribute is absent.
            mode = a.getInt(R.styleable.BrandLoadingView_mode, 0);
            a.recycle();
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        startNanos = System.nanoTime();
        postOnAnimation(frameTicker);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removing the callback is what ends the self-reposting loop started on attach.
        removeCallbacks(frameTicker);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until layout gives the view a real size.
        if (w <= 0 || h <= 0) {
            return;
        }
        long dur = 1400000000L;
        // The modulo wraps elapsed time into one 1.4 s cycle; for example, 2.1 s elapsed leaves
        // 0.7 s, giving progress 0.5.
        long elapsed = (System.nanoTime() - startNanos) % dur;
        float progress = elapsed / (float) dur;

        // 模式 2：圆角进度条，高光段从左向右扫过
        if (mode == 2) {
            float r = h / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(0x22FFFFFF);
            arcBounds.set(0, 0, w, h);
            canvas.drawRoundRect(arcBounds, r, r, paint);
            // 轨道色的 0x22 透明度会调制渐变, 画高光与弧前恢复不透明
            paint.setColor(0xFFFFFFFF);
            // The band is 2.5 bar heights or 36% of the width, whichever is wider; a 200x8 bar
            // gives max(20, 72) = 72 px.
            float segW = Math.max(h * 2.5f, w * 0.36f);
            // xStart moves from -segW to w, so the band enters fully off the left edge and leaves
            // fully past the right; with w=200, segW=72 and progress 0.5 it spans 64 to 136.
            float xStart = -segW + (w + segW) * progress;
            float xEnd = xStart + segW;
            paint.setShader(new LinearGradient(xStart, 0f, xEnd, 0f,
                new int[] { 0x003D8BFF, 0xFF3D8BFF, 0x003D8BFF },
                new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
            clipPath.reset();
            clipPath.addRoundRect(0, 0, w, h, r, r, Path.Direction.CW);
            canvas.save();
            // Clipping to the rounded track keeps the rectangular highlight inside the rounded
            // ends.
            canvas.clipPath(clipPath);
            canvas.drawRect(xStart, 0f, xEnd, h, paint);
            canvas.restore();
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            return;
        }

        // Half the shorter side, with a stroke of 16% of that (at least 2 px) and the radius inset
        // by half a stroke so the stroke stays inside; a 100x100 view gives size 50, stroke 8 and
        // radius 46.
        float size = Math.min(w, h) / 2f;
        float strokeW = Math.max(2f, size * 0.16f);
        float pad = strokeW / 2f;
        float r = size - pad;

        // 模式 1：主弧 + 反向旋转的内层副弧；其它模式只画主弧
        if (mode == 1) {
            // The inner arc sits at 52% of the radius and runs backwards 486 degrees per cycle
            // (1.35 turns). It is shorter, at 220 degrees, and drawn at 55% opacity.
            drawSweepArc(canvas, w / 2f, h / 2f, r, strokeW, progress * 360f, 300f, 0xFF3D8BFF, 1f);
            drawSweepArc(canvas, w / 2f, h / 2f, r * 0.52f, strokeW * 0.8f, -progress * 486f, 220f, 0xFF4D9BFF, 0.55f);
        } else {
            drawSweepArc(canvas, w / 2f, h / 2f, r, strokeW, progress * 360f, 300f, 0xFF3D8BFF, 1f);
        }
    }

    /**
     * The arc fades from fully transparent at its tail to the colour at alphaFactor opacity at its
     * head. Gradient stops are fractions of a turn from angle 0, so the arc is always drawn from 0
     * and the canvas is rotated by startDeg to keep gradient and arc aligned. For a 300-degree
     * sweep the stops are 0, 0.458 and 0.833.
     */
    public final void drawSweepArc(Canvas canvas, float cx, float cy, float r, float strokeW, float startDeg, float sweep, int color, float alphaFactor) {
        int a = (int) (255 * alphaFactor);
        int rgb = color & 0x00FFFFFF;
        // Capped at 1 so a sweep beyond 360 degrees still gives valid gradient positions.
        float end = Math.min(1f, sweep / 360f);
        paint.setShader(new SweepGradient(cx, cy,
            new int[] { rgb, (int) (a * 0.35f) << 24 | rgb, a << 24 | rgb },
            new float[] { 0f, end * 0.55f, end }));
        paint.setStrokeWidth(strokeW);
        arcBounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.save();
        canvas.rotate(startDeg, cx, cy);
        canvas.drawArc(arcBounds, 0f, sweep, false, paint);
        canvas.restore();
        paint.setShader(null);
    }
}
