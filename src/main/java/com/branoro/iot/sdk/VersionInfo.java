/*
 * Decodes packed-BCD version fields from payload bytes 0-5; payloads shorter than 20 bytes give
 * null.
 */
package com.branoro.iot.sdk;

public class VersionInfo extends ResponseParser {
    public byte functionCode;
    public short hardwareAndProtocol;
    public byte version;
    public byte week;
    public byte year;

    /**
     * The high nibble is the tens digit and the low nibble the units, so 0x25 gives 25.
     */
    private static byte bcdToInt(byte b) {
        return (byte) (((b & 240) >> 4) * 10 + (b & 15));
    }

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length < 20) {
            return null;
        }
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.functionCode = bcdToInt(payload[0]);
        // Two BCD bytes form four digits, so 0x12 then 0x34 gives 12*100+34 = 1234.
        versionInfo.hardwareAndProtocol = (short) ((bcdToInt(payload[1]) * 100) + bcdToInt(payload[2]));
        versionInfo.version = bcdToInt(payload[3]);
        // Year and week come from bytes 4 and 5 in that order, each as two BCD digits.
        versionInfo.year = bcdToInt(payload[4]);
        versionInfo.week = bcdToInt(payload[5]);
        return versionInfo;
    }

    @Override
    public String toString() {
        return super.toString() + " functionCode: " + String.valueOf(this.functionCode) + " hardwareAndProtocol: " + String.valueOf(this.hardwareAndProtocol) + " version: " + String.valueOf(this.version) + " year: " + String.valueOf(this.year) + " week: " + String.valueOf(this.week);
    }
}
