/*
 * Builds and parses a binary message frame made of a 40-byte header, an optional payload and a
 * trailing 16-byte signature, so the total length is 56 plus the payload size. create fills the
 * fields from a hex device id, optionally encrypts the payload, and calls build once; toBytes then
 * returns that cached array. parse works in reverse: it checks the 0x5A 0x5A magic, reads header
 * fields at fixed offsets, decrypts an encrypted payload, and keeps a copy of the received bytes
 * as the cached form.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public final class Packet {

    /**
     * Shared by all packets. It starts at 1 and advances atomically, so concurrent callers get
     * distinct ids until the int wraps negative.
     */
    public static final AtomicInteger sequence = new AtomicInteger(1);

    private byte[] magic = new byte[]{0x5A, 0x5A};

    private byte version = 1;

    /**
     * Both values are packed into byte 3, with the sign flag in the high nibble and the encryption
     * type in the low nibble.
     */
    private byte signFlag;
    private byte encryptType;

    private short length;
    public short messageType;
    public int messageId;
    private byte[] timestamp;

    public byte[] deviceId;
    public byte[] destinationType;

    private byte[] senderId = new byte[6];
    private byte[] receiverId = new byte[6];

    public byte[] payload;

    private byte[] signature;


    /**
     * Cached frame. Once it is set, later changes to the fields do not appear in toBytes.
     */
    private byte[] packetBytes;

    public final byte[] toBytes() {
        if (packetBytes == null || packetBytes.length == 0) {
            packetBytes = build();
        }

        return packetBytes;
    }

    private byte[] build() {
        // The 40 header bytes plus the 16 signature bytes give the fixed 56. For example, a
        // 10-byte payload makes a 66-byte frame with its signature at bytes 50 to 65.
        this.length = (short) (56 + (payload == null ? 0 : payload.length));

        // timestamp: century, year, month, day, hour, minute, second, millisecond (stored reversed)
        byte[] time = new byte[8];
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // The four-digit year is split into its first two digits and its last two digits, one byte
        // each.
        time[7] = (byte) Integer.parseInt(year.substring(0, 2));
        time[6] = (byte) Integer.parseInt(year.substring(2, 4));
        time[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        time[4] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        time[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        time[2] = (byte) calendar.get(Calendar.MINUTE);
        time[1] = (byte) calendar.get(Calendar.SECOND);
        time[0] = (byte) calendar.get(Calendar.MILLISECOND);
        this.timestamp = time;

        byte[] packet = new byte[length];

        System.arraycopy(magic, 0, packet, 0, 2);
        packet[2] = this.version;
        // For example, a sign flag of 1 and an encryption type of 1 give 0x11.
        packet[3] = (byte) (signFlag << 4 | encryptType);
        System.arraycopy(HexUtils.shortToBytes(length), 0, packet, 4, 2);
        System.arraycopy(HexUtils.shortToBytes(messageType), 0, packet, 6, 2);
        System.arraycopy(HexUtils.intToBytes(messageId), 0, packet, 8, 4);
        System.arraycopy(timestamp, 0, packet, 12, 8);
        System.arraycopy(deviceId, 0, packet, 20, 6);
        System.arraycopy(destinationType, 0, packet, 26, 2);
        System.arraycopy(senderId, 0, packet, 28, 6);

        // receiver id
        System.arraycopy(receiverId, 0, packet, 34, 6);

        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, packet, 40, payload.length);
        }

        signature = new byte[16];

        // With signing on, the MD5 of every byte before the signature area fills the last 16
        // bytes; with signing off, those bytes stay zero.
        if (1 == signFlag) {
            int minLength = 16;

            final byte[] digest = CryptoUtils.md5NoKey(Arrays.copyOfRange(packet, 0, length - 16));

            if (digest.length < 16) {
                minLength = digest.length;
            }

            System.arraycopy(digest, 0, signature, 0, minLength);
        }

        if (signature != null) {
            System.arraycopy(signature, 0, packet, length - 16, 16);
        }

        packetBytes = packet;

        return packet;
    }


    /**
     * Returns null for input shorter than 46 bytes, for a wrong magic, or for any failure while
     * slicing, such as a length field below 56 or larger than the array.
     */
    public static Packet parse(byte[] rawMessage) {

        if (rawMessage == null || rawMessage.length < 46) {
            return null;
        }

        // 90 is 0x5A, the magic byte that build writes.
        if (90 != rawMessage[0] || 90 != rawMessage[1]) {
            return null;
        }

        try {
            Packet p = new Packet();

            // 魔法字段
            p.magic = new byte[]{rawMessage[0], rawMessage[1]};

            // 协议版本号
            p.version = rawMessage[2];

            // 加密和签名字段
            p.encryptType = rawMessage[3];
            p.signFlag = (byte) (p.encryptType & 0xF0);
            p.encryptType = (byte) (p.encryptType & 0x0F);

            // 报文总长度
            p.length = HexUtils.bytesToShort(new byte[]{rawMessage[4], rawMessage[5]});

            // 报文类型
            p.messageType = HexUtils.bytesToShort(new byte[]{rawMessage[6], rawMessage[7]});

            // 报文ID
            p.messageId = HexUtils.bytesToInt(new byte[]{rawMessage[8], rawMessage[9], rawMessage[10], rawMessage[11]});

            // 时间戳
            p.timestamp = Arrays.copyOfRange(rawMessage, 12, 20);

            // 设备ID
            p.deviceId = Arrays.copyOfRange(rawMessage, 20, 26);

            // 对应设备的类型
            p.destinationType = new byte[]{rawMessage[26], rawMessage[27]};

            // 发送者ID
            p.senderId = Arrays.copyOfRange(rawMessage, 28, 34);

            // 数据
            byte[] plainText = new byte[p.length - 56];

            // The payload is length minus 56 bytes long and starts at offset 40, so the header's
            // length field decides where it ends, not the array size.
            System.arraycopy(rawMessage, 40, plainText, 0, plainText.length);

            if (plainText.length > 0) {
                if (p.encryptType == 1) {
                    p.payload = CryptoUtils.decryptAesNoKey(plainText);
                } else {
                    p.payload = plainText;
                }
            } else {
                p.payload = null;
            }

            // 签名字段
            byte[] sign = new byte[16];

            // The signature is read from the last 16 bytes covered by the length field and kept as
            // received.
            System.arraycopy(rawMessage, p.length - 16, sign, 0, 16);

            p.signature = sign;

            p.packetBytes = new byte[p.length];

            // Bytes past the length field are dropped. toBytes returns this copy, including the
            // payload in its received form.
            System.arraycopy(rawMessage, 0, p.packetBytes, 0, p.length);

            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for an empty device id or if any step throws. A null or empty message leaves
     * payload null and produces a 56-byte frame.
     */
    public static Packet create(byte[] message, short messageType, int messageId, String deviceId, boolean sign, boolean encrypted) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        try {
            Packet p = new Packet();
            p.encryptType = encrypted ? (byte) 1 : 0;
            p.signFlag = sign ? (byte) 1 : 0;
            p.messageType = messageType;
            p.messageId = messageId;

            // The id string passes through HexUtils.parseId and is converted to bytes. At most 6
            // bytes are kept, and a shorter result leaves trailing zero bytes.
            final byte[] deviceBytes = HexUtils.toBytes(HexUtils.parseId(deviceId));

            p.deviceId = new byte[6];
            int copyLength = 6;

            if (deviceBytes.length < 6) {
                copyLength = deviceBytes.length;
            }
            System.arraycopy(deviceBytes, 0, p.deviceId, 0, copyLength);

            // create leaves the destination type as two zero bytes.
            p.destinationType = new byte[2];

            if (message != null && message.length > 0) {
                byte[] plainText = Arrays.copyOfRange(message, 0, message.length);

                if (p.encryptType == 1) {
                    // Encryption happens before build, so the length field counts the ciphertext
                    // rather than the plain message.
                    p.payload = CryptoUtils.encryptAesNoKey(plainText);
                } else {
                    p.payload = plainText;
                }
            }

            // Building here fixes the timestamp at creation time, because toBytes reuses this
            // array.
            p.build();

            return p;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * sequence messageId
     *
     * @return messageId
     */
    public static int nextSequence() {
        // Returns the current value and then advances it, so the first call returns 1.
        return sequence.getAndIncrement();
    }
}
