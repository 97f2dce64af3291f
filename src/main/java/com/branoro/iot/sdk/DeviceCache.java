/*
 * Keeps the in-memory registry of known devices, keyed by serial number, with a second map from
 * device id to serial number. Each entry holds the Device record, its LAN DeviceChannel and its
 * last parsed state. LAN discovery (scanListener) creates the channel for a registered device and
 * connects it. The channel then reports back through connectionListener, which updates and
 * persists the LAN online flag and may dispatch online or offline events, and through
 * DeviceDataListener, which feeds status frames into applyStatusData. Every access to the maps is
 * synchronized on the singleton. Devices must be added with registerDevice before discovery will
 * attach a channel to them.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于维护设备连接、状态的本地缓存
 */
@SuppressWarnings("all")
public final class DeviceCache {
    /**
     * Secondary index from device id to serial number; every lookup by id resolves to a serial
     * number and then goes through devicesBySn. Several ids may point to the same serial number.
     */
    private final Map<String, String> snById;
    /**
     * Package-private so DeviceDataListener can read it while holding this cache's monitor.
     */
    final Map<String, DeviceEntry> devicesBySn;

    private DeviceDao storage;
    /**
     * Created eagerly, so the constructor, and its DatabaseManager call, runs when DeviceCache is
     * first initialised.
     */
    private static final DeviceCache INSTANCE = new DeviceCache();

    public static DeviceCache getInstance() {
        return INSTANCE;
    }

    /**
     * Channel callbacks lock on the cache so their flag updates and persistence do not interleave
     * with the synchronized public methods.
     */
    private final DeviceChannel.ConnectionListener connectionListener = new DeviceChannel.ConnectionListener() {
        @Override
        public final void onConnected(DeviceChannel channel) {
            synchronized (DeviceCache.this) {
                Logger.logInfo("Device connect: " + channel.sn + "  sn:"
                    + channel.deviceId + "  ip: " + channel.host);

                DeviceEntry entry = devicesBySn.get(channel.deviceId);
                if (entry != null) {
                    entry.device.isLanOnline = true;
                    DeviceDao.update(entry.device);
                    // 设备上线通知
                    if (!entry.device.isWanOnline) {
                        Bundle extras = new Bundle();
                        extras.putString("deviceID", entry.device.deviceID);
                        extras.putString("deviceSN", entry.device.deviceSN);
                        extras.putBoolean("isOnline", true);
                        MSmartEvent event = new MSmartEvent(
                            4101,
                            "Device online",
                            extras
                        );
                        EventDispatcher.getInstance().dispatchEvent(event);
                    }
                }
            }
        }

        @Override
        public final void onDisconnected(DeviceChannel channel) {
            synchronized (DeviceCache.this) {
                Logger.logInfo("Device disconnect: " + channel.sn + "  sn:"
                    + channel.deviceId + "  ip: " + channel.host);

                DeviceEntry entry = devicesBySn.get(channel.deviceId);
                if (entry != null) {
                    entry.device.isLanOnline = false;
                    DeviceDao.update(entry.device);
                    // 设备下线通知
                    if (!entry.device.isWanOnline) {
                        Bundle extras = new Bundle();
                        extras.putString("deviceID", entry.device.deviceID);
                        extras.putString("deviceSN", entry.device.deviceSN);
                        extras.putBoolean("isOnline", false);
                        MSmartEvent event = new MSmartEvent(
                            4101,
                            "Device offline",
                            extras
                        );
                        EventDispatcher.getInstance().dispatchEvent(event);
                    }
                }
            }
        }

        @Override
        public final void onConnectError(DeviceChannel channel, int errorCode) {
            synchronized (DeviceCache.this) {
                Logger.logInfo("Device connect: " + channel.sn + "  sn:"
                    + channel.deviceId + "  errorCode: " + errorCode);

                DeviceEntry entry = devicesBySn.get(channel.deviceId);
                // 设备在连接过程中出错，如果之前是连接状态，则修改为未连接
                if (entry != null && entry.device.isLanOnline) {
                    entry.device.isLanOnline = false;
                    DeviceDao.update(entry.device);
                }
            }
        }
    };

    /**
     * One listener instance is shared by every channel this cache creates, so removeDevice can
     * detach it by reference.
     */
    private final DeviceChannel.FrameListener dataListener = new DeviceDataListener(this);

    /**
     * Discovery results for serial numbers with no entry are ignored. The first result for a
     * registered device creates its channel and attaches both listeners once; later results reuse
     * that channel.
     */
    private final DeviceScanner.ScanListener scanListener = new DeviceScanner.ScanListener() {
        @Override
        public final void onDeviceFound(DeviceScanResult device) {
            synchronized (DeviceCache.this) {
                // 更新设备连接缓存
                DeviceEntry entry = devicesBySn.get(device.sn);
                if (entry != null) {
                    DeviceChannel connection = entry.connection;
                    if (connection == null) {
                        connection = new DeviceChannel(device.sn, device.deviceId);
                        entry.connection = connection;

                        connection.addFrameListener(dataListener);
                        connection.addConnectionListener(connectionListener);
                    }
                    // 更新sn
                    if (!device.deviceId.equals(connection.sn)) {
                        connection.setSn(device.deviceId);

                        // id不为"0"时，保存id和sn的映射关系
                        if (!device.deviceId.equals("0")) {
                            snById.put(device.deviceId, entry.device.deviceSN);
                        }
                    }

                    // 更新ssid
                    if (!TextUtils.isEmpty(device.ssid)) {
                        if (!device.ssid.equalsIgnoreCase(entry.device.deviceSSID)) {
                            entry.device.deviceSSID = device.ssid;
                            DeviceDao.update(entry.device);
                        }
                    }

                    // 尝试连接设备
                    if (!connection.isConnected()) {
                        connection.connect(device.ip, device.port);
                    }
                }
            }
        }
    };

    private DeviceCache() {
        snById = new HashMap<>();
        devicesBySn = new HashMap<>();
        storage = DatabaseManager.getInstance().getDeviceDao();
    }

    /**
     * 启动并释放设备缓存
     */
    public final synchronized void release() {
        snById.clear();
        devicesBySn.clear();

        // 启动局域网设备发现
        DeviceScanner.getInstance().addListener(scanListener);
        DeviceScanner.getInstance().startScan();
    }

    /**
     * 销毁并清除设备缓存
     */
    public final synchronized void destroy() {
        // 终止局域网设备发现
        DeviceScanner.getInstance().removeListener(scanListener);
        DeviceScanner.getInstance().stopScan();

        removeAllDevices();
    }

    /**
     * 注册设备到指定用户
     */
    public final synchronized void registerDevice(Device device) {
        DeviceEntry entry = devicesBySn.get(device.deviceSN);
        if (entry == null) {
            entry = new DeviceEntry();
            devicesBySn.put(device.deviceSN, entry);
        }

        entry.device = device;
        // 缓存id
        if (!DeviceUtils.buildMacId(null, null).equalsIgnoreCase(device.deviceID)
            && !device.deviceID.equals("0")) {
            snById.put(device.deviceID, device.deviceSN);
        }
    }

    /**
     * 从缓存搜索设备信息
     */
    public final synchronized Device getDeviceById(String deviceId) {
        // Two-step lookup; an unknown id or an empty mapped serial number gives null.
        String deviceSn = snById.get(deviceId);
        if (!TextUtils.isEmpty(deviceSn)) {
            return getDeviceBySn(deviceSn);
        }
        return null;
    }

    public final synchronized Device getDeviceBySn(String deviceSn) {
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            return entry.device;
        }
        return null;
    }

    /**
     * 从缓存中删除指定设备信息
     */
    public final synchronized void removeDevice(String deviceSn) {
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            if (entry.connection != null) {
                entry.connection.removeFrameListener(dataListener);
                entry.connection.removeConnectionListener(connectionListener);
                entry.connection.disconnect();
            }
            // 删除设备缓存
            devicesBySn.remove(deviceSn);

            // 删除相应的设备Id
            List<String> toRemove = new ArrayList<>();
            for (String keyId : snById.keySet()) {
                if (snById.get(keyId).equalsIgnoreCase(deviceSn)) {
                    toRemove.add(keyId);
                }
            }
            for (String id : toRemove) {
                snById.remove(id);
            }
            toRemove.clear();
        }
    }

    private synchronized void removeAllDevices() {
        // The key set is copied because removeDevice deletes from devicesBySn during the loop; the
        // nested synchronized call re-enters the same monitor.
        List<String> snList = new ArrayList<>(devicesBySn.keySet());
        for (String sn : snList) {
            removeDevice(sn);
        }

        // Also drops ids whose serial number had no entry, which removeDevice alone would never
        // reach.
        snById.clear();
    }

    /**
     * 更新设备ID
     */
    public final synchronized void updateDeviceId(String deviceSn, String deviceId) {
        // The new id is always mapped, but old ids for the serial number are kept. The record is
        // persisted only when the id changes ignoring case. For example, stored "A1" updated with
        // "a1" adds the "a1" mapping but writes nothing.
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            snById.put(deviceId, deviceSn);

            // 同步到本地数据库
            if (!entry.device.deviceID.equalsIgnoreCase(deviceId)) {
                entry.device.deviceID = deviceId;
                DeviceDao.update(entry.device);
            }
        }
    }

    /**
     * 设置该设备上下线事件是否抑制
     */
    public final synchronized void setEventsSuppressed(String deviceSn, boolean suppressed) {
        // The flag is stored in isWanOnline and persisted, which is what gates the online and
        // offline events in connectionListener.
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            entry.device.isWanOnline = suppressed;
            DeviceDao.update(entry.device);
        }
    }

    /**
     * 返回连接对象
     */
    public final synchronized DeviceChannel getConnectionBySn(String deviceSn) {
        // Null for an unknown serial number, and also for a registered device that discovery has
        // not found yet.
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            return entry.connection;
        }
        return null;
    }

    public final synchronized DeviceChannel getConnectionById(String deviceId) {
        String deviceSn = snById.get(deviceId);
        if (!TextUtils.isEmpty(deviceSn)) {
            return getConnectionBySn(deviceSn);
        }
        return null;
    }

    /**
     * 返回设备状态
     */
    public final synchronized MSmartDeviceState getDeviceState(String deviceSn) {
        // Null until applyStatusData has parsed a status for this device at least once.
        DeviceEntry entry = devicesBySn.get(deviceSn);
        if (entry != null) {
            return entry.state;
        }
        return null;
    }

    /**
     * 将数据解析后更新到设备状态
     */
    public final boolean applyStatusData(String deviceSn, byte[] statusData) {
        // The monitor is held only for the map lookup; protocol parsing runs outside it, so a slow
        // parse does not block other cache calls.
        DeviceEntry entry = null;
        synchronized (DeviceCache.this) {
            entry = devicesBySn.get(deviceSn);
        }
        // Returns false when state reporting is disabled in SdkConfig, the device is unknown,
        // parsing gives null, the code is non-zero or device_status is missing.
        if (entry != null && SdkConfig.getInstance().stateReportEnabled) {
            Map<String, Object> params = DeviceCommandClient.getInstance()
                .parseDeviceStatusProtocol(entry.device.deviceCategory,
                    entry.device.deviceType, entry.device.deviceSubtype,
                    entry.device.deviceSN, statusData);
            if (params != null) {
                // The parser's "code" is read as an Integer; 0 means the payload was decoded.
                int code = (int) params.get("code");
                if (code == 0) {
                    Object status = params.get("device_status");
                    if (status != null) {
                        MSmartDeviceState state = entry.state;
                        // The state object is created lazily on the first successful parse and
                        // then updated in place for later frames.
                        if (state == null) {
                            state = new MSmartDeviceState(entry.device.deviceID, entry.device.deviceSN);
                            entry.state = state;
                        }
                        state.updateWithMap((Map<String, Object>) status);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设备缓存数据结构
     */
    final class DeviceEntry {
        Device device;
        DeviceChannel connection;
        MSmartDeviceState state;
    }
}
