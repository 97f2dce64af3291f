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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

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
    static final String SECURITY = "[WPA2-PSK-CCMP][ESS]";

    final Context context = RuntimeEnvironment.getApplication();
    final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    ShadowWifiManager wifi;
    MSmartFamilyDeviceManager devices;
    Appliance appliance;
    Pair<Integer, Boolean> seen;
    boolean refuseAp;
    Intent last;
    int loops;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // Each test has a new application; the SDK's Wi-Fi watcher has to follow it.
        AppContextHolder.getInstance().setContext(context);
        String account = "p" + System.nanoTime() + "@test.example";
        Harness.cloud.addUser(account, "secret1");
        Harness.cloud.addFamily(account, "Home");
        Harness.login(account, "secret1");
        devices = Harness.manager(MSmartSDK.DEVICE_MANAGER_NAME);
        appliance = new Appliance("127.0.0.31", "1234567", SN, AP).start();
        manager.setWifiEnabled(true);
        wifi = shadowOf(manager);
        wifi.setScanResults(Arrays.asList(network("home"), network(AP)));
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
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    void send(Intent intent) {
        last = intent;
        context.sendBroadcast(intent);
    }

    /** The phone's part, run in every wait: follow the network the SDK enabled last. */
    boolean phone() {
        Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
        if (enabled != null && enabled != seen) {
            seen = enabled;
            String ssid = DeviceUtils.stripQuotes(wifi.getWifiConfiguration(enabled.first).SSID);
            if (refuseAp && AP.equals(ssid)) {
                send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                        .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
            } else {
                join(ssid, enabled.first);
            }
        } else if (++loops % 50 == 0 && last != null) {
            // Told again, in case the SDK was not listening yet.
            context.sendBroadcast(last);
        }
        return false;
    }

    Harness.Waiter<Bundle> start(int type) {
        Harness.Waiter<Bundle> w = new Harness.Waiter<>();
        devices.startConfigureDevice("home", "router-pw", SECURITY, type, AP, SN, null, w);
        return w;
    }

    Bundle run(Harness.Waiter<Bundle> w) throws Exception {
        Harness.until(() -> phone() || w.done);
        return w.ok();
    }

    @Test
    public void apModeAddsTheApplianceToTheFamily() throws Exception {
        Bundle device = run(start(6101));
        assertEquals(SN, device.getString("deviceSN"));
        assertTrue(device.getBoolean("isAdded"));
        assertEquals("home", DeviceUtils.stripQuotes(manager.getConnectionInfo().getSSID()));
    }

    @Test
    public void routerModeFindsTheApplianceInTheLan() throws Exception {
        assertEquals(SN, run(start(6102)).getString("deviceSN"));
    }

    @Test
    public void wrongApPasswordWaitsForTheUserThenResumesAndStops() throws Exception {
        refuseAp = true;
        Harness.Waiter<Bundle> w = start(6116);
        Harness.until(() -> phone() || w.done);
        assertEquals(13059, w.error.getSubErrorCode());
        assertTrue(w.error.getExtras().getBoolean("manualOperation"));
        assertTrue(DeviceConfigManager.getInstance().isWaiting());

        // The user joins the appliance's AP by hand and goes on.
        w.done = false;
        join(AP, 7);
        devices.resumeConfigureDevice();
        Harness.until(() -> phone() || w.steps.contains(4));
        devices.stopConfigureDevice();
        int steps = w.steps.size();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(DeviceConfigManager.getInstance().isRunning());
        assertEquals(steps, w.steps.size());
    }

    @Test
    public void secondStartWhileRunningAndUnknownTypeAreRejected() throws Exception {
        assertEquals(12289, start(4711).code());
        start(6101);
        assertEquals(12290, start(6102).code());
    }
}
