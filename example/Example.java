/*
 * Runs one whole app session against a local cloud and simulated appliances under Robolectric, and
 * prints what each SDK call returns. The test starts CloudStub and initialises the SDK, then logs
 * in, creates a family, registers and syncs one appliance, scans the LAN for it, and queries and
 * switches it. It then provisions a second, unprovisioned appliance in AP mode by feeding the
 * shadow Wi-Fi manager scan results and joins. Every SDK call hands its answer to a Result, whose
 * get pumps the paused main looper through until, so the calls run strictly one after another.
 */
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartFamilyManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import appliance.Appliance;
import cloud.CloudStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the SDK, run under Robolectric, which plays the phone: the application
 * context, Wi-Fi and the main looper. The cloud and the appliance are the stand-ins of stubs/.
 * Start it with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Example {

    /**
     * The same key and secret go to CloudStub.start and to initSDKWithAppID, and the secret also
     * encrypts the appliance's Lua script, so all three must match.
     */
    static final String APP_KEY = "example-key-0016";
    static final String APP_SECRET = "example-secret";

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // LAN discovery stays on this machine.
        SdkConfig.getInstance().broadcastAddress = "127.255.255.255";
        // The account must exist in the cloud before loginWithAccount below can succeed.
        CloudStub cloud = CloudStub.start(APP_KEY, APP_SECRET);
        cloud.addUser("ann@example.com", "secret1");

        MSmartSDK sdk = MSmartSDK.getInstance();
        sdk.initSDKWithAppID(app, "1017", APP_KEY, APP_SECRET);
        // Set after initSDKWithAppID, so the SDK's cloud requests go to the port the local cloud
        // listens on.
        SdkConfig.getInstance().host = "127.0.0.1:" + cloud.port();
        sdk.enableLog(false);
        sdk.registerSDKEventListener(event -> System.out.println("event: " + event));
        // Prints which class backs each manager name, before the three of them are cast to their
        // interfaces below.
        for (String name : new String[]{"userManager", "familyManager", "deviceManager", "requestManager"}) {
            System.out.println(name + ": " + sdk.getSDKManager(name).getClass().getSimpleName());
        }
        MSmartUserManager users = (MSmartUserManager) sdk.getSDKManager("userManager");
        MSmartFamilyManager families = (MSmartFamilyManager) sdk.getSDKManager("familyManager");
        MSmartFamilyDeviceManager devices = (MSmartFamilyDeviceManager) sdk.getSDKManager("deviceManager");

        Result<Void> login = new Result<>();
        users.loginWithAccount("ann@example.com", "secret1", null, login);
        // get blocks by running the main looper until the login callback has fired, so getUserID
        // is read after the login has finished.
        System.out.println("logged in as " + login.get() + users.getUserID());

        Result<Bundle> family = new Result<>();
        families.createFamily("Home", "Main street 1", null, null, family);
        // The new family's ID comes back in the result bundle under "familyID" and is needed to
        // place the appliance in that family.
        String familyId = family.get().getString("familyID");
        Result<List<Bundle>> familyList = new Result<>();
        families.getFamilyList(familyList);
        System.out.println("families: " + familyList.get());

        // An appliance that the cloud knows in this family and that answers on the LAN.
        String sn = "EXAMPLE0000000000000000000000001";
        // The cloud returns the ID it gave the appliance; the same ID goes to the simulated
        // appliance, so the cloud's record and the LAN replies agree.
        String deviceId = cloud.addAppliance(familyId, sn, "0xAC", "1", "Air conditioner");
        cloud.putLua("0xAC", "1", Appliance.encryptedLuaScript(APP_SECRET));
        Appliance appliance = new Appliance("127.0.0.2", deviceId, sn, "net_ac_0001").start();
        Result<Void> sync = new Result<>();
        devices.syncCloudData(sync);
        // The sync must finish before getAllDeviceList, which reads the synced data.
        sync.get();
        Result<List<Bundle>> deviceList = new Result<>();
        devices.getAllDeviceList(deviceList);
        System.out.println("devices: " + deviceList.get());

        // The reply count is taken before the scan starts, so the wait below ends only on a reply
        // to this scan and not an earlier one.
        int answers = appliance.scanAnswers();
        Result<List<Bundle>> scan = new Result<>();
        devices.startScanLanDevice(2500, scan);
        until(() -> appliance.scanAnswers() > answers);
        Thread.sleep(200);
        // With the looper paused, the 2500 ms scan window elapses only when the clock is advanced;
        // idling the looper by that much lets the scan's result callback run.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        System.out.println("found on the LAN: " + scan.get());

        Result<MSmartDeviceState> query = new Result<>();
        // The result carries the appliance's state map, printed before and after the power change.
        devices.queryDeviceState(deviceId, true, query);
        System.out.println("state: " + query.get().getStateMap());
        Result<MSmartDeviceState> control = new Result<>();
        devices.updateDeviceState(deviceId, Collections.singletonMap("power", "on"), control);
        System.out.println("after power on: " + control.get().getStateMap());
        appliance.stop();

        // AP-mode provisioning of a new appliance, which ends with it activated in the family: the
        // phone sees the router "home" and the appliance's own access point, and joins whichever
        // network the SDK enables.
        String newSn = "EXAMPLE0000000000000000000000002";
        // This appliance starts unprovisioned, with ID "0", so it has to go through AP
        // configuration before the cloud knows it.
        Appliance fresh = new Appliance("127.0.0.3", "0", newSn, "net_ac_0002").unprovisioned(true).start();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(wifiManager);
        wifiManager.setWifiEnabled(true);
        wifi.setScanResults(Arrays.asList(network("home"), network("net_ac_0002")));
        // The phone starts on the router "home" with network ID 1, as a real phone would before
        // provisioning.
        join(app, wifi, "home", 1);
        Result<Bundle> provisioning = new Result<>();
        devices.startConfigureDevice("home", "router-password", SECURITY, 6101, "net_ac_0002", newSn, null, provisioning);
        // A one-element array, so the lambda below can remember the last enabled network it acted
        // on.
        Pair<Integer, Boolean>[] seen = new Pair[1];
        until(() -> {
            Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
            // A Pair object other than the last one handled means the SDK enabled a network again;
            // the phone then joins it with the SSID from its configuration, with the surrounding
            // quotes removed.
            if (enabled != null && enabled != seen[0]) {
                seen[0] = enabled;
                join(app, wifi, wifi.getWifiConfiguration(enabled.first).SSID.replace("\"", ""), enabled.first);
            }
            // The loop ends when the provisioning callback has completed or failed.
            return provisioning.done;
        });
        System.out.println("provisioned: " + provisioning.get());
        System.out.println("the appliance joined the router " + fresh.routerSsid + "; the cloud knows it as "
                + cloud.applianceId(newSn));
        fresh.stop();
        cloud.stop();
    }

    /**
     * The capabilities string given to both scan results and to startConfigureDevice as the
     * router's security.
     */
    static final String SECURITY = "[WPA2-PSK-CCMP][ESS]";

    static ScanResult network(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // The BSSID ends in the SSID's length, so "home" gets 02:00:00:00:00:04, and join gives
        // the connection the same BSSID as the scan result.
        r.BSSID = "02:00:00:00:00:0" + ssid.length();
        r.capabilities = SECURITY;
        return r;
    }

    /** The phone joins a network and tells the apps. */
    static void join(Application app, ShadowWifiManager wifi, String ssid, int netId) {
        // Builds a completed connection to the given SSID, BSSID and network ID and then
        // broadcasts a network-state change, so the SDK's receivers see the phone on the new
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(network(ssid).BSSID);
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Unlike Supplier, the check may throw, so a Result check can be polled inside until.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until the check holds. */
    static void until(Check check) throws Exception {
        // Gives up after 20 seconds without throwing, so the caller sees whatever state the check
        // left.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets work on other threads, such as sockets and executors, move on
            // between looper passes.
            Thread.sleep(10);
        }
    }

    /** A callback that keeps the answer. */
    static final class Result<T> implements MSmartCallback, MSmartStepDataCallback<T> {
        /**
         * Both fields are written by the SDK's callbacks and read by the polling loop in get,
         * hence volatile.
         */
        volatile boolean done;
        volatile Object value;

        @Override
        public void onComplete() {
            value = "";
            done = true;
        }

        @Override
        public void onComplete(T data) {
            value = data;
            done = true;
        }

        @Override
        public void onStepChanged(int totalStep, int currentStep, T data) {
            // Only prints progress; the result comes through onComplete or onError.
            System.out.println("step " + currentStep + " of " + totalStep);
        }

        @Override
        public void onError(MSmartErrorMessage error) {
            // The error is kept as an exception, so get throws it in the test thread instead of
            // returning a value.
            value = new IllegalStateException("error " + error.getErrorCode() + " " + error.getErrorMessage());
            done = true;
        }

        @SuppressWarnings("unchecked")
        T get() throws Exception {
            until(() -> done);
            if (value instanceof Exception) {
                throw (Exception) value;
            }
            return (T) value;
        }
    }
}
