/*
 * Starts and stops device scanning from three signals. Login and logout events arrive through the
 * EventInterceptor hook, foreground and background changes through activity lifecycle callbacks,
 * and network changes through a listener. Three volatile flags hold the shared state: initialized,
 * activityResumed and networkAvailable. Scans start only when a path sees the session initialized,
 * the app in front and a LAN present. The network listener is registered on login by init and
 * removed on logout by release.
 */
package com.branoro.iot.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * @description 网络及应用生命周期管理
 */
public final class NetworkLifecycleManager implements EventInterceptor{

    private static SoftReference<NetworkLifecycleManager> instanceRef;
    /**
     * Soft-referenced singleton. If the collector clears the reference, the next call builds a new
     * instance, and that instance registers its lifecycle callbacks and interceptor again.
     */
    public static synchronized NetworkLifecycleManager getInstance(Context context) {
        NetworkLifecycleManager instance = null;
        if (instanceRef != null) {
            instance = instanceRef.get();
        }
        if (instance == null) {
            instance = new NetworkLifecycleManager(context);
            instanceRef = new SoftReference<NetworkLifecycleManager>(instance);
        }
        return instance;
    }

    private Application app;

    volatile boolean initialized;
    /**
     * 判断应用是否运行在前台
     */
    volatile boolean activityResumed;

    volatile boolean networkAvailable;

    private NetworkLifecycleManager(Context context) {
        this.app = (Application) context.getApplicationContext();

        // lifecycleCallbacks is a field initializer, so it runs before the constructor body and is
        // non-null here. Foreground tracking therefore starts before login.
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        initialized = false;
        networkAvailable = false;
        activityResumed = false;

        EventDispatcher.getInstance().addInterceptor(this);
    }

    /**
     * Called on login. The initialized guard turns repeated login events into no-ops. Here
     * networkAvailable counts only Wi-Fi or Ethernet, while the resume and disconnect paths use
     * isLanAvailable.
     */
    private synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        AppContextHolder.getInstance().init(app);
        NetworkInfo networkInfo = AppContextHolder.getInstance().getActiveNetworkInfo();
        networkAvailable = isWifiOrEthernet(networkInfo);
        AppContextHolder.getInstance().addNetworkListener(networkListener);
        if (isAppInForeground() && networkAvailable) {
            DeviceScanner.getInstance().startScan();
        }
    }

    /**
     * Called on logout. It removes the listener straight from AppContextHolder's list and clears
     * initialized, so later resume and connect callbacks no longer start scans.
     */
    private synchronized void release() {
        if (!initialized) {
            return;
        }
        AppContextHolder.getInstance().networkListeners.remove(networkListener);
        initialized = false;
        networkAvailable = false;
    }

    /**
     * Returns true only if a running process with this app's package name has foreground
     * importance. A null process list counts as background.
     */
    final boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = app.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null){
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final MSmartErrorMessage checkEvent(MSmartEvent event) {
        switch (event.eventCode){
            case EventCode.EVENT_CODE_LOGIN_SUCCESS:
                init();
                break;
            case EventCode.EVENT_CODE_LOGOUT_SUCCESS:
                release();
                break;
        }
        return null;
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The flag means only the first resume after the app goes to background acts, so
            // moving between activities does not restart scans. A LanListScanner built with 5000
            // also runs on the single-thread executor.
            if (!activityResumed) {
                activityResumed = true;
                networkAvailable = AppContextHolder.getInstance().getNetworkState().isLanAvailable();
                if (initialized && networkAvailable) {
                    DeviceScanner.getInstance().startScan();
                    LanListScanner search = new LanListScanner(5 * 1000);
                    ThreadPools.getSingleThreadExecutor().execute(search);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stopping one activity while another is in front keeps scanning. The flag is cleared
            // and scanning stopped only once no foreground process remains.
            if (!isAppInForeground()) {
                activityResumed = false;
                DeviceScanner.getInstance().stopScan();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * A null NetworkInfo counts as false.
     */
    static boolean isWifiOrEthernet(NetworkInfo info){
        return info != null && (ConnectivityManager.TYPE_WIFI == info.getType() || ConnectivityManager.TYPE_ETHERNET == info.getType());
    }

    private NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public void onNetworkConnected(NetworkInfo info) {
            // Other network types leave the flag as it was.
            if (isWifiOrEthernet(info)) {
                networkAvailable = true;
                if (initialized && activityResumed) {
                    DeviceScanner.getInstance().startScan();
                }
            }
        }

        @Override
        public void onNetworkLost() {
            // Only clears the flag. Scanning is not touched here.
            networkAvailable = false;
        }

        @Override
        public void onNetworkDisconnected(NetworkInfo info) {
            // Scanning goes on only while a LAN is still there; info is the network that went.
            if (AppContextHolder.getInstance().getNetworkState().isLanAvailable()) {
                networkAvailable = true;
                if (initialized && activityResumed) {
                    DeviceScanner.getInstance().startScan();
                }
            }
            else {
                networkAvailable = false;
                DeviceScanner.getInstance().stopScan();
            }
        }
    };

}
