/*
 * Runs a Wi-Fi module firmware job as a chain of steps on the main thread. The Handler made in the
 * constructor maps message codes 1 to 7 to scanAp, connectAp, findDevice and connectDevice, and
 * then, depending on stage, to getDeviceVer, startUpdate or a reboot. Each step hands its work to
 * an executor, scanner or transport and posts the next code only from its success callback, so
 * steps run one after another. The singleton holds the state the steps share: ssid, the found
 * routerDevice, deviceInfo and the open channel. Every path ends in onSuccess or onFailure, which
 * report to callback and restart DeviceScanner.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class FirmwareUpdater implements SmartErrorCodes {
    public static final String TAG = FirmwareUpdater.class.getSimpleName();

    /**
     * Lazily created and shared by every caller, so stage, ssid, channel and callback are shared
     * too; two flows started together would overwrite each other's fields.
     */
    private static volatile FirmwareUpdater instance = null;

    /**
     * Built on the main looper, so every step dispatched through MessageHandler runs on the main
     * thread, whichever thread posted the message.
     */
    public final Handler handler;
    private final TransportHelper requestSender;
    /**
     * Read only when the update command answers CODE_0: true sends the reboot command straight
     * away with one retry allowed, false ends the flow with onSuccess(null).
     */
    public boolean rebootAfterUpdate = false;
    /**
     * Directory that holds the firmware files served over TFTP.
     */
    public String filePath = null;

    /**
     * Receives TFTP progress through onStepChanged, the final result through onComplete, and
     * failures through onError, possibly with a null message.
     */
    public MSmartStepDataCallback<Bundle> callback;

    /**
     * Set by findDevice; its ip and port are used by connectDevice only when the cached channel is
     * not already connected.
     */
    DeviceScanResult routerDevice;

    Device deviceInfo;

    DeviceChannel channel;

    /**
     * Chooses the step after connectDevice: 1 reads the version (message 5), 2 starts the update
     * (6), 3 reboots (7). Any other value sends nothing, so the chain stops silently once
     * connected.
     */
    public int stage;

    public Context context;

    /**
     * Matched case-insensitively against Wi-Fi scan results in scanAp and against each device's
     * reported ssid in findDevice; in scanAp a null value throws inside the filter.
     */
    public String ssid;

    /**
     * Cleared by both onSuccess and onFailure; the TFTP thread checks it right after opening its
     * socket.
     */
    public volatile boolean updating = false;

    /**
     * The TFTP side's listening socket; a failed update closes it, so the port is free again.
     */
    private volatile DatagramSocket tftpSocket;

    /**
     * synchronized makes concurrent first calls create only one instance.
     */
    public static synchronized FirmwareUpdater getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdater();
        }
        return instance;
    }

    private FirmwareUpdater() {
        requestSender = new TransportHelper(ThreadPools.getDefaultExecutor());
        handler = new Handler(Looper.getMainLooper(), new MessageHandler());
    }

    /**
     * 失败回调
     */
    void onFailure(MSmartErrorMessage errMsg) {
        // The socket is closed before the callback runs, which frees port 6999 and makes a TFTP
        // thread blocked in receive throw and exit through its catch and finally blocks.
        updating = false;
        if (tftpSocket != null) {
            tftpSocket.close();
        }
        if (callback != null) {
            callback.onError(errMsg);
        }

        // Re-enables the channel that startUpdate disabled before sending the update command; this
        // runs after the error callback has been delivered.
        if (channel != null) {
            channel.setEnabled(true);
        }

        // Restarts the LAN scanning that startUpdate stopped; onSuccess does the same, so scanning
        // resumes on either outcome.
        DeviceScanner.getInstance().startScan();
    }

    void onSuccess(Bundle bundle) {
        updating = false;

        if (callback != null) {
            callback.onComplete(bundle);
        }

        DeviceScanner.getInstance().startScan();
    }

    /**
     * Sends the reboot command over the open channel and returns true once it is queued; the
     * outcome arrives later through onSuccess or onFailure. With retry true, a -104 or -102 error
     * restarts the whole chain through rebootDevice instead of failing. Any other error, or a
     * failed retry, goes to onFailure.
     */
    boolean rebootWithRetry(final boolean retry) {
        Logger.logDebug(TAG, "rebootDevice retry:" + retry);
        if (channel == null) {
            callback.onError(null);
            return false;
        }

        new EmptyRequest();

        String sn = channel.sn;
        short deviceType = 0x0082;
        short function = (short) 0x8082;
        int sequence = Packet.nextSequence();
        byte[] emptyByte = new byte[1];
        emptyByte[0] = 0;
        // The payload is a single zero byte, and the packet is encrypted before transport.
        DatagramParams params = new DatagramParams(sn, deviceType, function, sequence, emptyByte, 10000);
        params.enableEncryption();

        requestSender.transport(channel, params, new ReflectiveParser<>(BooleanResponse.class), new ResultCallback<BooleanResponse>() {
            @Override
            protected void handle(TransportResult<BooleanResponse> transportResult) {
                BooleanResponse response = transportResult.getResult();
                if (response.success) {
                    onSuccess(null);
                } else {
                    onFailure(new MSmartErrorMessage(REBOOT_WIFI_FIRMWARE_FAILED));
                }
            }

            @Override
            protected void onError(int errCode, String errMessage) {
                Logger.logError(TAG, "rebootDevice onResponseFailure retry:" + retry + "errCode:" + errCode + " errMessage:" + errMessage);
                // Only the first attempt retries. rebootDevice leads to message 7, which calls
                // this method with retry false, so a second -104 or -102 ends in onFailure.
                if (retry && (-104 == errCode || -102 == errCode)) {
                    rebootDevice();
                } else {
                    onFailure(new MSmartErrorMessage(errCode, errMessage, null));
                }
            }
        });

        return true;
    }

    /**
     * Restarts from step 1 with stage 3, so the Wi-Fi link and the device channel are rebuilt
     * before message 7 sends the reboot command again.
     */
    void rebootDevice() {
        Logger.logDebug(TAG, "rebootDevice");
        stage = 3;
        handler.sendEmptyMessage(1);
    }

    /**
     * Status 1 passes the progress value to callback.onStepChanged with a first argument of 100.
     * Statuses 2 to 4 are only logged and do not end the flow; the update command's own response
     * decides the outcome.
     */
    void onTftpStatus(int status, int data) {
        switch (status) {
            case 1:
                if (null != callback) {
                    callback.onStepChanged(100, data, null);
                }
                break;
            case 2:
                Logger.logInfo("STATUS_BAD_MODE");
                break;
            case 3:
                Logger.logInfo("STATUS_FILE_NOT_FIND");
                break;
            case 4:
                Logger.logInfo("STATUS_SEND_OUTTIME");
                break;
        }
    }

    /**
     * Looks for an access point whose SSID equals ssid. A scan error still moves on to findDevice
     * (message 3), skipping the access point connection, while a match moves on to connectAp
     * (message 2) with the ScanResult.
     */
    void scanAp() {
        Logger.logDebug(TAG, "scanAP");

        WifiScanTask.ScanResultFilter filter = new WifiScanTask.ScanResultFilter() {
            @Override
            public boolean matches(ScanResult scanResult) {
                return ssid.equalsIgnoreCase(scanResult.SSID);
            }
        };

        MSmartDataCallback<ScanResult> callback = new MSmartDataCallback<ScanResult>() {
            @Override
            public void onError(MSmartErrorMessage errMsg) {
                Logger.logDebug(TAG, "onError :" + errMsg.getErrorMessage());
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onComplete(ScanResult scanResult) {
                Logger.logDebug(TAG, "onComplete :" + scanResult);
                final Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = scanResult;
                handler.sendMessage(msg);
            }
        };
        WifiScanTask wifiScanTask = new WifiScanTask(context, filter, callback);
        ThreadPools.getCachedExecutor().execute(wifiScanTask);
    }

    /**
     * forceConnect is false, so if the phone is already on this SSID the task completes at once.
     * Success moves on to findDevice, and failure ends the flow through onFailure.
     */
    void connectAp(ScanResult scanResult) {
        Logger.logDebug(TAG, "connectAp");
        Bundle extras = new Bundle();
        extras.putString("password", "12345678");
        WifiConnectTask wifiConnectTask = new WifiConnectTask(context, scanResult, extras);
        wifiConnectTask.forceConnect = false;
        wifiConnectTask.callback = new MSmartCallback() {
            @Override
            public void onComplete() {
                Logger.logInfo(TAG, "Connect ap success");
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onError(MSmartErrorMessage errMsg) {
                Logger.logInfo(TAG, "Connect ap failed");
                onFailure(errMsg);
            }
        };
        ThreadPools.getCachedExecutor().execute(wifiConnectTask);
    }

    /**
     * Scans the LAN for a device whose reported ssid matches ssid. The first match fills
     * routerDevice and deviceInfo, reusing an existing deviceInfo object, and posts message 4. A
     * scan error ends the flow.
     */
    void findDevice() {
        Logger.logDebug(TAG, "findDevice");
        LanScanner lanScanner = new LanScanner(new LanScanner.DeviceFilter() {
            @Override
            public boolean accept(DeviceScanResult deviceScanResult) {
                return deviceScanResult.ssid.equalsIgnoreCase(ssid);
            }
        }, 10 * 1000);
        lanScanner.callback = new MSmartDataCallback<DeviceScanResult>() {
            @Override
            public void onError(MSmartErrorMessage errMsg) {
                Logger.logInfo(TAG, "Find device in router error" + ", errMsg:" + errMsg);
                onFailure(errMsg);
            }

            @Override
            public void onComplete(DeviceScanResult deviceScanResult) {
                Logger.logInfo(TAG, "Find device in router success!");
                routerDevice = deviceScanResult;
                if (deviceInfo == null) {
                    deviceInfo = new Device();
                }
                deviceInfo.deviceSN = deviceScanResult.sn;
                deviceInfo.deviceID = deviceScanResult.deviceId;
                deviceInfo.setDeviceType(HexUtils.convert(deviceScanResult.type));
                deviceInfo.deviceSubtype = HexUtils.convert(HexUtils.convert(deviceScanResult.subType));
                handler.sendEmptyMessage(4);
            }
        };
        ThreadPools.getCachedExecutor().execute(lanScanner);

    }

    /**
     * Needs deviceInfo set by findDevice. It reuses a cached channel found first by serial number,
     * then by device id, and creates a new one only if both lookups return null.
     */
    void connectDevice() {

        Logger.logDebug(TAG, "connectDevice");
        DeviceChannel connection = DeviceCache.getInstance().getConnectionBySn(deviceInfo.deviceSN);
        if (connection == null) {
            connection = DeviceCache.getInstance().getConnectionById(deviceInfo.deviceID);
        }

        if (connection == null) {
            connection = new DeviceChannel(deviceInfo.deviceSN, deviceInfo.deviceID);
        }

        DeviceChannel.ConnectionListener connectListener = new DeviceChannel.ConnectionListener() {

            @Override
            public void onConnected(DeviceChannel channel) {
                Logger.logInfo(TAG, "Connect device success!");
                FirmwareUpdater.this.channel = channel;
                // The listener removes itself on connect and on error, so repeated runs do not
                // pile listeners onto a reused cached channel.
                FirmwareUpdater.this.channel.removeConnectionListener(this);
                if (stage == 1) {
                    handler.sendEmptyMessage(5);
                } else if (stage == 2) {
                    handler.sendEmptyMessage(6);
                } else if (stage == 3) {
                    handler.sendEmptyMessage(7);
                }
            }

            @Override
            public void onConnectError(DeviceChannel channel, int errorCode) {
                Logger.logInfo(TAG, "Connect device onConnectFailed!");
                channel.removeConnectionListener(this);
                onFailure(new MSmartErrorMessage(8704, "Connect device failed", null));
            }

            @Override
            public void onDisconnected(DeviceChannel channel) {
                Logger.logInfo(TAG, "Connect device onDisconnected!");
                // Clearing the field makes a later getDeviceVer, startUpdate or rebootWithRetry
                // see a null channel and stop.
                FirmwareUpdater.this.channel = null;
            }
        };

        // An already connected channel goes straight to the stage step, and routerDevice is not
        // used; otherwise the stage step waits for onConnected.
        if (connection.isConnected()) {
            channel = connection;
            if (stage == 1) {
                handler.sendEmptyMessage(5);
            } else if (stage == 2) {
                handler.sendEmptyMessage(6);
            } else if (stage == 3) {
                handler.sendEmptyMessage(7);
            }
        } else {
            connection.addConnectionListener(connectListener);
            connection.connect(routerDevice.ip, routerDevice.port);
        }
    }

    /**
     * Reads the device's version and ends the flow with onSuccess, passing a Bundle under the keys
     * function_code, version, week, year and hardware. Every transport error becomes an error with
     * code 8704 and a message that depends on the transport code.
     */
    void getDeviceVer() {
        Logger.logDebug(TAG, "getDeviceVer");

        if (channel == null) {
            callback.onError(new MSmartErrorMessage(8704, "Get device OTA version failed as channel is null", null));
            return;
        }

        final ByteRequest byteRequest = new ByteRequest();

        String sn = channel.sn;
        short deviceType = 0x0087;
        short function = (short) 0x8087;
        int sequence = Packet.nextSequence();

        DatagramParams params = new DatagramParams(sn, deviceType, function, sequence, byteRequest.toBytes());
        params.enableEncryption();

        requestSender.transport(channel, params, new ReflectiveParser<>(VersionInfo.class), new ResultCallback<VersionInfo>() {
            @Override
            protected void handle(TransportResult<VersionInfo> transportResult) {
                VersionInfo versionInfo = transportResult.getResult();
                Logger.logDebug(TAG, "getDeviceVer getResult" + versionInfo.toString());
                Bundle stepData = new Bundle();
                stepData.putByte("function_code", versionInfo.functionCode);
                stepData.putByte("version", versionInfo.version);
                stepData.putByte("week", versionInfo.week);
                stepData.putByte("year", versionInfo.year);
                stepData.putShort("hardware", versionInfo.hardwareAndProtocol);
                onSuccess(stepData);
            }

            @Override
            protected void onError(int errCode, String errMessage) {
                Logger.logDebug(TAG, "getDeviceVer onResponseFailure errCode:" + errCode + " errMessage:" + errMessage);
                // The log texts tie -102 to a timeout, -103 to an unreadable response, -100 to an
                // interruption and -104 to a socket disconnect; any other code gets the generic
                // message.
                if (-102 == errCode) {
                    Logger.logDebug("Get device OTA version timeout");
                    MSmartErrorMessage message = new MSmartErrorMessage(8704, "Get device OTA version timeout", null);
                    onFailure(message);
                } else if (-103 == errCode) {
                    Logger.logDebug("Get device OTA version failed as can not resolve response");
                    MSmartErrorMessage message = new MSmartErrorMessage(8704, "Get device OTA version failed as can not resolve response", null);
                    onFailure(message);
                } else if (-100 == errCode) {
                    Logger.logDebug("Get device OTA version failed as interrupted");
                    MSmartErrorMessage message = new MSmartErrorMessage(8704, "Get device OTA version failed as interrupted", null);
                    onFailure(message);
                } else if (-104 == errCode) {
                    Logger.logDebug("Get device OTA version failed as socket disconnected!");
                    MSmartErrorMessage message = new MSmartErrorMessage(8704, "Get device OTA version failed as socket disconnected", null);
                    onFailure(message);

                } else {
                    Logger.logDebug("Get device OTA version failed!");
                    MSmartErrorMessage message = new MSmartErrorMessage(8704, "Get device OTA version failed", null);
                    onFailure(message);
                }
            }
        });
    }

    /**
     * Starts the update in this order: it opens the TFTP server thread, stops LAN scanning,
     * disables the channel, then sends the update command. A response code of 0 leads to success
     * or a reboot depending on rebootAfterUpdate; other codes and transport errors go to
     * onFailure.
     */
    void startUpdate() {
        Logger.logDebug(TAG, "startUpdate");

        if (channel == null) {
            callback.onError(null);
            return;
        }

        // Started before the command is sent, so the listener on port 6999 can already be opening
        // when the device makes its TFTP read request.
        createTftpThread();

        DeviceScanner.getInstance().stopScan();

        TypedRequest request = new TypedRequest();

        String sn = channel.sn;
        short deviceType = 0x0088;
        short function = (short) 0x8088;
        int sequence = Packet.nextSequence();

        // type byte, followed by the value as big-endian int when it is non-zero
        byte[] payload;
        // For example, type 1 with sequence 0x01020304 gives {1, 0x01, 0x02, 0x03, 0x04}, with the
        // high byte first. A sequence of 0 gives the one-byte payload {1}.
        if (request.sequence == 0) {
            payload = new byte[1];
            payload[0] = request.type;
        } else {
            payload = new byte[5];
            payload[0] = request.type;
            payload[4] = (byte) (request.sequence & 0xff);
            payload[3] = (byte) (request.sequence >> 8 & 0xff);
            payload[2] = (byte) (request.sequence >> 16 & 0xff);
            payload[1] = (byte) (request.sequence >> 24 & 0xff);
        }

        DatagramParams params = new DatagramParams(sn, deviceType, function, sequence, payload, 3 * 60 * 1000);
        params.enableEncryption();

        // Kept disabled while the transfer runs; only onFailure enables it again.
        channel.setEnabled(false);
        requestSender.transport(channel, params, new ReflectiveParser<>(CommandResponse.class), new ResultCallback<CommandResponse>() {
            @Override
            protected void handle(TransportResult<CommandResponse> transportResult) {
                Logger.logDebug(TAG, "startUpdate getResult:" + transportResult.getResult().code + "    reboot: " + rebootAfterUpdate);

                MSmartErrorMessage msg = null;
                // Codes 100 to 108 map to specific OTA errors. A code outside this list leaves msg
                // null, so onFailure passes null to callback.onError.
                if (CommandResponse.CODE_0 == transportResult.getResult().code) {
                    if (rebootAfterUpdate) {
                        rebootWithRetry(true);
                        return;
                    } else {
                        onSuccess(null);
                        return;
                    }
                } else if (CommandResponse.CODE_100 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_UNKNOWN_MESSAGE);
                } else if (CommandResponse.CODE_101 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_NOT_FIND_FILE);
                } else if (CommandResponse.CODE_102 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_DOWNLOAD_ERROR);
                } else if (CommandResponse.CODE_103 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_FILE_CHECKSUM_ERROR);
                } else if (CommandResponse.CODE_104 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_TFTP_TIME_OUI);
                } else if (CommandResponse.CODE_105 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_BAD_FILE_NAME);
                } else if (CommandResponse.CODE_106 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_NONSUPPORT_PROTOCOL);
                } else if (CommandResponse.CODE_107 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_INVALID_PARTITION);
                } else if (CommandResponse.CODE_108 == transportResult.getResult().code) {
                    msg = new MSmartErrorMessage(OTA_IMAGE_HDR_ERROR);
                }

                onFailure(msg);
            }

            @Override
            protected void onError(int errCode, String errMessage) {
                Logger.logDebug(TAG, "startUpdate onResponseFailure errCode:" + errCode + " errMessage:" + errMessage);
                onFailure(new MSmartErrorMessage(errCode, errMessage, null));
            }
        });
    }

    /**
     * Serves exactly one TFTP request on a background thread: it listens on UDP port 6999, reads
     * the first packet, and answers from a fresh socket on an ephemeral port, as TFTP transfers
     * do. Read requests are served from filePath through TftpSender, and write requests are saved
     * through TftpReceiver. The listening socket is closed once that single request has been
     * handled.
     */
    private void createTftpThread() {
        Logger.logDebug(TAG, "createTftpThread");
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket ds = null;
                try {
                    ds = tftpSocket = new DatagramSocket(6999); // 系统固定6999
                    // If onFailure has already run, the new socket is closed at once, so the
                    // receive below throws and the thread ends through the outer catch; this keeps
                    // port 6999 from staying bound.
                    if (!updating) {
                        // the update failed before this socket was open
                        ds.close();
                    }
                    // 516 bytes fits a TFTP packet: a 4-byte header plus a 512-byte data block.
                    byte[] receivebuffer = new byte[516];

                    DatagramPacket requestPacket = new DatagramPacket(receivebuffer, receivebuffer.length);
                    ds.receive(requestPacket);

                    requestPacket.getData();

                    ProtocolPacket tftp = new ProtocolPacket(requestPacket, filePath,
                            new ProtocolPacket.Listener() {
                                @Override
                                public void onResult(int status, int data) {
                                    Logger.logInfo(TAG, "onTftpStatus status:" + status + " data:" + data);
                                    onTftpStatus(status, data);
                                }
                            });

                    Logger.logError(ProtocolPacket.TAG, "\u56fa\u4ef6\u5347\u7ea7\u8fc7\u7a0b\u4e2d:...");
                    int port = tftp.packet.getPort();
                    InetAddress address = tftp.packet.getAddress();
                    try {
                        // Replies and the transfer itself go out from this socket, not from the
                        // listening one.
                        DatagramSocket sendSocket = new DatagramSocket();
                        byte[] requestData = tftp.packet.getData();
                        String fileName = ProtocolPacket.readFileName(requestData);
                        // The requested name is resolved against rootPath when one is set; with no
                        // rootPath it stays relative to the process working directory.
                        if (tftp.rootPath != null && !tftp.rootPath.isEmpty()) {
                            fileName = tftp.rootPath + "/" + fileName;
                        }
                        Logger.logInfo(ProtocolPacket.TAG, "receive tftp client request: " + fileName);
                        // Checks run in this order: the mode must be octet, then the resolved path
                        // must stay under the root, and only then is the opcode (1 for read, 2 for
                        // write) examined. Each rejection sends a TFTP error packet back to the
                        // requester.
                        if (!ProtocolPacket.readMode(requestData).equals("octet")) {
                            byte[] errorPacket = ProtocolPacket.buildErrorPacket(0, "Mode other than octet.");
                            sendSocket.send(new DatagramPacket(errorPacket, 516, address, port));
                            Logger.logError(ProtocolPacket.TAG, "wrong mode,must be octet mode");
                            tftp.notifyError(2);
                        } else if (!isInsideRoot(tftp.rootPath, fileName)) {
                            byte[] errorPacket = ProtocolPacket.buildErrorPacket(2, "Access violation.");
                            sendSocket.send(new DatagramPacket(errorPacket, 516, address, port));
                            Logger.logError(ProtocolPacket.TAG, "File outside of root path: " + fileName);
                            tftp.notifyError(3);
                        } else if (requestData[0] == 0 && requestData[1] == 1) {
                            // read request
                            Logger.logError(ProtocolPacket.TAG, "receive a read requeset");
                            // A missing file gets TFTP error 1 and status 3 through the listener;
                            // otherwise TftpSender streams the file to the requester's address and
                            // port.
                            try {
                                if (!new File(fileName).exists()) {
                                    byte[] errorPacket = ProtocolPacket.buildErrorPacket(1, "File not found.");
                                    sendSocket.send(new DatagramPacket(errorPacket, 516, address, port));
                                    Logger.logError(ProtocolPacket.TAG, "File not found for " + fileName);
                                    tftp.notifyError(3);
                                } else {
                                    Logger.logError(ProtocolPacket.TAG,
                                            "\u56fa\u4ef6\u5347\u7ea7\u8fc7\u7a0b\u4e2d:TftpSender... ip&port:" + address + ":" + port + " " + fileName);
                                    new TftpSender(tftp.listener, address, port, fileName, sendSocket).send();
                                }
                            } catch (Exception e) {
                                Logger.logError(ProtocolPacket.TAG, Log.getStackTraceString(e));
                            }
                        } else if (requestData[0] == 0 && requestData[1] == 2) {
                            // write request
                            if (new File(fileName).exists()) {
                                byte[] errorPacket = ProtocolPacket.buildErrorPacket(6, "File already exists.");
                                sendSocket.send(new DatagramPacket(errorPacket, 516, tftp.packet.getAddress(), tftp.packet.getPort()));
                                Logger.logError(ProtocolPacket.TAG, "File alread exists :  " + fileName);
                            } else {
                                DataOutputStream stream = new DataOutputStream(new FileOutputStream(fileName));
                                // An ACK (opcode 4) for block 0 tells the client to start sending
                                // data block 1.
                                byte[] ack = {0, 4, 0, 0};
                                Logger.logError(ProtocolPacket.TAG,
                                        "\u56fa\u4ef6\u5347\u7ea7\u8fc7\u7a0b\u4e2d:TftpReceiver...4 ip&port:" + address + ":" + port);
                                tftp.response = new DatagramPacket(ack, 4, address, port);
                                sendSocket.send(tftp.response);
                                new TftpReceiver(address, port, stream, sendSocket).receive();
                            }
                        } else {
                            byte[] errorPacket = ProtocolPacket.buildErrorPacket(0, "First packet must be RRQ or WRQ.");
                            sendSocket.send(new DatagramPacket(errorPacket, 516, address, port));
                            Logger.logError(ProtocolPacket.TAG, "First packet must be RRQ or WRQ.");
                        }
                        sendSocket.close();
                    } catch (Exception e) {
                        Logger.logError(ProtocolPacket.TAG, Log.getStackTraceString(e));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including the early close above; closing an already
                    // closed DatagramSocket has no effect.
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }, "TftpServerThread").start();
    }

    /**
     * Canonicalises both paths and checks for a prefix that ends in a separator. For example, root
     * /data/fw accepts /data/fw/a.bin but rejects /data/fw/../x.bin, which canonicalises to
     * /data/x.bin, and also /data/fw2/a.bin. An empty or null root is treated as the working
     * directory.
     */
    private static boolean isInsideRoot(String rootPath, String fileName) throws IOException {
        File base = new File(rootPath == null || rootPath.isEmpty() ? "." : rootPath).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return new File(fileName).getCanonicalFile().getPath().startsWith(prefix);
    }

    /**
     * Turns message codes into step calls; codes 2 to 7 are posted by the success callback of the
     * step before, and code 1 by rebootDevice.
     */
    final class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    scanAp();
                    break;
                case 2:
                    connectAp((ScanResult) message.obj);
                    break;
                case 3:
                    findDevice();
                    break;
                case 4:
                    connectDevice();
                    break;
                case 5:
                    getDeviceVer();
                    break;
                case 6:
                    startUpdate();
                    break;
                case 7:
                    rebootWithRetry(false);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which the plain
            // Handler built here leaves empty.
            return false;
        }
    }
}
