/*
 * Parses a packet's first payload byte into code and never returns null; the CODE_ constants name
 * the values 0 and 100 to 108.
 */
package com.branoro.iot.sdk;

public class CommandResponse extends ResponseParser {
    public static byte CODE_0 = 0;
    public static byte CODE_100 = 100;
    public static byte CODE_101 = 101;
    public static byte CODE_102 = 102;
    public static byte CODE_103 = 103;
    public static byte CODE_104 = 104;
    public static byte CODE_105 = 105;
    public static byte CODE_106 = 106;
    public static byte CODE_107 = 107;
    public static byte CODE_108 = 108;
    public byte code;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        CommandResponse response = new CommandResponse();
        // With a null or empty payload, code keeps its default 0, which equals CODE_0.
        if (payload != null && payload.length > 0) {
            response.code = payload[0];
        }
        return response;
    }
}
