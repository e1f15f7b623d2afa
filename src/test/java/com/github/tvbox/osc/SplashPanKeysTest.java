/*
 * Covers the splash screen's all-files access flow and PanKeys syncing cloud-drive keys into the
 * encrypted PanCrypto vault and into plain mirror folders. The app server's membership answer
 * decides the outcome: a denial purges keys and shows a toast once, and a paid account writes
 * keys, with mirrors written only when hidden is false. Reflection reads the private static
 * syncing flag, and sync() brackets each run with waits on that flag. A last test checks the
 * vault's file rules directly.
 */
package com.github.tvbox.osc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.base.ServerClient;

import com.github.tvbox.osc.ui.activity.HomeActivity;
import com.github.tvbox.osc.ui.activity.SplashActivity;
import com.github.tvbox.osc.util.PanCrypto;
import com.github.tvbox.osc.util.PanKeys;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashPanKeysTest extends StandInTest {
    final Application app = RuntimeEnvironment.getApplication();

    static boolean syncing() {
        return ReflectionHelpers.getStaticField(PanKeys.class, "syncing");
    }

    /**
     * Waits out any sync already running, starts one, waits for it to end, and then drains the
     * main looper so the work it posted there (such as a toast) runs.
     */
    static void sync() {
        waitFor(() -> !syncing());
        PanKeys.sync();
        waitFor(() -> !syncing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 闪屏: 已授权不申请; 未授权打开设置页, 授权回来后同步盘 Key; 都在 1.2 秒后进主页并关闭闪屏。 */
    @Test
    public void splashAsksAllFilesAccessSyncsOnReturnAndGoesHome() throws Exception {
        // Registers external storage so that Environment and the mirror paths resolve.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        String op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, pkg = app.getPackageName();
        int uid = app.getApplicationInfo().uid, no = AppOpsManager.MODE_ERRORED, yes = AppOpsManager.MODE_ALLOWED;
        // With no login the server refuses the sync, and that refusal deletes mirror files. The
        // file vanishing therefore shows that a sync has run.
        File mirror = new File(PanKeys.panDir(), "baidu.txt");
        mirror.getParentFile().mkdirs();
        // The granted case runs first and the denied case second. Each builds a new splash.
        for (boolean granted : new boolean[]{true, false}) {
            ops.setMode(op, uid, pkg, granted ? yes : no);
            Files.write(mirror.toPath(), "k".getBytes());
            ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = c.get();
            waitFor(() -> !mirror.exists() && !syncing());
            if (!granted) {
                // When access is denied, the splash opens the all-files access settings page for
                // this package instead of syncing.
                Intent ask = shadowOf(splash).getNextStartedActivity();
                assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
                assertEquals("package:" + pkg, ask.getDataString());
                Files.write(mirror.toPath(), "k".getBytes());
                ops.setMode(op, uid, pkg, yes);
                // After access is granted in settings, pause and resume stand for coming back from
                // that page, and the sync then runs.
                c.pause().resume();
                waitFor(() -> !mirror.exists() && !syncing());
            }
            // After 1.2 s of looper time the splash starts HomeActivity and finishes in both
            // cases.
            shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
            assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    /** 会员门禁 403: 清空保险箱与 .ybox/TVBox 镜像中的 key, 吐司只弹一次。 */
    @Test
    public void deniedSyncPurgesVaultAndMirrorsAndToastsOnce() throws Exception {
        // The once-only flag is cleared so that this test sees the first toast.
        ReflectionHelpers.setStaticField(PanKeys.class, "vipDeniedNotified", false);
        File ext = Environment.getExternalStorageDirectory();
        // Keys are spread over the .ybox and TVBox folders on external storage and the app's
        // pan_dec folder. A denial must delete all of them.
        File[] keys = {new File(ext, ".ybox/uc_cookie.txt"), new File(ext, "TVBox/baidu.txt"),
                new File(app.getFilesDir(), "pan_dec/bili_cookie.txt")};
        // Two denied rounds still leave one toast, which shows the notice fires only once.
        for (int round = 0; round < 2; round++) {
            PanCrypto.write("quark_cookie.txt", "k");
            for (File f : keys) { f.getParentFile().mkdirs(); Files.write(f.toPath(), "k".getBytes()); }
            sync();
            assertFalse(PanCrypto.has("quark_cookie.txt"));
            for (File f : keys) assertFalse(f.getPath(), f.exists());
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("网盘播放为会员专享,请先开通会员", ShadowToast.getTextOfLatestToast());
    }

    /** 付费账号: 未下发 hidden 只写保险箱; hidden=false 再写两处镜像; 清空的 key 删除旧文件; hidden 时清理镜像。 */
    @Test
    public void paidSyncWritesVaultAndMirrorsThenEmptyKeyAndHidden() throws Exception {
        JSONObject in = new JSONObject().put("account", "13800000000").put("password", "123456");
        // Logs in and stores the token, then dropToken so ServerClient reads the new token rather
        // than a cached one. The account is then marked paid on the server.
        Hawk.put("app_user_token", new JSONObject(ServerClient.post("/api/tv/login", in)).getJSONObject("data").getString("token"));
        ServerClient.dropToken();
        server.paidAccounts.add("13800000000");
        File[] dirs = {PanKeys.panDir(), new File(Environment.getExternalStorageDirectory(), "TVBox")};
        // With the server's hidden flag at its default, keys reach only the vault and neither
        // mirror folder.
        sync();
        assertTrue(PanCrypto.has("quark_cookie.txt"));
        for (File d : dirs) assertFalse(new File(d, "quark_cookie.txt").exists());
        // With hidden set to false, both mirrors get a byte-identical copy of the vault content.
        server.panHidden = false;
        sync();
        // The formats differ per drive: quark is stored as JSON with cookie, nickname and
        // member_type, aliyun as a refresh_token JSON, and cloud189 as a plain cookie string.
        JSONObject quark = new JSONObject(PanCrypto.readByName("quark_cookie.txt"));
        assertEquals(server.panKeys.getJSONObject("quark").getString("key"), quark.getString("cookie"));
        assertEquals("夸克用户", quark.getString("nickname"));
        assertEquals("normal", quark.getString("member_type"));
        assertEquals("{\"refresh_token\":\"sample_ali_refresh_token_0004\"}", PanCrypto.readByName("aliyun.txt"));
        assertEquals("COOKIE_LOGIN_USER=sample_tianyi_0006", PanCrypto.readByName("cloud189.txt"));
        for (File d : dirs) {
            assertEquals(quark.toString(), new String(Files.readAllBytes(new File(d, "quark_cookie.txt").toPath()), UTF_8));
            assertTrue(new File(d, "uc_cookie.txt").exists());
        }

        // An empty key removes that drive's vault entry and its mirror files.
        server.panKeys.put("uc", new JSONObject().put("key", ""));
        sync();
        assertFalse(PanCrypto.has("uc_cookie.txt"));
        for (File d : dirs) assertFalse(new File(d, "uc_cookie.txt").exists());

        // With hidden set to true the vault keeps its keys but the mirror copies are deleted.
        server.panHidden = true;
        sync();
        assertTrue(PanCrypto.has("quark_cookie.txt"));
        for (File d : dirs) assertFalse(new File(d, "quark_cookie.txt").exists());
    }

    /** 保险箱规则: 加密往返、读写路径都只取文件名、明文原样返回、篡改返回 null、purge 保留子目录。 */
    @Test
    public void vaultRules() throws Exception {
        File pan = new File(app.getFilesDir(), "pan"), keep = new File(pan, "sub/k.txt");
        // Only the file name is used on write, so "d/a.txt" becomes pan/a.txt. Its bytes begin
        // with a "PZ1" header.
        assertTrue(PanCrypto.write("d/a.txt", "秘钥"));
        byte[] raw = Files.readAllBytes(new File(pan, "a.txt").toPath());
        assertEquals("PZ1", new String(raw, 0, 3, UTF_8));
        // Reads also keep only the file name, with either slash, so "x/y\a.txt" finds a.txt.
        assertEquals("秘钥", PanCrypto.readByName("x/y\\a.txt"));
        // A file without the header is returned unchanged.
        Files.write(new File(pan, "p.txt").toPath(), "plain".getBytes());
        assertEquals("plain", PanCrypto.readByName("p.txt"));
        // Flipping one bit in the last byte makes the read return null.
        raw[raw.length - 1] ^= 1;
        Files.write(new File(pan, "a.txt").toPath(), raw);
        assertNull(PanCrypto.readByName("a.txt"));
        keep.getParentFile().mkdirs();
        Files.write(keep.toPath(), "k".getBytes());
        // purge deletes files at the top level of the vault and leaves files in subfolders.
        PanCrypto.purge();
        assertFalse(new File(pan, "p.txt").exists());
        assertTrue(keep.exists());
    }
}
