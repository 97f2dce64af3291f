/*
 * Message bundling a device's serial, MAC string and one code byte, all filled by the constructor.
 */
package com.branoro.iot.sdk;

public final class DeviceIdentity extends BaseMessage {
    public byte code;
    public String mac;
    public String sn;

    public DeviceIdentity(String sn, String mac, byte code) {
        this.sn = sn;
        this.mac = mac;
        this.code = code;
    }
}
