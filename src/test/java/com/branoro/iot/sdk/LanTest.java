/*
 * Exercises the SDK's LAN side against an Appliance on a loopback address: scanning, the LAN and
 * WAN finders, state query and control, raw data, status and online events, secure mode with key
 * agreement, and the low-level message, frame, session and channel classes. setUp registers an SDK
 * event listener and creates a numbered account and appliance in the test cloud, listed offline
 * there, with the encrypted Lua script for its type. It then starts the Appliance, logs in and
 * waits for the 4101 event about this device, so every test begins with the SDK connected. event()
 * filters on deviceID because appliances of earlier tests may still report.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartDeviceScanListener;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import appliance.Appliance;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanTest {
    /**
     * Static, so it keeps rising across the tests in one JVM and gives each test its own account,
     * SN and SSID.
     */
    private static int run;

    /**
     * SDK threads add events while the test iterates in event(), hence the copy-on-write list.
     */
    private final List<MSmartEvent> events = new CopyOnWriteArrayList<>();
    private final MSmartEventListener listener = events::add;
    private Appliance appliance;
    private String deviceId;
    private MSmartFamilyDeviceManager devices;

    /** A logged-in user whose family holds the stand-in appliance, and the SDK connected to it. */
    @Before
    public void setUp() throws Exception {
        Harness.start().registerSDKEventListener(listener);
        String account = "lan" + (++run) + "@example.com";
        // The run number is zero-padded to 25 digits, e.g. run 3 gives LANTEST followed by 24
        // zeros and 3, 32 characters in all.
        String sn = String.format("LANTEST%025d", run);
        Harness.cloud.addUser(account, "secret1");
        deviceId = Harness.cloud.addAppliance(Harness.cloud.addFamily(account, "Home"), sn, "0xAC", "1", "Air");
        Harness.cloud.setOnline(sn, false);
        Harness.cloud.putLua("0xAC", "1", Appliance.encryptedLuaScript(Harness.APP_SECRET));
        appliance = new Appliance("127.0.0.2", deviceId, sn, "net_ac_" + run).start();
        Harness.login(account, "secret1");
        devices = Harness.manager("deviceManager");
        // The SDK has reached the appliance once the 4101 event for this device arrives.
        Harness.until(() -> event(4101) != null);
    }

    @After
    public void tearDown() {
        // Removed so events of later tests do not keep filling this instance's list.
        MSmartSDK.getInstance().removeSDKEventListener(listener);
        appliance.stop();
    }

    @Test
    public void scanFindsTheApplianceAndScanListenerHearsItUntilRemoved() throws Exception {
        List<Bundle> heard = new CopyOnWriteArrayList<>();
        MSmartDeviceScanListener scanListener = heard::add;
        devices.registerDeviceScanListener(scanListener);
        Bundle found = null;
        for (Bundle b : scan()) {
            // Keeps the last bundle with this appliance's SN; answers from other appliances may be
            // in the list. If none matches, found stays null and the check below throws.
            found = appliance.sn.equals(b.getString("deviceSN")) ? b : found;
        }
        assertEquals(deviceId, found.getString("deviceID"));
        assertEquals("0xAC", found.getString("deviceType"));
        assertEquals(appliance.ssid, found.getString("deviceSSID"));
        assertEquals("127.0.0.2", found.getString("deviceIP"));
        assertFalse(heard.isEmpty());

        devices.removeDeviceScanListener(scanListener);
        int count = heard.size();
        // A second scan after removal must leave the listener's count unchanged.
        scan();
        assertEquals(count, heard.size());
    }

    /** One scan: waits until the appliance has answered, then lets the scan's time run out. */
    private List<Bundle> scan() throws Exception {
        int answers = appliance.scanAnswers();
        Harness.Waiter<List<Bundle>> scan = new Harness.Waiter<>();
        // The scan runs for 2500 ms, the span advanced below.
        devices.startScanLanDevice(2500, scan);
        Harness.until(() -> appliance.scanAnswers() > answers);
        // Gives the answer time to be handled before the clock jumps; then 2500 ms of paused clock
        // pass, the scan ends and its result is delivered.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return scan.ok();
    }

    @Test
    public void scanAfterAStraySendOnAStoppedScannerStillHearsTheAppliance() throws Exception {
        DeviceScanner.getInstance().stopScan();
        // A one-byte packet sent to loopback through a scanner that was just stopped; the scan
        // after it must still get the appliance's answer.
        BroadcastManager.getInstance().send(BroadcastManager.makePacket(new byte[1], InetAddress.getLoopbackAddress()));
        assertEquals("127.0.0.2", scan().get(0).getString("deviceIP"));
    }

    @Test
    public void findersReportOnceOnEachRunAndNothingAfterStopOrTimeout() throws Exception {
        // The scanner matches by SN with a 3000 ms limit; running it twice checks that it reports
        // afresh on each run.
        LanScanner scanner = new LanScanner(r -> appliance.sn.equals(r.sn), 3000);
        for (int i = 0; i < 2; i++) {
            Harness.Waiter<DeviceScanResult> found = new Harness.Waiter<>();
            scanner.callback = found;
            scanner.run();
            assertEquals("127.0.0.2", found.ok().ip);
        }
        List<Object> heard = new CopyOnWriteArrayList<>();
        // A scanner that matches nothing is stopped right after it runs; its callback must stay
        // silent, as the final check of heard shows.
        scanner = new LanScanner(r -> false, 1000);
        scanner.callback = into(heard);
        scanner.run();
        scanner.stop();
        // stop on a DeviceFinder that never ran returns true.
        assertTrue(new DeviceFinder(appliance.sn, null, "rc", 1000).stop());

        // The cloud answers the WAN finder's request only after its time has run out.
        Harness.cloud.deviceConnected(appliance.sn, "rc" + run);
        WanFinder wan = new WanFinder(new WanFinder.WanFindListener() {
        }, appliance.sn, "rc" + run, 1000);
        wan.callback = into(heard);
        // While Harness.cloud's lock is held, 2 s of clock pass beyond the finder's 1000 ms limit;
        // the cloud's answer can come only after the block ends.
        synchronized (Harness.cloud) {
            ThreadPools.getCachedExecutor().execute(wan);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // heard holds only the WAN finder's -1: the stopped LAN scanner said nothing, and the late
        // cloud answer was ignored after the timeout.
        assertEquals(Collections.singletonList(-1), heard);
    }

    /** Records what a finder reports: the result, or the error code. */
    private static <T> MSmartDataCallback<T> into(List<Object> heard) {
        // Results and error codes go into one list, so a single check can show both what was and
        // what was not reported.
        return new MSmartDataCallback<T>() {
            @Override
            public void onComplete(T data) {
                heard.add(data);
            }

            @Override
            public void onError(MSmartErrorMessage error) {
                heard.add(error.getErrorCode());
            }
        };
    }

    @Test
    public void queryReadsTheApplianceStateIntoTheCache() throws Exception {
        // The state cache is empty until the first query.
        assertNull(devices.getDeviceState(deviceId));
        MSmartDeviceState state = query();
        assertEquals("off", state.getDeviceState("power", ""));
        assertEquals("cool", state.getDeviceState("mode", ""));
        // The query also filled the cache that getDeviceState reads.
        assertEquals("24", devices.getDeviceState(deviceId).getDeviceState("temperature", ""));
    }

    @Test
    public void controlNeedsAKnownStateThenChangesTheAppliance() throws Exception {
        Harness.Waiter<MSmartDeviceState> control = new Harness.Waiter<>();
        devices.updateDeviceState(deviceId, Collections.singletonMap("power", "on"), control);
        // With no state known yet, control fails with 8453.
        assertEquals(8453, control.code());

        query();
        devices.updateDeviceState(deviceId, Collections.singletonMap("temperature", "20"), control = new Harness.Waiter<>());
        assertEquals("20", control.ok().getDeviceState("temperature", ""));
        assertEquals(20, appliance.temperature());
        // Setting the temperature leaves the mode as it was.
        assertEquals("cool", appliance.mode());
        devices.updateDeviceState(deviceId, Collections.singletonMap("power", "on"), control = new Harness.Waiter<>());
        assertEquals("on", control.ok().getDeviceState("power", ""));
        assertEquals(1, appliance.power());
        // The later power change keeps the cached temperature of 20.
        assertEquals("20", devices.getDeviceState(deviceId).getDeviceState("temperature", ""));
    }

    @Test
    public void rawDataComesBackFromTheAppliance() throws Exception {
        Harness.Waiter<byte[]> raw = new Harness.Waiter<>();
        // A frame with a one-byte body, message type 0x03, for the appliance's type; the reply
        // comes back as raw bytes, and parse extracts its body for the check.
        devices.sendDeviceData(deviceId, MessageFrame.build(new byte[1], (byte) 0x03, Appliance.TYPE, (byte) 0).frame, raw);
        assertArrayEquals(new byte[]{0, 2, 24}, MessageFrame.parse(raw.ok()).body);
    }

    @Test
    public void statusReportAndOfflineReachTheApp() throws Exception {
        // setUp already waited for this online event.
        assertTrue(event(4101).getExtraData().getBoolean("isOnline"));
        // push makes the appliance send a status report unasked; the wait needs both the 4100
        // event and a filled cache.
        appliance.push();
        Harness.until(() -> event(4100) != null && devices.getDeviceState(deviceId) != null);
        assertEquals("cool", devices.getDeviceState(deviceId).getDeviceState("mode", ""));

        // Clearing first means the 4101 awaited below is the offline one, not setUp's online one.
        events.clear();
        appliance.stop();
        Harness.until(() -> event(4101) != null);
        assertFalse(event(4101).getExtraData().getBoolean("isOnline"));
    }

    @Test
    public void secureApplianceIsFoundAndControlledOverFramesWithTheAgreedKey() throws Exception {
        events.clear();
        appliance.stop();
        Harness.until(() -> event(4101) != null);
        events.clear();
        // A secure appliance at a new address takes over the same id, SN and SSID.
        appliance = new Appliance("127.0.0.4", deviceId, appliance.sn, appliance.ssid).secure();
        // Its key is put in the cloud before it starts answering.
        Harness.cloud.addDeviceKey(appliance.udpId, appliance.token, appliance.key);
        appliance.start();
        assertEquals("127.0.0.4", scan().get(0).getString("deviceIP"));
        Harness.until(() -> event(4101) != null);

        query();
        Harness.Waiter<MSmartDeviceState> control = new Harness.Waiter<>();
        devices.updateDeviceState(deviceId, Collections.singletonMap("temperature", "19"), control);
        control.ok();
        assertEquals(19, appliance.temperature());
        // A query after the control reads 19 back over the secure frames.
        assertEquals("19", query().getDeviceState("temperature", ""));
    }

    @Test
    public void unknownDeviceGets4609() throws Exception {
        Harness.Waiter<MSmartDeviceState> control = new Harness.Waiter<>();
        // An id outside the user's family gets 4609 for control and for query.
        devices.updateDeviceState("424242", Collections.singletonMap("power", "on"), control);
        assertEquals(4609, control.code());
        Harness.Waiter<MSmartDeviceState> query = new Harness.Waiter<>();
        devices.queryDeviceState("424242", true, query);
        assertEquals(4609, query.code());
    }

    @Test
    public void lanMessagesCarryWhatTheyAreGiven() throws Exception {
        assertTrue(new DatagramParams("1", (short) 0x0082, (short) 0x8082, 1, new byte[1], 10000).isEncrypted());
        byte[] info = new DeviceInfoRequest("SN01", "0200AABBCCDD").toBytes();
        // The request starts with the SN's bytes followed by a zero byte.
        assertArrayEquals(new byte[]{'S', 'N', '0', '1', 0}, Arrays.copyOf(info, 5));
        byte[] a0 = MessageFrame.build(new byte[]{0, Appliance.TYPE, (byte) 0x80, 0x01}, (byte) 0xA0, Appliance.TYPE, (byte) 0).frame;
        // Body bytes 0x80 and 0x01 at positions 2 and 3 read as 0x0180, low byte first.
        assertEquals(0x0180, ((ParamResponse) new ParamResponse().parse(packet(a0))).parameter);
        // A one-byte payload is too short, so parse returns null.
        assertNull(new TwoByteResponse().parse(packet(new byte[1])));

        DeviceSession counts = new DeviceSession();
        // Counts 1 to 20 are accepted in order; 5 again is then refused as already seen.
        for (int c = 1; c <= 20; c++) {
            assertTrue(counts.acceptRecvCount(c));
        }
        assertFalse(counts.acceptRecvCount(5));
        counts = new DeviceSession();
        // The same holds near the top of the 16-bit range: 65501 to 65520 pass, then 65505 is
        // refused.
        for (int c = 65501; c <= 65520; c++) {
            assertTrue(counts.acceptRecvCount(c));
        }
        assertFalse(counts.acceptRecvCount(65505));

        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The zone is chosen so the local hour is 13 now: with UTC hour 20, offset = (13 - 20 +
        // 24) % 24 = 17, which maps to -7 hours, and 20 - 7 = 13.
        int offset = (13 - utcHour + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "afternoon"));
        try {
            byte[] bytes = packet(new byte[1]).toBytes();
            // Byte 15 of the packet carries the local hour.
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), bytes[15]);
        } finally {
            // The default zone is restored even on failure, so later tests keep their zone.
            TimeZone.setDefault(zone);
        }
    }

    private Packet packet(byte[] payload) {
        // Message type 0x8020 for this test's device id, with both flags off.
        return Packet.create(payload, (short) 0x8020, 1, deviceId, false, false);
    }

    /** The test plays a device at 127.0.0.N that speaks the plain mode; returns its listening socket. */
    private ServerSocket peer(int n) throws Exception {
        // Passthrough on the session for this address makes the channel speak the plain mode; the
        // server binds that loopback address on a free port.
        DeviceManager.getInstance().getOrCreateDevice("127.0.0." + n).setPassthrough(true);
        return new ServerSocket(0, 10, InetAddress.getByName("127.0.0." + n));
    }

    @Test
    public void channelJoinsAFrameSentInPiecesAndClosesWhenThePeerStopsMidFrame() throws Exception {
        try (ServerSocket server = peer(23)) {
            DeviceChannel channel = new DeviceChannel(deviceId, appliance.sn);
            channel.setEnabled(false);
            List<Packet> frames = new CopyOnWriteArrayList<>();
            channel.addFrameListener((c, frame) -> frames.add(frame));
            channel.connect("127.0.0.23", server.getLocalPort());
            OutputStream out = server.accept().getOutputStream();
            Harness.until(channel::isConnected);
            byte[] packet = packet(new byte[]{1, 2, 3}).toBytes();
            // The first 3 bytes go alone, and the pause lets them arrive by themselves before the
            // rest.
            out.write(packet, 0, 3);
            out.flush();
            Thread.sleep(100);
            out.write(packet, 3, packet.length - 3);
            Harness.until(() -> !frames.isEmpty());
            // The pieces must be joined into one frame carrying the payload 1, 2, 3.
            assertArrayEquals(new byte[]{1, 2, 3}, frames.get(0).payload);

            // 8 bytes of a second frame, then the peer closes; the channel must end up
            // disconnected.
            out.write(packet, 0, 8);
            out.flush();
            Thread.sleep(100);
            out.close();
            Harness.until(() -> !channel.isConnected());
        }
    }

    @Test
    public void channelKeepsItsNewestConnectionAndASendWithoutKeyFails() throws Exception {
        try (ServerSocket server = peer(24)) {
            DeviceChannel channel = null;
            // Two connects in a row race their tasks; a few rounds let the race show.
            for (int i = 0; i < 8; i++) {
                DeviceChannel next = new DeviceChannel(deviceId, appliance.sn);
                next.setEnabled(false);
                // The first connect goes to port 1 and the second to the server; 200 ms after
                // connecting the channel must still be up, so the first connect's outcome never
                // replaced the newer connection.
                next.connect("127.0.0.24", 1);
                next.connect("127.0.0.24", server.getLocalPort());
                Harness.until(next::isConnected);
                Thread.sleep(200);
                assertTrue(next.isConnected());
                channel = next;
            }

            // Secure mode, and no token to agree a key with: nothing can be sent.
            DeviceSession session = DeviceManager.getInstance().findDeviceByIp("127.0.0.24");
            session.setPassthrough(false);
            // Secure and authenticated, but the session has no token, so no key can be agreed.
            session.setAuthenticated(true);
            assertFalse(channel.socket.send(packet(new byte[1]).toBytes()));
            channel.disconnect();
        }
    }

    @Test
    public void udpKeyAgreementTakesAQuickAnswer() throws Exception {
        byte[] k1 = new byte[32];
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(k1);
        new SecureRandom().nextBytes(random);
        DeviceSession session = new DeviceSession();
        session.setIp("127.0.0.25");
        session.setToken(ByteUtils.toHex(new byte[64]));
        session.setK1(ByteUtils.toHex(k1));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(new byte[]{(byte) 0x83, 0x70, 0x00, 0x40, 0x20, 0x01, 0, 0});
        // k1 encrypts the device's random; its SHA-256 and 16 zero bytes follow.
        answer.write(AesUtils.encryptAes(random, k1));
        answer.write(Sha256Utils.sha256(random));
        answer.write(new byte[16]);
        // The device answers at once; a few rounds let a lost answer show.
        for (int i = 0; i < 8; i++) {
            try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.25"))) {
                // The device answers the first request at once, to the address it came from; the
                // socket closing ends the thread quietly.
                new Thread(() -> {
                    try {
                        DatagramPacket request = new DatagramPacket(new byte[256], 256);
                        device.receive(request);
                        device.send(new DatagramPacket(answer.toByteArray(), answer.size(), request.getSocketAddress()));
                    } catch (Exception e) {
                        // closed
                    }
                }).start();
                // The agreed key is k1 XOR random, returned as hex.
                assertEquals(ByteUtils.toHex(ByteUtils.xorBytes(k1, random)), UdpKeyAgreement.agreeKeyWithToken(session, device.getLocalPort()));
            }
        }
    }

    private MSmartDeviceState query() throws Exception {
        Harness.Waiter<MSmartDeviceState> query = new Harness.Waiter<>();
        devices.queryDeviceState(deviceId, true, query);
        // ok() returns the state once the query succeeds.
        return query.ok();
    }

    /** The first event of this code about this test's appliance; an earlier test's appliance may still report. */
    private MSmartEvent event(int code) {
        // Events are searched in arrival order, so the earliest match is returned.
        for (MSmartEvent e : events) {
            if (e.getEventCode() == code && e.getExtraData() != null && deviceId.equals(e.getExtraData().getString("deviceID"))) {
                return e;
            }
        }
        return null;
    }
}
