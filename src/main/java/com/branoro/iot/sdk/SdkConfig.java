/*
 * Holds process-wide SDK settings and session values in one instance returned by getInstance, so
 * every caller reads and writes the same public fields. Volatile fields written on one thread are
 * seen at once on others; the rest carry no such guarantee.
 */
package com.branoro.iot.sdk;

import android.content.Context;

public final class SdkConfig {
    public String setting;
    /**
     * Read once when DeviceCommandClient first builds its LuaEngine, which keeps the value;
     * setting it later does not reach that engine.
     */
    public String luaKey;
    public String profile;
    public String variant;
    public Context context;
    public String label;
    public String tag;
    public boolean flag;

    public volatile String state;
    public volatile String status;
    public volatile String marker;
    public volatile boolean active;

    public volatile String mode;
    public volatile boolean enabled;
    public volatile boolean ready;
    public volatile boolean available;

    // Set at init from the app's arguments and FeatureFlags; the cloud host may be pointed elsewhere after init.
    public String sdkType;
    public String appKey;
    public String appSecret;
    public String sdkVersion;
    public volatile String host;
    public String baseUrl;
    public String apiVersion;
    public boolean useStandardPort;
    public String region;
    public String channel;
    public String flavor;
    public boolean secure;
    public boolean needActive;
    public volatile boolean pushEnabled;
    public volatile boolean loggingEnabled;
    public volatile boolean stateReportEnabled;
    /** Broadcast address of LAN discovery; defaults to the code's 255.255.255.255. */
    public volatile String broadcastAddress = "255.255.255.255";

    // Session state, filled by login and cleared by logout.
    public volatile boolean loggedIn;
    public volatile String userId;
    public volatile String sessionId;
    /** Key of the AES data (appliance SNs, orders, passwords) decrypted from the login's accessToken. */
    public volatile String dataKey;
    public volatile String defaultFamilyId;

    /**
     * Created during class loading, so getInstance needs no locking.
     */
    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }


}
