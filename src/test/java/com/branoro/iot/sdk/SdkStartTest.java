package com.branoro.iot.sdk;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.branoro.iot.sdk.business.MSmartFamilyDeviceManagerProxy;
import com.branoro.iot.sdk.business.MSmartFamilyManagerProxy;
import com.branoro.iot.sdk.business.MSmartRequestManagerProxy;
import com.branoro.iot.sdk.business.MSmartUserManagerProxy;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initServesManagersAndEvents() {
        Application app = RuntimeEnvironment.getApplication();
        MSmartSDK sdk = MSmartSDK.getInstance();
        try {
            sdk.getSDKManager("userManager");
            fail("managers before init");
        } catch (IllegalStateException expected) {
        }
        try {
            sdk.initSDKWithAppID(app, "1017", "", "secret");
            fail("empty app key");
        } catch (IllegalArgumentException expected) {
        }
        sdk.initSDKWithAppID(app, "1017", "key", "secret");
        assertEquals("secret", SdkConfig.getInstance().appSecret);

        assertTrue(sdk.getSDKManager("userManager") instanceof MSmartUserManagerProxy);
        assertTrue(sdk.getSDKManager("FamilyManager") instanceof MSmartFamilyManagerProxy);
        assertTrue(sdk.getSDKManager("deviceManager") instanceof MSmartFamilyDeviceManagerProxy);
        assertTrue(sdk.getSDKManager("REQUESTMANAGER") instanceof MSmartRequestManagerProxy);
        try {
            sdk.getSDKManager("nothing");
            fail("unknown manager");
        } catch (IllegalArgumentException expected) {
        }

        final List<Integer> heard = new ArrayList<>();
        MSmartEventListener listener = new MSmartEventListener() {
            @Override
            public void onSDKEventNotify(MSmartEvent event) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                heard.add(event.getEventCode());
            }
        };
        sdk.registerSDKEventListener(listener);
        EventDispatcher.getInstance().dispatchEvent(new MSmartEvent(4100, "report"));
        shadowOf(Looper.getMainLooper()).idle();
        sdk.removeSDKEventListener(listener);
        EventDispatcher.getInstance().dispatchEvent(new MSmartEvent(4101, "online"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(4100, (int) heard.get(0));
    }

    @Test
    public void logSwitchSetsTheLogcatLevel() {
        MSmartSDK.getInstance().enableLog(true);
        assertEquals(android.util.Log.DEBUG, Logger.logLevel);
        MSmartSDK.getInstance().enableLog(false);
        assertEquals(android.util.Log.ASSERT, Logger.logLevel);
    }
}
