// 替身: TvRecyclerView 库无仓库可取, 此处以 androidx RecyclerView 补上页面所调用的成员。
package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** 带条目焦点/点击回调的 RecyclerView。 */
public class TvRecyclerView extends RecyclerView {

    /** 条目回调: a 失去焦点, b 获得焦点, c 点击。 */
    public interface e {
        void a(View itemView, int position);
        void b(View itemView, int position);
        void c(View itemView, int position);
    }

    public e itemListener;

    public TvRecyclerView(Context context) {
        super(context);
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemListener(e listener) {
        itemListener = listener;
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        child.setOnFocusChangeListener((v, hasFocus) -> {
            if (itemListener == null) return;
            if (hasFocus) itemListener.b(v, getChildLayoutPosition(v));
            else itemListener.a(v, getChildLayoutPosition(v));
        });
        child.setOnClickListener(v -> {
            if (itemListener != null) itemListener.c(v, getChildLayoutPosition(v));
        });
    }
}
