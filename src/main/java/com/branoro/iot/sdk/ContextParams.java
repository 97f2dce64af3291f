/*
 * Base for configuration parameter objects that carry an Android Context, set and read through
 * final accessors.
 */
package com.branoro.iot.sdk;

import android.content.Context;

import java.io.Serializable;

/**
 * 配置参数需携带上下文
 */
public class ContextParams implements Serializable {
    protected Context context;

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }
}
