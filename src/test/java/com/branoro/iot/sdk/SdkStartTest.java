/*
 * Checks MSmartSDK start-up and logging without Harness. getSDKManager refuses work before
 * initSDKWithAppID, init rejects an empty app key, and managers are picked by name regardless of
 * case. Events pass from EventDispatcher to registered listeners on the main looper. The log tests
 * either turn on file logging through enableLog and read back the files under SLK in external
 * storage, or check the logcat level that enableLog sets.
 */
package com.branoro.iot.sdk;

import android.app.Application;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        // FamilyManager and REQUESTMANAGER find managers whose other names are written in
        // lowercase, so the name match ignores case.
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
                // Delivery must happen on the main looper, whichever thread dispatched the event.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                heard.add(event.getEventCode());
            }
        };
        sdk.registerSDKEventListener(listener);
        EventDispatcher.getInstance().dispatchEvent(new MSmartEvent(4100, "report"));
        // Idling the main looper runs whatever delivery the dispatch posted, before the asserts
        // read heard.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.removeSDKEventListener(listener);
        // Dispatched after removal, so it must not reach the listener and heard keeps only 4100.
        EventDispatcher.getInstance().dispatchEvent(new MSmartEvent(4101, "online"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(4100, (int) heard.get(0));
    }

    @Test
    public void theLogFileHoldsEachEntryWholeUpToTheLast() throws Exception {
        // External storage is marked mounted so that file logging has a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MSmartSDK.getInstance().enableLog(true);
        // Threads log at once; then one entry comes last, after a whole number of twenties.
        Set<String> expected = new HashSet<>();
        // Four threads write 2000 entries each at the same time, 8000 in all; every one must later
        // be found whole as the text after a line's last tab.
        Thread[] writers = new Thread[4];
        for (int t = 0; t < writers.length; t++) {
            String name = "writer" + t;
            for (int i = 0; i < 2000; i++) {
                expected.add(name + " entry " + i);
            }
            writers[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    Logger.logError("test", name + " entry " + i);
                }
            });
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        try {
            Harness.until(() -> logged().containsAll(expected));
            // Written only once all 8000 are found, so it shows that an entry after the burst
            // still reaches the file.
            Logger.logError("test", "last");
            Harness.until(() -> logged().contains("last"));
        } finally {
            // Reset even when the test fails, because the flag is static and would leave file
            // logging on for later tests.
            Logger.fileLogging = false;
        }
    }

    /** The messages the log file holds. */
    private static Set<String> logged() throws Exception {
        Set<String> messages = new HashSet<>();
        // listFiles gives null while the folder does not yet exist, which counts as no messages.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SLK").listFiles();
        for (File file : files == null ? new File[0] : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                // The message is whatever follows the last tab; in a line with no tab, lastIndexOf
                // gives -1 and the whole line is kept.
                messages.add(line.substring(line.lastIndexOf('\t') + 1));
            }
        }
        return messages;
    }

    @Test
    public void logSwitchSetsTheLogcatLevel() {
        MSmartSDK.getInstance().enableLog(true);
        assertEquals(android.util.Log.DEBUG, Logger.logLevel);
        MSmartSDK.getInstance().enableLog(false);
        // ASSERT is the highest level android.util.Log defines.
        assertEquals(android.util.Log.ASSERT, Logger.logLevel);
    }
}
