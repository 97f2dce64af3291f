/*
 * Keeps the process-wide list of device sessions and links incoming device ids to cloud key
 * fetching. Sessions are found by IP or serial, created on demand by IP, and reset through the
 * static clear methods; clearDeviceAndSocket also drops the socket's TCP key in KeyManager.
 * handleDeviceData is the entry point for id bytes received from a device. A new id, or a known id
 * on an unauthenticated session, triggers KeyManager.fetchKeyFromCloud, which marks the session
 * authenticated when a matching token comes back.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DeviceManager instance = null;
    /**
     * The list is synchronized, but iteration still needs a lock on the list itself, and both
     * lookup loops here take it.
     */
    public final List<DeviceSession> devices = Collections.synchronizedList(new ArrayList<DeviceSession>());
    private byte[] zeroUdpId = new byte[16];

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first session whose ip equals the argument; a null or empty IP returns null
     * without scanning.
     */
    public final DeviceSession findDeviceByIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            Logger.logDebug("ip is null");
            return null;
        }
        synchronized (this.devices) {
            for (DeviceSession device : this.devices) {
                if (!(device == null || device.ip == null)) {
                    if (ip.equals(device.ip)) {
                        return device;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The serial is compared against each session's sn field. Sessions with a null
     * sn are skipped.
     */
    public final DeviceSession findDeviceBySn(String sn) {
        if (TextUtils.isEmpty(sn)) {
            Logger.logDebug("sn is null");
            return null;
        }
        Logger.logDebug("sstwzs", "getDeviceBySn sn:" + sn);
        synchronized (this.devices) {
            for (DeviceSession device : this.devices) {
                if (!(device == null || device.sn == null)) {
                    if (sn.equals(device.sn)) {
                        return device;
                    }
                }
            }
            return null;
        }
    }

    public final void addDevice(DeviceSession device) {
        synchronized (this.devices) {
            this.devices.add(device);
        }
    }

    /**
     * The manager lock makes lookup and insert one step for callers of this method, so two calls
     * with the same IP get one session.
     */
    public final synchronized DeviceSession getOrCreateDevice(String ip) {
        if (TextUtils.isEmpty(ip)) {
            Logger.logDebug("Ip is null");
            return null;
        }
        DeviceSession device = findDeviceByIp(ip);
        if (device != null) {
            return device;
        }
        device = new DeviceSession();
        device.setIp(ip);
        addDevice(device);
        return device;
    }

    /**
     * Sets the session's send count to -1, drops its key and resets its receive window; the
     * session stays in the list.
     */
    public static void clearDevice(DeviceSession device) {
        if (device == null) {
            Logger.logDebug("device == null");
            return;
        }
        Logger.logDebug("clearDevice ip:" + device.ip);
        device.setSendCount(-1);
        device.setKey(null);
        device.resetRecvWindow();
    }

    public static void clearDeviceAndSocket(DeviceSession device, TcpDeviceSocket socket) {
        if (device == null) {
            Logger.logError("device == null");
            return;
        }
        Logger.logDebug("clearDevice socket = " + socket);
        // The socket's key is dropped first, then the session state is cleared; a null socket is
        // only logged by clearTcpKeyBySocket.
        KeyManager.getInstance().clearTcpKeyBySocket(socket);
        clearDevice(device);
    }

    public final void handleDeviceData(DeviceSession session, byte[] data) {
        if (session == null) {
            Logger.logDebug("device == null");
            return;
        }
        String id = ByteUtils.toHex(data);
        // toHex gives null for null or empty data. Null data, empty data, or data equal to
        // zeroUdpId marks the session unauthenticated.
        if (id == null || Arrays.equals(this.zeroUdpId, data)) {
            session.setAuthenticated(false);
            return;
        }
        boolean shouldUpdate = false;
        // For the same id, fetch only if the session is not yet authenticated; for a new id, store
        // it and fetch.
        if (id.equals(session.udpId)) {
            if (!session.authenticated) {
                shouldUpdate = true;
            }
        } else {
            session.setUdpId(id);
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            // The fetch needs both a serial (sn) and a UDP id. fetchKeyFromCloud checks the
            // same conditions again.
            if (session == null || TextUtils.isEmpty(session.sn) || TextUtils.isEmpty(session.udpId)) {
                return;
            }
            Logger.logDebug("sstwzs", "getTokenAndK1FromCloud device:" + session + " sn:" + session.sn
                    + " udpkey:" + session.udpId);
            KeyManager.fetchKeyFromCloud(session);
        }
    }
}
