/*
 * Gives tests one way to start the SDK, fetch its managers, log in and wait. start initialises the
 * SDK and points its host at a CloudStub kept in a static field for the whole JVM. until turns the
 * paused main looper by hand so that posted callbacks run, and Waiter collects any callback and is
 * read through ok, code or await.
 */
package com.branoro.iot.sdk;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudStub;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as an app does, against the cloud stand-in, and waits for callbacks while
 * running the main looper.
 */
final class Harness {

    static final String APP_KEY = "test-app-key-016";
    static final String APP_SECRET = "test-app-secret";

    static CloudStub cloud;

    private Harness() {
    }

    /** Initialises the SDK once per JVM and points it at a fresh cloud stand-in. */
    static MSmartSDK start() throws Exception {
        // Set before initialisation so that broadcasts go to the loopback range.
        SdkConfig.getInstance().broadcastAddress = "127.255.255.255";
        MSmartSDK sdk = MSmartSDK.getInstance();
        sdk.initSDKWithAppID(RuntimeEnvironment.getApplication(), "1017", APP_KEY, APP_SECRET);
        if (cloud == null) {
            cloud = CloudStub.start(APP_KEY, APP_SECRET);
        }
        // The host is reset on every start because tests such as CloudHttpTest point it at an
        // unreachable port.
        SdkConfig.getInstance().host = "127.0.0.1:" + cloud.port();
        return sdk;
    }

    @SuppressWarnings("unchecked")
    static <T> T manager(String name) {
        // An unchecked cast: the caller's target type picks the manager class, and a wrong one
        // fails with ClassCastException at the assignment.
        return (T) MSmartSDK.getInstance().getSDKManager(name);
    }

    /** Logs the account in as an app does, and waits for it. */
    static void login(String account, String password) throws Exception {
        Waiter<Void> w = new Waiter<>();
        Harness.<MSmartUserManager>manager("userManager").loginWithAccount(account, password, null, w);
        w.ok();
    }

    /** Runs the main looper until the condition holds, at most 20 seconds. */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // In paused looper mode, main-thread work that has been posted runs only when the
            // looper is idled, so without this callbacks would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A callback of every kind that records what it is told. */
    static final class Waiter<T> implements MSmartCallback, MSmartStepDataCallback<T> {
        /**
         * Volatile because results may be written from SDK threads while the test thread polls
         * them.
         */
        volatile boolean done;
        volatile T data;
        volatile MSmartErrorMessage error;
        /**
         * Records every currentStep reported, so a test can check that 100 was reached.
         */
        final List<Integer> steps = new ArrayList<>();

        @Override
        public void onComplete() {
            done = true;
        }

        @Override
        public void onComplete(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onError(MSmartErrorMessage error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onStepChanged(int totalStep, int currentStep, T data) {
            steps.add(currentStep);
        }

        /** Waits for the end and fails on an error. */
        T ok() throws Exception {
            await();
            // The assertion message joins the error code and text, so a failure shows why the call
            // failed.
            assertNull(error == null ? null : error.getErrorCode() + " " + error.getErrorMessage(), error);
            return data;
        }

        /** Waits for the end and returns the error code, 0 for success. */
        int code() throws Exception {
            await();
            return error == null ? 0 : error.getErrorCode();
        }

        Waiter<T> await() throws Exception {
            until(() -> done);
            return this;
        }
    }
}
