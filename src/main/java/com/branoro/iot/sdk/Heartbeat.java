/*
 * Checks a connection by sending heartbeat frames on timers run by a Handler on the main looper.
 * sendHeartbeat sends one frame and arms two timers: after 4000 ms without a reply a burst of
 * three more frames goes out, and after 10000 ms the cycle repeats if no reply is awaited. The
 * owner cancels the pending messages whenever data arrives. If the burst gets no reply, the
 * listener is told of the timeout. Socket writes run on a pooled thread.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 心跳管理类
 */
public final class Heartbeat {
    static final int MSG_HEARTBEAT_INTERVAL = 4097;
    static final int MSG_HEARTBEAT_SEND_DATA = 4098;
    static final int MSG_HEARTBEAT_ALWAYS_SEND = 4099;
    static final int MSG_HEARTBEAT_TIME_OUT = 4100;

    private final String deviceId;
    String sn;
    final DeviceSocket socket;
    HeartbeatListener listener;
    /**
     * True from the start of a burst until a reply, a timeout or stop(); while it is true, regular
     * interval sends are skipped.
     */
    volatile boolean awaitingReply;
    volatile Handler handler;

    public Heartbeat(DeviceSocket socket, String deviceId, String sn) {
        this.socket = socket;
        this.deviceId = deviceId;
        this.sn = sn;

        // Throws unless the socket is already connected, so a Heartbeat can only be built after a
        // successful open.
        if (this.socket != null && this.socket.connected) {
            // 在主线程中处理心跳消息
            Handler.Callback handleCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(android.os.Message msg) {
                    // Messages that arrive after the socket disconnects are consumed without
                    // effect.
                    if (socket.connected && handler != null) {
                        switch (msg.what) {
                            case MSG_HEARTBEAT_INTERVAL:
                                if (!awaitingReply) {
                                    sendHeartbeat();
                                }
                                break;
                            case MSG_HEARTBEAT_SEND_DATA:
                                if (awaitingReply) {
                                    sendData(buildHeartbeatFrame());
                                    int flag = msg.arg1;
                                    if (flag == 1) {
                                        handler.sendEmptyMessageDelayed(Heartbeat.MSG_HEARTBEAT_TIME_OUT, 4000);
                                    }
                                }
                                break;
                            case MSG_HEARTBEAT_ALWAYS_SEND:
                                if (!awaitingReply) {
                                    awaitingReply = true;
                                    //立马先发送一次心跳
                                    handler.sendEmptyMessage(Heartbeat.MSG_HEARTBEAT_SEND_DATA);
                                    // A burst started at time t sends frames at t, t + 1000 ms and
                                    // t + 6000 ms. The last one has arg1 1, which arms the timeout
                                    // for t + 10000 ms. From a sendHeartbeat at 0 with no reply,
                                    // the timeout fires at 14000 ms.
                                    handler.sendEmptyMessageDelayed(Heartbeat.MSG_HEARTBEAT_SEND_DATA, 1000);
                                    // arg1 为 1 的最后一次发送之后开始超时计时
                                    Message message = handler.obtainMessage(Heartbeat.MSG_HEARTBEAT_SEND_DATA, 1, 0);
                                    handler.sendMessageDelayed(message, 6000);
                                }
                                break;
                            case MSG_HEARTBEAT_TIME_OUT:
                                // awaitingReply is checked again because a reply may have come in
                                // after this message was queued.
                                if (listener != null && awaitingReply) {
                                    listener.onHeartbeatTimeout();
                                    awaitingReply = false;
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                    return true;
                }
            };
            handler = new Handler(Looper.getMainLooper(), handleCallback);
        } else {
            throw new IllegalArgumentException("Socket not connected!");
        }
    }

    /**
     * 心跳开始接口
     */
    public final void startTiming() {
        if (handler != null) {
            // A pending INTERVAL is replaced so only one regular send stays queued; ALWAYS_SEND is
            // added without clearing an earlier one.
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_ALWAYS_SEND, 4000);
            handler.removeMessages(MSG_HEARTBEAT_INTERVAL);
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_INTERVAL, 10000);
        }

    }

    /**
     * 发送一次心跳并开始心跳计时
     */
    public final void sendHeartbeat() {
        if (handler != null) {
            sendData(buildHeartbeatFrame());
            startTiming();
        }
    }

    public final void stop() {
        // Removing all four message types halts the cycle, and clearing listener means no timeout
        // is reported afterwards; the Handler itself is kept.
        awaitingReply = false;
        if (handler != null) {
            handler.removeMessages(MSG_HEARTBEAT_TIME_OUT);
            handler.removeMessages(MSG_HEARTBEAT_ALWAYS_SEND);
            handler.removeMessages(MSG_HEARTBEAT_SEND_DATA);
            handler.removeMessages(MSG_HEARTBEAT_INTERVAL);
        }
        listener = null;
    }

    final void sendData(final byte[] data) {
        // The write goes through a pooled executor because the handler runs on the main thread.
        // connected is checked again when the task runs, and the send result is ignored.
        ThreadPools.getDefaultExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (socket.connected) {
                    socket.send(data);
                }
            }
        });
    }

    /**
     * 心跳包
     */
    final byte[] buildHeartbeatFrame() {
        // Built fresh each time from the current sn; throws IllegalArgumentException if
        // Packet.create returns null.
        byte[] buffer = new byte[]{0x00};
        Packet packet = Packet.create(buffer, (short) 123, 0, sn, true, false);
        if (packet != null) {
            return packet.toBytes();
        }
        throw new IllegalArgumentException();
    }

    public interface HeartbeatListener {

        /**
         * 心跳超时
         */
        void onHeartbeatTimeout();
    }
}
