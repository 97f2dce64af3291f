/*
 * Extends Socket so that a TCP connect to an appliance is accepted only when the appliance's
 * record allows it. connectDevice connects, then looks the peer's IP up in DeviceManager and lets
 * that record decide. A passthrough device is accepted when Config.ENABLED; status 0 is accepted
 * directly; status 1 first needs a non-empty key from KeyManager for this socket; anything else
 * throws SstException. close undoes the key step by clearing this socket's key.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public final class TcpDeviceSocket extends Socket {
    private volatile boolean connected = false;
    // 接收到的包的个数
    public int receiveCount;
    // 发送包的个数
    public int sendCount;
    // TCP数据报处理类
    public PacketProcessor packetProcessor = new PacketProcessor();
    // 管理密钥信息
    private KeyManager keyManager;
    // 管理设备信息
    private DeviceManager deviceStore;
    // 设备信息
    public DeviceSession device;

    private synchronized void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public TcpDeviceSocket() {
        keyManager = KeyManager.getInstance();
        deviceStore = DeviceManager.getInstance();
    }

    /**
     * Both counters wrap by remainder, so 65535 becomes 0 and 70000 becomes 4465.
     */
    public synchronized void setSendCount(int sendCount) {
        Logger.logDebug("socket = " + hashCode() + ". setSendCount = " + sendCount);
        this.sendCount = sendCount % 65535;
    }

    public synchronized void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount % 65535;
    }

    /**
     * TCP连接设备，如果是旧协议、已分配密钥等，直接连接上，具备收发数据的能力；
     * 如果获取密钥失败，则不允许连接。
     *
     * @param endpoint       待连接的设备地址
     * @param connectTimeout 连接超时时间，单位毫秒
     * @return 连接是否成功
     */
    public final boolean connectDevice(SocketAddress endpoint, int connectTimeout) {
        try {
            setConnected(false);

            // Socket.connect throws on refusal or timeout. Like every throwable in this method,
            // that exception is rethrown unchanged by the catch below.
            super.connect(endpoint, connectTimeout);

            if (!isConnected()) {
                Logger.logDebug("连接失败");
                return false;
            }

            // The endpoint must be an InetSocketAddress with a resolved address, because its host
            // address is the lookup key into the connected-device pool.
            String deviceIp = ((InetSocketAddress) endpoint).getAddress().getHostAddress();
            // 从已连接上的设备池中查找到该设备连接
            device = deviceStore.findDeviceByIp(deviceIp);

            Logger.logInfo("sstwzs", "sstConnect deviceIp:" + deviceIp + " Device:" + device);
            if (device == null) {
                throw new SstException(115);
            }

            Logger.logInfo("sstwzs", "sstConnect isLegacy:" + device.passthrough + " status:" + device.status);
            if (device.passthrough) {
                if (Config.ENABLED) {
                    setConnected(true);
                    return isConnected();
                }

                throw new SstException(401);
            }

            // Status 0 needs no key. Status 1 blocks in KeyManager.getKeyByTcpSocket with this
            // socket, and an empty or null key makes the method return false.
            switch (device.status) {
                case 0:
                    break;
                case 1:
                    Logger.logDebug("Before KeyManager.getKeyByTcpSocket, socket = " + hashCode());
                    String key = keyManager.getKeyByTcpSocket(this);
                    Logger.logDebug("End KeyManager.getKeyByTcpSocket, socket = " + hashCode());
                    if (TextUtils.isEmpty(key)) {
                        return false;
                    }
                    break;
                default:
                    throw new SstException(400);
            }

            setConnected(true);
            return isConnected();
        } catch (Throwable throwable) {
            // sneakyThrow lets checked exceptions such as IOException leave a method that declares
            // none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 关闭socket连接,清除已分配的密钥信息
     */
    @Override
    public final void close() throws IOException {
        // The key KeyManager holds for this socket is cleared before the underlying socket closes.
        keyManager.clearTcpKeyBySocket(this);
        connected = false;
        super.close();
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
