/*
 * Drives the SDK's push handling from raw message to listener. Each test builds a JSON push whose
 * message field joins type, user id, data and a trailing 1 with semicolons, and passes it to
 * MSmartSDK.handlePushMessage. It then checks one of three things: the MSmartEvent that reaches
 * the listener registered in setUp, the local family and device lists, or the result code of a
 * later device lookup. setUp gives every test a new account, a family and one appliance in
 * Harness's CloudStub, logs in and turns SdkConfig.pushEnabled on. tearDown removes that same
 * listener, so events from one test do not reach the next.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest {
    /**
     * Static, so it counts across the new instance JUnit makes for each test; every test therefore
     * gets its own account, SN and mobile suffix in the cloud stub.
     */
    private static int run;

    /**
     * The listener adds to this list while push() streams over it and removes from it; a
     * copy-on-write list lets those overlap without a ConcurrentModificationException.
     */
    private final List<MSmartEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown removes the very object setUp registered; a second method
     * reference is not guaranteed to be equal to it.
     */
    private final MSmartEventListener listener = events::add;
    private CloudStub cloud;
    private String account, user, family, ac, sn;
    private MSmartFamilyDeviceManager devices;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        cloud = Harness.cloud;
        account = "push" + (++run) + "@example.com";
        user = cloud.addUser(account, "secret1");
        family = cloud.addFamily(account, "Home");
        // SNs must be 32 characters: PUSH plus the run number padded to 28 digits, so run 3 gives
        // PUSH, 27 zeros and a 3.
        sn = String.format("PUSH%028d", run);
        ac = cloud.addAppliance(family, sn, "0xAC", "1", "Hall");
        Harness.login(account, "secret1");
        devices = Harness.manager("deviceManager");
        MSmartSDK.getInstance().registerSDKEventListener(listener);
        // droppedBeforePushIsEnabledOrForAnotherUser switches this flag off to show that pushes
        // are ignored while it is false.
        SdkConfig.getInstance().pushEnabled = true;
    }

    @After
    public void tearDown() {
        MSmartSDK.getInstance().removeSDKEventListener(listener);
    }

    /**
     * Only sends; nothing here waits for the SDK to act. Example message:
     * user/login;42;{"tips":"x"};1.
     */
    private void send(String type, String userId, String data) throws Exception {
        MSmartSDK.getInstance().handlePushMessage(new JSONObject().put("message", type + ";" + userId + ";" + data + ";1").toString());
    }

    /** Sends a push for the logged-in user and waits for its event. */
    private Bundle push(int code, String type, String data) throws Exception {
        send(type, user, data);
        // The condition matches the expected code, not just any event, so an unrelated event
        // already in the list does not end the wait.
        Harness.until(() -> events.stream().anyMatch(e -> e.getEventCode() == code));
        MSmartEvent event = events.stream().filter(e -> e.getEventCode() == code).findFirst().get();
        // Removing the consumed event lets a later push with the same code (the two 4101 pushes in
        // deviceEvents) find its own event. It also leaves the list empty when a test expects
        // nothing more.
        events.remove(event);
        return event.getExtraData();
    }

    /**
     * Returns the code the Waiter collected for a lookup by id; these tests read 0 as found, and
     * 4353 or 4609 as the failures they expect.
     */
    private int deviceCode(String id) throws Exception {
        Harness.Waiter<Bundle> w = new Harness.Waiter<>();
        devices.getDeviceByID(id, w);
        return w.code();
    }

    @Test
    public void droppedBeforePushIsEnabledOrForAnotherUser() throws Exception {
        SdkConfig.getInstance().pushEnabled = false;
        // Sent while pushEnabled is false. Had it been handled, this login-elsewhere push would
        // log the user out and the final loggedIn check would fail.
        send("user/login", user, "{\"tips\":\"early\"}");
        SdkConfig.getInstance().pushEnabled = true;
        // Prefixing 99 makes a user id that is not the logged-in user's, so this push must be
        // ignored as well.
        send("user/login", "99" + user, "{\"tips\":\"other\"}");
        // push() waits for and consumes this push's own 4103 event, so any event still in the list
        // afterwards can only have come from one of the two dropped pushes.
        push(4103, "pro2base/msg/push", "{\"content\":\"hello\"}");
        assertTrue(events.isEmpty());
        assertTrue(SdkConfig.getInstance().loggedIn);
    }

    @Test
    public void loginElsewhereLogsOut() throws Exception {
        // Checked first, so the 4353 at the end is shown to follow from the push and not from a
        // missing device.
        assertEquals(0, deviceCode(ac));
        send("user/login", user, "{\"tips\":\"elsewhere\"}");
        // The event message must equal the tips value carried in the push data.
        Harness.until(() -> !events.isEmpty());
        assertEquals(4099, events.get(0).getEventCode());
        assertEquals("elsewhere", events.get(0).getEventMessage());
        // After the push the same lookup fails with 4353, the code UserJobsTest also expects from
        // getUserInfo after logout.
        assertEquals(4353, deviceCode(ac));
    }

    @Test
    public void deviceEvents() throws Exception {
        // Both status pushes raise 4101; isOnline must follow whether the push was the on or the
        // off one.
        assertFalse(push(4101, "appliance/online/status/off", "{\"applianceId\":\"" + ac + "\",\"tips\":\"off\"}").getBoolean("isOnline"));
        assertTrue(push(4101, "appliance/online/status/on", "{\"applianceId\":\"" + ac + "\",\"tips\":\"on\"}").getBoolean("isOnline"));
        // The device is moved into the family it is already in, so the lookup below still finds
        // it.
        assertEquals(family, push(4102, "appliance/active", "{\"applianceId\":\"" + ac + "\",\"newHomegroupId\":\"" + family + "\"}").getString("newFamilyID"));
        assertEquals(0, deviceCode(ac));

        // An arbitrary four-byte appliance payload; the event must hand back exactly these bytes,
        // not the packet around them.
        byte[] payload = {(byte) 0xC0, 1, 2, 3};
        StringBuilder hex = new StringBuilder();
        // The payload is wrapped in an SDK packet of type 4 addressed to this appliance, then
        // written as comma-separated two-digit lowercase hex; bytes 0xC0 and 0x01 become c0,01.
        for (byte b : Packet.create(payload, (short) 4, 1, ac, false, false).toBytes()) {
            hex.append(hex.length() > 0 ? "," : "").append(String.format("%02x", b & 0xFF));
        }
        // The hex text is AES-encrypted with the user id followed by the app key as the key text;
        // the report's msg field carries it in this form.
        String msg = CryptoUtils.encryptAes(hex.toString(), user + Harness.APP_KEY);
        Bundle report = push(4100, "appliance/status/report", "{\"applianceId\":\"" + ac + "\",\"msg\":\"" + msg + "\"}");
        // The push names only the applianceId, so deviceSN must come from the SDK matching that id
        // to the appliance added in setUp.
        assertArrayEquals(payload, report.getByteArray("data"));
        assertEquals(sn, report.getString("deviceSN"));

        // A second 32-character SN: PUSHADD plus the run number padded to 25 digits.
        String sn2 = String.format("PUSHADD%025d", run);
        String added = cloud.addAppliance(family, sn2, "0xAC", "2", "Bedroom");
        String ref = "{\"applianceId\":\"" + added + "\",\"homegroupId\":\"" + family + "\",\"tips\":\"t\"}";
        // The push carries no SN, so the deviceSN returned shows that the SDK looked the new
        // device up.
        assertEquals(sn2, push(8200, "appliance/add", ref).getString("deviceSN"));
        assertEquals(0, deviceCode(added));
        assertEquals(sn2, push(8201, "appliance/delete", ref).getString("deviceSN"));
        // After the delete push the same lookup fails, here with 4609.
        assertEquals(4609, deviceCode(added));
    }

    @Test
    public void familyEvents() throws Exception {
        MSmartRequestManager requests = Harness.manager("requestManager");
        cloud.addUser("owner" + run + "@example.com", "secret1");
        // A second family owned by another user, with one appliance; once the logged-in user joins
        // it, both local lists hold two entries.
        String other = cloud.addFamily("owner" + run + "@example.com", "Cottage");
        cloud.addAppliance(other, String.format("PUSHCOT%025d", run), "0xAC", "3", "Porch");
        // Shared body fields. Member id 77 and its account are values the test makes up and checks
        // in each event.
        String ref = "\"homegroupId\":\"" + other + "\",\"userId\":\"77\",\"loginAccount\":\"b@example.com\",\"tips\":\"t\"";
        assertEquals(other, push(8194, "homegroup/member/add/send", "{" + ref + "}").getString("familyID"));

        // This join response names another member's account; it must raise 8198 carrying that
        // memberAccount.
        assertEquals("b@example.com", push(8198, "homegroup/member/join/response", "{" + ref + ",\"memAccount\":\"b@example.com\",\"accept\":\"1\"}").getString("memberAccount"));
        // The cloud membership changes before the next push, so when a join response names the
        // logged-in account itself, the SDK can find the new family.
        cloud.addMember(other, account);
        push(8198, "homegroup/member/join/response", "{\"homegroupId\":\"" + other + "\",\"memAccount\":\"" + account + "\",\"accept\":\"1\",\"tips\":\"t\"}");
        // Two families and two appliances locally show that the join response naming this user
        // refreshed both lists.
        assertEquals(2, requests.getFamilyListFromLocal().size());
        assertEquals(2, requests.getDeviceListFromLocal().size());

        assertTrue(push(8195, "homegroup/member/add/response", "{" + ref + ",\"accept\":\"1\"}").getBoolean("accept"));
        assertEquals("77", push(8197, "homegroup/member/join/send", "{" + ref + "}").getString("memberID"));
        assertEquals("77", push(8199, "homegroup/member/quit", "{" + ref + "}").getString("memberID"));
        assertEquals("77", push(8196, "homegroup/member/delete", "{" + ref + "}").getString("memberID"));
        assertEquals(other, push(8193, "homegroup/delete", "{" + ref + "}").getString("familyID"));
        // The cloud still lists this user in the deleted family, so the drop back to one family
        // and one device comes from the SDK acting on the delete push itself.
        assertEquals(1, requests.getFamilyListFromLocal().size());
        assertEquals(1, requests.getDeviceListFromLocal().size());
    }

    @Test
    public void joinResponseReachesAMobileOnlyApplicant() throws Exception {
        // A mobile number as the only account name; the run suffix keeps it new to the stub.
        String mobile = "1370000" + run;
        // user is replaced so that push() addresses its pushes to the mobile user now logged in.
        user = cloud.addUser(mobile, "secret1");
        Harness.login(mobile, "secret1");
        String other = cloud.addFamily(account, "Cottage");
        cloud.addMember(other, mobile);
        push(8198, "homegroup/member/join/response", "{\"homegroupId\":\"" + other + "\",\"memAccount\":\"" + mobile + "\",\"accept\":\"1\"}");
        // The mobile user owns no family, so the single listed family is the one joined, which
        // shows the join response named by mobile refreshed the list.
        assertEquals(1, Harness.<MSmartRequestManager>manager("requestManager").getFamilyListFromLocal().size());
    }
}
