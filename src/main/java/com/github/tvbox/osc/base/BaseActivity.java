/*
 * Activity base that records the context, sets the subclass's layout, and then calls init.
 */
package com.github.tvbox.osc.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** 页面基类：设置布局后调用 init()。 */
public abstract class BaseActivity extends Activity {

    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutResID());
        // init runs after setContentView, so subclasses can look up views there.
        init();
    }

    public abstract int getLayoutResID();

    public abstract void init();
}
