/*
 * Drives DoubanMoreActivity under Robolectric against the local servers that StandInTest starts.
 * Helpers open the page with intent extras and wait for its first load, read the loaded item ids,
 * and fire scroll events by hand. The tests cover paging and chip reloads in filter mode, the
 * fixed list in collection mode, and header rows that collapse and expand on scroll.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.base.ServerClient;
import androidx.base.DoubanSource;

import com.github.tvbox.osc.ui.activity.DoubanMoreActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DoubanMoreActivityTest extends StandInTest {

    /**
     * Extras are key/value pairs in order, so open("kind","filter") sets kind=filter; an odd count
     * throws at extras[k + 1]. The helper returns only once the first load has cleared the loading
     * flag.
     */
    static DoubanMoreActivity open(String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DoubanMoreActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        DoubanMoreActivity a = Robolectric.buildActivity(DoubanMoreActivity.class, i).setup().get();
        waitFor(() -> !a.loading);
        return a;
    }

    static String ids(DoubanMoreActivity a) {
        String s = "";
        // Each item is read as a JSONObject, and optString gives "" for a missing id; the ids are
        // joined with spaces and the trailing space is trimmed, e.g. "1006 1007".
        for (Object o : a.resultItems) s += ((JSONObject) o).optString("id") + " ";
        return s.trim();
    }

    static void scroll(DoubanMoreActivity a, int y) {
        a.scrollView.scrollTo(0, y);
        // scrollTo only moves the view, so the observer's hidden dispatch method is called by
        // reflection to run the page's scroll listeners at once.
        ReflectionHelpers.callInstanceMethod(a.scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** 筛选页: 芯片默认全部/T, 四列首页, 滚到底翻到末页; 类型/年代/排序芯片重载, 无结果显示暂无内容; 动画模式先带动画标签。 */
    @Test
    public void filterPagesAndChipsReload() {
        DoubanMoreActivity a = open("kind", "filter", "mode", "movie");
        assertEquals(View.VISIBLE, a.chipsLayout.getVisibility());
        // In each row the first chip (the "all" default) is selected and the second is not.
        for (LinearLayout row : new LinearLayout[]{a.genreLayout, a.countryLayout, a.yearLayout, a.sortLayout})
            assertTrue(row.getChildAt(0).isSelected() && !row.getChildAt(1).isSelected());
        // The first page holds 12 items, and the third child of the grid is a row of four cards.
        assertEquals(12, a.resultItems.size());
        assertEquals(4, ((LinearLayout) a.gridLayout.getChildAt(2)).getChildCount());
        assertEquals(View.GONE, a.statusView.getVisibility());
        // Scrolling far past the end loads page 2, which adds only 2 items (14 in all), marks
        // loading done and moves the "no more" label to the last grid child.
        scroll(a, 10000);
        waitFor(() -> a.pageIndex == 2 && !a.loading);
        assertEquals(14, a.resultItems.size());
        assertTrue(a.loadDone);
        assertEquals("没有更多了", a.loadingView.getText().toString());
        assertEquals(a.loadingView, a.gridLayout.getChildAt(a.gridLayout.getChildCount() - 1));
        // Once loading is done, a second scroll to the bottom must not start another load.
        scroll(a, 10000);
        assertFalse(a.loading);

        // The chips are clicked in turn and the filters add up: the year chip narrows the genre
        // result to "1006 1007", the sort chip reverses those two, and the last year chip leaves
        // nothing.
        View[] chips = {a.genreLayout.getChildAt(6), a.yearLayout.getChildAt(9), a.sortLayout.getChildAt(3), a.yearLayout.getChildAt(11)};
        String[] want = {"1004 1006 1007 1014", "1006 1007", "1007 1006", ""};
        for (int k = 0; k < chips.length; k++) {
            chips[k].performClick();
            // Each chip click resets paging to page 1 before reloading.
            waitFor(() -> a.pageIndex == 1 && !a.loading);
            assertEquals(want[k], ids(a));
            assertTrue(chips[k].isSelected());
        }
        // With no results the grid is emptied and the status line shows "no content".
        assertEquals(0, a.gridLayout.getChildCount());
        assertEquals("暂无内容", a.statusView.getText().toString());
        assertTrue(a.statusView.isShown());

        // With no kind extra, the mode alone selects the anime list. Picking a genre puts its tag
        // after the animation tag in the request URL built for start 0.
        DoubanMoreActivity b = open("mode", "anime");
        assertEquals("3001 3002 3003 3004", ids(b));
        b.genreLayout.getChildAt(1).performClick();
        waitFor(() -> b.pageIndex == 1 && !b.loading);
        assertEquals("3001 3002", ids(b));
        assertTrue(DoubanSource.url(b.spec, 0).endsWith("/tv/recommend?start=0&count=12&tags=" + ServerClient.encode("动画,冒险") + "&sort=T"));
    }

    /** 片单页: 无芯片, 按片单顺序, 标题去空白, 返回键关闭; 空标题显示更多, 未知片单显示失败。 */
    @Test
    public void collectionKindShowsCollection() {
        // The title extra is shown trimmed, no chips appear, ids keep the collection's own order,
        // and a single page at once reads "no more".
        DoubanMoreActivity a = open("kind", "collection", "collection", "movie_top", "title", " 高分电影 ");
        assertEquals("高分电影", a.titleView.getText().toString());
        assertEquals(View.GONE, a.chipsLayout.getVisibility());
        assertEquals("1010 1014 1005 1012 1004 1011", ids(a));
        assertEquals("没有更多了", a.loadingView.getText().toString());
        // The back key is consumed and finishes the page.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());

        // An unknown collection name with a blank title falls back to the "More" title and the
        // load-failed status.
        DoubanMoreActivity b = open("kind", "collection", "collection", "nope", "title", "  ");
        assertEquals("更多", b.titleView.getText().toString());
        assertEquals("加载失败,请稍后重试", b.statusView.getText().toString());
    }

    /** 下滑折叠类型/年代/排序行(RowScaleListener/RowHideListener), 600ms 内不反向, 上滑展开; 折叠中被展开打断不会留下隐藏行。 */
    @Test
    public void scrollCollapsesAndRestoresHeader() throws Exception {
        // The row height h is captured before any collapse so that restored rows can be compared
        // with it.
        DoubanMoreActivity a = open("kind", "filter");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        View[] rows = {a.genreRow, a.yearRow, a.sortRow};
        int h = a.genreRow.getHeight();
        // Real sleeps of 650 ms let the 600 ms no-reverse window lapse between steps.
        Thread.sleep(650);
        scroll(a, 10000);
        // The reverse scroll falls inside the window, so it is ignored and the header stays
        // collapsed (state 1).
        scroll(a, 0);
        assertEquals(1, a.headerState);
        // 300 ms of looper time lets the collapse animation finish, leaving all three rows GONE.
        main.idleFor(300, TimeUnit.MILLISECONDS);
        for (View r : rows) assertEquals(View.GONE, r.getVisibility());
        Thread.sleep(650);
        scroll(a, 0);
        main.idleFor(300, TimeUnit.MILLISECONDS);
        for (View r : rows) assertTrue(r.isShown() && r.getLayoutParams().height == h);
        Thread.sleep(650);
        scroll(a, 10000);
        // Tasks are run one at a time, at most 20, until the genre row first shrinks, which stops
        // it part way through collapsing.
        for (int k = 0; k < 20 && a.genreRow.getLayoutParams().height >= h; k++) main.runOneTask();
        assertTrue(a.genreRow.getLayoutParams().height < h && a.genreRow.isShown());
        // Focusing a chip mid-collapse triggers an expand; afterwards every row must be shown at
        // full height and none left hidden.
        assertTrue(a.genreLayout.getChildAt(2).requestFocus());
        main.idleFor(300, TimeUnit.MILLISECONDS);
        for (View r : rows) assertTrue(r.isShown() && r.getLayoutParams().height == h);
    }
}
