/*
 * Runs key agreement with a device over UDP and stores the result as the session key. The request
 * is sent from an ephemeral socket to the device's IP and port. It holds either a random key
 * encrypted under the Wi-Fi derived key, or the token behind the fixed header. The first reply
 * from that IP is checked, decrypted with decryptUdpPayload and XORed with the sent key. Checked
 * SstExceptions leave through sneakyThrow, so agreeKeyWithToken throws them undeclared.
 */
package com.branoro.iot.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

public final class UdpKeyAgreement {

    private KeyAgreementPackets keyPackets = new KeyAgreementPackets();

    public static String agreeKeyWithWifi(WifiCredentials credentials, DeviceSession device, int port) throws SstException {
        byte[] mac = ByteUtils.fromHex(device.mac);
        String wifiKey = KeyAgreementPackets.deriveWifiKey(credentials.ssid, credentials.password, mac);
        byte[] key = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        byte[] packet = KeyAgreementPackets.buildEncryptedPacket(key, wifiKey);
        // The session key is set only if the exchange returns. A failure leaves the previous key,
        // except an ERROR reply, which clears it.
        String result = exchangeKeyUdp(packet, device, port, key);
        device.setKey(result);
        return result;
    }

    public static String agreeKeyWithToken(DeviceSession device, int port) {
        String token = device.token;
        if (token == null) {
            Logger.logError("Token is null");
            return null;
        }
        byte[] k1 = ByteUtils.fromHex(device.k1);
        byte[] packet = KeyAgreementPackets.prependHeader(ByteUtils.fromHex(token));
        String result = exchangeKeyUdp(packet, device, port, k1);
        device.setKey(result);
        return result;
    }

    private static String exchangeKeyUdp(byte[] request, DeviceSession device, int port, byte[] k1) {
        try {
            // A null packet, as prependHeader returns for a null token body, yields null before
            // any socket opens.
            if (request == null)
                return null;

            DatagramSocket udpSocket = null;
            String ip = device.ip;
            int localPort = 0;

            // An unresolvable device IP maps to 112; any other send failure, including socket
            // creation, maps to 111.
            try {
                udpSocket = new DatagramSocket();
                DatagramPacket packet = new DatagramPacket(request, request.length, InetAddress.getByName(ip), port);
                udpSocket.send(packet);
                localPort = udpSocket.getLocalPort();

            } catch (UnknownHostException e1) {
                Logger.logError("KeyAgreement failed in SstUdpKeyAgreement:" + e1.getMessage());
                throw new SstException(112);
            } catch (IOException e2) {
                Logger.logError("Udp Send failed in SstUdpKeyAgreement:" + e2);
                throw new SstException(111);
            } finally {
                // The reply comes to the socket that sent, so it stays open unless the send failed.
                if (udpSocket != null && localPort == 0) {
                    udpSocket.close();
                }
            }

            try {
                udpSocket.setSoTimeout(5000);
                byte[] data = new byte[128];
                DatagramPacket dp = new DatagramPacket(data, data.length);
                Date start = new Date();
                // Datagrams from other addresses are skipped. Each receive times out after 5 s,
                // and the overall 5-second deadline is checked only after a skipped datagram.
                while (true) {
                    udpSocket.receive(dp);
                    String receivedIp = dp.getAddress().getHostAddress();
                    if (ip.equals(receivedIp)) {
                        break;
                    }
                    if (new Date().getTime() - start.getTime() > 5000L) {
                        throw new SstException(113);
                    }
                }
                byte[] reportData = Arrays.copyOfRange(dp.getData(), 0, dp.getLength());
                // At least the 8-byte header and 16-byte tail are needed; the bytes between them
                // are compared with the text ERROR.
                if (reportData.length < 16 + 8) {
                    throw new SstException(110);
                }
                byte[] answer = new byte[reportData.length - 16 - 8];
                System.arraycopy(reportData, 8, answer, 0, answer.length);
                if ("ERROR".equals(new String(answer))) {
                    device.setKey(null);
                    throw new SstException(114);
                }

                // parse
                if (reportData[5] != 0x01) {
                    throw new SstException(110);
                }
                String sessionKey = ByteUtils.toHex(k1);
                byte[] vector = KeyAgreementPackets.decryptUdpPayload(dp, sessionKey);
                // The agreed key is k1 XORed with the decrypted block, hex-encoded.
                byte[] result = ByteUtils.xorBytes(k1, vector);
                String key = ByteUtils.toHex(result);
                Logger.logDebug("sstwzs", "getKey done");
                return key;
            } catch (SocketException e1) {
                Log.i("kagreement", "In SstUdpKeyAgreement:" + e1);
                throw new SstException(11);
            } catch (IOException e2) {
                Log.i("kagreement", "In SstUdpKeyAgreement:" + e2);

                if (e2 instanceof SstException) {
                    throw new SstException(((SstException) e2).errorCode);
                }
                if (e2 instanceof SocketTimeoutException) {
                    throw new SstException(113);
                }

                throw new SstException(111);
            } finally {
                // Runs on every path after a successful send, so the socket kept open for the
                // reply is always closed.
                udpSocket.close();
            }
        } catch (Throwable t) {
            // Rethrows every throwable unchanged, checked SstException included, without the
            // compiler requiring a declaration.
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown. The return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
