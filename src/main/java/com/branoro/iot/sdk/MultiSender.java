/*
 * Sends Wi-Fi credentials to a device that is not yet on the network by encoding them in the shape
 * of outgoing UDP traffic rather than in its payload. startSend builds a SendPacketTask, whose
 * constructor turns the SSID, password, router BSSID and two random values into two sequences:
 * broadcast packet lengths and multicast group addresses of the form 239.x.y.z. The task then runs
 * on a cached pool thread, alternating one broadcast and one multicast packet every 10 ms and
 * cycling through both sequences until stopSend cancels its future. The callback field is shared
 * with the inner task, so it must be set before the task is built.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiSender implements FindListener {

    static final String TAG = MultiSender.class.getSimpleName();

    TaskHolder sendTasks = new TaskHolder();

    /**
     * Handle of the most recent run; stopSend reads its future and its finished flag.
     */
    SendTask sendTask;

    /**
     * The SendPacketTask constructor reports to this outer field directly rather than through a
     * parameter of its own.
     */
    MSmartDataCallback<Void> callback;

    /**
     * Computes a 16-bit CRC over the first len bytes, starting from zero and feeding back the
     * constant 4129 whenever bit 15 is set before a shift. The result holds the low byte at index
     * 0 and the high byte at index 1, each 0–255; for len 0 the loop is skipped and both are 0.
     */
    static int[] calculateCrc16(byte[] data, int len) {
        int crc = 0;
        int i = 0;
        while (i < len) {
            crc ^= data[i] << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 32768) != 0) {
                    crc = (crc << 1) ^ 4129;
                } else {
                    crc <<= 1;
                }
            }
            i++;
        }
        // The shifts above carry crc past 16 bits, so it is masked before being split into bytes.
        crc &= 65535;
        return new int[]{(crc >> 0) & 255, (crc >> 8) & 255};
    }

    /**
     * Reflected 8-bit CRC over exactly the first five bytes of data, so callers must pass at least
     * five; both callers pass a marker byte followed by four values. Each byte is masked with 255
     * so that negative Java bytes count as 128–255.
     */
    public static int calculateCrc8(byte[] data) {
        int crc = 0;
        for (byte i = 0; i < 5; i++) {
            crc ^= data[i] & 255;
            for (byte bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 140;
                } else {
                    crc >>= 1;
                }
            }
        }
        // Clearing and then setting the low bit makes the result always an odd number from 1 to
        // 255; it is sent as a packet length below 256, which keeps it apart from data lengths
        // that all carry the 256 bit.
        return (crc & 254) | 1;
    }

    /**
     * 开始发送: the credentials are sent until stopSend. The callback hears from the task's
     * constructor whether sending could start (15360 when not).
     */
    public final void startSend(String ssid, String password, int[] randomCode, MSmartDataCallback<Void> callback) {
        // Must be assigned before the SendPacketTask is built, because its constructor reports
        // success or failure through this field.
        this.callback = callback;
        final SendPacketTask packetTask = new SendPacketTask(ssid, password, randomCode);
        // The iterator is filled only when the constructor got past the BSSID check, so null means
        // the callback already got an error and nothing is submitted.
        if (packetTask.pointDataIterator == null) {
            return;
        }
        final SendTask task = new SendTask();
        // The wrapper marks the task finished in finally, whether packetTask returns or throws, so
        // stopSend can tell a run that ended on its own from one still in progress.
        task.future = ThreadPools.getCachedExecutor().submit(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    return packetTask.call();
                } finally {
                    task.finished = true;
                }
            }
        });
        this.sendTask = task;
    }

    /**
     * 停止发送
     */
    public final void stopSend() {
        Logger.logInfo(TAG, "stop send multicast ");
        SendTask task;
        // Cancels only a live run; cancel(true) interrupts the worker, and the
        // InterruptedException from its Thread.sleep ends the send loop, which then closes both
        // sockets.
        if (this.sendTask != null && (task = this.sendTask).future != null && !task.future.isCancelled() && !task.finished) {
            task.future.cancel(true);
        }
    }

    /**
     * 发送任务
     */
    final class SendPacketTask extends BackgroundTask {
        /**
         * 多播地址
         */
        private InetAddress address;
        /**
         * 组播socket
         */
        private MulticastSocket multicastSocket;
        /**
         * 广播socket
         */
        private DatagramSocket broadcastSocket;
        /**
         * 密码 数组
         */
        private int[] passwordLists;
        /**
         * ssid 数组
         */
        private int[] ssid_list;
        /**
         * mac地址
         */
        private int[] macLists;
        /**
         * 密码长度
         */
        private int passwordLength;
        /**
         * ssid 长度
         */
        private int ssidLength;
        /**
         * 密码crc计算结果
         */
        private int[] crc_password_code;
        /**
         * ssid crc计算结果
         */
        private int[] crc_ssid_code;
        /**
         * Two values, read at indexes 0 and 1; each is put into a packet length and cast to a
         * byte, so values are expected in 0–255.
         */
        private int[] randomCode;
        /**
         * 广播迭代器
         */
        private Iterator<Integer> pointDataIterator;
        /**
         * 广播数据
         */
        private ArrayList<Integer> point_data;
        /**
         * 组播数据
         */
        private ArrayList<String> multi_data;
        /**
         * 组播迭代器
         */
        private Iterator<String> multiDataIterator;
        /**
         * 任务是否已取消
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * 任务构造器
         */
        public SendPacketTask(String ssid, String password, int[] randomCode) {
            //初始化密码和ssid并计算得出crc
            try {
                if (!TextUtils.isEmpty(password)) {
                    byte[] passwordBytes = password.getBytes("UTF-8");
                    int passwordBytesLen = passwordBytes.length;
                    this.passwordLists = new int[passwordBytesLen];
                    for (int i = 0; i < passwordBytesLen; ++i) {
                        this.passwordLists[i] = toUnsigned(passwordBytes[i]);
                    }
                    this.passwordLength = passwordBytesLen;
                    this.crc_password_code = MultiSender.calculateCrc16(passwordBytes, passwordBytesLen);
                } else {
                    this.passwordLists = new int[0];
                    this.crc_password_code = new int[0];
                }
                // The SSID bytes are kept as 0–255 values for encoding, while its CRC is computed
                // over the raw bytes.
                byte[] ssidBytes = ssid.getBytes("UTF-8");
                int ssidBytesLen = ssidBytes.length;
                this.ssid_list = new int[ssidBytesLen];
                for (int j = 0; j < ssidBytesLen; ++j) {
                    this.ssid_list[j] = toUnsigned(ssidBytes[j]);
                }
                this.ssidLength = ssidBytesLen;
                this.crc_ssid_code = MultiSender.calculateCrc16(ssidBytes, ssidBytesLen);
            } catch (UnsupportedEncodingException e) {
                callback.onError(new MSmartErrorMessage(CODE_MULTICAST_CONFIGURE_FAILED, "UnsupportedEncodingException", null));
                Logger.logError(TAG, "create SendPacketTask failed : " + e.toString());
            }

            //获取BSSID路由器wifi连接mac地址
            String bssid = AppContextHolder.getInstance().getWifiManager().getConnectionInfo().getBSSID();

            // Without a BSSID the MAC can't be parsed, so the constructor returns before building
            // any data; pointDataIterator stays null, which is what startSend checks.
            if (TextUtils.isEmpty(bssid)) {
                Logger.logError(TAG, "SendPacketTask create failed ! bssid is null! please check the network!");
                callback.onError(new MSmartErrorMessage(CODE_MULTICAST_CONFIGURE_FAILED, "bssid is null,please check the network", null));
                return;
            }
            this.macLists = parseMac(bssid);
            this.randomCode = randomCode;
            // buildMulticast runs first and pointData last, so a non-null pointDataIterator means
            // both sequences are ready.
            this.buildMulticast();
            this.pointData();
            // Success is reported on the caller's thread before any packet is sent.
            callback.onComplete(null);
            Logger.logInfo(TAG, "start send MLC packet :  random: " + HexUtils.toHexString(this.randomCode));
        }

        /**
         * 广播数据初始化，数据以广播包的长度编码
         */
        private void pointData() {
            // Each value is sent as the length of an otherwise empty broadcast packet. The list
            // starts with 6, 14, 4, 4, then the SSID length, the password length and both random
            // values, each ORed with 256, so a value v becomes a packet of 256+v bytes; an SSID of
            // 6 bytes gives 262.
            this.point_data = new ArrayList<>();
            this.point_data.add(6);
            this.point_data.add(14);
            this.point_data.add(4);
            this.point_data.add(4);
            this.point_data.add(this.ssidLength | 256);
            this.point_data.add(this.passwordLength | 256);
            this.point_data.add(this.randomCode[0] | 256);
            this.point_data.add(this.randomCode[1] | 256);
            // The CRC covers marker 4 followed by the four header values, each truncated to a
            // byte.
            byte[] crc8_data = new byte[]{4, (byte) this.ssidLength, (byte) this.passwordLength, (byte) this.randomCode[0], (byte) this.randomCode[1]};
            this.point_data.add(MultiSender.calculateCrc8(crc8_data));
            List<List<Integer>> itemLists = new ArrayList<>();
            int nums2 = this.passwordLength;
            if (nums2 != 0) {
                // Number of four-byte chunks, rounded up: 5 bytes give 1+1=2, 8 give 2, and 3 give
                // 0+1=1.
                int nums = (nums2 / 4 == 0 || nums2 % 4 != 0) ? nums2 / 4 + 1 : nums2 / 4;
                for (int i = 0; i < nums; i++) {
                    int len = nums2 - i * 4;
                    List<Integer> itemList = new ArrayList<>();
                    itemList.add(6);
                    itemList.add(14);
                    // The chunk marker holds the chunk index in the upper bits and 8 in the lower,
                    // so chunk 0 is 8 and chunk 1 is 24. It is sent twice, followed by four data
                    // lengths and the CRC8 of the marker plus the data.
                    itemList.add(i << 4 | 8);
                    itemList.add(i << 4 | 8);
                    byte[] res = new byte[5];
                    res[0] = (byte) (i << 4 | 8);
                    for (int j = 0; j < 4; ++j) {
                        // Past the end of the password a slot is sent as a bare 256 and counted as
                        // 0 in the CRC; for 5 bytes, chunk 1 has len 1, so slots 1–3 are padding.
                        if (len <= j) {
                            itemList.add(256);
                            res[j + 1] = 0;
                        } else {
                            itemList.add(this.passwordLists[i * 4 + j] | 256);
                            res[j + 1] = (byte) (this.passwordLists[i * 4 + j]);
                        }
                    }
                    itemList.add(MultiSender.calculateCrc8(res));
                    itemLists.add(itemList);
                }
            }
            List<List<Integer>> ssidLists = new ArrayList<>();
            int ssidCodes = this.ssidLength;
            // SSID chunks round up the same way, but their markers are (i+1)<<4|4, so the first is
            // 20 and the second 36, which keeps them apart from password markers ending in 8.
            int ssid_item_len = (ssidCodes / 4 == 0 || ssidCodes % 4 != 0) ? ssidCodes / 4 + 1 : ssidCodes / 4;
            for (int i = 0; i < ssid_item_len; ++i) {
                List<Integer> ssidList = new ArrayList<>();
                ssidList.add(6);
                ssidList.add(14);
                ssidList.add((i + 1) << 4 | 4);
                ssidList.add((i + 1) << 4 | 4);
                byte[] res = new byte[5];
                res[0] = (byte) ((i + 1) << 4 | 4);
                for (int j = 0; j < 4; ++j) {
                    // Padding applies only to the last chunk when the length is not a multiple of
                    // 4; for 6 bytes, chunk 1 pads slots j=2 and j=3 because 4+2 >= 6.
                    if (ssidCodes % 4 != 0 && i == ssid_item_len - 1 && i * 4 + j >= ssidCodes) {
                        ssidList.add(256);
                        res[j + 1] = 0;
                    } else {
                        ssidList.add(this.ssid_list[i * 4 + j] | 256);
                        res[j + 1] = (byte) (this.ssid_list[i * 4 + j]);
                    }
                }
                ssidList.add(MultiSender.calculateCrc8(res));
                ssidLists.add(ssidList);
            }
            int length1 = itemLists.size();
            int length2 = ssidLists.size();
            // Interleaves the chunks as password 0, SSID 0, password 1, SSID 1 and so on, with the
            // longer list's extra chunks at the end; 2 password chunks and 3 SSID chunks give P0
            // S0 P1 S1 S2.
            int defaultCount = (length2 > length1) ? length2 : length1;
            List<List<Integer>> finalItemList = new ArrayList<>();
            for (int i = 0; i < defaultCount; ++i) {
                if (i < itemLists.size()) {
                    finalItemList.add(itemLists.get(i));
                }
                if (i < ssidLists.size()) {
                    finalItemList.add(ssidLists.get(i));
                }
            }
            for (List<Integer> pointList : finalItemList) {
                this.point_data.addAll(pointList);
            }
            this.pointDataIterator = this.point_data.iterator();
            Logger.logInfo(TAG, "init broadcast data list success ");
        }

        /**
         * 组播初始化
         */
        private void buildMulticast() {
            // Each entry is a group address 239.i.x.y whose second octet tags the field and whose
            // last two octets carry two values. The three MAC pairs come first with the
            // higher-index byte in the third octet, then the password length twice, password pairs
            // at 32+i, and the password CRC at 96 with the high byte first.
            this.multi_data = new ArrayList<>();
            this.multi_data.add(isNexcopSendMulticast(8, this.macLists[1], this.macLists[0]));
            this.multi_data.add(isNexcopSendMulticast(9, this.macLists[3], this.macLists[2]));
            this.multi_data.add(isNexcopSendMulticast(10, this.macLists[5], this.macLists[4]));
            this.multi_data.add(isNexcopSendMulticast(0, this.passwordLength, this.passwordLength));
            int lens = this.passwordLength;
            if (lens != 0) {
                int rest = lens % 2;
                int nums = (lens / 2 == 0 || rest != 0) ? lens / 2 + 1 : lens / 2;
                for (int i = 0; i < nums; ++i) {
                    int first = 0;
                    int second = 0;
                    for (int j = 0; j < 2; ++j) {
                        if (rest != 0 && i == nums - 1) {
                            if (i * 2 + j >= lens) {
                                first = 0;
                            } else {
                                second = this.passwordLists[i * 2 + j];
                            }
                        } else {
                            first = this.passwordLists[i * 2 + j];
                            second = this.passwordLists[i * 2];
                        }
                    }
                    this.multi_data.add(isNexcopSendMulticast(32 + i, first, second));
                }
                this.multi_data.add(isNexcopSendMulticast(96, this.crc_password_code[1], this.crc_password_code[0]));
            } else {
                this.multi_data.add(isNexcopSendMulticast(96, 0, 0));
            }
            // The MAC pairs are repeated before the SSID section, followed by the SSID length at
            // 16, a fixed 17.0.0, and each random value doubled at 18 and 19.
            this.multi_data.add(isNexcopSendMulticast(8, this.macLists[1], this.macLists[0]));
            this.multi_data.add(isNexcopSendMulticast(9, this.macLists[3], this.macLists[2]));
            this.multi_data.add(isNexcopSendMulticast(10, this.macLists[5], this.macLists[4]));
            this.multi_data.add(isNexcopSendMulticast(16, this.ssidLength, this.ssidLength));
            this.multi_data.add(isNexcopSendMulticast(17, 0, 0));
            this.multi_data.add(isNexcopSendMulticast(18, this.randomCode[0], this.randomCode[0]));
            this.multi_data.add(isNexcopSendMulticast(19, this.randomCode[1], this.randomCode[1]));
            int ssid_item_lens = this.ssidLength;
            // SSID pairs use the same layout from 64+i, with the CRC at 112; an empty SSID adds
            // neither.
            if (ssid_item_lens != 0) {
                int rest = ssid_item_lens % 2;
                int ssid_items_len = (ssid_item_lens / 2 == 0 || rest != 0) ? ssid_item_lens / 2 + 1 : ssid_item_lens / 2;
                for (int i = 0; i < ssid_items_len; ++i) {
                    int first = 0;
                    int second = 0;
                    for (int j = 0; j < 2; ++j) {
                        if (rest != 0 && i == ssid_items_len - 1) {
                            if (i * 2 + j >= ssid_item_lens) {
                                first = 0;
                            } else {
                                second = this.ssid_list[i * 2 + j];
                            }
                        } else {
                            first = this.ssid_list[i * 2 + j];
                            second = this.ssid_list[i * 2];
                        }
                    }
                    this.multi_data.add(isNexcopSendMulticast(64 + i, first, second));
                }
                this.multi_data.add(isNexcopSendMulticast(112, this.crc_ssid_code[1], this.crc_ssid_code[0]));
            }
            this.multiDataIterator = this.multi_data.iterator();
        }

        /**
         * Joins the parts into a dotted 239.i.x.y string; InetAddress parses it only when the
         * packet is sent.
         */
        private static String isNexcopSendMulticast(int i, int x, int y) {
            return "239" + "." + i + "." + x + "." + y;
        }

        /**
         * Maps a signed byte to 0–255, so -1 becomes 255.
         */
        private static int toUnsigned(byte bb) {
            return (bb < 0) ? (bb + 256) : bb;
        }

        /**
         * 解析mac地址获取mac16进制数组
         */
        private static int[] parseMac(String mac) {
            // Reads colon-separated hex parts into up to six values; fewer parts leave trailing
            // zeros, and a part that is not hex makes parseInt throw out of the constructor.
            int[] macByte = new int[6];
            String[] parts = mac.split(":");
            for (int i = 0; i < parts.length; i++) {
                macByte[i] = Integer.parseInt(parts[i], 16);
            }
            return macByte;
        }

        /**
         * 关闭广播
         */
        private void closeBroadcast() {
            // Disconnects only when connected, then closes the socket and nulls it so the send
            // loop creates a fresh one on its next pass.
            if (this.broadcastSocket != null) {
                if (this.broadcastSocket.isConnected()) {
                    this.broadcastSocket.disconnect();
                }
                this.broadcastSocket.close();
                this.broadcastSocket = null;
            }
            Logger.logDebug(TAG, "close broadcast socket");
        }

        /**
         * 关闭组播
         */
        private void closeMulticast() {
            // Same as closeBroadcast: the nulled field makes the loop build a new multicast socket
            // on its next pass.
            if (this.multicastSocket != null) {
                if (this.multicastSocket.isConnected()) {
                    this.multicastSocket.disconnect();
                }
                this.multicastSocket.close();
                this.multicastSocket = null;
            }
            Logger.logDebug(TAG, "close multicast socket");
        }

        /**
         * 设置任务取消
         */
        @Override
        protected final void cancel() {
            // Also sets the flag the send loop checks, so the loop stops on its next pass even if
            // no interrupt arrives.
            super.cancel();
            this.cancelled.set(true);
        }

        /**
         * 循环交替发送广播包和组播包
         */
        @Override
        public final TaskResult<Void> doInBackground() {
            try {
                // Each pass sends one broadcast packet and one multicast packet, 10 ms apart.
                while (!this.cancelled.get()) {
                    // Restarts the sequence once it is used up, so the whole encoding repeats
                    // until the run is cancelled.
                    if (!this.pointDataIterator.hasNext()) {
                        this.pointDataIterator = this.point_data.iterator();
                    }

                    int pointData = this.pointDataIterator.next();
                    // Maps a negative value into 0–255; the values pointData builds are never
                    // negative, so they pass through unchanged.
                    int len = pointData < 0 ? pointData + 256 : pointData;
                    try {
                        if (this.broadcastSocket == null) {
                            //创建广播数据发送socket连接
                            this.broadcastSocket = new DatagramSocket();
                            //允许重用（被使用）的本地地址和端口
                            this.broadcastSocket.setReuseAddress(true);
                        }
                        // The payload is len zero bytes, and only its length carries the value; it
                        // goes to the configured broadcast address on port 15001.
                        DatagramPacket datagramPacket = new DatagramPacket(new byte[len], len, InetAddress.getByName(SdkConfig.getInstance().broadcastAddress), 15001);
                        this.broadcastSocket.send(datagramPacket);
                    } catch (SocketException e) {
                        // A failed send closes the socket and moves on, so that value is lost for
                        // this cycle and the socket is rebuilt on the next pass.
                        this.closeBroadcast();
                        Logger.logError(TAG, "create broadcast socket failed : " + e.getMessage());
                    } catch (UnknownHostException e) {
                        this.closeBroadcast();
                        Logger.logError(TAG, "create broadcast socket failed : " + e.getMessage());
                    } catch (IOException e) {
                        this.closeBroadcast();
                        Logger.logError(TAG, "create broadcast socket failed : " + e.getMessage());
                    }
                    Thread.sleep(10L);

                    //进行一次组播地址发送
                    if (!this.multiDataIterator.hasNext()) {
                        this.multiDataIterator = this.multi_data.iterator();
                    }
                    String multicastIP = this.multiDataIterator.next();
                    // A broadcast setting other than the default 255.255.255.255 also takes the
                    // place of the 239.x group, so a run pointed at loopback never leaves it.
                    if (!"255.255.255.255".equals(SdkConfig.getInstance().broadcastAddress)) {
                        multicastIP = SdkConfig.getInstance().broadcastAddress;
                    }
                    // The one-byte payload carries nothing; the value lies in the destination
                    // group address.
                    byte[] multicastIPData = "a".getBytes();
                    try {
                        this.address = InetAddress.getByName(multicastIP);
                        if (this.multicastSocket == null) {
                            // Bound to local port 1234 and reused across passes, while packets go
                            // to port 5500.
                            this.multicastSocket = new MulticastSocket(1234);
                        }
                        DatagramPacket packet = new DatagramPacket(multicastIPData, multicastIPData.length, this.address, 5500);
                        this.multicastSocket.send(packet);
                    } catch (UnknownHostException e) {
                        this.closeMulticast();
                        Logger.logError(TAG, "send multicast failed : " + e.toString());
                    } catch (SocketException e) {
                        this.closeMulticast();
                        Logger.logError(TAG, "send multicast failed : " + e.toString());
                    } catch (IOException e) {
                        this.closeMulticast();
                        Logger.logError(TAG, "send multicast failed : " + e.toString());
                    }
                    Thread.sleep(10L);
                }
            } catch (InterruptedException ignore) {
                // ignore
            }
            // Reached both after the cancelled flag is seen and after an interrupt during sleep.
            this.closeBroadcast();
            this.closeMulticast();

            // Always reports success with code 0, whatever the individual sends did.
            TaskResult<Void> result = new TaskResult<>();
            result.code = 0;
            result.message = "Task Success";
            result.data = null;
            result.error = null;
            return result;
        }

        /**
         * Lets the Callable submitted in startSend run the send loop through call().
         */
        @Override
        public final Object call() {
            return doInBackground();
        }
    }
}
