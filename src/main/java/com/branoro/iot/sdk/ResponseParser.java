/*
 * Base type whose parse turns a Packet into a parsed result object.
 */
package com.branoro.iot.sdk;

public abstract class ResponseParser {
    public abstract ResponseParser parse(Packet packet);
}
