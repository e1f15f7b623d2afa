/*
 * Checks ServerClient against the local app server: password login, creating a QR ticket and
 * polling its status, and null results from both get and post once the server is down. It also
 * checks that the device id is stored in Hawk and that the user token is cached until dropToken.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.base.ServerClient;

import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ServerClient 经设置指向的替身服务端收发请求, 并持有登录 token。 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest extends StandInTest {

    @Test
    public void postsAndGetsThroughTheSetting() throws Exception {
        JSONObject login = new JSONObject(ServerClient.post("/api/tv/login",
                new JSONObject().put("account", "13800000000").put("password", "123456")));
        assertEquals("小柚", login.getJSONObject("data").getJSONObject("user").getString("nickname"));

        JSONObject created = new JSONObject(ServerClient.post("/api/tv/qr/create", new JSONObject().put("device_id", ServerClient.deviceId())));
        String ticket = created.getJSONObject("data").getString("ticket");
        // The ticket is URL-encoded before it goes into the query string.
        JSONObject status = new JSONObject(ServerClient.get("/api/tv/qr/status?ticket=" + ServerClient.encode(ticket)));
        assertEquals("pending", status.getJSONObject("data").getString("status"));

        // With the server stopped, get and post return null instead of throwing. The server is
        // started again so that the shared teardown still has one to stop.
        server.stop();
        assertNull(ServerClient.get("/api/tv/notices"));
        assertNull(ServerClient.post("/api/tv/login", new JSONObject()));
        server.start(0);
    }

    @Test
    public void deviceIdIsKeptAndTokenIsHeldUntilLogin() {
        assertEquals(ServerClient.deviceId(), ServerClient.deviceId());
        assertEquals(ServerClient.deviceId(), Hawk.get("app_device_id"));
        // The token is read from Hawk once and cached, so a later put has no effect until
        // dropToken clears the cache.
        Hawk.put("app_user_token", "old");
        assertEquals("old", ServerClient.userToken());
        Hawk.put("app_user_token", "new");
        assertEquals("old", ServerClient.userToken());
        ServerClient.dropToken();
        assertEquals("new", ServerClient.userToken());
    }
}
