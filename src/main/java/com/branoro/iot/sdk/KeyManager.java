/*
 * Holds process-wide key state for device connections: TCP keys cached per socket, plus the
 * credentials and agreement helpers used to obtain them. getKeyByTcpSocket returns a cached key or
 * runs a TCP key agreement. saveTcpKey stores a key and clearTcpKeyBySocket drops it, and both
 * reset the socket's counters to -1. fetchKeyFromCloud copies a cloud token and key onto a
 * session, and deriveKey is a standalone hash-based derivation.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class KeyManager {
    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile KeyManager instance = null;
    /**
     * Not assigned within this class; getKeyByTcpSocket reads it when the session is not
     * authenticated.
     */
    public WifiCredentials wifiCredentials;
    public UdpKeyAgreement udpKeyAgreement = new UdpKeyAgreement();
    private TcpKeyAgreement tcpKeyAgreement = new TcpKeyAgreement();
    /**
     * Keys are socket hash codes, so a socket is matched by hashCode alone, and saving again under
     * the same hash replaces the earlier key.
     */
    private ConcurrentHashMap<Integer, String> socketKeys = new ConcurrentHashMap<>();

    private KeyManager() {
    }

    public static KeyManager getInstance() {
        if (instance == null) {
            synchronized (KeyManager.class) {
                if (instance == null) {
                    instance = new KeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * A session for the socket's remote IP must already be registered, because it is dereferenced
     * before the cache check. A cached key wins. Otherwise a new key is agreed: by token once
     * authenticated, else with wifiCredentials.
     */
    public final String getKeyByTcpSocket(TcpDeviceSocket socket) throws SstException {
        String ip = socket.getInetAddress().getHostAddress();
        String key = null;
        int hashCode = socket.hashCode();
        for (Integer sockHashcode : ((AbstractMap<Integer, String>) this.socketKeys).keySet()) {
            if (sockHashcode.intValue() == hashCode) {
                key = this.socketKeys.get(sockHashcode);
                break;
            }
        }
        DeviceSession session = DeviceManager.getInstance().findDeviceByIp(ip);
        Logger.logDebug("getKeyByTcpSocket device : " + session + " isGotR3:" + session.authenticated);
        if (key != null) {
            return key;
        }
        if (session.authenticated) {
            key = TcpKeyAgreement.agreeKeyWithToken(session, socket);
        } else {
            key = TcpKeyAgreement.agreeKeyWithWifi(this.wifiCredentials, session, socket);
        }
        return key;
    }

    /**
     * Takes the SHA-256 of the key's bytes after the HexUtils round trip, folds it from 32 to 16
     * bytes by XORing the two halves, and returns 32 lowercase hex digits; if hashing throws, the
     * result is null.
     */
    public static String deriveKey(String key) {
        byte[] bytes = HexUtils.hexStringToBytes(HexUtils.stringToHexString(key));
        byte[] sum = null;
        try {
            sum = Sha256Utils.sha256(bytes);
        } catch (SstException e) {
            e.printStackTrace();
        }
        if (sum != null) {
            sum = ByteUtils.xorBytes(Arrays.copyOfRange(sum, 0, 16), Arrays.copyOfRange(sum, 16, 32));
        }
        return ByteUtils.toHex(sum);
    }

    /**
     * Needs a serial and a UDP id. On a successful reply, only the token item whose udpId equals
     * the session's is applied: it sets K1, the token and the authenticated flag, and the method
     * returns true.
     */
    static boolean fetchKeyFromCloud(DeviceSession session) {
        if (session == null || TextUtils.isEmpty(session.sn) || TextUtils.isEmpty(session.udpId)) {
            Logger.logError("udpKeyIdS.isEmpty()");
            return false;
        }
        ApiResponse response = new ApplianceApi().getSecureToken(session.udpId).execute(null);
        if (response.getResult().isSuccess()) {
            Logger.logError("sendToCloudBySDK isSuccess");
            for (TokenListResult.TokenItem item : ((TokenListResult) response.getResult().data).tokenlist) {
                if (session.udpId.equals(item.udpId)) {
                    session.setK1(item.key);
                    session.setToken(item.token);
                    session.setUdpId(item.udpId);
                    session.setAuthenticated(true);
                    return true;
                }
            }
            // A successful reply without a matching item leaves the session unchanged and returns
            // false.
            Logger.logError("sendToCloudBySDK abd udpKeyId");
            return false;
        }
        Logger.logError("sendToCloudBySDK failed " + response.getResult().code + "--"
                + response.getResult().message);
        return true;
    }

    /**
     * An empty key or a null socket is ignored; otherwise the key is stored and the socket's
     * counters are reset.
     */
    public final void saveTcpKey(TcpDeviceSocket socket, String tcpKey) {
        if (TextUtils.isEmpty(tcpKey) || socket == null) {
            Logger.logDebug("tcpKey == null || tcpKey.isEmpty() || socket == null");
            return;
        }
        Integer hashcode = Integer.valueOf(socket.hashCode());
        Logger.logDebug("保存秘钥soket = " + hashcode, "key = ***");
        this.socketKeys.put(hashcode, tcpKey);
        resetSocketState(socket);
    }

    private static void resetSocketState(TcpDeviceSocket socket) {
        socket.setSendCount(-1);
        socket.setReceiveCount(-1);
    }

    public final void clearTcpKeyBySocket(TcpDeviceSocket socket) {
        if (socket == null) {
            Logger.logDebug("socket == null");
            return;
        }
        int hashCode = socket.hashCode();
        // With no entry for the socket, the counters are left unchanged; a ConcurrentHashMap
        // permits the removal during this loop.
        for (Integer sockHashcode : ((AbstractMap<Integer, String>) this.socketKeys).keySet()) {
            Logger.logDebug("clearTcpKeyBySocket hashCode = " + sockHashcode);
            if (sockHashcode.intValue() == hashCode) {
                resetSocketState(socket);
                this.socketKeys.remove(sockHashcode);
                return;
            }
        }
    }
}
