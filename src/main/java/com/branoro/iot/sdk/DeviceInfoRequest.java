package com.branoro.iot.sdk;

public final class DeviceInfoRequest extends BaseMessage {
    private String mac;
    private String sn;

    public DeviceInfoRequest(String sn, String mac) {
        this.sn = sn;
        this.mac = mac;
    }

    /**
     * Fixed 38 bytes: serial in 0-31, MAC in 32-37, and absent fields stay zero. A serial under 32
     * bytes is zero-padded.
     */
    public final byte[] toBytes() {
        byte[] temp = new byte[38];
        if (this.sn != null && this.sn.length() > 0) {
            System.arraycopy(this.sn.getBytes(), 0, temp, 0, Math.min(this.sn.getBytes().length, 32));
        }
        if (this.mac != null && this.mac.length() > 0) {
            System.arraycopy(HexUtils.hexStringToBytes(this.mac), 0, temp, 32, 6);
        }
        return temp;
    }
}
