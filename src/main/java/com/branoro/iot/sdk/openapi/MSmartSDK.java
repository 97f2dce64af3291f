/*
 * Process-wide singleton that starts the SDK and hands out its managers. initSDKWithAppID fills
 * SdkConfig, initialises the database, the network lifecycle and the log uploader, then builds a
 * cache of manager objects chosen by FeatureFlags. getSDKManager throws until that call has
 * completed. Event listeners and push messages go through EventDispatcher, and handlePushMessage
 * forwards only when SdkConfig.pushEnabled is true, which init sets to false.
 */
package com.branoro.iot.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.branoro.iot.sdk.FeatureFlags;
import com.branoro.iot.sdk.ThreadPools;
import com.branoro.iot.sdk.DatabaseManager;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.business.MSmartUserManagerProxy;
import com.branoro.iot.sdk.EventDispatcher;
import com.branoro.iot.sdk.NetworkLifecycleManager;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.LogUploader;
import com.branoro.iot.sdk.AppContextHolder;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.util.HashMap;
import java.util.Map;

public final class MSmartSDK {

    private static final String TAG = "MSmartSDK";

    public static final String USER_MANAGER_NAME = "userManager";
    public static final String FAMILY_MANAGER_NAME = "familyManager";
    public static final String DEVICE_MANAGER_NAME = "deviceManager";
    private static final String REQUEST_MANAGER_NAME = "requestManager";

    /**
     * Written under the synchronized init but read without a lock by getSDKManager and
     * handlePushMessage. Being volatile, its write publishes the cache puts made before it.
     */
    private volatile boolean mInitialized;

    /**
     * Keys are lower-cased manager names. The map is only written inside the synchronized init
     * before mInitialized becomes true, and afterwards it is only read.
     */
    private final Map<String, Object> mManagerCache = new HashMap<String, Object>();

    private static final MSmartSDK INSTANCE = new MSmartSDK();

    private MSmartSDK() {
    }

    /**
     * 返回SDK单例的实例
     */
    public static MSmartSDK getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化MSmartSDK
     *
     * @param context      此处传入指定Application的context
     * @param sdkType      appid类型
     * @param appKey       AppKey
     * @param secretKey    SecretKey
     */
    public final synchronized void initSDKWithAppID(Context context, String sdkType, String appKey, String secretKey) {

        // A second call returns here without validating or applying its arguments, even if they
        // differ from the first call.
        if (mInitialized) {
            return;
        }

        // Because this check follows the initialized check, null arguments are only rejected on
        // the first successful call.
        if (null == context || TextUtils.isEmpty(sdkType) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("Initializing SDK failed,params should not be null!");
        }

        final Context appContext = context.getApplicationContext();
        SdkConfig config = SdkConfig.getInstance();
        config.context = appContext.getApplicationContext();
        config.sdkType = sdkType;
        config.appKey = appKey;
        config.appSecret = secretKey;
        // The cloud encrypts what it sends the app with the app secret, the downloaded Lua codecs too.
        config.luaKey = secretKey;
        config.sdkVersion = "1";
        config.pushEnabled = false;
        // Clearing userId, sessionId and dataKey means no earlier login session carries over into
        // a fresh init.
        config.userId = null;
        config.sessionId = null;
        config.dataKey = null;
        SdkConfig.getInstance().useStandardPort = FeatureFlags.useStandardPort;
        final boolean standardPort = FeatureFlags.useStandardPort;
        final String host;
        // The standard-port flag decides whether the host string carries an explicit port: true
        // gives the bare host, false appends :10050.
        if (standardPort) {
            host = "iotlab.example";
        } else {
            host = "iotlab.example:10050";
        }
        SdkConfig.getInstance().host = host;
        SdkConfig.getInstance().apiVersion = "v1";
        SdkConfig.getInstance().region = FeatureFlags.region;
        SdkConfig.getInstance().channel = FeatureFlags.channel;
        SdkConfig.getInstance().flavor = FeatureFlags.flavor;
        SdkConfig.getInstance().loggingEnabled = FeatureFlags.loggingEnabled;
        SdkConfig.getInstance().stateReportEnabled = FeatureFlags.stateReportEnabled;

        DatabaseManager.getInstance().init(appContext, "MSMART_SDK3");

        NetworkLifecycleManager.getInstance(appContext);

        // start the log upload task only once
        LogUploader logUploader = LogUploader.getInstance();
        // The running flag makes the upload task get submitted once, even if init state is
        // otherwise reset.
        if (!logUploader.running) {
            logUploader.running = true;
            ThreadPools.getDefaultExecutor().execute(logUploader.uploadTask);
        }

        // Any failure in Class.forName or newInstance is caught and printed, and init still marks
        // itself initialized. A missing manager then surfaces later as IllegalArgumentException
        // from getSDKManager for that name.
        try {
            // Names are lower-cased on store and on lookup, so getSDKManager("DeviceManager")
            // finds the "devicemanager" entry.
            mManagerCache.put(USER_MANAGER_NAME.toLowerCase(), new MSmartUserManagerProxy());
            // familyEnabled picks which class backs the device manager. The family manager is
            // registered only in the enabled branch, so otherwise asking for "familyManager"
            // throws.
            if (FeatureFlags.familyEnabled) {
                Logger.logInfo(getClass().getPackage().getName());
                Class<?> familyManagerClz = Class.forName("com.branoro.iot.sdk.business.MSmartFamilyManagerProxy");
                mManagerCache.put(FAMILY_MANAGER_NAME.toLowerCase(), familyManagerClz.newInstance());

                Class<?> deviceManagerClz = Class.forName("com.branoro.iot.sdk.business.MSmartFamilyDeviceManagerProxy");
                mManagerCache.put(DEVICE_MANAGER_NAME.toLowerCase(), deviceManagerClz.newInstance());
            } else {
                Class<?> deviceManagerClz = Class.forName("com.branoro.iot.sdk.business.MSmartUserDeviceManagerProxy");
                mManagerCache.put(DEVICE_MANAGER_NAME.toLowerCase(), deviceManagerClz.newInstance());
            }

            // REQUEST_MANAGER_NAME is private, so callers must pass the literal "requestManager"
            // (in any case), and the entry exists only when this flag is set.
            if (FeatureFlags.requestManagerEnabled) {
                Class<?> requestManagerClz = Class.forName("com.branoro.iot.sdk.business.MSmartRequestManagerProxy");
                mManagerCache.put(REQUEST_MANAGER_NAME.toLowerCase(), requestManagerClz.newInstance());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppContextHolder.getInstance().setContext(appContext);

        // Set last so that readers never see true before the cache and context are in place.
        mInitialized = true;

        // Only sdkType is logged; the key and secret are replaced by asterisks.
        Logger.logVerbose(TAG, String.format("Initializing SDK success:{appID:%s,mAppKey:%s,mAppSrc:%s}", sdkType, "***", "***"));

    }

    /**
     * 设置SDK是否输出log
     *
     * @param enable 是否允许SDK log输出
     */
    public final void enableLog(boolean enable) {
        // Works whether or not the SDK is initialized. The verbose flag is set before logging
        // starts.
        Logger.setVerboseLogging(enable);
        Logger.startLogging();
    }


    /**
     * 注册SDK监听器
     *
     * @param listener 事件监听回调接口
     */
    public final void registerSDKEventListener(MSmartEventListener listener) {
        // A null listener is ignored rather than added.
        if (listener != null) {
            EventDispatcher.getInstance().listeners.add(listener);
        }
    }

    /**
     * 注销指定的事件监听回调接口
     *
     * @param listener 事件监听回调接口
     */
    public final void removeSDKEventListener(MSmartEventListener listener) {

        if (listener != null) {
            EventDispatcher.getInstance().listeners.remove(listener);
        }
    }

    /**
     * 获取内置的manager实例对象
     *
     * @param managerName manager名称
     * @return manager实例
     */
    public final Object getSDKManager(String managerName) {

        // Initialization is checked before the name, so any call before init throws
        // IllegalStateException whatever name is passed.
        if (!mInitialized) {
            throw new IllegalStateException("MSmartSDk was not initialized");
        }
        if (TextUtils.isEmpty(managerName)) {
            throw new IllegalArgumentException("Manager name Illegal!");
        }

        Object manager = mManagerCache.get(managerName.toLowerCase());

        // An unknown name and a manager left out by feature flags both give the same exception.
        if (null == manager) {
            throw new IllegalArgumentException("Manager name Illegal!");
        } else {
            return manager;
        }
    }

    /**
     * 接收推送信息，在推送服务获取推送信息之后可调用此方法分发推送信息。
     */
    public final void handlePushMessage(String msg) {
        // Both guards return silently, so a message arriving before init or while push is disabled
        // is dropped without an error.
        if (!mInitialized) {
            return;
        }

        if (!SdkConfig.getInstance().pushEnabled) {
            return;
        }

        Logger.logInfo(msg);
        // The message is wrapped in an MSmartEvent with a fixed event code and passed to
        // interceptEvent, not delivered to listeners directly.
        MSmartEvent event = new MSmartEvent(16387, msg);
        EventDispatcher.getInstance().interceptEvent(event);
    }

}
