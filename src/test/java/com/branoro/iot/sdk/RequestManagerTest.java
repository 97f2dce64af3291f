/*
 * Runs MSmartRequestManager against the cloud stub in one test, in steps that share one logged-in
 * session. It checks the session id and the data-key round trip, then the cached device and family
 * lists. It then sends raw GET, POST and file-upload requests and parses their JSON answers here.
 * Finally it activates devices from SSID-style activation codes and checks that each one lands in
 * the local list.
 */
package com.branoro.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartRequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import cloud.CloudStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RequestManagerTest {

    @Test
    public void requestsAndLocalLists() throws Exception {
        Harness.start();
        CloudStub cloud = Harness.cloud;
        cloud.addUser("req@example.com", "secret1");
        String family = cloud.addFamily("req@example.com", "Flat");
        cloud.addDeviceType("0xAC", "Air conditioner");
        cloud.addAppliance(family, "REQMGR00000000000000000000000001", "0xAC", "1", "Hall");
        Harness.login("req@example.com", "secret1");
        MSmartRequestManager requests = Harness.manager("requestManager");

        assertEquals(SdkConfig.getInstance().sessionId, requests.getLoginSession());
        // Encrypting and then decrypting with the session's data key must give the text back
        // unchanged.
        assertEquals("text", requests.decodeByAESByDataKey(requests.encodeByAESByDataKey("text")));
        assertEquals("Hall", requests.getDeviceListFromLocal().get(0).getString("deviceName"));
        assertEquals("Flat", requests.getFamilyListFromLocal().get(0).getString("familyName"));

        Harness.Waiter<String> get = new Harness.Waiter<>();
        requests.submitGetRequest("homegroup/list/get", null, get);
        assertEquals(family, new JSONObject(get.ok()).getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("id"));
        Harness.Waiter<String> post = new Harness.Waiter<>();
        requests.submitPostRequest("homegroup/info/modify", Collections.singletonMap("homegroupId", family), post);
        assertEquals(0, new JSONObject(post.ok()).getInt("errorCode"));
        File pic = File.createTempFile("pic", ".png");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        Harness.Waiter<String> upload = new Harness.Waiter<>();
        requests.submitUploadFileRequest("user/profile/pic/upload", null, Collections.singletonMap("pic", pic), upload);
        assertTrue(new JSONObject(upload.ok()).getJSONObject("result").getString("profilePicUrl").contains("/file/"));

        String sn = "REQMGR00000000000000000000000002";
        // The activation code takes the SSID form: ac followed by the SN, AES-encrypted under the
        // first 16 characters of an MD5 of a fixed text.
        String ssid = "ac" + CryptoUtils.encryptAesWithKey(sn, CryptoUtils.md5("0xac_msmart").substring(0, 16));
        Harness.Waiter<Bundle> active = new Harness.Waiter<>();
        // This SN is not in the cloud beforehand. Activation must return it as activated with the
        // given SSID and add it locally, raising the count from 1 to 2.
        requests.activeDeviceByActiveCode(ssid, family, "3", "key", "token", active);
        assertEquals(sn, active.ok().getString("deviceSN"));
        assertTrue(active.data.getBoolean("isActivated"));
        assertEquals(ssid, active.data.getString("deviceSSID"));
        assertEquals(2, requests.getDeviceListFromLocal().size());

        // a device already stored keeps what the store knows of it
        String hall = "REQMGR00000000000000000000000001";
        Harness.Waiter<Void> des = new Harness.Waiter<>();
        // The new description is awaited with des.ok(), so it is stored before the hall device is
        // activated a second time.
        Harness.<MSmartFamilyDeviceManager>manager("deviceManager").modifyDeviceInfo(cloud.applianceId(hall), "Hall", "by the door", des);
        des.ok();
        // A new Waiter takes the result of the second activation.
        requests.activeDeviceByActiveCode("ac" + CryptoUtils.encryptAesWithKey(hall, CryptoUtils.md5("0xac_msmart").substring(0, 16)),
                family, "1", "key", "token", active = new Harness.Waiter<>());
        assertEquals("by the door", active.ok().getString("deviceDes"));
    }
}
