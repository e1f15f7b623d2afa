// 替身: TvRecyclerView 库无仓库可取, 此处沿用 androidx LinearLayoutManager。
package com.owen.tvrecyclerview.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class V7LinearLayoutManager extends LinearLayoutManager {
    public V7LinearLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }
}
