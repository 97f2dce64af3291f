package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceRecordsTest {
    private static final String SN = "DEVREC00000000000000000000000001";

    private CloudStub cloud;
    private String family, ac;
    private MSmartFamilyDeviceManager devices;

    private void login(boolean seed) throws Exception {
        Harness.start();
        cloud = Harness.cloud;
        String account = "dev" + System.nanoTime() + "@example.com";
        cloud.addUser(account, "secret1");
        family = cloud.addFamily(account, "Home");
        cloud.addDeviceType("0xAC", "Air conditioner");
        ac = cloud.addAppliance(family, SN, "0xAC", "1", "Living room");
        devices = Harness.manager("deviceManager");
        Harness.<MSmartUserManager>manager("userManager").logout();
        Harness.Waiter<List<Bundle>> early = new Harness.Waiter<>();
        devices.getAllDeviceList(early);
        assertEquals(4353, early.code());
        Harness.Waiter<Void> login = new Harness.Waiter<>();
        Harness.<MSmartUserManager>manager("userManager").loginWithAccount(account, "secret1", null, login);
        login.ok();
    }

    @Test
    public void syncFillsTheLocalRecords() throws Exception {
        login(true);
        Harness.Waiter<List<Bundle>> all = new Harness.Waiter<>();
        devices.getAllDeviceList(all);
        assertEquals(1, all.ok().size());
        Bundle d = all.data.get(0);
        assertEquals(ac, d.getString("deviceID"));
        assertEquals(SN, d.getString("deviceSN"));
        assertEquals(family, d.getString("familyID"));

        String second = cloud.addAppliance(family, "DEVREC00000000000000000000000002", "0xAC", "2", "Bedroom");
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
        Harness.Waiter<Bundle> none = new Harness.Waiter<>();
        devices.getDeviceByID("424242", none);
        assertEquals(4609, none.code());
    }

    @Test
    public void cloudDeviceCalls() throws Exception {
        login(true);
        MSmartRequestManager requests = Harness.manager("requestManager");
        Harness.Waiter<Void> modify = new Harness.Waiter<>();
        devices.modifyDeviceInfo(ac, "Study", "by the window", modify);
        modify.ok();
        Harness.Waiter<Bundle> info = new Harness.Waiter<>();
        devices.getDeviceActiveInfo(ac, info);
        assertEquals("Study", info.ok().getString("deviceName"));
        assertEquals(SN, requests.decodeByAESByDataKey(info.data.getString("deviceSN")));
        assertEquals(family, info.data.getString("familyID"));
        assertTrue(info.data.getBoolean("isActivated"));

        Harness.Waiter<Void> code = new Harness.Waiter<>();
        devices.uploadDeviceProductCode(ac, "PC-77", code);
        code.ok();
        assertEquals("PC-77", cloud.productCode(SN));

        Harness.Waiter<Bundle> base = new Harness.Waiter<>();
        devices.sendDataToBaseServer("0x01", "7", "{\"ask\":1}", base);
        assertEquals("{\"ask\":1}", base.ok().getString("data"));

        cloud.setWifiFirmware("2.0", "http://127.0.0.1/fw.bin");
        Harness.Waiter<Bundle> wifi = new Harness.Waiter<>();
        devices.checkOTAFirmware("1.0", wifi);
        assertEquals("2.0", wifi.ok().getString("firmware_info"));

        cloud.setFirmware(ac, "wifi", "1.0", "1.1");
        Harness.Waiter<List<Bundle>> ota = new Harness.Waiter<>();
        devices.queryDeviceOTAVersion(ac, ota);
        assertEquals("1.1", ota.ok().get(0).getString("otaNewVersion"));
        Harness.Waiter<Void> start = new Harness.Waiter<>();
        devices.startDeviceOTA(ac, start);
        start.ok();
        assertTrue(cloud.otaConfirmed(ac));

        Harness.Waiter<Void> delete = new Harness.Waiter<>();
        devices.deleteDevice(ac, delete);
        delete.ok();
        Harness.Waiter<Bundle> gone = new Harness.Waiter<>();
        devices.getDeviceByID(ac, gone);
        assertEquals(4609, gone.code());
        assertFalse(info.data.isEmpty());

        Harness.Waiter<Void> active = new Harness.Waiter<>();
        devices.activeDevice(SN, family, active);
        active.ok();
        Harness.Waiter<Bundle> back = new Harness.Waiter<>();
        devices.getDeviceByID(ac, back);
        assertTrue(back.ok().getBoolean("isActivated"));

        String sn2g = "DEVREC2G000000000000000000000003";
        String id2g = cloud.addAppliance(null, sn2g, "0xB0", "5", null);
        Harness.Waiter<Bundle> twoG = new Harness.Waiter<>();
        devices.add2GDeviceByQRCode("http://qrcode.vendor.example/?cd=" + sn2g, family, twoG);
        assertEquals(id2g, twoG.ok().getString("deviceID"));
        assertEquals(sn2g, twoG.data.getString("deviceSN"));
    }
}
