/*
 * Wraps one TCP connection to a device at a fixed host and port. openSocket makes a single connect
 * attempt. ReceiveTask then reads header-prefixed frames in a loop, decodes them through the
 * connection's packet processor and passes the result to the attached DataListener. send writes
 * outgoing data, encrypted and signed unless the session is in passthrough mode or has status 0.
 * The connected and connecting flags are shared by the opening thread, the receive thread and
 * callers of send and close. End of stream or a read failure closes the connection and reports
 * onClose at most once.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 连接设备的套接字
 */
public final class DeviceSocket {
    private final String tag = "DeviceSocket";

    final String host;
    final int port;
    /**
     * DeviceChannel uses this as the number of openSocket attempts per connect.
     */
    public final int maxRetries = 3;
    /**
     * 是否连接成功
     */
    volatile boolean connected;
    /**
     * Set while openSocket attempts run, so another open task for the same socket backs off.
     */
    volatile boolean connecting;
    /**
     * Cleared by close and on teardown, so no callback reaches a channel that has dropped this
     * socket.
     */
    volatile DataListener listener = null;
    /**
     * Null until openSocket runs and after close; each attempt creates a new one.
     */
    TcpDeviceSocket socket = null;

    public DeviceSocket(final String host, final int port) {
        // An empty host, or a port of zero or below, is rejected with IllegalArgumentException.
        if (!TextUtils.isEmpty(host) && port > 0) {
            this.host = host;
            this.port = port;
            this.connected = false;
            this.connecting = false;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final void close() {
        Logger.logDebug(this.tag, String.format(Locale.getDefault(), "Disconnect %s:%d ", this.host, this.port));
        // Clearing connected ends the receive loop at its next check. Because listener is cleared
        // too, a read that fails after close reports no onClose.
        this.connecting = false;
        this.connected = false;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.socket = null;
        this.listener = null;
    }

    /**
     * 发送数据
     */
    public final boolean send(byte[] data) {
        // Returns false without writing when not connected, when no frame can be built, or when
        // any exception occurs. It returns true only after the write call returns.
        if (this.connected) {
            try {
                TcpDeviceSocket tcpSocket = this.socket;
                Logger.logDebug("SstSocketwzs sendMSG:" + HexUtils.toHex(data));
                byte[] sendBuf = null;
                if (data == null) {
                    throw new IllegalArgumentException("Send message is null");
                }

                PacketProcessor packetProcessor = tcpSocket.packetProcessor;
                DeviceSession session = tcpSocket.device;
                //将协议的头，序号，密文，摘要加起来
                if (session.passthrough) {
                    sendBuf = Config.ENABLED ? data : null;
                } else if (session.status == 0) {
                    sendBuf = data;
                } else {
                    //就是第一步，先拼接2字节的序号
                    byte[] body = new byte[data.length + 2];
                    // The counter is advanced before use, so each encrypted frame carries a new
                    // value.
                    tcpSocket.setSendCount(tcpSocket.sendCount + 1);
                    int sCount = tcpSocket.sendCount;
                    Log.d("sstSocket send count = " + Integer.toString(sCount), "socket = " + tcpSocket.hashCode());
                    System.arraycopy(PacketProcessor.uint16ToBytes(sCount), 0, body, 0, 2);
                    System.arraycopy(data, 0, body, 2, data.length);

                    // The header is built from the unpadded data, and only its first 6 bytes are
                    // copied.
                    byte[] head = packetProcessor.buildHeader(data);
                    //第二步 将上一步的值补位
                    body = AesUtils.padToBlock(body);

                    //先将6字节协议头和补位后的值拼接，然后使用sha 算出摘要
                    byte[] headAndBody = new byte[6 + body.length];

                    System.arraycopy(head, 0, headAndBody, 0, 6);
                    System.arraycopy(body, 0, headAndBody, 6, body.length);

                    // The digest covers the padded plaintext, not the ciphertext.
                    byte[] digest = Sha256Utils.sha256(headAndBody);
                    String key;
                    // With no key for this connection nothing is sent, and the call returns false.
                    if ((key = KeyManager.getInstance().getKeyByTcpSocket(tcpSocket)) == null) {
                        Logger.logError("key is null, 无法进行秘钥协商");
                        sendBuf = null;
                    } else {
                        // 第三步 使用协商的秘钥进行AES加密
                        body = AesUtils.encryptAes(body, ByteUtils.fromHex(key));
                        // 第四步 拼接协议头、密文和摘要
                        sendBuf = new byte[6 + body.length + digest.length];
                        System.arraycopy(head, 0, sendBuf, 0, 6);
                        System.arraycopy(body, 0, sendBuf, 6, body.length);
                        System.arraycopy(digest, 0, sendBuf, sendBuf.length - digest.length, digest.length);
                    }
                }
                if (sendBuf != null) {
                    tcpSocket.getOutputStream().write(sendBuf);
                } else {
                    Logger.logError("sendBuf is null");
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Logger.logInfo(this.tag, String.format(Locale.getDefault(), "Send data %s failed, %s", HexUtils.toHex(data), e.toString()));
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(this.tag, String.format(Locale.getDefault(), "Send data %s failed, %s", HexUtils.toHex(data), e.toString()));
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 新建socket连接
     *
     * @return 0: 成功 -1: 连接失败 -2: 连接出错
     */
    final int openSocket(String host, int port, int timeout) {
        // -1 comes from connectDevice returning false, after which the socket is closed; -2 comes
        // from an IOException. Every call replaces this.socket with a new TcpDeviceSocket.
        int result = 0;
        try {
            this.socket = new TcpDeviceSocket();
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            if (this.socket.connectDevice(socketAddress, timeout)) {
                // Keep-alive is turned on only for a successful connection.
                this.socket.setKeepAlive(true);
                Logger.logInfo(this.tag, String.format(Locale.getDefault(), "Connect %s:%d success", host, port));
            } else {
                result = -1;
                this.socket.close();
                Logger.logInfo(this.tag, String.format(Locale.getDefault(), "Connect %s:%d failed", host, port));
            }

        } catch (IOException e) {
            result = -2;
            e.printStackTrace();
            Logger.logInfo(this.tag, String.format(Locale.getDefault(), "Connect %s:%d failed,%s", host, port, e.toString()));
        }
        return result;
    }

    /**
     * 数据接收线程任务
     */
    final class ReceiveTask implements Runnable {

        @Override
        public final void run() {
            // Loops while connected; close or teardown clears the flag, which ends the loop after
            // the current pass.
            while (connected) {
                // Each pass delivers at most 1024 bytes, the size of this buffer.
                byte[] recvBuf = new byte[1024];
                int len = -1;
                try {

                    TcpDeviceSocket tcpSocket = socket;
                    byte[] head = new byte[8];
                    int headLength = 8;
                    //从网络中读取输入流8个长度
                    int receiveCount = readFully(tcpSocket.getInputStream(), head, headLength);

                    if (receiveCount == -1) {
                        Logger.logDebug("receive len == -1, socket = " + tcpSocket + " len = " + receiveCount);
                        len = -1;
                    } else if (receiveCount < headLength) {
                        Logger.logDebug("receive len <= SstSetting.HEAD_LENGTH, socket = " + tcpSocket + " len = " + receiveCount);
                        len = 0;
                    } else {
                        int readLength = 0;
                        boolean bodyFits = true;
                        //判断是否是MS帧
                        if (tcpSocket.packetProcessor.isValidHeader(head)) {
                            //比较后面的body的长度是不是足够
                            byte[] bodyLength = new byte[2];
                            System.arraycopy(head, 2, bodyLength, 0, 2);
                            // The body length sits in header bytes 2 and 3, high byte first;
                            // masking with 0xff00 after the shift drops sign extension. Example:
                            // 0x01 0x2C gives 300, and 300 + 8 fits in 1024, so the body is read.
                            // 1020 would not fit, so the body is not read and an empty array is
                            // delivered.
                            readLength = bodyLength[1] & 0xff | bodyLength[0] << 8 & 0xff00;
                            if (readLength + receiveCount > recvBuf.length) {
                                Logger.logDebug("recvBuf 数据长度不够，需要: " + recvBuf.length + receiveCount);
                                len = 0;
                                bodyFits = false;
                            }
                        } else {
                            // Without a recognised header, one read takes whatever has arrived, up
                            // to the rest of the buffer (1016 bytes).
                            readLength = recvBuf.length - receiveCount;
                        }
                        if (bodyFits) {
                            //从上次的地方，继续读取body的值；83 70帧读满其长度
                            byte[] body = new byte[readLength];
                            // A framed body is read to its full length. A readFully result of -1
                            // leads to teardown below, and a declared length of 0 delivers an
                            // empty array.
                            int bodyLength = tcpSocket.packetProcessor.isValidHeader(head)
                                    ? readFully(tcpSocket.getInputStream(), body, body.length)
                                    : tcpSocket.getInputStream().read(body, 0, body.length);

                            if (bodyLength > 0) {
                                byte[] frame = new byte[bodyLength + headLength];
                                //将头部8个数组和body拼接起来
                                System.arraycopy(head, 0, frame, 0, headLength);
                                System.arraycopy(body, 0, frame, headLength, bodyLength);
                                //调用解析方法
                                byte[] decoded = tcpSocket.packetProcessor.decodeTcp(frame, tcpSocket.device, tcpSocket, null);
                                // The listener gets decodeTcp's result, not the raw frame; a null
                                // or empty result is delivered as an empty array.
                                if (decoded == null || decoded.length <= 0) {
                                    len = 0;
                                } else {
                                    System.arraycopy(decoded, 0, recvBuf, 0, decoded.length);
                                    len = decoded.length;
                                }
                            } else {
                                Logger.logDebug("receive len <= 0, socket = " + tcpSocket.hashCode());
                                len = bodyLength;
                            }
                        }

                    }

                    // Only len -1 closes the connection; len 0 still calls onData with an empty
                    // array and keeps reading.
                    if (len >= 0) {
                        byte[] payload = Arrays.copyOfRange(recvBuf, 0, len);
                        Logger.logInfo("ReadData: " + HexUtils.toHex(payload));
                        if (listener != null) {
                            listener.onData(payload);
                        }
                    } else {
                        Logger.logInfo("ReadData failed as read lent is -1,ip:" + host);
                        connecting = false;
                        connected = false;
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        socket = null;
                        // The listener is cleared before onClose, so a later failure or close on
                        // this socket cannot report a second time.
                        DataListener closedListener = listener;
                        listener = null;
                        if (closedListener != null) {
                            closedListener.onClose();
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // A read timeout is not treated as a failure: the task waits 2 seconds and
                    // reads again while still connected.
                    Logger.logInfo("ReadData: SocketTimeoutException" + e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                } catch (IOException e) {
                    // Any other IOException tears the connection down the same way as end of
                    // stream.
                    Logger.logInfo("ReadData: IOException " + e.getMessage());
                    connecting = false;
                    connected = false;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    socket = null;
                    DataListener closedListener = listener;
                    listener = null;
                    if (closedListener != null) {
                        closedListener.onClose();
                    }
                }
            }
        }
    }

    /**
     * Reads until length bytes are in, as TCP may hand them over in several segments. Returns fewer
     * only when the stream ends, and -1 when it ends before the first byte.
     */
    static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        // Example: asking for 8 bytes that arrive as 5 and then 3 takes two reads and returns 8.
        int count = 0;
        while (count < length) {
            int read = in.read(buffer, count, length - count);
            if (read == -1) {
                return count == 0 ? -1 : count;
            }
            count += read;
        }
        return count;
    }

    /**
     * 数据监听
     */
    public interface DataListener {

        /**
         * 接收原始数据
         *
         * @param data 原始数据
         */
        void onData(byte[] data);

        /**
         * 断开连接
         */
        void onClose();
    }
}
