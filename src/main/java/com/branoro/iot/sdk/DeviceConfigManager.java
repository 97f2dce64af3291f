/*
 * Runs one device provisioning flow at a time and picks the configurator for it from the AP,
 * ROUTER or DIRECT type. startConfig refuses to start while a flow is RUNNING, cancels one that is
 * WAITING, then delegates to the chosen configurator. resume continues a waiting flow through
 * checkPrerequisites, and stop cancels and forgets the current one. All entry points are
 * synchronized on the singleton, and flow status is read from the configurator's own state.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.lang.ref.SoftReference;

/**
 * 设备配置器管理类
 */
@SuppressWarnings("all")
public class DeviceConfigManager {
    // 设备配置类型定义
    public static final class ConfigType {
        public static final int AP = 1;
        public static final int ROUTER = 2;
        public static final int DIRECT = 3;
        // 尚未开始设备配网流程
        public static final int NONE = 4;
    }

    // 当前配置类型
    private volatile int configType = ConfigType.NONE;
    // 当前配置器
    private volatile DeviceConfigurator currentConfig;

    /**
     * Soft references let a configurator be reused across runs while still allowing the garbage
     * collector to reclaim it under memory pressure; a reclaimed one is rebuilt on the next start.
     */
    private volatile SoftReference<ApConfigStep> apConfigRef;
    private volatile SoftReference<RouterConfigStep> routerConfigRef;
    private volatile SoftReference<LanDeviceConfigurator> broadcastConfigRef;

    private static volatile DeviceConfigManager INSTANCE;

    /**
     * Double-checked locking; INSTANCE is volatile so another thread never sees a partly built
     * manager.
     */
    public static DeviceConfigManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DeviceConfigManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceConfigManager();
                }
            }
        }
        return INSTANCE;
    }

    protected DeviceConfigManager() {

    }

    /**
     * 启动设备配置流程
     */
    public final synchronized boolean startConfig(int configType, ContextParams params,
        MSmartStepDataCallback<Bundle> dataCallback) {
        // A RUNNING flow makes this throw, a WAITING flow is cancelled first, and IDLE, STOPPED or
        // FINISHED configurators are simply replaced.
        if (isRunning()) {
            // 正在配网，不允许同时配置
            throw new IllegalStateException("Device configuration is running, "
                + "please stop it first!");
        } else if (isWaiting()) {
            // 如果处于等待状态，则先取消上一个配网流程
            stop();
        }

        // A reused configurator is the same object as in earlier runs, so any fields it keeps
        // carry over between runs.
        switch (configType) {
            case ConfigType.AP: {
                ApConfigStep apConfig;
                if (apConfigRef != null && apConfigRef.get() != null) {
                    apConfig = apConfigRef.get();
                } else {
                    apConfig = new ApConfigStep();
                    apConfigRef = new SoftReference<>(apConfig);
                }
                currentConfig = apConfig;
                break;
            }
            case ConfigType.ROUTER: {
                RouterConfigStep routerConfig;
                if (routerConfigRef != null && routerConfigRef.get() != null) {
                    routerConfig = routerConfigRef.get();
                } else {
                    routerConfig = new RouterConfigStep();
                    routerConfigRef = new SoftReference<>(routerConfig);
                }
                currentConfig = routerConfig;
                break;
            }
            case ConfigType.DIRECT: {
                LanDeviceConfigurator broadcastConfig;
                if (broadcastConfigRef != null && broadcastConfigRef.get() != null) {
                    broadcastConfig = broadcastConfigRef.get();
                } else {
                    broadcastConfig = new LanDeviceConfigurator();
                    broadcastConfigRef = new SoftReference<>(broadcastConfig);
                }
                currentConfig = broadcastConfig;
                break;
            }
            // NONE (4) or any unknown value throws here, after a waiting flow has already been
            // stopped above, so that flow stays cancelled.
            default:
                throw new IllegalArgumentException("Device config type is NONE!");
        }

        // currentConfig is set before the call, so isRunning and isWaiting reflect this
        // configurator even if startConfig returns false.
        return currentConfig.startConfig(params, dataCallback);
    }

    /**
     * 主动恢复配网流程
     */
    public final synchronized boolean resume() {
        // WAITING returns the configurator's prerequisite check, RUNNING logs and returns true
        // without acting, and any other state or no current flow throws.
        if (isWaiting()) {
            return currentConfig.checkPrerequisites();
        } else if (isRunning()) {
            // 如果正在进行，提示不再尝试启动
            Logger.logWarn("Device configuration is waiting!");
            return true;
        }
        throw new IllegalStateException("Resume failed,Device configuration is not in waiting!");
    }

    /**
     * 强制退出配置流程
     */
    public final synchronized void stop() {
        // With no current flow this only resets the fields.
        if (currentConfig != null) {
            currentConfig.cancelConfig();
        }
        currentConfig = null;
        configType = ConfigType.NONE;
    }

    /**
     * 是否处于配网进行状态
     */
    public final synchronized boolean isRunning() {
        // Only the current configurator counts; a configurator kept in a soft reference but not
        // current is ignored.
        if (currentConfig != null
            && DeviceConfigurator.ConfigState.RUNNING == currentConfig.getState()) {
            return true;
        }
        return false;
    }

    /**
     * 是否处于配网等待用户状态
     */
    public final synchronized boolean isWaiting() {
        if (currentConfig != null
            && DeviceConfigurator.ConfigState.WAITING == currentConfig.getState()) {
            return true;
        }
        return false;
    }
}
