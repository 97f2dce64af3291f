/*
 * Manages one device connection. connect() replaces any previous DeviceSocket and opens the new
 * one on a pooled thread. The socket's receive thread feeds raw chunks to socketListener, which
 * reassembles 0x5A 0x5A framed packets for FrameListeners, while connection events go to
 * ConnectionListeners. After each successful connect, while the channel is enabled, a Heartbeat is
 * created; every received chunk pushes it back, and when replies stop it tears the connection down
 * through heartbeatListener. This object's monitor guards socket replacement, lock serialises the
 * blocking open attempts, and every listener callback is queued on the single-thread executor.
 */
package com.branoro.iot.sdk;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 连接设备的通道
 */
public final class DeviceChannel {
    private final String channelTag = "DeviceChannel";
    public final String deviceId;
    public String sn;
    /**
     * 最近一次连接的主机ip
     */
    public String host;
    private int port;
    /**
     * Copy-on-write sets let the dispatch loops iterate over a snapshot while other threads add or
     * remove listeners; add rejects duplicates.
     */
    private final Set<ConnectionListener> connectionListeners;
    final Set<FrameListener> frameListeners;
    /**
     * Null while disabled, before the first successful connect, and after a disconnect or
     * heartbeat timeout. It is volatile because the receive thread and the heartbeat callback read
     * and clear it.
     */
    public volatile Heartbeat heartbeat;
    public DeviceSocket socket;
    /**
     * True from connect() until the open task reports or disconnect() runs; the open task does
     * nothing if it finds this already cleared.
     */
    volatile boolean connecting;
    /**
     * Passed as the timeout of every openSocket attempt and read when the open task starts, so a
     * change affects later connects only.
     */
    int timeout;
    private volatile boolean enabled;
    /**
     * The open task holds this around its whole retry loop, so two connects never run openSocket
     * at once. It is separate from the object monitor, so disconnect(), isConnected() and a new
     * connect() do not wait on a slow attempt.
     */
    final Object lock = new Object();

    /**
     * 尚未凑成完整帧的接收数据，用于拆包/组包处理
     */
    byte[] pendingBytes;


    public DeviceChannel(String deviceId, String sn) {
        this.sn = sn;
        this.deviceId = deviceId;
        this.connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();
        this.frameListeners = new CopyOnWriteArraySet<>();
        // The default open timeout is 3000, and the channel starts enabled, so the first
        // successful connect starts a heartbeat.
        this.timeout = 3000;
        this.enabled = true;
        this.pendingBytes = new byte[0];
    }

    public final void setEnabled(boolean enabled) {
        // XOR is true only when the value changes, so repeating the current value does nothing.
        if (enabled ^ this.enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                // Enabling while already connected starts the heartbeat at once; enabling while
                // disconnected leaves that to onConnectSucceeded.
                if (this.isConnected() && this.heartbeat == null) {
                    this.heartbeat = new Heartbeat(socket, deviceId, sn);
                    this.heartbeat.listener = this.heartbeatListener;
                    this.heartbeat.sendHeartbeat();
                }
            } else {
                // Disabling stops only the heartbeat; the socket stays open and frames keep
                // arriving.
                if (this.heartbeat != null) {
                    this.heartbeat.stop();
                    this.heartbeat = null;
                }
            }
        }
    }

    public final boolean addConnectionListener(ConnectionListener listener) {
        // Returns false for null or for a listener already registered, so each listener hears each
        // event once.
        if (listener != null && connectionListeners.add(listener)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean removeConnectionListener(ConnectionListener listener) {
        if (listener != null && connectionListeners.remove(listener)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean addFrameListener(FrameListener listener) {
        if (listener != null && frameListeners.add(listener)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean removeFrameListener(FrameListener listener) {
        if (listener != null && frameListeners.remove(listener)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setSn(String sn) {
        this.sn = sn;
        if (heartbeat != null) {
            // Heartbeat builds every frame from its own sn field, so copying the value here makes
            // the next heartbeat carry it.
            heartbeat.sn = sn;
        }
    }

    /**
     * 连接设备，若已连接或正在连接同一地址则直接返回
     *
     * @param host ip地址
     * @param port 端口
     */
    public final synchronized void connect(final String host, final int port) {
        if (this.socket != null) {
            // A call for the same host and port returns while that socket is connected or an open
            // is in progress. Any other call closes the old socket first, and closing also
            // detaches its listener, so the old socket reports nothing more.
            if (this.socket.host.equals(host) && this.socket.port == port && (this.socket.connected || this.socket.connecting || connecting)) {
                return;
            } else {
                this.socket.close();
                this.socket = null;
                this.connecting = false;
            }
        }

        this.host = host;
        this.port = port;
        // The DeviceSocket constructor throws IllegalArgumentException for an empty host or a port
        // not above zero. That exception reaches the caller after the old socket has already been
        // closed.
        this.socket = new DeviceSocket(host, port);
        this.socket.listener = this.socketListener;
        this.connecting = true;
        // The task compares against this captured reference to tell whether connect or disconnect
        // replaced the socket while it waited.
        final DeviceSocket created = this.socket;

        ThreadPools.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final DeviceSocket socket = created;
                if (DeviceChannel.this.connecting) {
                    synchronized (DeviceChannel.this.lock) {
                        int result;
                        // Proceeds only if this socket is still current and not already opening. A
                        // socket superseded while the task waited for lock is closed without any
                        // attempt.
                        if (DeviceChannel.this.socket != null && socket == DeviceChannel.this.socket && !DeviceChannel.this.socket.connecting) {
                            // 创建socket连接前socket对象不能被disconnect设置为空
                            int timeout = DeviceChannel.this.timeout;
                            if (!socket.connecting && !socket.connected) {
                                socket.connecting = true;
                                int attempt = 0;
                                // Tries up to maxRetries times and stops at the first 0. The last
                                // result, 0, -1 or -2, is the code listeners receive.
                                do {
                                    result = socket.openSocket(socket.host, socket.port, timeout);
                                    attempt++;
                                } while (result != 0 && attempt < socket.maxRetries);
                                Logger.logInfo("DeviceSocket",
                                        String.format(Locale.getDefault(), "Connect %s:%d isSuccess:" + result,
                                                socket.host, socket.port));
                                socket.connecting = false;
                                if (result == 0) {
                                    socket.connected = true;
                                    // The receive loop is started only after connected is set,
                                    // because it runs only while that flag is true.
                                    ThreadPools.getCachedExecutor().execute(socket.new ReceiveTask());
                                } else {
                                    socket.connected = false;
                                }
                            } else {
                                Logger.logInfo("DeviceSocket", "Has connected or connecting!");
                                result = -1;
                            }

                            // Checks again under the monitor that connect() and disconnect() hold,
                            // so the socket cannot be swapped between the check and the callbacks.
                            // If it was replaced during the attempt, the leftover socket is closed
                            // instead of reported.
                            synchronized (DeviceChannel.this) {
                                if (DeviceChannel.this.socket != null && socket == DeviceChannel.this.socket) {
                                    // 创建socket连接成功后socket对象不能被disconnect设置为空
                                    DeviceChannel.this.connecting = false;
                                    if (result == 0) {
                                        DeviceChannel.this.onConnectSucceeded();
                                    } else {
                                        DeviceChannel.this.onConnectFailed(result);
                                    }
                                } else {
                                    socket.close();
                                }
                            }

                        } else {
                            socket.close();
                        }
                    }
                }
            }
        });
    }

    /**
     * 断开连接
     */
    public final synchronized void disconnect() {
        // Clearing connecting first makes a queued open task that has not started yet skip its
        // work.
        this.connecting = false;
        if (this.heartbeat != null) {
            this.heartbeat.stop();
            this.heartbeat = null;
        }
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        // Dropping pendingBytes keeps a partial frame from one connection from being joined to
        // data from the next.
        this.pendingBytes = new byte[0];
    }

    public final synchronized boolean isConnected() {
        if (this.socket != null && this.socket.connected) {
            return true;
        }
        return false;
    }

    private DeviceSocket.DataListener socketListener = new DeviceSocket.DataListener() {

        @Override
        public final void onData(byte[] data) {
            Heartbeat beat;
            // Any incoming data counts as a heartbeat reply. The burst sends and the timeout are
            // cancelled, and the next regular heartbeat is scheduled 10000 ms later.
            if (heartbeat != null && (beat = heartbeat).handler != null) {
                beat.awaitingReply = false;
                beat.handler.removeMessages(Heartbeat.MSG_HEARTBEAT_TIME_OUT);
                beat.handler.removeMessages(Heartbeat.MSG_HEARTBEAT_ALWAYS_SEND);
                beat.handler.removeMessages(Heartbeat.MSG_HEARTBEAT_SEND_DATA);
                beat.handler.sendEmptyMessageDelayed(Heartbeat.MSG_HEARTBEAT_INTERVAL, 10000);
            }


            // Bytes left over from the previous call go in front of the new chunk, because one
            // frame can span reads and one read can hold several frames.
            byte[] pending = new byte[data.length + pendingBytes.length];
            System.arraycopy(pendingBytes, 0, pending, 0, pendingBytes.length);
            System.arraycopy(data, 0, pending, pendingBytes.length, data.length);
            pendingBytes = new byte[0];

            // 数据可能因为网络原因，造成合包、沾包、半包，此处需要分包处理
            while (true) {
                // dataPos ends at the first 0x5A 0x5A pair, or at a lone 0x5A in the last byte,
                // which may be half a header. If neither exists it ends at the buffer end. Bytes
                // before dataPos are discarded.
                int dataPos = pending.length;
                // 查找帧头 0x5A 0x5A
                for (int i = 0; i < pending.length; i++) {
                    if (pending[i] == 0x5A) {
                        if (i == dataPos - 1) {
                            dataPos = i;
                            break;
                        } else if (pending[i + 1] == 0x5A) {
                            dataPos = i;
                            break;
                        }
                    }
                }
                final byte[] payload = new byte[pending.length - dataPos];
                // Nothing from a header onward remains, so nothing is kept for the next call.
                if (payload.length <= 0) {
                    break;
                }


                System.arraycopy(pending, dataPos, payload, 0, payload.length);
                // At least 40 bytes must be buffered before the length in bytes 4 and 5 is read. A
                // shorter tail is saved in pendingBytes and retried when more data arrives.
                if (payload.length >= 40) {
                    final short len = HexUtils.readShort(new byte[]{payload[4], payload[5]});
                    // len is a short, so a zero field, or one above 32767 that reads as negative,
                    // counts as invalid. Dropping only the first byte lets the scan find the next
                    // header.
                    if (len <= 0) {
                        // 长度字段无效，跳过当前帧头继续查找
                        pending = new byte[payload.length - 1];
                        System.arraycopy(payload, 1, pending, 0, pending.length);
                        continue;
                    }
                    // Example: with 100 buffered bytes and len 60, one 60-byte packet is cut and
                    // 40 bytes go to the next pass. With len 120, all 100 bytes wait in
                    // pendingBytes for the rest.
                    if (len <= payload.length) {
                        byte[] packetBytes = new byte[len];
                        // Copying from pending at dataPos gives the same bytes as the start of
                        // payload.
                        System.arraycopy(pending, dataPos, packetBytes, 0, packetBytes.length);

                        final Packet packet = Packet.parse(packetBytes);
                        if (packet != null) {
                            // Packets of type 0x807B are only logged and never reach frame
                            // listeners.
                            if (packet.messageType == (short) 0x807B) {
                                Logger.logInfo("Heartbeat data!");
                            } else {
                                Logger.logInfo("Frame data: " + HexUtils.toHex(packetBytes));
                                for (final FrameListener listener : frameListeners) {
                                    ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFrame(DeviceChannel.this, packet);
                                        }
                                    });
                                }
                            }
                        } else {
                            // An unparseable packet is logged, but its len bytes are still
                            // consumed, so the scan moves past it.
                            Logger.logError("Found invalid wifi datagram: " + HexUtils.toHex(packetBytes));
                        }


                        pending = new byte[payload.length - len];
                        // An exact fit leaves nothing over, and pendingBytes stays empty.
                        if (pending.length <= 0) {
                            break;
                        }
                        System.arraycopy(payload, len, pending, 0, pending.length);
                    } else {
                        pendingBytes = payload;
                        break;
                    }
                } else {
                    pendingBytes = payload;
                    break;
                }
            }
        }

        @Override
        public final void onClose() {
            // disconnect() stops the heartbeat and drops the socket and the partial data before
            // listeners hear onDisconnected.
            disconnect();
            for (final ConnectionListener listener : connectionListeners) {
                ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected(DeviceChannel.this);
                    }
                });
            }
        }
    };

    /**
     * 通讯连接监听
     */
    public interface ConnectionListener {

        /**
         * 连接失败（初始连接或重连返回失败）
         *
         * @param device    设备会话对象
         * @param errorCode -1: 连接失败 -2: 连接出错
         */
        void onConnectError(DeviceChannel device, int errorCode);

        /**
         * 连接成功（初始连接或重连成功）
         *
         * @param device 设备会话对象
         */
        void onConnected(DeviceChannel device);

        /**
         * 断开连接
         *
         * @param device 设备会话对象
         */
        void onDisconnected(DeviceChannel device);
    }

    /**
     * 数据帧监听
     */
    public interface FrameListener {

        /**
         * 数据帧回调
         *
         * @param device 设备信息
         * @param frame  数据帧
         */
        void onFrame(DeviceChannel device, Packet frame);
    }

    /**
     * 连接成功后重建心跳并通知监听者
     */
    final void onConnectSucceeded() {
        // Any heartbeat from an earlier connection is stopped first, because it still holds the
        // old socket.
        if (this.heartbeat != null) {
            this.heartbeat.stop();
            this.heartbeat = null;
        }
        // A heartbeat starts here only when the channel is enabled; otherwise setEnabled(true)
        // starts one later.
        if (this.enabled && this.isConnected()) {
            this.heartbeat = new Heartbeat(this.socket, deviceId, sn);
            this.heartbeat.listener = this.heartbeatListener;
            this.heartbeat.sendHeartbeat();
        }

        for (final ConnectionListener listener : connectionListeners) {
            ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected(DeviceChannel.this);
                }
            });
        }
    }

    final void onConnectFailed(final int errorCode) {
        // The failed socket is closed and cleared before the callbacks are queued, so a listener
        // that reconnects from onConnectError starts from a cleared channel. errorCode is -1 or -2
        // from openSocket, or -1 when the socket was already opening.
        disconnect();
        for (final ConnectionListener listener : connectionListeners) {
            ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectError(DeviceChannel.this, errorCode);
                }
            });
        }
    }

    private Heartbeat.HeartbeatListener heartbeatListener = new Heartbeat.HeartbeatListener() {
        @Override
        public final void onHeartbeatTimeout() {
            // The heartbeat is stopped before disconnect() so no further timer message acts on it.
            // A timeout reaches listeners as onDisconnected, not onConnectError.
            if (heartbeat != null) {
                heartbeat.stop();
                heartbeat = null;
            }
            disconnect();
            for (final ConnectionListener listener : connectionListeners) {
                ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected(DeviceChannel.this);
                    }
                });
            }
        }
    };

    /**
     * Told after a frame has been written to the socket.
     */
    public volatile SendListener sendListener;

    public interface SendListener {

        void onDataSent();
    }
}
