/*
 * Decodes a device's discovery reply into fields by reading fixed offsets in order. It stops at
 * the first field the record is too short to hold, so a short record leaves the later fields at
 * their defaults. The IP is at 0-3, the port at 4-7, a 32-byte serial at 8-39, and a
 * length-prefixed SSID at 40, with the rest following the SSID. With an empty SSID the full record
 * is 98 bytes, with the MAC at 63-68 and the random code at 78-93. Any exception is caught, and
 * the fields decoded so far are returned.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;

public final class DeviceScanResult extends ResponseParser implements Serializable {
    public String deviceId;
    public String ip;
    private int lowNibble = 0;
    public byte[] mac;
    private byte[] reserved2;
    private byte[] reserved3;
    private int reserved4;
    private byte reserved5;
    public String protocolVersion;

    public short subType;
    public byte type;
    public String sn;
    public int port;
    private int flagValue = -1;
    private boolean isFlagSet;
    public String ssid;
    private byte[] tail;
    public String randomCode;
    private int version1;
    private int version2;
    public int udpVersion = 0;

    public static DeviceScanResult parseScanResult(byte[] bs) {
        byte[] data = bs;
        if (data == null) {
            return null;
        }
        DeviceScanResult dsr = new DeviceScanResult();
        try {
            int length = bs.length;
            int ssidLength;
            int index;
            if (length >= 4) {
                // The four bytes are taken in reverse order, so {1, 0, 168, 192} gives
                // 192.168.0.1.
                dsr.ip = InetAddress.getByAddress(new byte[]{data[3], data[2], data[1], data[0]}).getHostAddress();
            }
            if (length >= 8) {
                dsr.port = HexUtils.bytesToInt(Arrays.copyOfRange(bs, 4, 8));
            }
            if (length >= 40) {
                // Decoded with the platform charset; any zero padding stays in the string as
                // characters.
                dsr.sn = new String(Arrays.copyOfRange(bs, 8, 40));
            }
            if (length >= 41) {
                ssidLength = data[40];
            } else {
                ssidLength = 0;
            }
            int index2 = 40 + 1;
            // An SSID that runs past the end is skipped, but the index still advances, so the next
            // length check ends parsing.
            if (length >= index2 + ssidLength) {
                dsr.ssid = new String(Arrays.copyOfRange(bs, index2, index2 + ssidLength));
            }
            index2 += ssidLength;
            index = index2 + 1;
            if (length < index) {
                return dsr;
            }
            // Bit 4 goes to flagValue and the low four bits go to lowNibble, so 0x1A gives 1 and
            // 10.
            dsr.flagValue = (data[index2] >> 4) & 1;
            dsr.lowNibble = data[index2] & 15;
            index2 = index + 3;
            if (length < index2) {
                return dsr;
            }
            dsr.reserved3 = Arrays.copyOfRange(bs, index, index2);
            index = index2 + 4;
            if (length < index) {
                return dsr;
            }
            dsr.udpVersion = HexUtils.bytesToInt(Arrays.copyOfRange(bs, index2, index));
            index2 = index + 1;
            if (length < index2) {
                return dsr;
            }
            dsr.reserved5 = data[index];
            index = index2 + 3;
            if (length < index) {
                return dsr;
            }
            dsr.reserved2 = Arrays.copyOfRange(bs, index2, index);
            index2 = index + 2;
            if (length < index2) {
                return dsr;
            }
            // The two bytes are padded with two zero bytes to make the four bytes that bytesToInt
            // takes.
            dsr.reserved4 = HexUtils.bytesToInt(new byte[]{data[index], data[index + 1], 0, 0});
            index = index2 + 2;
            if (length < index) {
                return dsr;
            }
            // Only the first byte of this two-byte field is read.
            dsr.type = data[index2];
            index2 = index + 6;
            if (length < index2) {
                return dsr;
            }
            // The subtype comes from the first two bytes of a six-byte field.
            dsr.subType = HexUtils.bytesToShort(new byte[]{data[index], data[index + 1]});
            index = index2 + 6;
            if (length < index) {
                return dsr;
            }
            dsr.mac = Arrays.copyOfRange(bs, index2, index);
            index2 = index + 6;
            if (length < index2) {
                return dsr;
            }
            dsr.protocolVersion = HexUtils.bytesToVersionString(Arrays.copyOfRange(bs, index, index2));
            index = index2 + 1;
            if (length < index) {
                return dsr;
            }
            // Only a byte equal to 1 sets isFlagSet.
            dsr.isFlagSet = data[index2] == 1;
            index2 = index + 2;
            if (length < index2) {
                return dsr;
            }
            dsr.version1 = data[index];
            dsr.version2 = data[index + 1];
            index = index2 + 16;
            if (length < index) {
                return dsr;
            }
            dsr.randomCode = HexUtils.bytesToHexString(Arrays.copyOfRange(bs, index2, index));
            index2 = index + 4;
            if (length < index2) {
                return dsr;
            }
            dsr.tail = Arrays.copyOfRange(bs, index, index2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dsr;
    }

    @Override
    public final String toString() {
        return "DeviceScanResult{, deviceSN='" + this.sn + '\'' + ", deviceID='" + this.deviceId + '\'' + ", deviceSSID='" + this.ssid + '\'' + ", deviceType=" + this.type + ", deviceSubType=" + this.subType + ", protocolVersion=" + this.protocolVersion + ", deviceMAC='" + HexUtils.bytesToHexString(this.mac) + '\'' + ", udpVersion='" + this.udpVersion + '\'' + ", randomCode='" + this.randomCode + '\'' + ", deviceIP=" + this.ip + ", devicePort=" + this.port + "} " + super.toString();
    }

    @Override
    public final ResponseParser parse(Packet packet) {
        // Returns a new instance from parseScanResult, not this one.
        return parseScanResult(packet.payload);
    }
}
