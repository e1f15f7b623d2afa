/*
 * Base class for the app tests. Before each test it starts the app and Douban servers on free
 * ports from the data under stubs/, points the Hawk URL settings at them and drops any cached
 * token; after each test it stops both servers. waitFor lets tests block on conditions that
 * background threads and the main looper bring about.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.base.ServerClient;
import androidx.base.DoubanSource;

import com.orhanobut.hawk.Hawk;
import com.youyouzi.stub.AppServer;
import com.youyouzi.stub.DoubanServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** 启动两个替身服务端, 并把 App 的地址设置指向它们。 */
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class StandInTest {
    public AppServer server;
    public DoubanServer douban;

    @Before
    public void startStandIns() throws Exception {
        server = new AppServer(new File("stubs/data")).start(0);
        douban = new DoubanServer(new File("stubs/data/douban.json")).start(0);
        Hawk.put(ServerClient.URL_KEY, server.base());
        Hawk.put(DoubanSource.URL_KEY, douban.base());
        // Clears any token cached by an earlier test so that requests start logged out.
        ServerClient.dropToken();
    }

    @After
    public void stopStandIns() {
        server.stop();
        douban.stop();
    }

    /** 反复处理主线程消息, 直到条件成立(最多 8 秒)。 */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
    }
}
