/*
 * A DatagramSocket that, when encryptionEnabled is set, rewrites each outgoing payload into an
 * encrypted, signed frame, and passes each received packet to PacketProcessor.decodeUdp. To build
 * a frame, send prepends a two-byte per-device send counter, pads to 16 bytes, hashes the header
 * plus the padded data with SHA-256, encrypts the padded data with the device's hex key, and joins
 * header, ciphertext and digest. The key comes from the DeviceManager session; if it is missing,
 * it is negotiated through UdpKeyAgreement. Packets with no address or sent to the broadcast
 * address are sent unchanged, while unknown peers cause an SstException.
 */
package com.branoro.iot.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 *  用于加密UDP数据包和解密UDP数据包。
 */
public final class EncryptedDatagramSocket extends DatagramSocket {
    // 是否加密
    public boolean encryptionEnabled;
    // UDP数据包处理器
    private PacketProcessor packetProcessor = new PacketProcessor();

    /**
     * 构造一个UDP Socket，对应的Socket端口可由系统决定
     */
    public EncryptedDatagramSocket() throws SocketException {

    }

    /**
     * 构造一个UDP socket，对应端口为specifiedPort，如果specifiedPort==0，则由协议自动指定端口
     *
     * @param specifiedPort 端口
     */
    public EncryptedDatagramSocket(int specifiedPort) throws SocketException {
        // Passing port 0 lets the system choose the local port.
        super(specifiedPort);
    }

    /**
     * 发送UDP数据包
     */
    @Override
    public final void send(DatagramPacket packet) throws IOException {
        // This check runs before the encryption flag is read, so a null packet or null buffer is
        // always rejected.
        if (packet == null || packet.getData() == null) {
            throw new NullPointerException("Data in packet is null");
        }

        // 加密
        if (encryptionEnabled) {
            // A packet with no destination address skips encryption and is sent exactly as given.
            InetAddress address = packet.getAddress();
            if (address != null) {
                byte[] data = packet.getData();
                String ip = address.getHostAddress();
                int port = packet.getPort();
                byte[] sendData;
                // 广播包不加密
                if (SdkConfig.getInstance().broadcastAddress.equals(ip)) {
                    sendData = data;
                } else {
                    DeviceSession device = packetProcessor.sessions.findDeviceByIp(ip);
                    // The peer must already be registered in packetProcessor's sessions with a
                    // udpId; otherwise sending fails with code 22224.
                    if (device == null || device.udpId == null) {
                        throw new SstException(22224);
                    }

                    // 两字节发送序号 + 原始数据
                    byte[] countedData = new byte[data.length + 2];
                    // The counter is advanced before it is used, so the value stored on the device
                    // is the one written into this frame.
                    device.setSendCount(device.sendCount + 1);
                    byte[] countBytes = PacketProcessor.uint16ToBytes(device.sendCount);
                    Logger.logInfo("Sstcount", String.valueOf(device.sendCount));
                    System.arraycopy(countBytes, 0, countedData, 0, 2);
                    System.arraycopy(data, 0, countedData, 2, data.length);
                    // The header is built from the raw payload, not from the counted copy.
                    byte[] header = packetProcessor.buildHeader(data);

                    if (device.passthrough) {
                        sendData = Config.ENABLED ? data : null;
                    } else {
                        KeyManager keyManager = KeyManager.getInstance();
                        String key = null;
                        if (!ip.isEmpty() && port >= 0) {
                            // The key is looked up in DeviceManager, a separate lookup from the
                            // packetProcessor.sessions search above.
                            DeviceSession session = DeviceManager.getInstance().findDeviceByIp(ip);
                            key = session != null ? session.key : null;
                            // 尚无密钥时进行密钥协商
                            if (key == null) {
                                if (session != null && port >= 0) {
                                    // Authenticated sessions agree a key through the token path;
                                    // the others use the Wi-Fi credentials stored in KeyManager by
                                    // WifiConfigManager.setWifiCredentials.
                                    if (session.authenticated) {
                                        Logger.logDebug("isGotR3 = true, \u901a\u8fc7token\u79d8\u94a5\u534f\u5546");
                                        key = UdpKeyAgreement.agreeKeyWithToken(session, port);
                                    } else {
                                        Logger.logDebug("isGotR3 = false, \u901a\u8fc7\u9ed8\u8ba4\u79d8\u94a5\u534f\u5546");
                                        key = UdpKeyAgreement.agreeKeyWithWifi(keyManager.wifiCredentials, session, port);
                                    }
                                }
                            }
                        } else {
                            Logger.logInfo("Error: ip.isEmpty() || port < 0 ");
                        }

                        // If there is still no key, whether no session was found or agreement
                        // returned null, the send is aborted with code 11.
                        if (key == null) {
                            throw new SstException(11);
                        }

                        // 帧 = 6字节头 + AES(对齐后的数据) + SHA256(6字节头 + 对齐后的数据)
                        byte[] paddedData = AesUtils.padToBlock(countedData);
                        byte[] toSign = new byte[6 + paddedData.length];
                        System.arraycopy(header, 0, toSign, 0, 6);
                        System.arraycopy(paddedData, 0, toSign, 6, paddedData.length);
                        // The digest covers the plaintext padded data rather than the ciphertext,
                        // so a receiver can only verify it after decrypting.
                        byte[] sha = Sha256Utils.sha256(toSign);
                        byte[] encrypted = AesUtils.encryptAes(paddedData, ByteUtils.fromHex(key));
                        byte[] frame = new byte[6 + encrypted.length + sha.length];
                        System.arraycopy(header, 0, frame, 0, 6);
                        System.arraycopy(encrypted, 0, frame, 6, encrypted.length);
                        System.arraycopy(sha, 0, frame, 6 + encrypted.length, sha.length);
                        sendData = frame;
                    }
                }

                // The caller's packet object is modified in place and still holds the frame after
                // send returns.
                packet.setData(sendData);
            }
        }

        super.send(packet);
    }

    /**
     * 接收UDP数据包
     */
    @Override
    public final void receive(DatagramPacket recvPacket) throws IOException {
        if (recvPacket == null) {
            throw new NullPointerException("recvPacket is null");
        }

        super.receive(recvPacket);
        // Decoding runs only after super.receive has filled the packet's buffer.
        packetProcessor.decodeUdp(recvPacket);
    }
}
