/*
 * Exercises MSmartFamilyManager against CloudStub. One test takes a family through creation,
 * reading, editing, setting as default, background upload, listing, deletion and logout. The other
 * moves a guest through search, join request, approval, removal, invitation, acceptance and
 * quitting. setUp logs in a fresh owner before each test, and the member test switches accounts
 * with Harness.login, so each call acts as whoever logged in last.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FamilyJobsTest {
    /**
     * Kept across tests, so each setUp registers a new owner address.
     */
    private static int run;
    private MSmartFamilyManager families;
    private String owner;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        families = Harness.manager("familyManager");
        owner = "owner" + (++run) + "@example.com";
        Harness.cloud.addUser(owner, "secret1");
        Harness.login(owner, "secret1");
    }

    private Bundle family(String familyId) throws Exception {
        Harness.Waiter<Bundle> w = new Harness.Waiter<>();
        families.getFamilyByID(familyId, w);
        // Maps any error to null instead of failing.
        return w.code() == 0 ? w.data : null;
    }

    @Test
    public void familyIsCreatedReadListedChangedAndDeleted() throws Exception {
        Harness.Waiter<Bundle> created = new Harness.Waiter<>();
        families.createFamily("Home", "Our flat", "Main St 1", "1.5,2.5", created);
        String id = created.ok().getString("familyID");
        Bundle stored = family(id);
        assertEquals("Main St 1", stored.getString("familyAddress"));
        // The creator is stored as owner, in contrast to the guest check in the member test.
        assertTrue(stored.getBoolean("isFamilyOwner"));

        Harness.Waiter<Bundle> changed = new Harness.Waiter<>();
        families.modifyFamilyInfo(id, "Villa", "Big", changed);
        assertEquals("Villa", changed.ok().getString("familyName"));
        Harness.Waiter<Bundle> def = new Harness.Waiter<>();
        families.setDefaultFamily(id, def);
        assertTrue(def.ok().getBoolean("isDefaultFamily"));
        // Setting the default also updates SdkConfig's defaultFamilyId, not only the cloud.
        assertEquals(id, SdkConfig.getInstance().defaultFamilyId);
        File pic = File.createTempFile("family", ".jpg");
        Files.write(pic.toPath(), new byte[]{4, 5, 6});
        Harness.Waiter<Bundle> bg = new Harness.Waiter<>();
        // Uploads a three-byte temp file; the returned URL is expected back later in the family
        // list.
        families.uploadFamilyBGPhoto(pic.getPath(), id, bg);
        String url = bg.ok().getString("familyBG");

        Harness.Waiter<List<Bundle>> list = new Harness.Waiter<>();
        families.getFamilyList(list);
        assertEquals(1, list.ok().size());
        assertEquals("Big", list.data.get(0).getString("familyDescription"));
        assertEquals(url, list.data.get(0).getString("familyBG"));
        assertTrue(list.data.get(0).getBoolean("isDefaultFamily"));

        Harness.Waiter<Void> w = new Harness.Waiter<>();
        families.deleteFamily(id, w);
        w.ok();
        Harness.Waiter<Bundle> gone = new Harness.Waiter<>();
        families.getFamilyByID(id, gone);
        // A deleted family is reported as 4945 instead of being returned.
        assertEquals(4945, gone.code());

        Harness.<MSmartUserManager>manager("userManager").logout();
        list = new Harness.Waiter<>();
        families.getFamilyList(list);
        assertEquals(4353, list.code());
    }

    @Test
    public void membersJoinAreInvitedRemovedAndQuit() throws Exception {
        String id = Harness.cloud.addFamily(owner, "Home");
        String sn = "FAMILYTEST" + run;
        Harness.cloud.addAppliance(id, sn, "0xAC", "1", "Air");
        String guest = "guest" + run + "@example.com";
        String guestId = Harness.cloud.addUser(guest, "secret1");

        Harness.login(guest, "secret1");
        Harness.Waiter<Bundle> found = new Harness.Waiter<>();
        families.searchFamilyByFamilyId(id, found);
        // Joining takes the family number from the search result, not the family id.
        String number = found.ok().getString("familyNumber");
        assertEquals(owner, found.data.getString("familyOwnerEmail"));
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        families.joinFamily(number, w);
        w.ok();

        Harness.login(owner, "secret1");
        w = new Harness.Waiter<>();
        // The owner approves by family id and guest email, after which the member list holds two
        // entries, with the guest second.
        families.joinFamilyResponse(true, id, guest, w);
        w.ok();
        Harness.Waiter<List<Bundle>> members = new Harness.Waiter<>();
        families.getFamilyMemberList(id, members);
        assertEquals(2, members.ok().size());
        assertEquals(guest, members.data.get(1).getString("userEmail"));
        w = new Harness.Waiter<>();
        families.deleteFamilyMember(id, guestId, w);
        w.ok();
        // Removal is checked in the cloud's member map, keyed by the user id returned when the
        // guest was added.
        assertFalse(Harness.cloud.familyMembers(id).containsKey(guestId));
        w = new Harness.Waiter<>();
        families.inviteFamilyMember(id, guest, w);
        w.ok();

        Harness.login(guest, "secret1");
        w = new Harness.Waiter<>();
        families.inviteFamilyMemberResponse(id, true, w);
        w.ok();
        assertFalse(family(id).getBoolean("isFamilyOwner"));
        // The guest had been removed before this login, so the appliance found here in the local
        // family device table arrived after the invitation was accepted.
        assertEquals(sn, DatabaseManager.getInstance().getFamilyDeviceTable().findByFamilyId(id).get(0).deviceSN);
        w = new Harness.Waiter<>();
        families.quitFamily(id, w);
        w.ok();
        // Quitting removes the guest from the cloud's member map, just as deletion did.
        assertFalse(Harness.cloud.familyMembers(id).containsKey(guestId));
    }
}
