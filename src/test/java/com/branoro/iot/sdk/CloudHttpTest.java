package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudHttpTest {

    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        SdkConfig.getInstance().broadcastAddress = "127.255.255.255";
        cloud = CloudStub.start("app-key", "app-secret");
        cloud.addUser("ann@example.com", "secret1");
        MSmartSDK.getInstance().initSDKWithAppID(RuntimeEnvironment.getApplication(), "1", "app-key", "app-secret");
        SdkConfig.getInstance().host = "127.0.0.1:" + cloud.port();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void requestsReachTheCloudAndFailuresAreMappedAndReported() throws Exception {
        MSmartErrorMessage error = login("ann@example.com", "wrong");
        assertEquals(8196, error.getErrorCode());
        assertEquals(CloudStub.PASSWORD_ERROR, error.getSubErrorCode());
        // the network comes up: the uploader probes the host, then sends the queued failure report
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !cloud.logs().isEmpty());
        assertEquals(String.valueOf(CloudStub.PASSWORD_ERROR), cloud.logs().get(0).getString("errSubCode"));

        assertNull(login("ann@example.com", "secret1"));
        assertEquals(16, SdkConfig.getInstance().dataKey.length());
        Object reply = post("user/info/get");
        assertEquals("ann@example.com", new JSONObject((String) reply).getJSONObject("result").getString("email"));

        SdkConfig.getInstance().host = "127.0.0.1:1";
        assertEquals(8192, ((MSmartErrorMessage) post("user/info/get")).getErrorCode());
    }

    private static MSmartErrorMessage login(String account, String password) throws InterruptedException {
        final Object[] out = new Object[1];
        ((MSmartUserManager) MSmartSDK.getInstance().getSDKManager(MSmartSDK.USER_MANAGER_NAME))
                .loginWithAccount(account, password, null, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        out[0] = "ok";
                    }

                    @Override
                    public void onError(MSmartErrorMessage e) {
                        out[0] = e;
                    }
                });
        await(() -> out[0] != null);
        return out[0] instanceof MSmartErrorMessage ? (MSmartErrorMessage) out[0] : null;
    }

    private static Object post(String path) throws InterruptedException {
        final Object[] out = new Object[1];
        ((MSmartRequestManager) MSmartSDK.getInstance().getSDKManager("requestManager"))
                .submitPostRequest(path, null, new MSmartDataCallback<String>() {
                    @Override
                    public void onComplete(String data) {
                        out[0] = data;
                    }

                    @Override
                    public void onError(MSmartErrorMessage e) {
                        out[0] = e;
                    }
                });
        await(() -> out[0] != null);
        return out[0];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
