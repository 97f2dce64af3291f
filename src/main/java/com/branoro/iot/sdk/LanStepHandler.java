/*
 * Runs each provisioning step when its message arrives on the main looper. Each what-1 message
 * carries a ConfigStep that becomes currentStep, is announced, and is dispatched by its kind. The
 * work is then done asynchronously: by a scanner on the default executor, a DeviceChannel connect,
 * a transport request answered by WriteDeviceIdCallback or LanDeviceInfoCallback, or a bind event
 * on the single-thread executor. Each completion checks that state is RUNNING and queues the next
 * ConfigStep with its index plus one. Scan and connect retry through retryStep; write ID and basic
 * info decrement retryCount and call sendStep, which reconnects first.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

final class LanStepHandler implements Handler.Callback {

    /**
     * Shared run state; every step reads and writes its fields.
     */
    final LanDeviceConfigurator configurator;

    LanStepHandler(final LanDeviceConfigurator configurator) {
        this.configurator = configurator;
    }

    /**
     * Returns true for every message, so the Handler does nothing more with it. Messages that
     * arrive when the run is not RUNNING, or that carry another what, are dropped.
     */
    @Override
    public final boolean handleMessage(final Message msg) {
        if (DeviceConfigurator.ConfigState.RUNNING == this.configurator.state
                && 1 == msg.what) {
            final LanDeviceConfigurator.ConfigStep step = (LanDeviceConfigurator.ConfigStep) msg.obj;
            // Set before notifying so the step bundle, and the callbacks that compute the next
            // index from currentStep, see this step.
            this.configurator.currentStep = step;
            this.configurator.notifyStepChanged(configurator.currentStep);

            switch (this.configurator.currentStep.step) {
                case FIND_DEVICE_IN_ROUTER: {
                    // The filter accepts a scan result whose SSID matches the run's SSID, ignoring
                    // case.
                    LanScanner scanner = new LanScanner(new LanScanner.DeviceFilter() {
                        @Override
                        public boolean accept(DeviceScanResult result) {
                            return result.ssid
                                    .equalsIgnoreCase(configurator.deviceInfo.deviceSSID);
                        }
                    }, 5000);

                    scanner.callback = new MSmartDataCallback() {
                        @Override
                        public final void onError(MSmartErrorMessage errorInfo) {
                            // Scan callbacks may run after a cancel or a failure, so each rechecks
                            // state.
                            if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                // 处理默认重试
                                if (configurator.retryStep(configurator.currentStep)) {
                                    Logger.logWarn("Find device in router failed,retry it!");
                                    return;
                                }

                                // Step 1 is queued with retryCount 0, so retryStep returned false
                                // on the first failure.
                                MSmartErrorMessage error = DeviceConfigurator.createErrorMessageFromCode(SmartErrorCodes.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT,
                                        "Find device in router timeout!");
                                configurator.reportError(error);
                            }
                        }

                        @Override
                        public final void onComplete(Object object) {
                            final DeviceScanResult result =
                                    (DeviceScanResult) object;
                            if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                // Scan values replace the caller's SSID, ID and SN; the basic-info
                                // reply may later change the type and subtype set here.
                                configurator.foundDevice = result;
                                configurator.deviceInfo.deviceID = result.deviceId;
                                configurator.deviceInfo.deviceSSID = result.ssid;
                                configurator.deviceInfo.deviceSN = result.sn;
                                configurator.deviceInfo.deviceProtocolVersion = result.protocolVersion;
                                configurator.deviceInfo.setDeviceType(HexUtils.toHexString(result.type));
                                configurator.deviceInfo.deviceSubtype = Short.toString(result.subType);
                                Logger.logInfo("Find device in router success");

                                // 执行后续步骤
                                LanDeviceConfigurator.ConfigStep nextStep = configurator.new ConfigStep(1 + configurator.currentStep.index, 0, MSmartDeviceConfigStep.CONNECT_DEVICE);
                                // Connect gets retryCount 0, so retryStep does not retry a failed
                                // connect.
                                configurator.handler.sendMessage(nextStep.toMessage());
                            }
                        }
                    };

                    // 开始任务
                    ThreadPools.getDefaultExecutor().execute(scanner);
                }
                break;

                case CONNECT_DEVICE: {
                    // Each run of this step makes a new channel, addressed by the scanned SN and
                    // ID.
                    final DeviceChannel channel = new DeviceChannel(configurator.deviceInfo.deviceSN, configurator.deviceInfo.deviceID);
                    channel.addConnectionListener(new DeviceChannel.ConnectionListener() {
                        @Override
                        public final void onConnected(DeviceChannel deviceChannel) {
                            if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                Logger.logInfo("Connect device success!");
                                // The listener is removed so that later connects of this channel,
                                // made by sendStep, do not run this step's logic again.
                                configurator.socket = deviceChannel;
                                configurator.socket.removeConnectionListener(this);

                                // 执行后续步骤
                                LanDeviceConfigurator.ConfigStep nextStep = configurator.new ConfigStep(1 + configurator.currentStep.index, 2, MSmartDeviceConfigStep.WRITE_DEVICE_ID);
                                // Write ID gets 2 retries, shared by its disconnected branch and
                                // WriteDeviceIdCallback.
                                configurator.handler.sendMessage(nextStep.toMessage());
                            } else {
                                // The run ended while connecting: nothing keeps this channel.
                                deviceChannel.removeConnectionListener(this);
                                deviceChannel.disconnect();
                            }
                        }

                        @Override
                        public final void onConnectError(DeviceChannel deviceChannel, int error) {
                            if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                // Removed before any retry, since rerunning CONNECT_DEVICE builds
                                // a new channel with its own listener.
                                deviceChannel.removeConnectionListener(this);

                                // 处理默认重试
                                if (configurator.retryStep(configurator.currentStep)) {
                                    Logger.logWarn("Connect device failed,retry it!");
                                    return;
                                }

                                // Error -2 gets its own subcode; every other code gets the generic
                                // connect failure.
                                if (-2 == error) {
                                    Logger.logError("Connect device exception!");
                                    MSmartErrorMessage errorInfo = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_CONNECT_DEVICE_FAILED
                                            , SmartErrorCodes.CODE_CONNECT_DEVICE_EXCEPTION,
                                            "Device connect exception!");
                                    configurator.reportError(errorInfo);
                                } else {
                                    Logger.logError("Connect device failed!");
                                    MSmartErrorMessage errorInfo = DeviceConfigurator.createErrorMessageFromCode(SmartErrorCodes.CODE_CONNECT_DEVICE_FAILED,
                                            "Device connect failed!");
                                    configurator.reportError(errorInfo);
                                }
                            }
                        }

                        @Override
                        public final void onDisconnected(DeviceChannel deviceChannel) {
                            // Do nothing
                        }
                    });
                    // foundDevice was set by the scan step, which queues this one.
                    channel.connect(configurator.foundDevice.ip, configurator.foundDevice.port);
                }
                break;

                case WRITE_DEVICE_ID: {
                    // 新设备需要写ID
                    String deviceId = DeviceUtils.buildMacId(null, null);
                    // The ID is written only when the current ID equals buildMacId(null, null) or
                    // is "0". Any other ID skips straight to basic info, which still takes the
                    // next index. For example, ID "0" fails the second test and falls through to
                    // the write.
                    if (!deviceId.equals(configurator.deviceInfo.deviceID)
                            && !configurator.deviceInfo.deviceID.equals("0")) {
                        Logger.logInfo("No need to write device: " + configurator.deviceInfo.deviceID);
                        LanDeviceConfigurator.ConfigStep nextStep = configurator.new ConfigStep(1 + configurator.currentStep.index, 2, MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
                        configurator.handler.sendMessage(nextStep.toMessage());
                        // Leaves the switch, so no write is attempted.
                        break;
                    }

                    // 写ID
                    if (configurator.socket != null && configurator.socket.isConnected()) {
                        // 写入设备ID
                        DeviceInfoRequest req = new DeviceInfoRequest(configurator.deviceInfo.deviceSN, DeviceUtils.buildMacId(configurator.deviceInfo.deviceSN, configurator.deviceInfo.deviceType));
                        // Addressed by the channel's sn, with a fresh sequence number from Packet.
                        DatagramParams params = new DatagramParams(configurator.socket.sn, (short) 0x0043, (short) 0x8043, Packet.nextSequence(), req.toBytes());
                        params.enableEncryption();

                        // 发送请求，接收结果
                        configurator.requestSender.transport(configurator.socket, params, new ReflectiveParser<>(StringResponse.class), new WriteDeviceIdCallback(LanStepHandler.this));
                    } else {
                        // 检测是否有重试次数
                        LanDeviceConfigurator.ConfigStep currentStep = configurator.currentStep;
                        // With the socket down, one retry is spent and sendStep reconnects to the
                        // scanned address before queuing this same step again. With 2 retries, the
                        // third pass without a socket reports the error.
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            sendStep(currentStep);
                            Logger.logError("Write device id failed as socket disconnect,retry connect it!");
                            break;
                        }

                        Logger.logError("Write device id failed as socket disconnected!");
                        MSmartErrorMessage error = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                                SmartErrorCodes.CODE_WRITE_ID_DEVICE_DISCONNECT,
                                "Device disconnected");
                        configurator.reportError(error);
                    }
                }
                break;

                case GET_DEVICE_BASIC_INFO:
                    // Same structure as the ID write: send if connected, otherwise spend a retry
                    // on reconnecting.
                    if (configurator.socket != null && configurator.socket.isConnected()) {
                        // 获取设备信息
                        ControlMessage frame = new ControlMessage(configurator.foundDevice.type,
                                MessageFrame.randomByte(), new byte[19]);
                        // The frame uses the scanned type, not deviceInfo's type. It is addressed
                        // by the socket's sn, which a successful ID write has already updated.
                        // LanDeviceInfoCallback handles the reply.
                        DatagramParams params = new DatagramParams(configurator.socket.sn, (short) 0x0020, (short) 0x8020, Packet.nextSequence(), frame.toBytes());
                        params.enableEncryption();
                        configurator.requestSender.transport(configurator.socket, params, new ReflectiveParser<>(ParamResponse.class),
                                new LanDeviceInfoCallback(this));
                    } else {
                        // 检测是否有重试次数
                        LanDeviceConfigurator.ConfigStep currentStep = configurator.currentStep;
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            sendStep(currentStep);
                            Logger.logWarn("Get device a0 info failed as socket disconnected,retry it!");
                            break;
                        }

                        Logger.logError("Get device a0 info failed as socket disconnected!");
                        MSmartErrorMessage error = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_GET_A0_FAILED,
                                SmartErrorCodes.CODE_GET_A0_DEVICE_DISCONNECT,
                                "Device disconnected");
                        configurator.reportError(error);
                    }
                    break;

                case ACTIVE_DEVICE:
                    // Runs on the single-thread executor, because interceptEvent returns its
                    // result synchronously; this keeps that wait off the main looper.
                    ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                // The bind event carries deviceInfo and, only when it is
                                // non-empty, familyID.
                                MSmartEvent event = new MSmartEvent(16386, "Bind Device");
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("device", configurator.deviceInfo);
                                if (!TextUtils.isEmpty(configurator.config.familyId)) {
                                    bundle.putString("familyID", configurator.config.familyId);
                                }
                                event.setExtraData(bundle);

                                // 执行事件
                                MSmartErrorMessage error = EventDispatcher.getInstance().interceptEvent(event);
                                // Rechecked because the run may have been cancelled or may have
                                // failed while the event was handled.
                                if (DeviceConfigurator.ConfigState.RUNNING == configurator.state) {
                                    // A null result or error code 0 counts as success; a "device"
                                    // entry in its extras supplies the final device ID before
                                    // completion.
                                    if (error == null || error.getErrorCode() == 0) {
                                        // 配网成功
                                        Bundle extraInfo = error != null ? error.getExtras() : null;
                                        if (extraInfo != null && extraInfo.containsKey("device")) {
                                            Device device = (Device) extraInfo.getSerializable("device");
                                            if (device != null) {
                                                configurator.deviceInfo.deviceID = device.deviceID;
                                            }
                                        }
                                        configurator.reportComplete();
                                    } else {
                                        configurator.reportError(error);
                                    }
                                }
                            }
                        }
                    });
                    break;
            }
        }
        return true;
    }

    /**
     * Requeues step, reconnecting first when needed. If the socket is connected, the step is
     * queued at once. Otherwise a one-shot listener on the existing socket queues it after the
     * connect to the scanned ip and port, whether the connect succeeds or fails. The step's own
     * handling then finds the socket up or down and spends its retryCount. The listener does not
     * check state, because handleMessage drops the message if the run has ended.
     */
    final void sendStep(final LanDeviceConfigurator.ConfigStep step) {
        if (this.configurator.socket != null && this.configurator.socket.isConnected()) {
            // 省略掉连接环节
            this.configurator.handler.sendMessage(step.toMessage());
        } else {
            // 重试
            DeviceChannel.ConnectionListener listener = new DeviceChannel.ConnectionListener() {
                @Override
                public void onConnected(DeviceChannel deviceChannel) {
                    configurator.socket = deviceChannel;
                    configurator.socket.removeConnectionListener(this);
                    configurator.handler.sendMessage(step.toMessage());
                }

                @Override
                public void onConnectError(DeviceChannel deviceChannel, int errorCode) {
                    deviceChannel.removeConnectionListener(this);
                    // Queued even on failure so that the step's disconnected branch decides
                    // between retrying and reporting.
                    configurator.handler.sendMessage(step.toMessage());
                }

                @Override
                public void onDisconnected(DeviceChannel deviceChannel) {
                }
            };
            this.configurator.socket.addConnectionListener(listener);
            this.configurator.socket.connect(this.configurator.foundDevice.ip, this.configurator.foundDevice.port);
        }
    }
}
