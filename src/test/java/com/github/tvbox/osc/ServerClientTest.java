package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.base.rg0;

import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** rg0 经设置指向的替身服务端收发请求, 并持有登录 token。 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest extends StandInTest {

    @Test
    public void postsAndGetsThroughTheSetting() throws Exception {
        JSONObject login = new JSONObject(rg0.o("/api/tv/login",
                new JSONObject().put("account", "13800000000").put("password", "123456")));
        assertEquals("小柚", login.getJSONObject("data").getJSONObject("user").getString("nickname"));

        JSONObject created = new JSONObject(rg0.o("/api/tv/qr/create", new JSONObject().put("device_id", rg0.d())));
        String ticket = created.getJSONObject("data").getString("ticket");
        JSONObject status = new JSONObject(rg0.i("/api/tv/qr/status?ticket=" + rg0.h(ticket)));
        assertEquals("pending", status.getJSONObject("data").getString("status"));

        server.stop();
        assertNull(rg0.i("/api/tv/notices"));
        assertNull(rg0.o("/api/tv/login", new JSONObject()));
        server.start(0);
    }

    @Test
    public void deviceIdIsKeptAndTokenIsHeldUntilLogin() {
        assertEquals(rg0.d(), rg0.d());
        assertEquals(rg0.d(), Hawk.get("app_device_id"));
        Hawk.put("app_user_token", "old");
        assertEquals("old", rg0.s());
        Hawk.put("app_user_token", "new");
        assertEquals("old", rg0.s());
        rg0.a();
        assertEquals("new", rg0.s());
    }
}
