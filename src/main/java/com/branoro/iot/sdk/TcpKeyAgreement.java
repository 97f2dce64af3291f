/*
 * Runs key agreement over an already connected TCP socket and saves the agreed key in KeyManager
 * for that socket. The request carries either a random 32-byte key, encrypted under a key derived
 * from the Wi-Fi credentials and MAC, or the session token. The 72-byte reply goes through
 * PacketProcessor.decodeTcp with the random key or the session's k1 as its XOR mask. The agreed
 * key is returned as hex.
 */
package com.branoro.iot.sdk;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class TcpKeyAgreement {

    private KeyAgreementPackets keyPackets = new KeyAgreementPackets();

    public static String agreeKeyWithWifi(WifiCredentials credentials, DeviceSession deviceSession, TcpDeviceSocket socket) throws SstException {
        byte[] mac = ByteUtils.fromHex(deviceSession.mac);
        // Returns null without sending when any credential field or the MAC bytes are null.
        if (credentials == null || credentials.ssid == null || credentials.password == null || mac == null) {
            return null;
        }

        String wifiKey = KeyAgreementPackets.deriveWifiKey(credentials.ssid, credentials.password, mac);
        Logger.logDebug("doKeyAgree wifi String k derived");
        // The random key doubles as k1: decodeTcp XORs the decrypted reply with it to give the
        // agreed key.
        byte[] key = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        byte[] packet = KeyAgreementPackets.buildEncryptedPacket(key, wifiKey);
        String result = exchangeKeyTcp(packet, key, socket, deviceSession);
        KeyManager.getInstance().saveTcpKey(socket, result);
        Logger.logInfo("sstwzs",
                "doKeyAgree wifi key agreed");
        return result;
    }

    public static String agreeKeyWithToken(DeviceSession deviceSession, TcpDeviceSocket socket) throws SstException {
        if (deviceSession == null) {
            Logger.logError("device is null");
            return null;
        }
        String token = deviceSession.token;
        if (token == null) {
            Logger.logError("Token is null");
            return null;
        }
        // In the token path the session's k1 is the XOR mask, and the token bytes follow the fixed
        // 8-byte header.
        byte[] k1 = ByteUtils.fromHex(deviceSession.k1);
        Logger.logDebug(" sstwzs", "doKeyAgree  ip:" + deviceSession.ip + " udpid:" + deviceSession.udpId);
        byte[] packet = KeyAgreementPackets.prependHeader(ByteUtils.fromHex(token));
        if (packet == null) {
            return null;
        }
        String result = exchangeKeyTcp(packet, k1, socket, deviceSession);
        KeyManager.getInstance().saveTcpKey(socket, result);
        return result;
    }

    private static String exchangeKeyTcp(byte[] request, byte[] k1, TcpDeviceSocket socket, DeviceSession deviceSession)
            throws SstException {
        try {
            socket.getOutputStream().write(request);
            // The 5-second timeout is set after the write, so it bounds only the read of the
            // reply.
            socket.setSoTimeout(5000);
            Logger.logInfo("getKeyTcp 0 start tcpSocket:" + socket);
            Logger.logInfo("getKeyTcp data length:" + request.length);
            byte[] buffer = new byte[128];
            // Expects exactly 72 bytes, the minimum decodeTcp demands of a type-1 response; fewer
            // throws code 11.
            int len = DeviceSocket.readFully(socket.getInputStream(), buffer, 72);
            Logger.logInfo("sstwzs", "getKeyTcp 1  len:" + len);
            if (len < 72) {
                throw new SstException(11);
            }

            PacketProcessor packetProcessor = new PacketProcessor();
            byte[] plainText = packetProcessor.decodeTcp(Arrays.copyOfRange(buffer, 0, len), deviceSession, socket, k1);
            return ByteUtils.toHex(plainText);
        } catch (SocketException e) {
            sleepThreeSeconds();
            Logger.logError("getKeyTcp KEYAGREEMENT_FAIL tcpSocket:" + socket);
            throw new SstException(11);
        } catch (IOException e) {
            // SstExceptions from the try block land here, including the short-read 11 and
            // decodeTcp's codes. They are rethrown with the same code after a 3-second pause.
            if (e instanceof SstException) {
                Logger.logError("getKeyTcp SstException：" + ((SstException) e).errorCode + " tcpSocket:" + socket);
                sleepThreeSeconds();
                throw new SstException(((SstException) e).errorCode);
            }

            if (e instanceof SocketTimeoutException) {
                Logger.logError("getKeyTcp RECVTIMEOUT tcpSocket:" + socket);
                throw new SstException(113);
            }

            Logger.logError("Write or Read failed in SstTcpKeyAgreement" + e);
            throw new SstException(111);
        }
    }

    private static void sleepThreeSeconds() {
        Logger.logInfo("mySleep 3000");
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
