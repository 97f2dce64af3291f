package com.branoro.iot.sdk;

import android.content.Context;

public final class SdkConfig {
    public String setting;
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

    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }


}
