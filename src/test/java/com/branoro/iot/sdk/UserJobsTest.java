/*
 * Runs the user manager's account jobs against the cloud stub: registration by email, mobile and
 * vendor account, every kind of login including sub-accounts, logout, password reset and change,
 * and profile edits. setUp registers a new email account and logs it in, so every test starts
 * logged in. Results arrive through Harness.Waiter: calls that must succeed are checked with ok(),
 * and calls that must fail with code() and error. Verification codes are requested by SMS and then
 * read back from the stub with verifyCode.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserJobsTest {
    /**
     * Static across test instances, so each test gets its own email and mobile numbers.
     */
    private static int run;
    private MSmartUserManager users;
    private String account;

    /** A registered user, logged in with account and password. */
    @Before
    public void setUp() throws Exception {
        Harness.start();
        users = Harness.manager("userManager");
        account = "user" + (++run) + "@example.com";
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        users.registerWithEmail(account, "secret1", "Ann", w);
        w.ok();
        Harness.login(account, "secret1");
    }

    @Test
    public void registerByMobileAndVendorAndLogInEveryWay() throws Exception {
        // The run suffix makes the number new to the stub; the other tests use different prefixes
        // for the same reason.
        String mobile = "1380000" + run;
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        // A code of the register type must be requested before registerWithMobileNum can use it.
        users.getVerifyCodeBySMS(mobile, MSmartUserManager.VERIFY_CODE_TYPE_REGISTER, w);
        w.ok();
        w = new Harness.Waiter<>();
        users.registerWithMobileNum(mobile, "secret2", Harness.cloud.verifyCode(mobile), "Bob", w);
        w.ok();
        Harness.login(mobile, "secret2");
        String mobileUser = users.getUserID();

        // The vendor-account jobs, through the API call and the login task their public methods run.
        assertTrue(new UserApi().registerVendorAccount("v" + run + "@example.com", "secret3", "Vic", "vendor-token")
                .execute(null).getResult().isSuccess());
        w = new Harness.Waiter<>();
        new VendorAccountLoginTask(new UserManagerImpl(), "v" + run + "@example.com", "vendor-token", w)
                .executeOnExecutor(ThreadPools.getSingleThreadExecutor());
        w.ok();
        String vendorUser = users.getUserID();
        // Each login must switch the current user id: the mobile, vendor and third-party logins
        // give three different users.
        assertFalse(mobileUser.equals(vendorUser));

        w = new Harness.Waiter<>();
        users.loginWithThirdAccessToken("third-token", "open-id", 2, null, w);
        w.ok();
        assertFalse(vendorUser.equals(users.getUserID()));
    }

    @Test
    public void subAccountIsCreatedBoundCheckedAndLogsIn() throws Exception {
        String me = users.getUserID();
        Harness.Waiter<Bundle> created = new Harness.Waiter<>();
        users.createSubAccount("tablet", created);
        // The QR text must carry the sub-account and a uuid; the random string is needed for the
        // state check and the login below.
        String sub = created.ok().getString("subAccount");
        String randomStr = created.data.getString("randomStr");
        assertTrue(created.data.getString("qrCode").contains("subAccount=" + sub + "&uuid="));
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        // Bound from the device name that created it; the state check for that device and random
        // string must report the owner's user id.
        users.bindSubAccount("tablet", sub, w);
        w.ok();
        Harness.Waiter<Bundle> state = new Harness.Waiter<>();
        users.checkSubAccountState("tablet", sub, randomStr, state);
        assertEquals(me, state.ok().getString("userID"));
        w = new Harness.Waiter<>();
        // The same sub-account asked for from another device name fails with 8196 and the stub's
        // ACCOUNT_NOT_EXIST sub-code.
        users.loginWithSubAccount("phone", randomStr, sub, w);
        assertEquals(8196, w.code());
        assertEquals(CloudStub.ACCOUNT_NOT_EXIST, w.error.getSubErrorCode());
        w = new Harness.Waiter<>();
        users.loginWithSubAccount("tablet", randomStr, sub, w);
        w.ok();
        // A successful sub-account login makes the owner's user id current again.
        assertEquals(me, users.getUserID());
    }

    /** A login that fails leaves no session key of the user logged in before it. */
    @Test
    public void aFailedLoginLeavesNoDataKey() throws Exception {
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        // A wrong password for the account logged in by setUp.
        users.loginWithAccount(account, "wrong", null, w);
        assertEquals(8196, w.code());
        assertNull(SdkConfig.getInstance().dataKey);
        // Logged in again, so the vendor task below also fails while a data key is present.
        Harness.login(account, "secret1");
        w = new Harness.Waiter<>();
        // The vendor login task is run directly on the single-thread executor with a wrong token;
        // its result arrives through w.
        new VendorAccountLoginTask(new UserManagerImpl(), account, "wrong", w).executeOnExecutor(ThreadPools.getSingleThreadExecutor());
        assertEquals(8196, w.code());
        assertNull(SdkConfig.getInstance().dataKey);
    }

    @Test
    public void logoutClearsTheSessionTellsListenersAndGatesLaterCalls() throws Exception {
        List<MSmartEvent> events = new CopyOnWriteArrayList<>();
        MSmartSDK.getInstance().registerSDKEventListener(events::add);
        NetworkLifecycleManager lifecycle = NetworkLifecycleManager.getInstance(null);
        // Checked as true first, so the false after logout shows that logout changed it.
        assertTrue(lifecycle.initialized);
        users.logout();
        // The checks below run only after the 4098 event has arrived.
        Harness.until(() -> !events.isEmpty());
        assertEquals(4098, events.get(0).getEventCode());
        assertNull(users.getUserID());
        assertNull(SdkConfig.getInstance().sessionId);
        // the SDK's own interceptor of 4098 stops following the network
        assertFalse(lifecycle.initialized);
        Harness.Waiter<Bundle> info = new Harness.Waiter<>();
        users.getUserInfo(info);
        // Calls that need a session fail with 4353 once logged out.
        assertEquals(4353, info.code());
    }

    @Test
    public void passwordsAreResetAndChanged() throws Exception {
        Harness.Waiter<Void> w = new Harness.Waiter<>();
        // The email reset only has to succeed; modifyPassword still accepts secret1 afterwards,
        // and the login with secret4 shows the change took effect.
        users.resetPwdByEmail(account, w);
        w.ok();
        w = new Harness.Waiter<>();
        users.modifyPassword("secret1", "secret4", w);
        w.ok();
        Harness.login(account, "secret4");

        String mobile = "1390000" + run;
        // The stub user starts with the password old; logging in with secret5 afterwards shows the
        // reset replaced it.
        Harness.cloud.addUser(mobile, "old");
        w = new Harness.Waiter<>();
        users.getVerifyCodeBySMS(mobile, MSmartUserManager.VERIFY_CODE_TYPE_RESET_PWD, w);
        w.ok();
        w = new Harness.Waiter<>();
        users.resetPwdByMobile(mobile, Harness.cloud.verifyCode(mobile), "secret5", w);
        w.ok();
        Harness.login(mobile, "secret5");
    }

    @Test
    public void profileIsReadSearchedAndEdited() throws Exception {
        String me = users.getUserID();
        Harness.Waiter<Bundle> info = new Harness.Waiter<>();
        users.getUserInfo(info);
        assertEquals(me, info.ok().getString("userID"));
        assertEquals(account, info.data.getString("userEmail"));

        Harness.Waiter<Void> w = new Harness.Waiter<>();
        // Read back below: the text values return as nickname, address and signature, and the
        // boolean false returns as userSex 2.
        users.modifyUserInfo("[Annie]", false, "30", "Main St 1", "555-1", "hi", w);
        w.ok();
        String mobile = "1370000" + run;
        w = new Harness.Waiter<>();
        users.getVerifyCodeBySMS(mobile, MSmartUserManager.VERIFY_CODE_TYPE_UPDATE_MOBILE, w);
        w.ok();
        w = new Harness.Waiter<>();
        // Changing the mobile needs the current password and a code requested with the
        // update-mobile type.
        users.modifyUserMobile("secret1", mobile, Harness.cloud.verifyCode(mobile), w);
        w.ok();
        File pic = File.createTempFile("avatar", ".png");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        Harness.Waiter<Bundle> upload = new Harness.Waiter<>();
        users.uploadUserProfilePhoto(pic.getPath(), upload);
        // The URL the upload returns must be the profilePicUrl that getUserInfo reports later.
        String url = upload.ok().getString("profilePicUrl");
        w = new Harness.Waiter<>();
        users.updateUserSession(w);
        w.ok();
        w = new Harness.Waiter<>();
        users.updatePushToken("push-1", w);
        w.ok();

        info = new Harness.Waiter<>();
        users.getUserInfo(info);
        assertEquals("[Annie]", info.ok().getString("userNickName"));
        assertEquals("2", info.data.getString("userSex"));
        assertEquals(mobile, info.data.getString("userMobile"));
        assertEquals(url, info.data.getString("profilePicUrl"));
        Harness.Waiter<Bundle> found = new Harness.Waiter<>();
        // A search by the new mobile must find this user, with the address and signature set above
        // and a register time.
        users.searchUserByAccount(mobile, found);
        assertEquals("hi", found.ok().getString("userSignature"));
        assertEquals("Main St 1", found.data.getString("userAddress"));
        assertNotNull(found.data.getString("userRegisterTime"));
    }
}
