/*
 * Checks the device records the SDK keeps after syncing with CloudStub, and the device calls it
 * relays to the cloud or to an Appliance object. Each test calls login, which starts the harness,
 * seeds a fresh account, family and air conditioner, and logs in so that the sync fills the local
 * records. The test then drives MSmartFamilyDeviceManager through Harness.Waiter callbacks and
 * compares the results with what it seeded. The cloud and the SDK live for the whole JVM, so the
 * run counter keeps every account and serial distinct between tests.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;

import appliance.Appliance;
import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceRecordsTest {
    private static int run;

    private CloudStub cloud;
    private String family, ac, sn;
    private MSmartFamilyDeviceManager devices;

    /** Seeds a family with one appliance and logs in, which runs the sync. */
    private void login() throws Exception {
        Harness.start();
        cloud = Harness.cloud;
        String account = "dev" + (++run) + "@example.com";
        cloud.addUser(account, "secret1");
        family = cloud.addFamily(account, "Home");
        cloud.addDeviceType("0xAC", "Air conditioner");
        // The padding makes every serial 32 characters long: DEVREC plus 26 digits, so run 1 gives
        // DEVREC, then 25 zeros and a 1.
        sn = String.format("DEVREC%026d", run);
        ac = cloud.addAppliance(family, sn, "0xAC", "1", "Living room");
        devices = Harness.manager("deviceManager");
        Harness.login(account, "secret1");
    }

    @Test
    public void syncFillsTheLocalRecords() throws Exception {
        login();
        Harness.Waiter<List<Bundle>> all = new Harness.Waiter<>();
        devices.getAllDeviceList(all);
        assertEquals(1, all.ok().size());
        Bundle d = all.data.get(0);
        assertEquals(ac, d.getString("deviceID"));
        assertEquals(sn, d.getString("deviceSN"));
        assertEquals(family, d.getString("familyID"));

        // This appliance is added only in the cloud, so the family list reaches two entries only
        // after syncCloudData pulls it in.
        String second = cloud.addAppliance(family, String.format("DEVSYNC%025d", run), "0xAC", "2", "Bedroom");
        Harness.Waiter<Void> sync = new Harness.Waiter<>();
        devices.syncCloudData(sync);
        sync.ok();
        Harness.Waiter<List<Bundle>> list = new Harness.Waiter<>();
        devices.getFamilyDeviceList(family, list);
        assertEquals(2, list.ok().size());
        Harness.Waiter<Bundle> byId = new Harness.Waiter<>();
        devices.getDeviceByID(second, byId);
        assertEquals("Bedroom", byId.ok().getString("deviceName"));
        Harness.Waiter<Bundle> type = new Harness.Waiter<>();
        devices.getDeviceTypeName("0xAC", type);
        assertEquals("Air conditioner", type.ok().getString("deviceTypeName"));
    }

    @Test
    public void unknownDeviceGets4609AndLoggedOutGets4353() throws Exception {
        login();
        Harness.Waiter<Bundle> none = new Harness.Waiter<>();
        // 424242 was never seeded, so both the lookup and the product-code upload stop at 4609;
        // after logout even listing gives 4353.
        devices.getDeviceByID("424242", none);
        assertEquals(4609, none.code());
        Harness.Waiter<Void> unknown = new Harness.Waiter<>();
        devices.uploadDeviceProductCode("424242", "PC-1", unknown);
        assertEquals(4609, unknown.code());
        Harness.<MSmartUserManager>manager("userManager").logout();
        Harness.Waiter<List<Bundle>> out = new Harness.Waiter<>();
        devices.getAllDeviceList(out);
        assertEquals(4353, out.code());
    }

    @Test
    public void cloudDeviceCalls() throws Exception {
        login();
        Harness.Waiter<Void> modify = new Harness.Waiter<>();
        devices.modifyDeviceInfo(ac, "Study", "by the window", modify);
        modify.ok();
        Harness.Waiter<Bundle> info = new Harness.Waiter<>();
        devices.getDeviceActiveInfo(ac, info);
        assertEquals("Study", info.ok().getString("deviceName"));
        assertEquals(sn, info.data.getString("deviceSN"));
        assertEquals(family, info.data.getString("familyID"));
        assertTrue(info.data.getBoolean("isActivated"));

        Harness.Waiter<Void> code = new Harness.Waiter<>();
        devices.uploadDeviceProductCode(ac, "PC-77", code);
        code.ok();
        // Checks the cloud's copy rather than the callback, which proves the code was stored
        // against this serial.
        assertEquals("PC-77", cloud.productCode(sn));

        Harness.Waiter<Bundle> base = new Harness.Waiter<>();
        devices.sendDataToBaseServer("0x01", "7", "{\"ask\":1}", base);
        // The reply bundle carries the request's data back unchanged.
        assertEquals("{\"ask\":1}", base.ok().getString("data"));

        cloud.setWifiFirmware("2.0", "http://127.0.0.1/fw.bin");
        Harness.Waiter<Bundle> wifi = new Harness.Waiter<>();
        devices.checkOTAFirmware(ac, wifi);
        assertEquals("2.0", wifi.ok().getString("firmware_info"));

        cloud.setFirmware(ac, "wifi", "1.0", "1.1");
        Harness.Waiter<List<Bundle>> ota = new Harness.Waiter<>();
        devices.queryDeviceOTAVersion(ac, ota);
        assertEquals("1.1", ota.ok().get(0).getString("otaNewVersion"));
        Harness.Waiter<Void> start = new Harness.Waiter<>();
        devices.startDeviceOTA(ac, start);
        start.ok();
        // The cloud records the confirmation for this device, which shows the update start reached
        // it.
        assertTrue(cloud.otaConfirmed(ac));

        Harness.Waiter<Void> delete = new Harness.Waiter<>();
        devices.deleteDevice(ac, delete);
        delete.ok();
        Harness.Waiter<Bundle> gone = new Harness.Waiter<>();
        devices.getDeviceByID(ac, gone);
        // Deleting also removes the local record, so a lookup of the same id now fails with 4609.
        assertEquals(4609, gone.code());

        Harness.Waiter<Void> active = new Harness.Waiter<>();
        // Activation binds the serial to the family again and, as the next lookup shows, brings
        // back a local record under the old id.
        devices.activeDevice(sn, family, active);
        active.ok();
        Harness.Waiter<Bundle> back = new Harness.Waiter<>();
        devices.getDeviceByID(ac, back);
        assertTrue(back.ok().getBoolean("isActivated"));
        // bound again by activeDevice, it leaves the local records when deleted too
        Harness.Waiter<Void> again = new Harness.Waiter<>();
        devices.deleteDevice(ac, again);
        again.ok();
        Harness.Waiter<Bundle> goneAgain = new Harness.Waiter<>();
        devices.getDeviceByID(ac, goneAgain);
        assertEquals(4609, goneAgain.code());

        String sn2g = String.format("DEV2G%027d", run);
        // Added with no family, so only the QR-code call binds it; the returned id matching id2g
        // shows the serial was read from the cd parameter.
        String id2g = cloud.addAppliance(null, sn2g, "0xB0", "5", null);
        Harness.Waiter<Bundle> twoG = new Harness.Waiter<>();
        devices.add2GDeviceByQRCode("http://qrcode.vendor.example/?cd=" + sn2g, family, twoG);
        assertEquals(id2g, twoG.ok().getString("deviceID"));
        assertEquals(sn2g, twoG.data.getString("deviceSN"));
    }

    /** A device's script is fetched from the cloud once and then kept, whatever the case of the device id. */
    @Test
    public void aScriptIsFetchedOnceAndKept() throws Exception {
        login();
        cloud.putLua("0xAC", "1", Appliance.encryptedLuaScript(Harness.APP_SECRET));
        DeviceCommandClient scripts = DeviceCommandClient.getInstance();
        // The first query downloads the script and keeps it; the host is then pointed at an
        // unreachable port, and the second query still answers 0, so it used the kept copy.
        assertEquals(0, scripts.queryDeviceStatusProtocol("00ab", "0xAC", "1", sn).get("code"));
        SdkConfig.getInstance().host = "127.0.0.1:1";
        assertEquals(0, scripts.queryDeviceStatusProtocol("00ab", "0xAC", "1", sn).get("code"));
    }

    /** An appliance the cloud reaches but the LAN does not: state, control and raw data go through the cloud. */
    @Test
    public void theCloudRelaysToAnApplianceOffTheLan() throws Exception {
        login();
        cloud.putLua("0xAC", "1", Appliance.encryptedLuaScript(Harness.APP_SECRET));
        Harness.Waiter<MSmartDeviceState> query = new Harness.Waiter<>();
        // With no link registered for the serial, the cloud reports the appliance offline, giving
        // 8196 with that sub-code.
        devices.queryDeviceState(ac, true, query);
        assertEquals(8196, query.code());
        assertEquals(CloudStub.APPLIANCE_OFFLINE, query.error.getSubErrorCode());

        Appliance appliance = new Appliance("127.0.0.3", ac, sn, "net_ac");
        // Linking routes the cloud's relayed messages to the Appliance's answer method, so the
        // next query gets a real reply.
        cloud.link(sn, appliance::answer);
        devices.queryDeviceState(ac, true, query = new Harness.Waiter<>());
        assertEquals("cool", query.ok().getDeviceState("mode", ""));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the state out and reading it back checks that MSmartDeviceState and its values
        // survive Java serialization.
        new ObjectOutputStream(bytes).writeObject(query.data);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("cool", ((MSmartDeviceState) copy).getDeviceState("mode", ""));
        Harness.Waiter<MSmartDeviceState> control = new Harness.Waiter<>();
        devices.updateDeviceState(ac, Collections.singletonMap("temperature", "20"), control);
        assertEquals("20", control.ok().getDeviceState("temperature", ""));
        // Checks the appliance itself, so the control request must have reached it and not only
        // changed the returned state.
        assertEquals(20, appliance.temperature());
        Harness.Waiter<byte[]> raw = new Harness.Waiter<>();
        // The raw frame is built with message type 0x02 and the appliance type; the reply frame is
        // parsed back and must carry the same body.
        devices.sendDeviceData(ac, MessageFrame.build(new byte[]{1, 4, 18}, (byte) 0x02, Appliance.TYPE, (byte) 0).frame, raw);
        assertArrayEquals(new byte[]{1, 4, 18}, MessageFrame.parse(raw.ok()).body);
        // The raw command also changes the appliance's mode, which shows the body was acted on and
        // not only echoed.
        assertEquals("heat", appliance.mode());
    }
}
