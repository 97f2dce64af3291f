package com.branoro.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Random;

import appliance.Appliance;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirmwareTest {
    private static int run;

    private Appliance appliance;
    private MSmartFamilyDeviceManager devices;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        String account = "ota" + (++run) + "@example.com";
        Harness.cloud.addUser(account, "secret1");
        // Each run gets its own id, its own SSID and a serial padded to 32 characters.
        appliance = new Appliance("127.0.0.3", "7" + run, String.format("OTATEST%025d", run), "net_ac_ota" + run).start();
        Harness.login(account, "secret1");
        devices = Harness.manager("deviceManager");
    }

    @After
    public void tearDown() {
        appliance.stop();
    }

    @Test
    public void versionIsReadFromTheAppliance() throws Exception {
        Harness.Waiter<Bundle> version = new Harness.Waiter<>();
        devices.queryDeviceCurrentVer(appliance.ssid, version);
        Bundle v = version.ok();
        assertEquals(1, v.getByte("function_code"));
        assertEquals(105, v.getShort("hardware"));
        assertEquals(10, v.getByte("version"));
        assertEquals(26, v.getByte("year"));
        assertEquals(12, v.getByte("week"));
    }

    @Test
    public void updateServesTheFirmwareReportsProgressAndRebootsWhileASecondRunGets4352() throws Exception {
        File dir = Files.createTempDirectory("ota").toFile();
        byte[] image = new byte[1500];
        // A fixed seed makes the 1500-byte image the same on every run, and the appliance must end
        // up holding exactly these bytes.
        new Random(7).nextBytes(image);
        Files.write(new File(dir, Appliance.FIRMWARE_NAME).toPath(), image);

        Harness.Waiter<Bundle> update = new Harness.Waiter<>();
        devices.startOTAUpdate(appliance.ssid, dir.getPath(), true, update);
        Harness.Waiter<Bundle> second = new Harness.Waiter<>();
        // Issued before waiting on the update, so it overlaps the running update and is turned
        // away.
        devices.queryDeviceCurrentVer(appliance.ssid, second);
        assertEquals(4352, second.code());
        update.ok();

        assertArrayEquals(image, appliance.firmware());
        assertTrue(update.steps.contains(100));
        assertEquals(1, appliance.reboots());
        Harness.Waiter<Bundle> version = new Harness.Waiter<>();
        devices.queryDeviceCurrentVer(appliance.ssid, version);
        // The version read after the reboot is 11, one above the 10 read before any update.
        assertEquals(11, version.ok().getByte("version"));
    }

    @Test
    public void anUpdateThatFailsBeforeTheApplianceFetchesFreesTheTftpPort() throws Exception {
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        Harness.Waiter<Bundle> update = new Harness.Waiter<>();
        updater.callback = update;
        // Sets the updater's fields directly to reach startUpdate without a connection; callback
        // is set first because the failure is reported through it.
        updater.updating = true;
        // A channel that never connected: the update request fails before the appliance fetches.
        updater.channel = new DeviceChannel(appliance.sn, appliance.id);
        updater.startUpdate();
        assertEquals(-101, update.code());
        // A socket closed while its receive waits is let go only when that receive returns: wait for the TFTP thread to end.
        Harness.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TftpServerThread")));
        // Binding port 6999 throws if the TFTP server still holds it, so this line is the actual
        // check.
        new DatagramSocket(6999).close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void updateNeedsAFile() {
        // An empty path is rejected synchronously with IllegalArgumentException.
        devices.startOTAUpdate(appliance.ssid, "", false, new Harness.Waiter<Bundle>());
    }
}
