/*
 * Runs the SDK's HTTP path end to end against CloudStub under Robolectric. A failed login yields
 * the expected error code and a queued failure report, which is sent once connectivity is
 * broadcast. A good login leaves a 16-character data key, a post returns the user's record, and an
 * unreachable host gives 8192. A second test checks how JsonParse fills fields from JSON values.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudHttpTest {

    @Test
    public void requestsReachTheCloudAndFailuresAreMappedAndReported() throws Exception {
        Harness.start();
        Harness.cloud.addUser("ann@example.com", "secret1");
        Harness.Waiter<Void> wrong = new Harness.Waiter<>();
        Harness.<MSmartUserManager>manager(MSmartSDK.USER_MANAGER_NAME).loginWithAccount("ann@example.com", "wrong", null, wrong);
        assertEquals(8196, wrong.code());
        assertEquals(CloudStub.PASSWORD_ERROR, wrong.error.getSubErrorCode());
        // the network comes up: the uploader probes the host, then sends the queued failure report
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The report is uploaded asynchronously, so the test idles the main looper until it shows
        // up instead of asserting at once.
        Harness.until(() -> !Harness.cloud.logs().isEmpty());
        assertEquals(String.valueOf(CloudStub.PASSWORD_ERROR), Harness.cloud.logs().get(0).getString("errSubCode"));

        Harness.login("ann@example.com", "secret1");
        assertEquals(16, SdkConfig.getInstance().dataKey.length());
        assertEquals("ann@example.com", new JSONObject(post().ok()).getJSONObject("result").getString("email"));

        // Pointing the host at port 1 on loopback makes the next post fail to connect, which the
        // test expects as 8192.
        SdkConfig.getInstance().host = "127.0.0.1:1";
        assertEquals(8192, post().code());
    }

    /** A result type nested as a static class; fields are filled by the JSON value's own type. */
    static final class Reply {
        String name, note;
        int count;
    }

    @Test
    public void fieldsTakeTheJsonValuesOwnType() throws Exception {
        // "{Ann}" must stay a plain string rather than be read as an object, and a null given for
        // the int field leaves it at 0.
        Reply reply = JsonParse.fromJson(new JSONObject("{\"name\":\"{Ann}\",\"note\":null,\"count\":null}"), Reply.class, null);
        assertEquals("{Ann}", reply.name);
        assertNull(reply.note);
        assertEquals(0, reply.count);
    }

    private static Harness.Waiter<String> post() {
        Harness.Waiter<String> w = new Harness.Waiter<>();
        Harness.<MSmartRequestManager>manager("requestManager").submitPostRequest("user/info/get", null, w);
        return w;
    }
}
