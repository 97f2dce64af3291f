import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the SDK, run under Robolectric, which plays the phone: the application
 * context, Wi-Fi and the main looper. Start it with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        MSmartSDK sdk = MSmartSDK.getInstance();
        sdk.initSDKWithAppID(app, "1017", "example-app-key", "example-app-secret");
        sdk.enableLog(false);
        sdk.registerSDKEventListener(new MSmartEventListener() {
            @Override
            public void onSDKEventNotify(MSmartEvent event) {
                System.out.println("event: " + event);
            }
        });
        for (String name : new String[]{"userManager", "familyManager", "deviceManager", "requestManager"}) {
            System.out.println(name + ": " + sdk.getSDKManager(name).getClass().getSimpleName());
        }
    }
}
