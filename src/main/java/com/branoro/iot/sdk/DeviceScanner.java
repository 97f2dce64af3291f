/*
 * Discovers devices on the local network by broadcasting a discovery packet in bursts and passing
 * each parsed reply to listeners. startScan creates a HandlerThread whose handler sends a burst of
 * three broadcasts, then re-posts itself after an interval the listener methods choose: 2 s while
 * any active listener exists, 60 s with only ordinary listeners, 120 s with none, the last two
 * jittered. Replies reach receiveCallback, are filtered by message type, parsed, recorded in
 * DeviceRegistry and handed to every listener. stopScan clears scanning and nulls scanHandler,
 * which together make any message still on the old thread do nothing.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 发现设备
 *
 * <p><b>Scanner use example：</b>
 *
 * <pre>
 *     DeviceScanner.getInstance().addListener(scanListener);
 *
 *     private ScanListener scanListener = new ScanListener() {
 *
 *         &#64;Override
 *         public void onDeviceFound(DeviceScanResult result) {
 *             Log.e(TAG, "device scan result --> " + result);
 *         }
 *     };
 * </pre>
 *
 * @see DeviceScanResult
 */
public final class DeviceScanner {
    /**
     * 扫描监听器
     */
    public interface ScanListener {
        /**
         * 当扫描到一台设备时回调的方法
         *
         * @param deviceScanResult 扫描到的设备
         * @see DeviceScanResult
         */
        public abstract void onDeviceFound(final DeviceScanResult deviceScanResult);
    }

    private static final int MSG_SEND_BROADCAST = 1;
    /**
     * Gaps between bursts; only the short one is used exactly, the others get -10 s to +9 s of
     * jitter.
     */
    private static final int SCAN_ONETIME_INTERVAL_SHORT = 2 * 1000;
    private static final int SCAN_ONETIME_INTERVAL_NORMAL = 60 * 1000;
    private static final int SCAN_ONETIME_INTERVAL_LONG = 120 * 1000;
    private static final int PROTO_TYPE_DEVICE_DISCOVER = 146;
    private static final int PROTO_DESTINATION_DEFAULT_TYPE = 10000;

    private static final DeviceScanner INSTANCE = new DeviceScanner();

    /**
     * 获取单例对象
     *
     * @return 单例实例
     */
    public static DeviceScanner getInstance() {
        return INSTANCE;
    }

    /**
     * Called by BroadcastManager per datagram; a packet failing any check is dropped without a
     * callback.
     */
    private final BroadcastManager.PacketListener receiveCallback = new BroadcastManager.PacketListener() {
        @Override
        public void onPacket(DatagramPacket packet) {
            final byte[] data = packet.getData();

            Logger.logInfo("Receive device scan broadcast response");

            final Packet response = Packet.parse(data);
            if (response == null) {
                return;
            }

            // Ignore the discovery broadcast sent by this scanner
            if (response.messageType == PROTO_TYPE_DEVICE_DISCOVER) {
                return;
            }

            // Only scan response message types are handled
            if (response.messageType != -32646 &&
                    response.messageType != -32622 &&
                    response.messageType != 122) {
                return;
            }
            Logger.logInfo(HexUtils.toHexString(response.payload));

            // Parse payload, the payload structure must be match with protocol.
            // If not match, discard the broadcast packet.
            final DeviceScanResult r = DeviceScanResult.parseScanResult(response.payload);
            if (r == null) {
                return;
            }

            // The header's id replaces r.deviceId: its bytes become hex text, then hexIdToDecimal
            // converts it; listeners get this form.
            r.deviceId = HexUtils.hexIdToDecimal(HexUtils.toHexString(response.deviceId));

            // A 12-character id goes through hexIdToDecimal once more before registering, other
            // lengths as they are, so the registry may hold another form than listeners see.
            DeviceRegistry.addDevice(
                    r.deviceId.length() == 12 ? HexUtils.hexIdToDecimal(r.deviceId) : r.deviceId,
                    HexUtils.toHexString(r.mac), r.ip, r.sn);

            // Device type missing in the payload: take it from the SSID
            if (r.type == 0x00) {
                // An SSID of 8 characters or fewer is not parsed and the type stays 0.
                if (r.ssid != null && r.ssid.length() > 8) {
                    String typeHex = DeviceUtils.parseTypeFromSsid(r.ssid);
                    if (typeHex != null) {
                        // The "0x" prefix is stripped and only the first converted byte is kept,
                        // e.g. "0xAC" gives 0xAC.
                        byte[] type = HexUtils.hexStringToBytes(typeHex.replace("0x", ""));
                        if (type != null) {
                            r.type = type[0];
                        }
                    }
                }
            }

            Logger.logInfo(r.toString());

            // Copy-on-write set: the loop walks a snapshot, so a callback may add or remove
            // listeners.
            for (ScanListener l : listeners) {
                l.onDeviceFound(r);
            }
        }
    };

    /**
     * Runs on the scan thread; a burst blocks it for about 600 ms before the next one is
     * scheduled.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!scanning) {
                return true;
            }

            switch (msg.what) {
                case MSG_SEND_BROADCAST: {
                    Logger.logInfo("Send scan device broadcast.........." + scanIntervalMillis);
                    sendScanBroadcast();

                    // Only the running scan's thread schedules the next broadcast: a thread that a
                    // stop interrupted must not take the messages of a scan started after it.
                    final Handler handler = msg.getTarget() == scanHandler ? scanHandler : null;
                    if (handler != null) {
                        // Drops any message startScan posted meanwhile, keeping at most one
                        // pending burst.
                        handler.removeMessages(MSG_SEND_BROADCAST);
                        int t = scanIntervalMillis;
                        if (t != SCAN_ONETIME_INTERVAL_SHORT) {
                            // nextInt(20) is 0..19, so the offset spans -10000..+9000 ms: 60000
                            // becomes 50000..69000, 120000 becomes 110000..129000.
                            t += new Random().nextInt(20) * 1000 - 10 * 1000;
                            Logger.logInfo("Next broadcast delayed time.........." + t);
                        }
                        // The interval is read only here, so a listener change takes effect after
                        // the delay already pending.
                        handler.sendEmptyMessageDelayed(MSG_SEND_BROADCAST, t);
                    }
                }
                break;

                default:
                    break;
            }
            return true;
        }
    };


    private final Set<ScanListener> listeners;          // 设备发现监听器，扫描结果会通知给其中所有监听器
    private final Set<ScanListener> activeListeners;    // 长时间有效的监听器，存在时扫描间隔缩短
    /**
     * Replaced on each start and nulled on stop; messageCallback compares a message's target with
     * it.
     */
    private volatile Handler scanHandler;               // 发送扫描广播的线程的Handler
    private volatile boolean scanning;                  // 扫描进行中标志，当scanning = false表示扫描不能正常进行
    private volatile int scanIntervalMillis;            // 每次扫描的间隔时间
    private HandlerThread scanThread;                   // 开启一个用于发送扫描广播的线程

    private DeviceScanner() {
        this.listeners = new CopyOnWriteArraySet<>();
        this.activeListeners = new CopyOnWriteArraySet<>();
        this.scanIntervalMillis = SCAN_ONETIME_INTERVAL_NORMAL;
    }

    /**
     * 添加扫描监听器
     *
     * @param listener 监听器
     * @return true表示添加成功，false表示添加失败
     * @see ScanListener
     */
    public synchronized boolean addListener(ScanListener listener) {
        final int count = listeners.size();
        if (listener == null || !listeners.add(listener)) {
            return false;
        }

        // Only the first listener moves the interval to 60 s; later ones leave it as it is.
        if (listeners.size() > 0 && count == 0) {
            scanIntervalMillis = SCAN_ONETIME_INTERVAL_NORMAL;
        }

        return true;
    }

    /**
     * 添加长时间有效的扫描监听器
     *
     * <i>注意：存在此类监听器时，两次扫描之间的时间间隔会缩短。
     *         在主动扫描设备场景时可以使用默认的监听添加方法。</i>
     *
     * @param listener 监听器
     * @return true表示添加成功，false表示添加失败
     */
    public synchronized boolean addActiveListener(ScanListener listener) {
        // A listener already added through addListener is rejected here and does not become
        // active.
        if (listener == null || !listeners.add(listener)) {
            return false;
        }
        activeListeners.add(listener);

        if (listeners.size() > 0) {
            scanIntervalMillis = SCAN_ONETIME_INTERVAL_NORMAL;
        }

        // The new listener is always in activeListeners here, so the interval always ends at 2000
        // ms.
        if (activeListeners.size() > 0) {
            scanIntervalMillis = SCAN_ONETIME_INTERVAL_SHORT;
        }
        return true;
    }

    /**
     * 移除监听器
     *
     * @param listener 需要移除的扫描监听器
     * @return true表示移除成功，false表示移除失败
     */
    public synchronized boolean removeListener(ScanListener listener) {
        if (listener == null || !listeners.remove(listener)) {
            return false;
        }

        activeListeners.remove(listener);

        // Order matters: losing the last active listener gives 60 s, then no listeners at all
        // overrides that with 120 s; removing one of several active ones keeps 2 s.
        if (activeListeners.size() == 0) {
            scanIntervalMillis = SCAN_ONETIME_INTERVAL_NORMAL;
        }

        if (listeners.size() == 0) {
            scanIntervalMillis = SCAN_ONETIME_INTERVAL_LONG;
        }
        return true;
    }

    /**
     * 开始扫描设备
     *
     * <i>注意：每次扫描会间隔200毫秒和400毫秒共发送三次同一个扫描广播</i>
     */
    public synchronized void startScan() {
        // Only the first call builds thread, handler and reply hookup; scanning is set after they
        // exist.
        if (!scanning) {
            scanThread = new HandlerThread("ScanDeviceThread");
            scanThread.start();
            scanHandler = new Handler(scanThread.getLooper(), messageCallback);
            // Port listeners are added separately by registerReceiver, though stopScan removes
            // them.
            BroadcastManager.getInstance().addListener(receiveCallback);
            final BroadcastManager broadcastManager = BroadcastManager.getInstance();
            final ExecutorService executor = ThreadPools.getCachedExecutor();
            if (executor == null) {
                throw new NullPointerException();
            }
            broadcastManager.threadPool = executor;
            scanning = true;
        }

        // Runs on every call, even while scanning: the pending burst is dropped and one is sent
        // now, restarting the cycle.
        scanHandler.removeMessages(MSG_SEND_BROADCAST);
        scanHandler.sendEmptyMessage(MSG_SEND_BROADCAST);
    }

    /**
     * 停止扫描设备
     */
    public synchronized void stopScan() {
        if (scanning) {
            // Cleared first, so a message the loop handles next returns without sending.
            scanning = false;

            unregisterReceiver();
            BroadcastManager.getInstance().stop();

            scanHandler.removeMessages(MSG_SEND_BROADCAST);
            // Interrupt cuts the 200/400 ms sleeps of a running burst, making sendScanBroadcast
            // return false; quit then ends the looper.
            scanThread.interrupt();
            scanThread.quit();
            // A message still handled on the old thread then fails the getTarget check and
            // schedules nothing.
            scanHandler = null;
        }
    }

    /**
     * 注册接收广播
     */
    public synchronized void registerReceiver() {
        // Attaches receiveCallback to ports 7083 and 15000; unregisterReceiver, also run by
        // stopScan, detaches both.
        BroadcastManager.getInstance().addPortListener(7083, receiveCallback);
        BroadcastManager.getInstance().addPortListener(15000, receiveCallback);
    }

    /**
     * 注销接收广播
     */
    public synchronized void unregisterReceiver() {
        BroadcastManager.getInstance().removePortListener(7083, receiveCallback);
        BroadcastManager.getInstance().removePortListener(15000, receiveCallback);
    }

    /**
     * Rebuilds the packet on every burst and sends it three times, 200 ms then 400 ms apart;
     * returns false on interrupt or UnknownHostException.
     */
    private static boolean sendScanBroadcast() {
        final byte[] datagram;
        try {
            Logger.logInfo("Send device scan broadcast...");

            final StatusRequest request = new StatusRequest();
            // Layout is [status, length, message bytes]; a null or blank message gives just
            // [status, 0].
            if (request.message != null && !request.message.trim().isEmpty()) {
                datagram = new byte[2 + request.message.getBytes().length];
                datagram[0] = request.status;
                datagram[1] = (byte)request.message.getBytes().length;
                System.arraycopy(request.message.getBytes(), 0, datagram, 2, request.message.getBytes().length);
            } else {
                datagram = new byte[2];
                datagram[0] = request.status;
                datagram[1] = 0;
            }
            Packet packet = Packet.create(datagram, (short) PROTO_TYPE_DEVICE_DISCOVER, 0,
                    DeviceUtils.buildMacId(null, null), true, true);
            // This exception is not caught below, so it propagates out of messageCallback.
            if (packet == null) {
                throw new IllegalArgumentException("Create broadcast datagram parse failed!");
            }
            packet.destinationType = HexUtils.intToBytes(PROTO_DESTINATION_DEFAULT_TYPE);
            final DatagramPacket dgm =
                    BroadcastManager.makePacket(packet.toBytes(),
                            BroadcastManager.getBroadcastAddress(SdkConfig.getInstance().context));

            BroadcastManager.getInstance().send(dgm);
            TimeUnit.MILLISECONDS.sleep(200);
            BroadcastManager.getInstance().send(dgm);
            TimeUnit.MILLISECONDS.sleep(400);
            BroadcastManager.getInstance().send(dgm);

            return true;
        } catch (InterruptedException | UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
    }
}
