/*
 * Keeps the shared device session list in step with what is known about each device. bindSn gives
 * the session with a given sn a key derived from the device id, creating the session if needed.
 * addDevice records a device's mac, ip and sn, and replaces any session holding the same sn under
 * another ip. Invalid input never reaches the caller as an exception; it is printed or ignored.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

/**
 * 设备信息管理类
 */
public class DeviceRegistry {
    /**
     * volatile so the double-checked getInstance never hands another thread a partly constructed
     * instance.
     */
    public static volatile DeviceRegistry instance = null;

    private DeviceRegistry() {
    }

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            synchronized (DeviceRegistry.class) {
                if (instance == null) {
                    instance = new DeviceRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * 绑定设备sn，并根据设备id设置通讯秘钥
     */
    public final void bindSn(final String deviceId, final String sn) {
        // The work runs on a pooled thread, so the caller returns at once and never learns the
        // outcome. An empty sn throws inside the task and is only printed; an empty deviceId is
        // ignored.
        ThreadPools.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiConfigManager manager = WifiConfigManager.getInstance();
                    if (sn == null || sn.isEmpty()) {
                        throw new IllegalArgumentException("Invalid sn");
                    }
                    if (deviceId == null || deviceId.isEmpty()) {
                        return;
                    }
                    DeviceManager sessionManager = manager.deviceStore;
                    if (!TextUtils.isEmpty(deviceId)) {
                        DeviceSession session = sessionManager.findDeviceBySn(sn);
                        Logger.logDebug("设置device sn = " + sn + " deviceId:" + deviceId);
                        // A device not yet seen gets a new session holding only its sn, and its
                        // key is then set like any other.
                        if (session == null) {
                            Logger.logDebug("device == null sn =" + sn);
                            session = new DeviceSession();
                            session.sn = sn;
                            sessionManager.addDevice(session);
                        }
                        KeyManager.getInstance();
                        session.setKey(KeyManager.deriveKey(deviceId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void setWifiCredentials(String router, String password) {
        try {
            WifiConfigManager.getInstance();
            // An IllegalArgumentException from the setter is swallowed, so the caller gets no sign
            // of rejected credentials.
            WifiConfigManager.setWifiCredentials(router, password);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * 登记或更新设备的mac、ip、sn，mac为空时忽略
     */
    public static void addDevice(String deviceId, String mac, String ip, String sn) {

        // A missing mac returns silently, while any other missing field throws below and is only
        // printed.
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        try {
            WifiConfigManager manager = WifiConfigManager.getInstance();
            if (deviceId == null || mac == null || ip == null || sn == null || "".equals(deviceId) || "".equals(mac)
                    || "".equals(ip) || "".equals(sn)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            DeviceManager sessionManager = manager.deviceStore;
            if (deviceId == null || mac == null || ip == null || sn == null || "".equals(deviceId) || "".equals(mac)
                    || "".equals(ip) || "".equals(sn)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            DeviceSession session;
            // Example: a device with sn S moves from ip A to ip B. No session exists for B, so the
            // old session with S is removed and a fresh session for B is created. Its empty fields
            // differ, so they are filled in below.
            if ((session = DeviceManager.getInstance().findDeviceByIp(ip)) == null) {
                // 同一sn的旧设备先移除
                if (TextUtils.isEmpty(sn)) {
                    Logger.logDebug("sn 无法移除设备");
                } else {
                    Logger.logDebug("移除设备 sn: " + sn);
                    DeviceSession oldSession;
                    if ((oldSession = sessionManager.findDeviceBySn(sn)) != null) {
                        Logger.logDebug("移除设备 sn: " + oldSession.sn + ", ip = " + oldSession.ip);
                        synchronized (sessionManager.devices) {
                            sessionManager.devices.remove(oldSession);
                        }
                    }
                }
                session = DeviceManager.getInstance().getOrCreateDevice(ip);
            }
            // The key is derived again only when mac, ip or sn changed; a repeated report with
            // identical values leaves the session untouched.
            if (!mac.equals(session.mac) || !ip.equals(session.ip) || !sn.equals(session.sn)) {
                session.setMac(mac);
                session.sn = sn;
                session.setIp(ip);
                KeyManager.getInstance();
                session.setKey(KeyManager.deriveKey(deviceId));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

}
