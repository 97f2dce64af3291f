/*
 * Decodes device frames arriving over UDP and TCP and builds headers for outgoing ones. Both
 * decoders read the low nibble of byte 5 as the frame type. 0x0F marks a data frame unpacked by
 * PacketFrame. Other types carry an AES body that starts with a 2-byte counter and is followed by
 * a 32-byte SHA-256 signature. Decoding checks the signature, rejects replayed counters and strips
 * the counter and padding. A failure clears the device (and the socket) in DeviceManager before
 * SstException is thrown.
 */
package com.branoro.iot.sdk;

import android.annotation.SuppressLint;

import java.net.DatagramPacket;
import java.util.Arrays;

public final class PacketProcessor {
    public DeviceManager sessions = DeviceManager.getInstance();
    public final byte[] magic = new byte[] { (byte) 0x83, (byte) 0x70 };

    public boolean isValidHeader(byte[] onePacket) { // 校验包头
        if (onePacket == null)
            return false;
        return (onePacket.length >= 2) && ByteUtils.equalBytes(magic, onePacket);
    }

    /**
     * Rewrites dp in place, so the caller reads the decoded payload from it. Returns false only
     * for a datagram without the magic prefix when passthrough is disabled.
     */
    @SuppressLint("NewApi")
    public boolean decodeUdp(DatagramPacket dp) throws SstException {
        byte[] data = Arrays.copyOfRange(dp.getData(), 0, dp.getLength());
        byte[] handshakeType = Arrays.copyOfRange(data, 0, 2);
        String ip = dp.getAddress().getHostAddress();
        // Every datagram gets a session, created on first contact from an unknown IP.
        DeviceSession session = sessions.findDeviceByIp(ip);
        if (null == session) {
            session = sessions.getOrCreateDevice(ip);
        }

        // When Config.ENABLED, datagrams without the magic prefix are handed back trimmed to their
        // length. The session is marked passthrough, which decodeTcp also follows.
        if (!Arrays.equals(handshakeType, ByteUtils.fromHex("8370"))) {
            if (Config.ENABLED) {
                session.setPassthrough(true);
                dp.setData(data);

                return true;
            }

            return false;
        }
        // Cleared on every framed datagram, so decodeTcp goes back to decoding frames.
        session.setPassthrough(false);

        // 8-byte header and 16-byte tail at least; a data frame also holds a block and its signature
        if (data.length < 8 + 16 || !isValidHeader(data)
                || ((data[5] & 0x0F) != 0x0F && data.length < 6 + 16 + 32 + 16)) {
            throw new SstException(214);
        }

        PacketFrame frame = new PacketFrame("udp");
        byte[] header = PacketFrame.getFrameHeader(data);
        byte[] typeAndFlag = new byte[1];
        System.arraycopy(header, 5, typeAndFlag, 0, 1);

        // When transportPadding is non-zero, the last transportPadding bytes of the datagram go
        // into a 16-byte id buffer passed to handleDeviceData.
        byte[] udpIdBytes;
        if (frame.transportPadding == 0) {
            udpIdBytes = null;
        } else {
            udpIdBytes = new byte[16];
            System.arraycopy(data, data.length - frame.transportPadding, udpIdBytes, 0, frame.transportPadding);
        }

        if ((typeAndFlag[0] & 0x0F) == 0x0F) {
            byte[] plainText = frame.extractData(data);
            // A payload equal to the text ERROR drops the device session.
            if ("ERROR".equals(new String(plainText))) {
                DeviceManager.clearDevice(session);
                throw new SstException(114);
            }

            sessions.handleDeviceData(session, udpIdBytes);

            dp.setData(plainText);
        } else {
            // The key comes from the session found again by IP, so a session created above without
            // a key fails here with 213.
            String key = sessions.findDeviceByIp(ip).key;
            if (null == key) {
                throw new SstException(213);
            }

            byte[] sstBuf = frame.extractBody(data);
            sstBuf = AesUtils.getInstance().decryptAesWithKey(sstBuf, key);
            // The first two decrypted bytes are the sender's counter, stored as the session count
            // before the signature is checked.
            int recvCount = PacketFrame.readUint16(sstBuf);
            session.setSendCount(recvCount);

            byte[] sha = frame.getSignature(data);

            // The signed buffer is header bytes 0-5, the whole decrypted body with counter and
            // padding, then the 32-byte signature.
            byte[] plainText = new byte[6
                    + sstBuf.length + 32];
            System.arraycopy(header, 0, plainText, 0,
                    6);
            System.arraycopy(sstBuf, 0, plainText,
                    6, sstBuf.length);
            System.arraycopy(sha, 0, plainText,
                    6 + sstBuf.length,
                    32);
            int padding = PacketFrame.getPaddingLength(data);
            // Drops the 2-byte counter and trailing padding; a 32-byte body with padding 10 keeps
            // bytes 2-21, 20 bytes of payload.
            sstBuf = Arrays.copyOfRange(sstBuf, 2, sstBuf.length - padding);


            // 收到设备wifi返回的消息，打印下明文，调试使用
            Logger.logDebug("udpPacketAnalyze Ip " + ip + " plainText:" + HexUtils.toHex(sstBuf));
            dp.setData(sstBuf);

            // The big-endian length in bytes 2-3 is lowered by transportPadding before verifying.
            // For example, 0x0046 with transportPadding 16 becomes 0x0036.
            byte[] count = new byte[2];
            System.arraycopy(plainText, 2, count, 0, 2);
            int num = 0;
            num = count[0] & 0xff;
            num <<= 8;
            num |= count[1] & 0xff;
            num -= frame.transportPadding;

            byte[] numbyte = new byte[2];
            numbyte[0] = (byte) ((num >> 8) & 0xff);
            numbyte[1] = (byte) (num & 0xff);
            System.arraycopy(numbyte, 0, plainText, 2, 2);

            if (!Sha256Utils.verifySha256(plainText)) {
                Logger.logError("Attention：UdpData is modified!!!");
                throw new SstException(331);
            }

            // The counter must pass the session's ten-slot ring; a duplicate or older count drops
            // the device.
            if (!session.acceptRecvCount(recvCount)) {
                DeviceManager.clearDevice(session);
                Logger.logError("Attention：UdpData's count is wrong!!!");
                throw new SstException(35);
            }
        }

        return true;
    }

    /**
     * Returns one frame's plaintext. Passthrough sessions (only when Config.ENABLED) and AP-mode
     * sessions get the raw bytes unchecked. Null is returned for passthrough with Config.ENABLED
     * off, for an unknown type, and for a type-1 or type-3 frame when k1 or the socket's key is
     * missing.
     */
    @SuppressLint("NewApi")
    public byte[] decodeTcp(byte[] data, DeviceSession session, TcpDeviceSocket sock, byte[] k1) throws SstException {
        byte[] plainText = null;

        if (session.passthrough) {
            if (Config.ENABLED) {
                plainText = data;
            }
        } else if (session.status == 0) { // device in AP mode
            Logger.logDebug("socket = " + sock.hashCode() + "device: " + session.ip + "is DEVICE_STATUS_AP");
            plainText = data;
        } else if (isValidHeader(data)) {
            // A frame that is only the 8-byte header, or shorter, is rejected before its type is
            // read.
            if (data.length <= 8) {// 数据包长度问题
                Logger.logError("socket: " + sock.hashCode() + " 数据包长度问题, sstBuf.length=" + data.length);
                throw new SstException(500);
            }
            if ((data[5] & 0x0F) == 0x0F) {
                PacketFrame frame = new PacketFrame("tcp");
                plainText = frame.extractData(data);

                if ("ERROR".equals(new String(plainText))) {
                    Logger.logError("socket: " + sock.hashCode() + " ERROR");
                    DeviceManager.clearDeviceAndSocket(session, sock);
                    throw new SstException(114);
                }
            } else {
                String key = null;
                switch (data[5] & 0x0F) {
                    // Type 1 needs the header plus two 32-byte blocks, the 72 bytes exchangeKeyTcp
                    // reads.
                    case 1: {
                        Logger.logError("socket: " + sock.hashCode() + " SstSetting.RESPONSE_CMD");
                        if (k1 == null) {
                            Logger.logInfo("k1 is null, ip: " + session.ip + "socket hashCode: = " + sock.hashCode());
                            break;
                        }
                        String k = ByteUtils.toHex(k1);
                        Logger.logDebug("kagreement", "收到的Tcp报文为：" + ByteUtils.toHex(data));
                        if (data.length < 8 + 2 * 32) {
                            Logger.logError("socket: " + sock.hashCode() + " 数据包长度问题, sstBuf.length=" + data.length);
                            throw new SstException(500);
                        }
                        // In a 72-byte frame the ciphertext is bytes 8-39 and the hash bytes
                        // 40-71.
                        byte[] decrypted = Arrays.copyOfRange(data, 8, data.length - 32);
                        decrypted = AesUtils.decryptAes(decrypted, ByteUtils.fromHex(k));
                        Logger.logDebug("kagreement", "收到的明文长度为：" + decrypted.length);

                        byte[] hashbuf = Arrays.copyOfRange(data, 40, data.length);
                        byte[] hashSecond = new byte[32];
                        byte[] sha = new byte[2 * 32];
                        // The plaintext may be at most 32 bytes so it fits beside the 32-byte hash
                        // in the 64-byte buffer.
                        if (decrypted == null || decrypted.length > sha.length - hashSecond.length) {
                            Logger.logDebug("kagreement", "tcp hash校验失败");
                            throw new SstException(115);
                        }
                        System.arraycopy(decrypted, 0, sha, 0, decrypted.length);
                        System.arraycopy(hashbuf, 0, sha, decrypted.length, hashSecond.length);

                        if (!Sha256Utils.verifySha256(sha)) {
                            Logger.logDebug("kagreement", "tcp hash校验失败");
                            throw new SstException(115);
                        }
                        Logger.logDebug("kagreement", "tcp hash校验成功");
                        // The agreed key is k1 XORed with the decrypted block.
                        plainText = ByteUtils.xorBytes(k1, decrypted);
                        break;
                    }
                    case 3: {
                        Logger.logError("socket: " + sock.hashCode() + " SstSetting.TCP_DATA_CMD");
                        // Type-3 frames use the key KeyManager keeps for this socket, not the
                        // session key.
                        key = KeyManager.getInstance().getKeyByTcpSocket(sock);
                        if (key == null) {
                            Logger.logInfo("key is null, ip: " + session.ip + "socket hashCode: = " + sock.hashCode());
                            break;
                        }

                        PacketFrame tcpFrame = new PacketFrame("tcp");
                        byte[] sstBuf = tcpFrame.extractBody(data);
                        sstBuf = AesUtils.getInstance().decryptAesWithKey(sstBuf, key);
                        byte[] header = PacketFrame.getFrameHeader(data);
                        byte[] sha = tcpFrame.getSignature(data);
                        byte[] plain = new byte[6 + sstBuf.length
                                + 32];
                        System.arraycopy(header, 0, plain, 0, 6);
                        System.arraycopy(sstBuf, 0, plain, 6, sstBuf.length);
                        System.arraycopy(sha, 0, plain, 6 + sstBuf.length,
                                32);
                        int recvCount = PacketFrame.readUint16(sstBuf);
                        if (!Sha256Utils.verifySha256(plain)) {
                            Logger.logError("socket: " + sock.hashCode() + "Attention:TcpData is modified!!!");
                            DeviceManager.clearDeviceAndSocket(session, sock);
                            throw new SstException(332);
                        }


                        boolean occurReplay = false;
                        // The stored count is advanced first, so the counter must exceed the last
                        // accepted one. Example: with last 4, both 5 and 9 pass and 4 is a replay.
                        // A stored 0xFFFE with counter 0 counts as a wrap. Afterwards the stored
                        // count jumps to the counter, so gaps are allowed.
                        sock.setReceiveCount(sock.receiveCount + 1);
                        // check if occur reply attack
                        if (sock.receiveCount == 0xFFFE && recvCount == 0) {
                            // counter wrapped around, accepted
                        } else if (recvCount < sock.receiveCount) {
                            occurReplay = true;
                        }
                        Logger.logDebug("socket: " + sock.hashCode() + " RecvCount = " + recvCount + " vs socket getRecvCount() = " + sock.receiveCount);
                        if (occurReplay) {
                            DeviceManager.clearDeviceAndSocket(session, sock);
                            Logger.logError(
                                    "Attention:TcpData occur replay attack!!!, recvCount = " + recvCount + " socket getRecvCount() = " + sock.receiveCount);
                            throw new SstException(34);
                        }
                        sock.setReceiveCount(recvCount);

                        int padding = PacketFrame.getPaddingLength(data);
                        plainText = Arrays.copyOfRange(sstBuf, 2, sstBuf.length - padding);// 裁剪掉包头和包尾
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // Without the magic prefix, a session that is neither passthrough nor AP mode rejects
            // the frame.
            throw new SstException(214);
        }

        return plainText;
    }

    /**
     * Builds the 6-byte header for a 2-byte counter plus payload padded to 16-byte blocks and a
     * 32-byte signature; the length field is blocks*16 + 30. Example: a 20-byte payload gives 22
     * bytes, two blocks, length 62 and padding 10, so byte 5 is 0xA6.
     */
    public byte[] buildHeader(byte[] payload) {
        byte[] counter = new byte[2]; // 报文计数器
        counter[0] = 0x20;
        counter[1] = 0x00;

        byte[] header = new byte[6];
        int len;
        // When counter plus payload fill whole blocks, payload+32 equals blocks*16 + 30; 14 bytes
        // gives 46.
        if ((payload.length + 2) % 16 == 0) {
            len = payload.length + 32;
        } else {
            int tmp = ((payload.length + 2) / 16 + 1);
            len = tmp * 16 + 32 - 2;
        }
        byte[] lenArr = uint16ToBytes(len);

        System.arraycopy(magic, 0, header, 0, magic.length);
        System.arraycopy(lenArr, 0, header, 2, lenArr.length);
        System.arraycopy(counter, 0, header, 4, counter.length);
        // high nibble: number of padding bytes, low nibble: 6
        byte typeAndFlag = (byte) ((((16 - (payload.length + 2) % 16) & 0xFF) << 4) | 6);
        header[5] = typeAndFlag; // byte 5 is type and flag

        return header; // 报头分配完成
    }

    /**
     * Big-endian, low 16 bits only: 300 gives {0x01, 0x2C}.
     */
    public static byte[] uint16ToBytes(int i) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((i >> 8) & 0xFF);
        bytes[1] = (byte) (i & 0xFF);
        return bytes;
    }
}
