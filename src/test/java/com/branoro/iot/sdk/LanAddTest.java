package com.branoro.iot.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import appliance.Appliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LAN add as an app runs it: a new appliance (id "0") in the router's LAN is found, gets its
 * id written, is read and activated in the user's family. Also the QR config types and the
 * app-lifecycle scanning.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
// The SDK watches the activities of the application it was started with, the first test's: the
// lifecycle test sorts first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanAddTest {
    static final String SN = "000000P0000000Q1LANADD000000041A";
    /**
     * The add looks for the appliance by this SSID; the nothing-found test passes a different
     * SSID, so no appliance matches.
     */
    static final String SSID = "net_ac_41AB";

    /**
     * Robolectric gives each test a new application, so setUp hands this one to AppContextHolder
     * before any broadcast is sent through it.
     */
    final Context context = RuntimeEnvironment.getApplication();
    MSmartFamilyDeviceManager devices;
    Appliance appliance;
    String familyId;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // Set before the wifi and foreground calls below, which act on the services and broadcasts
        // of this same context.
        AppContextHolder.getInstance().setContext(context);
        wifi(true, false);
        foreground(true);
        // nanoTime makes the account unique in the shared cloud, so addUser never meets one left
        // by an earlier test.
        String account = "add" + System.nanoTime() + "@test.example";
        Harness.cloud.addUser(account, "secret1");
        familyId = Harness.cloud.addFamily(account, "Home");
        Harness.cloud.addDeviceType("0xAC", "Air conditioner");
        Harness.login(account, "secret1");
        devices = Harness.manager(MSmartSDK.DEVICE_MANAGER_NAME);
        // Id "0" is what the add is told to look for; the add test asserts it was rewritten, the
        // stop test that it was left as "0".
        appliance = new Appliance("127.0.0.41", "0", SN, SSID).start();
    }

    @After
    public void tearDown() {
        devices.stopAddDevice();
        appliance.stop();
    }

    void foreground(boolean on) {
        // Replaces the ActivityManager's process list with one entry for this package, so the
        // importance below is all the SDK can see of the app.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        p.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    /** Wi-Fi comes or goes as Android tells of it; when it goes, mobile data may take over. */
    void wifi(boolean on, boolean mobile) {
        NetworkInfo info = network(ConnectivityManager.TYPE_WIFI, on);
        NetworkInfo data = network(ConnectivityManager.TYPE_MOBILE, true);
        // Three cases: Wi-Fi on makes it the active network; Wi-Fi off with mobile makes mobile
        // data active; off without mobile leaves no active network. The broadcast below carries
        // the matching extras.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? info : mobile ? data : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        context.sendBroadcast(on ? intent : mobile ? intent.putExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO, data)
                : intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        if (mobile) {
            // A second broadcast announces the mobile network itself, as happens when data takes
            // over from Wi-Fi.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, data));
        }
    }

    static NetworkInfo network(int type, boolean on) {
        // The network is always reported available; only its connected or disconnected state
        // follows the on flag.
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Runs the change and waits until the appliance hears a discovery request. */
    void scans(Runnable change) throws Exception {
        // The count is read before the change, so answers to earlier scans cannot satisfy the
        // wait.
        int before = appliance.scanAnswers();
        change.run();
        Harness.until(() -> appliance.scanAnswers() > before);
    }

    /** Runs the change; then, a minute on, the appliance has heard no more requests. */
    void quiet(Runnable change) throws Exception {
        change.run();
        // A scan sends its request three times; those already under way may still be answered.
        Thread.sleep(1000);
        // Runs the main-thread tasks the change posted, such as a stop, before the baseline count
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        int answers = appliance.scanAnswers();
        // A minute of paused clock would bring any periodic scan due; the real sleep after it
        // gives such requests time to be answered, so an unchanged count shows none was sent.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertEquals(answers, appliance.scanAnswers());
    }

    @Test
    public void activityOnWifiStartsScanningAndBackgroundOrWifiLossStopsIt() throws Exception {
        // The activity is only built here; setup runs inside scans, so the scan it starts is
        // counted.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class);
        scans(activity::setup);
        // Losing Wi-Fi with no other network must stop scanning.
        quiet(() -> wifi(false, false));
        scans(() -> wifi(true, false));
        // Wi-Fi giving way to mobile data must also stop scanning, though the phone stays online.
        quiet(() -> wifi(false, true));
        scans(() -> wifi(true, false));
        quiet(() -> {
            // The process turns cached before the activity pauses and stops, so the SDK sees the
            // app in the background.
            foreground(false);
            activity.pause().stop();
        });
        // Foreground is restored outside scans and before the activity resumes, so the resume can
        // start scanning again.
        foreground(true);
        scans(() -> activity.start().resume());
    }

    @Test
    public void addDeviceWritesTheIdAndActivatesTheApplianceInTheFamily() throws Exception {
        Harness.Waiter<Bundle> add = new Harness.Waiter<>();
        devices.addDevice("0", SSID, familyId, add);
        Bundle device = add.ok();
        // The add reports steps 1 to 5, each once, in order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), add.steps);
        assertEquals(SN, device.getString("deviceSN"));
        // The add wrote a new id into the appliance.
        assertNotEquals("0", appliance.id);
        Harness.Waiter<Bundle> info = new Harness.Waiter<>();
        // Reads the cloud's record under the id the add returned, so SN, family and activation are
        // checked against what the add claimed.
        devices.getDeviceActiveInfo(device.getString("deviceID"), info);
        assertEquals(SN, info.ok().getString("deviceSN"));
        assertEquals(familyId, info.data.getString("familyID"));
        assertTrue(info.data.getBoolean("isActivated"));
    }

    @Test
    public void nothingFoundGets15104AndStopEndsARunSilently() throws Exception {
        Harness.Waiter<Bundle> add = new Harness.Waiter<>();
        // No appliance answers to this SSID.
        devices.addDevice("0", "net_ac_99ZZ", familyId, add);
        // The scan's 5 s run out on the paused clock.
        Harness.until(() -> {
            // Each poll moves the paused clock 1 s, so the scan's 5 s pass within a few polls.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return add.done;
        });
        assertEquals(15104, add.code());

        Harness.Waiter<Bundle> stopped = new Harness.Waiter<>();
        devices.addDevice("0", SSID, familyId, stopped);
        // Waits for the first step, so the stop lands while the add is under way.
        Harness.until(() -> stopped.steps.size() == 1);
        devices.stopAddDevice();
        // For 2 s of real time the clock keeps moving, so any timeout or late result would have
        // been delivered by the checks below.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertFalse(stopped.done);
        assertEquals(1, stopped.steps.size());
        // The stopped run never wrote the appliance's id.
        assertEquals("0", appliance.id);
    }

    @Test
    public void stopAfterTheAddEndsButBeforeItsResultIsDeliveredIsSilent() throws Exception {
        Harness.Waiter<Bundle> add = new Harness.Waiter<>();
        devices.addDevice("0", SSID, familyId, add);
        // Step 5 has been reported, so the add is at its last stage.
        Harness.until(() -> add.steps.contains(5));
        // The bind ends on a worker and posts its result to the main thread, not run yet.
        while (DeviceConfigManager.getInstance().isRunning()) {
            Thread.sleep(10);
        }
        // Gives the worker time to post its result to the main thread before the stop.
        Thread.sleep(200);
        devices.stopAddDevice();
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the main thread run the posted result; after the stop it must not reach
        // the caller.
        assertFalse(add.done);
    }

    @Test
    public void qrCodeNamesTheConfigType() {
        // The type follows host and query: the qrcode host with tsn gives 6117 and with type 6116;
        // the www host gives 6102 for mode 001 and 6101 for mode 0; any other host gives 6104.
        assertEquals(6117, devices.getConfigureTypeByQRCode("http://qrcode.vendor.example/d?v=9&mode=1&tsn=x"));
        assertEquals(6116, devices.getConfigureTypeByQRCode("http://qrcode.vendor.example/d?v=2&mode=000&type=x"));
        assertEquals(6102, devices.getConfigureTypeByQRCode("http://www.vendor.example/d?mode=001"));
        assertEquals(6101, devices.getConfigureTypeByQRCode("http://www.vendor.example/d?mode=0"));
        assertEquals(6104, devices.getConfigureTypeByQRCode("http://other.example/d?mode=1"));
        try {
            devices.getConfigureTypeByQRCode("");
            fail();
        } catch (IllegalArgumentException expected) {
            // an empty code stands for no type
        }
    }
}
