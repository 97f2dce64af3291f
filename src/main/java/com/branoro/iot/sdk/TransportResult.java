/*
 * Holds the outcome of one transport: the status code and message, the raw packet, and the parsed
 * value.
 */
package com.branoro.iot.sdk;

public final class TransportResult<Result> {

    public final String message;
    public final int code;

    protected Packet datagram;
    protected Result result;

    public TransportResult(int errorCode, String errorMessage, Packet datagram) {
        this.message = errorMessage;
        this.code = errorCode;
        this.datagram = datagram;
    }

    /**
     * 0 is success; TransportHelper uses -101 to -104 for its failures.
     */
    public final boolean isSuccess() {
        return code == 0;
    }

    public final Packet getDatagram() {
        return datagram;
    }

    public final Result getResult() {
        return result;
    }

    /**
     * Package-private; only buildResult sets it, after a non-null parse.
     */
    final void setResult(Result result) {
        this.result = result;
    }
}
