/*
 * Holds the chip option lists for the "more" page and builds its paged request addresses. url
 * reads the base from Hawk and falls back to a string resource. A kind other than filter fetches a
 * collection's items by ID. The filter kind hits the movie or tv recommend endpoint with joined
 * tags and a sort code. Paging is offset based, using PAGE_SIZE.
 */
package androidx.base;

import android.text.TextUtils;

import com.github.tvbox.osc.base.App;
import com.orhanobut.hawk.Hawk;
import com.youyouzi.tv.R;

import java.util.ArrayList;

import org.json.JSONObject;

/** 「更多」片单数据源：请求参数、芯片列表与分页地址；接口地址取 Hawk 键 douban_api_url。 */
public final class DoubanSource {

    /**
     * Changing this key changes where url() looks up the base address.
     */
    public static final String URL_KEY = "douban_api_url";
    /** 每页条数: 四列三行。 */
    public static final int PAGE_SIZE = 12;

    /** 国家地区。 */
    public static final String[] COUNTRIES = {"全部", "中国大陆", "美国", "中国香港", "中国台湾", "日本", "韩国", "英国", "法国", "德国", "泰国", "印度"};
    /** 剧集类型(默认)。 */
    public static final String[] TV_GENRES = {"全部", "剧情", "爱情", "喜剧", "悬疑", "古装", "武侠", "家庭", "犯罪", "科幻", "动作"};
    /** 电影类型。 */
    public static final String[] MOVIE_GENRES = {"全部", "剧情", "喜剧", "动作", "爱情", "科幻", "悬疑", "犯罪", "惊悚", "冒险", "奇幻", "战争"};
    /** 动画类型。 */
    public static final String[] ANIME_GENRES = {"全部", "冒险", "奇幻", "动作", "喜剧", "治愈", "科幻", "热血"};
    /** 综艺类型。 */
    public static final String[] VARIETY_GENRES = {"全部", "真人秀", "脱口秀", "音乐", "喜剧", "游戏"};
    /** 排序芯片 {文本, 值}。 */
    public static final String[][] SORTS = {{"近期热度", "T"}, {"综合排序", "U"}, {"首映时间", "R"}, {"高分优先", "S"}};

    /** 分页回调, 在主线程调用。 */
    public interface PageCallback {
        /**
         * items keeps the reply's order, and last tells the caller not to request a further page.
         */
        void onPage(ArrayList<JSONObject> items, boolean last);

        /**
         * msg is text meant to be shown to the user.
         */
        void onError(String msg);
    }

    /** 请求: 种类, 模式, 标题, 国家, 类型, 年代, 排序, 片单 ID。 */
    public static final class Request {
        /**
         * The default "filter" selects the recommend endpoint, and any other value is treated as a
         * collection request.
         */
        public String kind = "filter";
        /**
         * Only "movie" uses the movie endpoint, and every other mode goes to tv.
         */
        public String mode = "movie";
        public String title;
        public String country;
        public String genre;
        public String year;
        /**
         * url() also falls back to T when this is empty or null.
         */
        public String sort = "T";
        /**
         * Used only when kind is not filter. A null ID is encoded as an empty path segment.
         */
        public String collection;
    }

    /** 第 page 页的请求地址: filter 走推荐筛选, 其余按片单 ID 取。 */
    public static String url(Request spec, int page) {
        String base = Hawk.get(URL_KEY, App.instance.getString(R.string.douban_api_url));
        // For example, page 2 gives start=24&count=12.
        String paging = "start=" + page * PAGE_SIZE + "&count=" + PAGE_SIZE;
        if (!"filter".equals(spec.kind)) {
            return base + "/rexxar/api/v2/subject_collection/" + ServerClient.encode(spec.collection) + "/items?" + paging;
        }
        // 动画、综艺先带上自身标签, 再依次是类型、国家、年代; 「全部」为空值不带
        String own = "anime".equals(spec.mode) ? "动画" : "variety".equals(spec.mode) ? "综艺" : "";
        // For example, mode anime with genre 冒险, country 日本 and a null year yields "动画,冒险,日本". A
        // separator is added only once something precedes it.
        StringBuilder tags = new StringBuilder();
        for (String t : new String[]{own, spec.genre, spec.country, spec.year}) {
            if (!TextUtils.isEmpty(t)) tags.append(tags.length() > 0 ? "," : "").append(t);
        }
        return base + "/rexxar/api/v2/" + ("movie".equals(spec.mode) ? "movie" : "tv") + "/recommend?" + paging
                + "&tags=" + ServerClient.encode(tags.toString()) + "&sort=" + ServerClient.encode(TextUtils.isEmpty(spec.sort) ? "T" : spec.sort);
    }
}
