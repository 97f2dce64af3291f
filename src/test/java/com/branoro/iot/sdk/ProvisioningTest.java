package com.branoro.iot.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Pair;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import appliance.Appliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

/**
 * Provisioning as an app runs it. The test plays the phone: its Wi-Fi sees the router "home" and
 * the appliance's AP, and joins whichever network the SDK enables (or, when told, refuses the AP's
 * password).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
public class ProvisioningTest {
    static final String SN = "000000P0000000Q1ABCDEF1234560000";
    static final String AP = "net_ac_5600";
    /**
     * Both networks advertise these capabilities, and the SDK is given the same string as the
     * router's security.
     */
    static final String SECURITY = "[WPA2-PSK-CCMP][ESS]";

    final Context context = RuntimeEnvironment.getApplication();
    final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    ShadowWifiManager wifi;
    MSmartFamilyDeviceManager devices;
    String familyId;
    Appliance appliance;
    /**
     * The last enabled-network pair acted on, compared by identity in phone(), so each enable is
     * answered once.
     */
    Pair<Integer, Boolean> seen;
    /**
     * When set, phone() answers the AP with the supplicant's refusal instead of joining it.
     */
    boolean refuseAp;
    /**
     * The last broadcast sent, re-sent by phone() from time to time.
     */
    Intent last;
    /**
     * Counts polls in which nothing new was enabled.
     */
    int loops;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // Each test has a new application; the SDK's Wi-Fi watcher has to follow it.
        AppContextHolder.getInstance().setContext(context);
        // nanoTime keeps the account unique in the shared cloud.
        String account = "p" + System.nanoTime() + "@test.example";
        Harness.cloud.addUser(account, "secret1");
        familyId = Harness.cloud.addFamily(account, "Home");
        Harness.login(account, "secret1");
        devices = Harness.manager(MSmartSDK.DEVICE_MANAGER_NAME);
        appliance = new Appliance("127.0.0.31", "0", SN, AP).unprovisioned(true).start();
        manager.setWifiEnabled(true);
        wifi = shadowOf(manager);
        wifi.setScanResults(Arrays.asList(network("home"), network(AP)));
        // The phone starts on "home" with network id 1.
        join("home", 1);
    }

    @After
    public void tearDown() {
        devices.stopConfigureDevice();
        appliance.stop();
    }

    static ScanResult network(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // The last part is the SSID's length, so "home" and the AP get different BSSIDs, ending in
        // 4 and 11.
        r.BSSID = "02:00:00:00:00:0" + ssid.length();
        r.capabilities = SECURITY;
        return r;
    }

    void join(String ssid, int netId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(network(ssid).BSSID);
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        // The connection info is set first, so a receiver of the broadcast reads the new network.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    void send(Intent intent) {
        last = intent;
        context.sendBroadcast(intent);
    }

    /** The supplicant's word that the network refused the password. */
    static Intent refusal() {
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
    }

    /** Whether the SDK still has a receiver registered for the action. */
    static boolean watching(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action));
    }

    /** The phone's part, run in every wait: follow the network the SDK enabled last. */
    boolean phone() {
        Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
        // Identity, not equals, decides whether this enable was already handled.
        if (enabled != null && enabled != seen) {
            seen = enabled;
            // The configuration's SSID is quoted, so quotes are stripped before it is compared
            // with AP.
            String ssid = DeviceUtils.stripQuotes(wifi.getWifiConfiguration(enabled.first).SSID);
            if (refuseAp && AP.equals(ssid)) {
                send(refusal());
            } else {
                join(ssid, enabled.first);
            }
        } else if (++loops % 50 == 0 && last != null) {
            // Told again, in case the SDK was not listening yet.
            context.sendBroadcast(last);
        }
        // Always false, so a wait keeps polling until its other condition holds.
        return false;
    }

    Harness.Waiter<Bundle> start(int type) {
        return start(type, SN);
    }

    Harness.Waiter<Bundle> start(int type, String sn) {
        Harness.Waiter<Bundle> w = new Harness.Waiter<>();
        // The router is "home" with its password, the AP is the appliance's, and the waiter
        // receives steps and result.
        devices.startConfigureDevice("home", "router-pw", SECURITY, type, AP, sn, null, w);
        return w;
    }

    Bundle run(Harness.Waiter<Bundle> w) throws Exception {
        // phone() runs on every poll before the add's done flag is checked.
        Harness.until(() -> phone() || w.done);
        return w.ok();
    }

    /** The appliance holds the router the app gave; the cloud has it active in the family, under the id the app got. */
    void assertActivated(Appliance provisioned, Bundle device) {
        assertEquals("home", provisioned.routerSsid);
        assertEquals("router-pw", provisioned.routerPassword);
        assertEquals(provisioned.sn, device.getString("deviceSN"));
        assertEquals(Harness.cloud.applianceId(provisioned.sn), device.getString("deviceID"));
        assertTrue(device.getBoolean("isActivated"));
        assertEquals(familyId, Harness.cloud.activeFamily(provisioned.sn));
    }

    @Test
    public void apModeActivatesTheApplianceInTheFamily() throws Exception {
        assertActivated(appliance, run(start(6101)));
        // After AP mode the phone is back on "home".
        assertEquals("home", DeviceUtils.stripQuotes(manager.getConnectionInfo().getSSID()));
    }

    @Test
    public void routerModeActivatesTwoNewAppliancesOneAfterTheOther() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int n = 32; n <= 33; n++) {
            String sn = "000000P0000000Q1ABCDEF12345600" + n;
            Appliance fresh = new Appliance("127.0.0." + n, "0", sn, "net_ac_00" + n).unprovisioned(false).start();
            try {
                Harness.Waiter<Bundle> w = start(6102, sn);
                // The appliance has been given the router's SSID.
                Harness.until(() -> fresh.routerSsid != null);
                // The SDK's next discovery, 2 s on, finds it in the router's LAN.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                Bundle device = run(w);
                assertActivated(fresh, device);
                ids.add(device.getString("deviceID"));
            } finally {
                fresh.stop();
            }
        }
        Harness.Waiter<List<Bundle>> list = new Harness.Waiter<>();
        devices.getAllDeviceList(list);
        List<String> listed = new ArrayList<>();
        for (Bundle device : list.ok()) {
            listed.add(device.getString("deviceID"));
        }
        // The device list holds exactly the two new ids, in the order they were added.
        assertEquals(ids, listed);
    }

    @Test
    public void wrongApPasswordWaitsForTheUserThenResumesAndStops() throws Exception {
        refuseAp = true;
        Harness.Waiter<Bundle> w = start(6116);
        Harness.until(() -> phone() || w.done);
        // The AP's refusal yields sub-error 13059 with manualOperation set, and the manager waits
        // rather than ending.
        assertEquals(13059, w.error.getSubErrorCode());
        assertTrue(w.error.getExtras().getBoolean("manualOperation"));
        assertTrue(DeviceConfigManager.getInstance().isWaiting());

        // The user joins the appliance's AP by hand and goes on.
        w.done = false;
        // The waiter is reused, so its done flag is reset; network id 7 is new to the SDK.
        join(AP, 7);
        devices.resumeConfigureDevice();
        Harness.until(() -> phone() || w.steps.contains(4));
        devices.stopConfigureDevice();
        int steps = w.steps.size();
        // After the stop, waiting and idling the main thread must bring no further step, and the
        // manager must have stopped.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(DeviceConfigManager.getInstance().isRunning());
        assertEquals(steps, w.steps.size());
    }

    @Test
    public void secondStartWhileRunningAndUnknownTypeAreRejected() throws Exception {
        // Unknown type 4711 is refused with 12289; once 6101 is running, a second start is refused
        // with 12290.
        assertEquals(12289, start(4711).code());
        start(6101);
        assertEquals(12290, start(6102).code());
    }

    @Test
    public void wifiTheSystemWillNotTurnOnAsksTheUser() throws Exception {
        manager.setWifiEnabled(false);
        wifi.setWifiModifiable(false);
        Harness.Waiter<Bundle> w = start(6101);
        // Wi-Fi is off and cannot be changed, so the start fails at once with 12544 and asks the
        // user to act.
        assertEquals(12544, w.code());
        assertTrue(w.error.getExtras().getBoolean("manualOperation"));
    }

    Harness.Waiter<Void> enableWifi() {
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        WifiEnabler enabler = new WifiEnabler(context);
        enabler.callback = w;
        enabler.run();
        return w;
    }

    /** Turning Wi-Fi on stops watching Android's word of it, whether that comes or the 5 s run out. */
    @Test
    public void turningWifiOnStopsWatchingOnEitherOutcome() throws Exception {
        manager.setWifiEnabled(false);
        Harness.Waiter<Void> told = enableWifi();
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // code() is 0 when Android's word arrives, and the receiver is already gone.
        assertEquals(0, told.code());
        assertFalse(watching(WifiManager.WIFI_STATE_CHANGED_ACTION));

        manager.setWifiEnabled(false);
        Harness.Waiter<Void> silent = enableWifi();
        // With no word, the 5 s of paused clock end the task with -1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(-1, silent.code());
        assertFalse(watching(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /** Joining the AP ends once, on the supplicant's refusal or on the timeout, and stops watching. */
    @Test
    public void joiningEndsOnceOnRefusalOrTimeoutAndStopsWatching() throws Exception {
        List<Integer> ends = new ArrayList<>();
        // The first pass is refused by the supplicant and ends with -4; the second hears nothing
        // and times out after 30 s with -1. Either way its receiver must be gone.
        for (boolean refused : new boolean[] {true, false}) {
            WifiConnectTask task = new WifiConnectTask(context, network(AP), new Bundle());
            task.callback = new MSmartCallback() {
                @Override
                public void onComplete() {
                    ends.add(0);
                }

                @Override
                public void onError(MSmartErrorMessage error) {
                    ends.add(error.getErrorCode());
                }
            };
            task.run();
            if (refused) {
                send(refusal());
            }
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertFalse(watching(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
        assertEquals(Arrays.asList(-4, -1), ends);
    }

    @Test
    public void scanResultsTheWifiHasNoListForYetAreWaitedOut() throws Exception {
        wifi.setScanResults(null);
        Harness.Waiter<ScanResult> found = new Harness.Waiter<>();
        // The task keeps looking until a scan result with the AP's SSID appears.
        new WifiScanTask(context, r -> AP.equals(r.SSID), found).run();
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The first broadcast comes while the Wi-Fi has no list yet; the task must keep waiting
        // rather than end.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        wifi.setScanResults(Arrays.asList(network(AP)));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(AP, found.ok().SSID);
    }

    @Test
    public void registerRequestCountsTheSsidInUtf8Bytes() {
        // "Café" has 4 characters but 5 UTF-8 bytes, as é takes two, so the SSID's count must be
        // 5.
        byte[] frame = new RegisterRequest("ab", "Caf\u00e9", null, new byte[16]).toBytes();
        // 16 key bytes, the name's count and 2 bytes, then the SSID's count and bytes.
        assertEquals(5, frame[19]);
        // Decoding the 5 bytes after the count gives back the SSID.
        assertEquals("Caf\u00e9", new String(frame, 20, 5, StandardCharsets.UTF_8));
    }
}
