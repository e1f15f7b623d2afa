/*
 * Builds BrandLoadingView and RoundedFrameLayout from attribute sets and draws them onto a
 * Recorder canvas that records each draw call as a word. The tests check that each loading mode
 * gives its own sequence of calls at full alpha, and that the layout clips only when it has a
 * radius or is circular.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.tvbox.osc.ui.tv.widget.BrandLoadingView;
import com.github.tvbox.osc.ui.widget.RoundedFrameLayout;
import com.youyouzi.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 两个控件从 XML 属性读取 mode / radius / circular, 并按其绘制。 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** 记录绘制调用的画布。 */
    static class Recorder extends Canvas {
        /**
         * Calls add up across draws on the same Recorder, and alpha keeps the last value drawn by
         * arc or rect.
         */
        String calls = "";
        int alpha;
        /**
         * The unsigned shift takes the top byte of the ARGB colour, so 0xFF means fully opaque.
         */
        @Override public void drawArc(RectF r, float s, float w, boolean c, Paint p) { calls += "arc "; alpha = p.getColor() >>> 24; }
        @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { calls += "track "; }
        @Override public void drawRect(float l, float t, float r, float b, Paint p) { calls += "bar "; alpha = p.getColor() >>> 24; }
        @Override public boolean clipPath(Path path) { calls += "clip "; return true; }
    }

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void brandLoadingViewDrawsItsMode() {
        // Mode names map to indices 0, 1 and 2 in this order. The bar is laid out 8 px tall and
        // the arcs 100 px.
        String[] modes = {"arc", "doubleArc", "bar"};
        // Arc draws one arc and doubleArc two. The bar draws its rounded track, clips, then draws
        // the rect.
        String[] drawn = {"arc ", "arc arc ", "track clip bar "};
        for (int i = 0; i < modes.length; i++) {
            BrandLoadingView v = new BrandLoadingView(context,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.mode, modes[i]).build());
            assertEquals(i, v.getMode());
            v.layout(0, 0, 200, i == 2 ? 8 : 100);
            Recorder canvas = new Recorder();
            v.onDraw(canvas);
            assertEquals(drawn[i], canvas.calls);
            if (i == 2) {  // 条形轨道的半透明色不得压暗高光段, 也不得带进切换后的弧
                assertEquals(0xFF, canvas.alpha);
                // The same canvas is reused after switching to arc mode, so only the alpha of the
                // new arc is checked, not the call string.
                v.setMode(0);
                v.onDraw(canvas);
                assertEquals(0xFF, canvas.alpha);
            }
        }
    }

    @Test
    public void roundedFrameLayoutClipsByRadiusOrCircle() {
        // A zero radius that is not circular draws without any clip.
        RoundedFrameLayout flat = layout("0dp", "false");
        assertEquals(0f, flat.radius, 0f);
        Recorder canvas = new Recorder();
        flat.dispatchDraw(canvas);
        assertEquals("", canvas.calls);

        RoundedFrameLayout round = layout("16dp", "false");
        // The radius is read from the attribute as 16, and a single clip is applied.
        assertEquals(16f, round.radius, 0f);
        canvas = new Recorder();
        round.dispatchDraw(canvas);
        assertEquals("clip ", canvas.calls);

        RoundedFrameLayout circle = layout("0dp", "true");
        // Circular clips even with a zero radius.
        assertTrue(circle.circular);
        canvas = new Recorder();
        circle.dispatchDraw(canvas);
        assertEquals("clip ", canvas.calls);
    }

    /**
     * The view is laid out at 120 by 80 so that clipping has a non-empty area to work on.
     */
    RoundedFrameLayout layout(String radius, String circular) {
        RoundedFrameLayout v = new RoundedFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, radius).addAttribute(R.attr.circular, circular).build());
        v.layout(0, 0, 120, 80);
        return v;
    }
}
