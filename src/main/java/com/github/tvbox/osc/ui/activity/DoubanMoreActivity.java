/*
 * Shows a paged four-column grid of entries fetched on a background thread by DoubanPageTask, with
 * chip filter rows only when the intent's kind is "filter". init reads the intent into spec, sizes
 * the grid and builds the chip rows. Each chip click writes its value into spec and calls
 * resetList, which clears all grid and paging state and requests the first page. loadNextPage
 * starts a thread whose DataCallback appends cards in rows of four and advances pageIndex. The
 * scroll listener calls loadNextPage near the bottom, with the loading and loadDone flags gating
 * each request, and it also collapses or expands the genre, year and sort rows through
 * setHeaderVisible.
 */
package com.github.tvbox.osc.ui.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.base.DoubanPageTask;
import androidx.base.DoubanSource;
import androidx.base.RowHideListener;
import androidx.base.RowScaleListener;
import androidx.base.RunLog;

import com.github.tvbox.osc.base.BaseActivity;
import com.youyouzi.tv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * 「更多」片单页：可选的四行筛选芯片 + 四列网格，通过 {@link DoubanSource} 分页拉取。
 */
public class DoubanMoreActivity extends BaseActivity {

    public TextView backButton, titleView, statusView;
    /**
     * Only these three rows are animated by setHeaderVisible; the country row is never collapsed.
     */
    public View genreRow, yearRow, sortRow;
    public LinearLayout chipsLayout, genreLayout, countryLayout, yearLayout, sortLayout, gridLayout;
    public ScrollView scrollView;

    /** 请求参数 (kind/mode/默认筛选), 由 init 从 intent 填充。 */
    public DoubanSource.Request spec;

    // ---------- 芯片回调 ----------
    public interface ChipListener { void onSelected(String value); }

    // ---------- 头部 ----------
    /** 头部显隐状态: <0 未初始化, 0=显示(展开), 1=隐藏(折叠)。 */
    public int headerState = -1;
    /**
     * Time in milliseconds before which the scroll listener leaves the header alone.
     * setHeaderVisible sets it 600 ms ahead on each toggle, which covers the 200 ms height
     * animation.
     */
    public long suppressUntil = 0;
    /**
     * Card height, also used as the near-bottom margin: the next page is requested when less than
     * two card heights of content remain below the viewport.
     */
    public int posterHeight;

    /** 头部基准尺寸 {原始高度, 原始上边距} 缓存, 动画时直接用, 不每帧 measure。 */
    public final HashMap<View, int[]> baseSizes = new HashMap<>();
    /**
     * Last animator started for each row, so a new toggle can cancel one still running on that
     * row.
     */
    public final HashMap<View, ValueAnimator> animators = new HashMap<>();

    // ---------- 翻页 ----------
    public boolean loading = false;
    /**
     * Taken from the last flag of each page; once true, loadNextPage returns at once until
     * resetList clears it.
     */
    public boolean loadDone = false;
    /**
     * Page number passed to DoubanPageTask. It is advanced only when a page arrives, not on error,
     * so a later attempt asks for the same page again.
     */
    public int pageIndex = 0;
    public int gap;
    public int itemWidth;
    /**
     * Row receiving new cards; onPage starts a new one when this is null or rowCardCount has
     * reached four.
     */
    public LinearLayout currentRow;
    public int rowCardCount = 0;
    public final ArrayList<View> cardViews = new ArrayList<>();
    /**
     * Cards added since the last reset; onPage uses it only to give every row except the first a
     * top gap.
     */
    public int itemCount = 0;
    /**
     * Message line kept at the end of the grid; new rows are inserted before it so it stays last.
     */
    public TextView loadingView;
    /** 各芯片行的芯片引用, 用于高亮。 */
    public final ArrayList<List<Chip>> chipGroups = new ArrayList<>();
    /** 已拉取到的条目。 */
    public final ArrayList<Object> resultItems = new ArrayList<>();

    @Override
    public final int getLayoutResID() {
        return R.layout.activity_douban_more;
    }

    @Override
    public final void init() {
        // 1) 从 intent 读取请求参数
        DoubanSource.Request request = new DoubanSource.Request();
        // Empty kind, mode or sort keep the defaults of DoubanSource.Request. The other extras are
        // copied as is, including null. If reading fails, it is logged and the partly filled request
        // is still used.
        try {
            Intent intent = getIntent();
            String kind = intent.getStringExtra("kind");
            if (!TextUtils.isEmpty(kind)) {
                request.kind = kind;
            }
            String mode = intent.getStringExtra("mode");
            if (!TextUtils.isEmpty(mode)) {
                request.mode = mode;
            }
            request.title = intent.getStringExtra("title");
            request.country = intent.getStringExtra("country");
            request.genre = intent.getStringExtra("genre");
            request.year = intent.getStringExtra("year");
            String sort = intent.getStringExtra("sort");
            if (!TextUtils.isEmpty(sort)) {
                request.sort = sort;
            }
            request.collection = intent.getStringExtra("collection");
        } catch (Throwable e) {
            RunLog.error("DMORE readSpec err", e);
        }
        spec = request;

        // 2) 绑定视图
        backButton = findViewById(R.id.tvMoreBack);
        titleView = findViewById(R.id.tvMoreTitle);
        findViewById(R.id.flMoreHeader);
        findViewById(R.id.rowMoreCountry);
        genreRow = findViewById(R.id.rowMoreGenre);
        yearRow = findViewById(R.id.rowMoreYear);
        sortRow = findViewById(R.id.rowMoreSort);
        chipsLayout = findViewById(R.id.llMoreChips);
        genreLayout = findViewById(R.id.llMoreGenre);
        countryLayout = findViewById(R.id.llMoreCountry);
        yearLayout = findViewById(R.id.llMoreYear);
        sortLayout = findViewById(R.id.llMoreSort);
        scrollView = findViewById(R.id.mMoreScroll);
        gridLayout = findViewById(R.id.llMoreGrid);
        statusView = findViewById(R.id.tvMoreStatus);

        backButton.setOnClickListener(v -> finish());
        // A null, empty or whitespace-only title falls back to the default title text.
        titleView.setText(TextUtils.isEmpty(spec.title == null ? "" : spec.title.trim()) ? "更多" : spec.title.trim());

        // 3) 网格列宽与卡片高度
        gap = AutoSizeUtils.mm2px(mContext, 14);
        int contentWidth = Math.max(0, getResources().getDisplayMetrics().widthPixels
                - AutoSizeUtils.mm2px(mContext, 40) * 2);
        // Worked example, assuming mm2px returned its input: on a 1920 px wide screen,
        // contentWidth is 1840 and itemWidth is (1840 - 42) / 4 = 449. posterHeight is max(60, 449
        // * 9 / 16) = 252.
        itemWidth = (contentWidth - gap * 3) / 4;
        posterHeight = Math.max(AutoSizeUtils.mm2px(mContext, 60), (int) (itemWidth * 9f / 16f));

        // 网格固定总宽, 居中: [4列总宽+3*gap]
        try {
            // Moves gridLayout into a new FrameLayout whose width is exactly four columns plus
            // three gaps (449 * 4 + 42 = 1838 in the example above), centred horizontally. The
            // wrapper is appended as the last child of the grid's old parent. Any failure here is
            // ignored.
            View p = (View) gridLayout.getParent();
            if (p instanceof ViewGroup) {
                ViewGroup pp = (ViewGroup) p;
                int totalGrid = itemWidth * 4 + gap * 3;
                FrameLayout wrap = new FrameLayout(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(totalGrid, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                wrap.setLayoutParams(lp);
                pp.removeView(gridLayout);
                wrap.addView(gridLayout, new FrameLayout.LayoutParams(totalGrid, ViewGroup.LayoutParams.WRAP_CONTENT));
                pp.addView(wrap);
            }
        } catch (Throwable ignored) {
        }

        // 4) 四行芯片: 类型 + 国家地区 + 年代 + 排序
        if (!"filter".equals(spec.kind)) {
            chipsLayout.setVisibility(View.GONE);
        } else {
            chipsLayout.setVisibility(View.VISIBLE);
            String mode = spec.mode;
            // The genre list depends on mode; any other mode uses DoubanSource.TV_GENRES.
            fillChipRow(genreLayout, "movie".equals(mode) ? DoubanSource.MOVIE_GENRES
                            : "anime".equals(mode) ? DoubanSource.ANIME_GENRES
                            : "variety".equals(mode) ? DoubanSource.VARIETY_GENRES : DoubanSource.TV_GENRES,
                    spec.genre, new ChipListener() {
                        // Each listener ignores the value already held in spec, otherwise stores
                        // the new one and restarts paging. Building the rows in the order genre,
                        // country, year, sort gives the chipGroups indices that refreshSelections
                        // relies on.
                        public void onSelected(String v) { if (!v.equals(spec.genre)) { spec.genre = v; resetList(); } }
                    });
            fillChipRow(countryLayout, DoubanSource.COUNTRIES, spec.country, new ChipListener() {
                public void onSelected(String v) { if (!v.equals(spec.country)) { spec.country = v; resetList(); } }
            });
            // Year chips are "all" with an empty value, then the current year and the seven before
            // it, then decade labels whose value equals their label. In 2025, for example, the
            // numbered chips run from 2025 down to 2018.
            ArrayList<String[]> yearChips = new ArrayList<>();
            yearChips.add(new String[]{"全部", ""});
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            for (int y = thisYear; y >= thisYear - 7; y--) {
                yearChips.add(new String[]{String.valueOf(y), String.valueOf(y)});
            }
            yearChips.add(new String[]{"2010年代", "2010年代"});
            yearChips.add(new String[]{"2000年代", "2000年代"});
            yearChips.add(new String[]{"90年代", "90年代"});
            yearChips.add(new String[]{"80年代", "80年代"});
            yearChips.add(new String[]{"70年代", "70年代"});
            yearChips.add(new String[]{"60年代", "60年代"});
            yearChips.add(new String[]{"更早", "更早"});
            renderChips(yearLayout, yearChips.toArray(new String[0][0]), spec.year, new ChipListener() {
                public void onSelected(String v) { if (!v.equals(spec.year)) { spec.year = v; resetList(); } }
            });
            // An empty sort is highlighted as "T", the same default refreshSelections applies.
            renderChips(sortLayout, DoubanSource.SORTS, TextUtils.isEmpty(spec.sort) ? "T" : spec.sort,
                    new ChipListener() {
                        public void onSelected(String v) { if (!v.equals(spec.sort)) { spec.sort = v; resetList(); } }
                    });
        }

        // 5) 首页
        resetList();

        // 6) 滚动：按滚动位置显隐头部 + 近底加载下一页
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                int sy = scrollView.getScrollY();
                if ("filter".equals(spec.kind))
                    if (System.currentTimeMillis() >= suppressUntil) {
                        // Hysteresis: a collapsed header reopens only when scrollY is 40 mm units
                        // or less, and an expanded one collapses only past 90. Positions between
                        // the two keep the current state.
                        boolean threshold = headerState == 1
                                ? sy > AutoSizeUtils.mm2px(mContext, 40)
                                : sy > AutoSizeUtils.mm2px(mContext, 90);
                        setHeaderVisible(!threshold);
                    }

                View inner = scrollView.getChildAt(0);
                int innerH = inner != null ? inner.getHeight() : 0;
                // Content height still below the viewport. For example, inner 3000, viewport 1000
                // and scrollY 1600 give 400, which is under 2 * 252, so the next page is
                // requested. This check runs for every kind, and repeated calls stop at
                // loadNextPage's flags.
                int distFromBottom = innerH - (scrollView.getHeight() + sy);
                if (distFromBottom < posterHeight * 2) loadNextPage();
            }
        });
    }

    // ---------- 芯片 ----------
    /** 把单值数组转成 {文本, 值} 芯片, 首项的值为空(全部)。 */
    public final void fillChipRow(LinearLayout row, String[] arr, String active, final ChipListener listener) {
        // The first entry becomes the "all" chip with an empty value; for example, {"A", "B"}
        // becomes {"A", ""} and {"B", "B"}.
        String[][] chips = new String[arr.length][2];
        for (int i = 0; i < arr.length; i++) {
            chips[i][0] = arr[i];
            chips[i][1] = (i == 0) ? "" : arr[i];
        }
        renderChips(row, chips, active, listener);
    }

    /** 渲染一行可点+焦点的胶囊标签, {文本, 值}: 点击回调 listener。 */
    public final void renderChips(LinearLayout row, String[][] chips, String active, final ChipListener listener) {
        // A null row returns before a chip group is added, so the groups after it would take lower
        // indices in chipGroups.
        if (row == null) return;
        row.removeAllViews();
        final ArrayList<Chip> list = new ArrayList<>();
        for (int i = 0; i < chips.length; i++) {
            final String label = chips[i][0];
            final String value = chips[i][1];
            final TextView tv = new TextView(mContext);
            tv.setText(label);
            tv.setIncludeFontPadding(false);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_16));
            tv.setGravity(Gravity.CENTER);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setPadding(
                    AutoSizeUtils.mm2px(mContext, 14), AutoSizeUtils.mm2px(mContext, 6),
                    AutoSizeUtils.mm2px(mContext, 14), AutoSizeUtils.mm2px(mContext, 7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(AutoSizeUtils.mm2px(mContext, 10));
            tv.setLayoutParams(lp);

            Chip c = new Chip();
            c.view = tv;
            c.value = value;
            list.add(c);
            // The first highlight compares against active, with null treated as empty.
            // refreshSelections at the end then reapplies the selected state from spec to every
            // row built so far.
            styleChip(tv, value.equals(active == null ? "" : active), false);

            tv.setOnClickListener(new ChipClickListener(listener, value));
            // On focus change, the chip is restyled with the selected flag set by markSelected,
            // and gaining focus forces the header open.
            tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    styleChip((TextView) v, v.isSelected(), hasFocus);
                    if (hasFocus) setHeaderVisible(true);
                }
            });
            row.addView(tv);
        }
        chipGroups.add(list);
        refreshSelections();
    }

    public static final class Chip {
        public TextView view;
        public String value;
    }

    public final void refreshSelections() {
        // 各行依次为: 类型、国家地区、年代、排序, 按各自的当前值刷新高亮
        List<Chip> g0 = chipGroups.isEmpty() ? null : chipGroups.get(0);
        markSelected(spec.genre, g0);
        if (chipGroups.size() > 1) {
            List<Chip> g = chipGroups.get(1);
            markSelected(spec.country, g);
        }
        if (chipGroups.size() > 2) {
            List<Chip> g = chipGroups.get(2);
            markSelected(spec.year, g);
        }
        if (chipGroups.size() > 3) {
            List<Chip> g = chipGroups.get(3);
            markSelected(TextUtils.isEmpty(spec.sort) ? "T" : spec.sort, g);
        }
    }

    public final void markSelected(String active, List<Chip> list) {
        if (list == null)
            return;
        if (active == null)
            active = "";
        for (Chip c : list) {
            // Exact string match, so an empty active value marks the "all" chip. A value that
            // matches no chip leaves every chip in the row unselected.
            boolean sel = c.value.equals(active);
            c.view.setSelected(sel);
            styleChip(c.view, sel, c.view.isFocused());
        }
    }

    // ---------- 列表 ----------
    /** 重置并(重新)拉第一页。 */
    public final void resetList() {
        // Clears every piece of paging and grid state before asking for the first page. loading is
        // cleared too, so the new request starts even if an earlier one has not returned.
        resultItems.clear();
        pageIndex = 0;
        loadDone = false;
        loading = false;
        itemCount = 0;
        cardViews.clear();
        currentRow = null;
        rowCardCount = 0;
        gridLayout.removeAllViews();
        // The old message view went out with the grid's children, so showGridMessage will create a
        // fresh one.
        loadingView = null;
        if (scrollView != null) scrollView.scrollTo(0, 0);
        refreshSelections();
        setHeaderVisible(true); // 切换时强制显示
        showStatus("正在加载…");
        loadNextPage();
    }

    public final void loadNextPage() {
        // Returns while a request is pending or after the last page has arrived.
        if (loading || loadDone)
            return;
        loading = true;
        // 已有内容时在网格末尾显示加载提示
        if (!resultItems.isEmpty()) {
            // The grid message is used only once results exist; before the first page, showStatus
            // carries the loading text.
            showGridMessage("正在加载…");
        }
        if (spec != null) {
            new Thread(new DoubanPageTask(spec, pageIndex, new DataCallback(this)),
                    "dmore-" + spec.kind).start();
        }
    }

    /** 网格末尾的单行提示文字。 */
    public final void showGridMessage(String msg) {
        if (gridLayout == null)
            return;
        // Created once per reset and appended at the current end of the grid; onPage inserts later
        // rows before it.
        if (loadingView == null) {
            loadingView = new TextView(mContext);
            loadingView.setGravity(Gravity.CENTER);
            loadingView.setIncludeFontPadding(false);
            loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_18));
            loadingView.setTextColor(0x99FFFFFF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = AutoSizeUtils.mm2px(mContext, 18);
            gridLayout.addView(loadingView, lp);
        }
        loadingView.setText(msg);
    }

    /** 显示状态文字。 */
    public final void showStatus(String msg) {
        if (statusView == null)
            return;
        statusView.setText(msg);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * 以高度插值动画显隐三行筛选头部; 切换后 600ms 内滚动不再触发显隐。
     */
    public final void setHeaderVisible(final boolean visible) {
        // A call that asks for the current state does nothing. The initial -1 matches neither
        // target, so the first call always runs.
        final int target = visible ? 0 : 1;
        if (headerState == target)
            return;
        headerState = target;
        suppressUntil = System.currentTimeMillis() + 600;

        View[] rows = { genreRow, yearRow, sortRow };

        for (View rw : rows) {
            if (rw == null)
                continue;
            // Rows with other layout params switch visibility immediately, without animation.
            if (!(rw.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                // 非 LinearLayout 布局: 直接切换可见性
                rw.setVisibility(visible ? View.VISIBLE : View.GONE);
                continue;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rw.getLayoutParams();

            // 缓存基准尺寸 {原始高度, 原始上边距}
            int[] base = baseSizes.get(rw);
            // The base size is cached only once the row has a height. A row not yet measured is
            // switched immediately and tried again on the next toggle.
            if (base == null) {
                int measured = rw.getHeight();
                if (measured <= 0) {
                    // 尚未测量: 直接切换
                    rw.setVisibility(visible ? View.VISIBLE : View.GONE);
                    rw.setAlpha(visible ? 1f : 0f);
                    continue;
                }
                base = new int[] { measured, lp.topMargin };
                baseSizes.put(rw, base);
            }
            final int rowH = base[0], rowTop = base[1];
            // 取消尚未结束的动画
            ValueAnimator prev = animators.get(rw);
            // A running animator is cancelled so two animations never drive the same row's params
            // at once.
            if (prev != null && prev.isRunning())
                prev.cancel();

            // The row is made visible before expanding so the growth shows. RowHideListener is
            // attached only when hiding.
            if (visible)
                rw.setVisibility(View.VISIBLE);

            // Runs 0 to 1 when showing and 1 to 0 when hiding, over 200 ms. RowScaleListener uses the
            // cached height and top margin, not a new measure.
            ValueAnimator va = ValueAnimator.ofFloat(visible ? 0f : 1f, visible ? 1f : 0f);
            va.setDuration(200);
            va.addUpdateListener(new RowScaleListener(lp, rowH, rowTop, rw));
            if (!visible) {
                va.addListener(new RowHideListener(this, rw));
            }
            animators.put(rw, va);
            va.start();
        }
    }

    /** cardViews 中是否有视图持有焦点。 */
    public static boolean hasFocusedCard(DoubanMoreActivity activity) {
        // resetList empties cardViews.
        for (View card : activity.cardViews)
            if (card.isFocused())
                return true;
        return false;
    }

    /** 胶囊标签: 选中=蓝底加粗, 聚焦=加粗+白描边。 */
    public final void styleChip(TextView tv, boolean selected, boolean focused) {
        // A new drawable is built on every call, so the look depends only on the arguments. The
        // selected state decides the fill and the focus state decides the border; for example, a
        // selected and focused chip gets the blue fill with the white 1.5 border.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(AutoSizeUtils.mm2px(mContext, 10));
        if (selected) {
            bg.setColor(0xFF3D8BFF);
            tv.setTextColor(0xFFFFFFFF);
            tv.getPaint().setFakeBoldText(true);
        } else {
            bg.setColor(0x1AFFFFFF);
            tv.setTextColor(focused ? 0xFFFFFFFF : 0xB3FFFFFF);
            tv.getPaint().setFakeBoldText(focused);
        }
        if (focused) {
            bg.setStroke(AutoSizeUtils.mm2px(mContext, 1.5f), 0xFFFFFFFF);
        } else if (selected) {
            bg.setStroke(AutoSizeUtils.mm2px(mContext, 1f), 0x803D8BFF);
        } else {
            bg.setStroke(AutoSizeUtils.mm2px(mContext, 1f), 0x33FFFFFF);
        }
        tv.setBackground(bg);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static String stripHtml(String s) {
        if (s == null)
            return "";
        // Tags become spaces, then runs of whitespace collapse; for example, "<b>A</b>  B" becomes
        // "A B". Null gives an empty string.
        return s.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * 芯片点击：已选中时忽略，否则回调该芯片的值。
     */
    public static final class ChipClickListener implements View.OnClickListener {
        public final ChipListener listener;
        public final String value;

        public ChipClickListener(ChipListener l, String v) {
            this.listener = l;
            this.value = v;
        }

        @Override
        public final void onClick(View v) {
            // The selected flag comes from markSelected, so clicking the chip already chosen does
            // not restart paging.
            if (v.isSelected()) return;
            listener.onSelected(value);
        }
    }

    /** 片单拉取任务的回调, 持有所属页面。 */
    public static final class DataCallback implements DoubanSource.PageCallback {
        public final DoubanMoreActivity activity;

        public DataCallback(DoubanMoreActivity activity) {
            this.activity = activity;
        }

        /** 把一页条目追加为四列卡片, 提示行保持在网格末尾。 */
        @Override
        public void onPage(ArrayList<JSONObject> items, boolean last) {
            DoubanMoreActivity a = activity;
            // Results that arrive after the activity is destroyed are dropped.
            if (a.isDestroyed()) return;
            for (JSONObject item : items) {
                // Starts a new row when none exists or the current one holds four cards. Every row
                // except the first gets a top gap.
                if (a.currentRow == null || a.rowCardCount >= 4) {
                    a.currentRow = new LinearLayout(a);
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLp.topMargin = a.itemCount > 0 ? a.gap : 0;
                    // New rows go just before the message view when it exists, which keeps the
                    // message as the last child.
                    int at = a.loadingView == null ? a.gridLayout.getChildCount() : a.gridLayout.indexOfChild(a.loadingView);
                    a.gridLayout.addView(a.currentRow, at, rowLp);
                    a.rowCardCount = 0;
                }
                JSONObject rating = item.optJSONObject("rating");
                // A missing rating or value gives 0, and the score is appended to the title only
                // when it is above 0.
                double score = rating == null ? 0 : rating.optDouble("value", 0);
                TextView card = new TextView(a);
                card.setText(stripHtml(item.optString("title", "")) + (score > 0 ? "  " + score : "")
                        + "\n" + stripHtml(item.optString("card_subtitle", "")));
                card.setTextColor(0xFFFFFFFF);
                card.setGravity(Gravity.BOTTOM);
                int pad = AutoSizeUtils.mm2px(a, 12);
                card.setPadding(pad, pad, pad, pad);
                card.setFocusable(true);
                card.setBackgroundResource(R.drawable.bg_button);
                // Every card uses the width and height computed in init, and each card after the
                // first in a row gets a left gap, so a full row spans itemWidth * 4 + gap * 3.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.itemWidth, a.posterHeight);
                if (a.rowCardCount > 0) lp.leftMargin = a.gap;
                a.currentRow.addView(card, lp);
                a.cardViews.add(card);
                a.rowCardCount++;
                a.itemCount++;
                a.resultItems.add(item);
            }
            // pageIndex advances only here, after a page has arrived, and loadDone takes the
            // task's last flag.
            a.pageIndex++;
            a.loading = false;
            a.loadDone = last;
            // If nothing has arrived since the reset, the status shows the empty text and no grid
            // message is made. Otherwise the status is hidden and the grid message is cleared, or
            // set to the end text on the last page.
            if (a.resultItems.isEmpty()) {
                a.showStatus("暂无内容");
                return;
            }
            a.statusView.setVisibility(View.GONE);
            a.showGridMessage(last ? "没有更多了" : "");
        }

        /** 首页失败显示在状态文字, 之后的页显示在网格末尾。 */
        @Override
        public void onError(String msg) {
            DoubanMoreActivity a = activity;
            if (a.isDestroyed()) return;
            // Clears loading but leaves pageIndex alone, so the next near-bottom scroll asks for
            // the same page again.
            a.loading = false;
            if (a.resultItems.isEmpty()) a.showStatus(msg);
            else a.showGridMessage(msg);
        }
    }
}
