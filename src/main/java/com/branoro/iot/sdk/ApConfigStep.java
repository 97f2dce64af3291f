/*
 * Runs AP provisioning as a state machine: every step after Wi-Fi is switched on arrives as a
 * StepMessage through handler, and the result callback of each step queues the next with an index
 * one higher. Everything shares the run's fields, such as state, socket, currentStep and checker,
 * and every callback checks that state is still RUNNING before it acts, so a cancel or a failure
 * quietly stops later work. Failures go through reportError, which either ends the run or, when a
 * Checker recovery is set up, leaves it WAITING until the network comes back or the recovery gives
 * up. The session records each step start and completion for the config report.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 设备AP配网: the phone joins the appliance's own access point, finds the appliance there and
 * hands it the router's SSID and password, goes back to the router, finds the appliance in the
 * router's LAN (through the cloud for the third generation) and activates it in the family.
 * <p>
 * Turning Wi-Fi on is step 0; the steps after it are queued (what 1) on handler, bound to the main
 * looper, and run by the stage: ApStage up to FIND_DEVICE_IN_AP, then the NormalStage or
 * ThirdGenStage that FindDeviceInApCallback picks from the appliance's UDP version.
 */
public final class ApConfigStep extends DeviceConfigurator {

    /**
     * Message type of the Wi-Fi configuration write; the reply is type | 0x8000.
     */
    static final short WIFI_CONFIG_REQUEST = (short) 0x0068;

    /**
     * Seconds a recovery waits for the network before the configuration fails.
     */
    static final int RECOVERY_CHECKS = 60;

    /**
     * Bound to the main looper, so step handling and state changes run on that one thread.
     */
    final Handler handler;
    /**
     * Sends the encrypted request frames to the appliance over socket on the default executor.
     */
    final TransportHelper requestSender;

    DeviceApConfigParams config;
    WifiParams wifi;
    /**
     * The step being handled; reportError and connectDevice read its index, and shouldRetry
     * resends it.
     */
    volatile StepMessage currentStep;
    Device device;
    /**
     * Set by the AP scan; its type, ip and port address the appliance for connectDevice and retry.
     */
    DeviceScanResult scanResult;
    /**
     * The appliance's UDP version from the AP scan; 2 is the third generation.
     */
    int configType;
    String deviceVersion;
    /**
     * The TCP channel to the appliance while the phone is on its AP; closeSocket drops it once the
     * Wi-Fi write succeeds and on cancel or failure.
     */
    DeviceChannel socket;
    /**
     * Recreated on every start, so a stage left from an earlier run never handles the new run's
     * steps.
     */
    ApStage apStage;
    /**
     * The recovery the run waits on while WAITING; resume asks it whether the network is ready.
     */
    volatile Checker checker;

    /**
     * Only the state field decides whether a queued step runs; the handler itself is kept for the
     * object's whole life.
     */
    public ApConfigStep() {
        // This mode value goes into every config record and error report built by ReportBuilder.
        this.deviceMode = DeviceConfigManager.ConfigType.AP;
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Step messages that arrive after a cancel, a failure or while waiting are dropped.
                if (ConfigState.RUNNING == state && 1 == msg.what) {
                    // currentStep is set before the step runs, so error reports and retries raised
                    // during it see this step.
                    currentStep = (StepMessage) msg.obj;
                    notifyStepChanged(currentStep);
                    apStage.handle(currentStep);
                }
                return true;
            }
        });
        // The transport helper is kept for the object's whole life and shared by all runs.
        this.requestSender = new TransportHelper(ThreadPools.getDefaultExecutor());
    }

    /**
     * The networks of one run: the appliance's AP, the router and its BSSID.
     */
    static final class WifiParams {
        String apSsid;
        String bssid;
        String routerSsid;
        String routerPassword;
    }

    @Override
    protected boolean startConfig(ContextParams params, MSmartStepDataCallback<Bundle> callback) {
        // A run that is WAITING for recovery counts as running too, so a second start is refused
        // until it ends or is cancelled.
        if (this.state == ConfigState.WAITING || this.state == ConfigState.RUNNING) {
            Logger.logError("Device ap config is running,can not start again!");
            return false;
        }
        Logger.logInfo("Start ap configuration: " + params.toString());
        this.config = (DeviceApConfigParams) params;
        this.dataCallback = callback;
        this.wifi = new WifiParams();
        this.wifi.apSsid = config.deviceSsid;
        this.wifi.bssid = config.routerBssid;
        this.wifi.routerSsid = config.routerSsid;
        this.wifi.routerPassword = config.routerPassword;
        this.device = new Device();
        this.device.deviceSSID = config.deviceSsid;
        this.device.deviceSN = config.extra1;
        // Results of an earlier run are cleared, so configType goes back to 0 and the step count
        // to 10 until a new AP scan sets it.
        this.scanResult = null;
        this.configType = 0;
        this.deviceVersion = null;
        this.checker = null;
        this.apStage = new ApStage();
        // Step 0 with no step name stands for switching Wi-Fi on, which does not go through the
        // handler.
        this.currentStep = new StepMessage(0, 0, null);
        // RUNNING is set before the enabler starts, so its callback, which checks the state, lets
        // the run go on.
        this.state = ConfigState.RUNNING;
        this.session.start();

        WifiEnabler enabler = new WifiEnabler(config.getContext());
        enabler.callback = new EnableWifiCallback(apStage);
        ThreadPools.getCachedExecutor().execute(enabler);
        return true;
    }

    /**
     * Resume: true when the network the waiting recovery needs is there, and the run goes on.
     */
    @Override
    protected boolean checkPrerequisites() {
        // The volatile field is read once, so finish is called on the same recovery whose
        // readiness was checked.
        final Checker waiting = this.checker;
        if (waiting != null && waiting.isNetworkReady()) {
            waiting.finish();
            return true;
        }
        return false;
    }

    @Override
    protected void cancelConfig() {
        Logger.logInfo("Stop ap configuration");
        // IDLE first, so callbacks still in flight do nothing.
        this.state = ConfigState.IDLE;
        this.checker = null;
        this.session.stop();
        this.handler.removeMessages(1);
        closeSocket();
        this.dataCallback = null;
    }

    /**
     * One step of the run carried in a handler message.
     */
    final class StepMessage {
        final int index;
        int retries;
        final MSmartDeviceConfigStep step;

        /**
         * retries counts the resends left; StepMessages are built with 2 for steps that may
         * reconnect, 0 for RECONNECT_ROUTER and 0 for the Wi-Fi step.
         */
        StepMessage(int index, int retries, MSmartDeviceConfigStep step) {
            this.index = index;
            this.retries = retries;
            this.step = step;
        }

        /**
         * A new Message on every call, because a sent Message cannot be queued again.
         */
        Message toMessage() {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = index;
            msg.arg2 = retries;
            msg.obj = this;
            return msg;
        }

        @Override
        public String toString() {
            return "{step: " + index + ", retry: " + retries + ", stepName: " + step + "}";
        }
    }

    /**
     * Runs the steps of one part of the flow.
     */
    abstract class Stage {
        /**
         * Gives stage code the outer instance to pass to the static helpers.
         */
        final ApConfigStep apStep = ApConfigStep.this;

        abstract void handle(StepMessage step);
    }

    /**
     * The phone's part on the appliance's AP: router, AP, and the appliance in the AP.
     */
    final class ApStage extends Stage {
        /**
         * Null until FindDeviceInApCallback sets it, so steps past FIND_DEVICE_IN_AP reach the
         * stage chosen from the appliance's UDP version.
         */
        Stage subStage;

        @Override
        void handle(StepMessage step) {
            switch (step.step) {
                case CONNECT_ROUTER: {
                    Bundle extras = new Bundle();
                    extras.putString("password", wifi.routerPassword);
                    // The router's security is worked out from the capabilities string the caller
                    // passed.
                    WifiConnectTask task = new WifiConnectTask(config.getContext(), wifi.routerSsid,
                            WifiController.securityOf(config.routerSecurityParams), extras);
                    task.callback = new ConnectRouterCallback(this);
                    ThreadPools.getCachedExecutor().execute(task);
                    break;
                }
                case CONNECT_DEVICE_AP: {
                    final ConnectApCallback connectCallback = new ConnectApCallback(this);
                    WifiScanTask scanTask = new WifiScanTask(config.getContext(), new WifiScanTask.ScanResultFilter() {
                        @Override
                        public boolean matches(ScanResult scanResult) {
                            // Scan SSIDs may come quoted; quotes are stripped and case ignored
                            // before comparing with the AP SSID.
                            return DeviceUtils.stripQuotes(scanResult.SSID).equalsIgnoreCase(wifi.apSsid);
                        }
                    }, new MSmartDataCallback<ScanResult>() {
                        @Override
                        public void onComplete(ScanResult apScanResult) {
                            // The scan may end after a cancel or a failure, so the AP is joined
                            // only if the run is still going.
                            if (ConfigState.RUNNING == state) {
                                Bundle extras = new Bundle();
                                extras.putString("password", config.devicePassword);
                                WifiConnectTask task = new WifiConnectTask(config.getContext(), apScanResult, extras);
                                task.callback = connectCallback;
                                ThreadPools.getCachedExecutor().execute(task);
                            }
                        }

                        @Override
                        public void onError(MSmartErrorMessage errMessage) {
                            // A scan that finds no matching AP fails the same way as a failed
                            // connection to it.
                            connectCallback.onError(errMessage);
                        }
                    });
                    ThreadPools.getCachedExecutor().execute(scanTask);
                    break;
                }
                case FIND_DEVICE_IN_AP: {
                    // Only appliances whose reply names the AP's SSID are accepted, and the scan
                    // stops after 5000 ms.
                    LanScanner scanner = new LanScanner(new LanScanner.DeviceFilter() {
                        @Override
                        public boolean accept(DeviceScanResult result) {
                            return result.ssid != null && result.ssid.equalsIgnoreCase(wifi.apSsid);
                        }
                    }, 5000);
                    scanner.callback = new FindDeviceInApCallback(this);
                    DeviceScanner.getInstance().registerReceiver();
                    ThreadPools.getCachedExecutor().execute(scanner);
                    break;
                }
                default:
                    // Only steps past FIND_DEVICE_IN_AP reach here, once subStage has been chosen.
                    subStage.handle(step);
                    break;
            }
        }
    }

    /**
     * The appliance's part for UDP versions 0 and 1: a0 info, version, Wi-Fi write, then the
     * router's LAN.
     */
    final class NormalStage extends Stage {

        @Override
        void handle(StepMessage step) {
            switch (step.step) {
                case CONNECT_DEVICE:
                    connectDevice(MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
                    break;
                case GET_DEVICE_BASIC_INFO:
                    if (socket != null && socket.isConnected()) {
                        // The request body is 19 zero bytes wrapped in a control message for the
                        // scanned appliance type; reply type 0x8020 is the request type 0x0020
                        // with 0x8000 set, as for the Wi-Fi write.
                        ControlMessage frame = new ControlMessage(scanResult.type, MessageFrame.randomByte(), new byte[19]);
                        DatagramParams params = new DatagramParams(socket.sn, (short) 0x0020, (short) 0x8020, Packet.nextSequence(), frame.toBytes());
                        params.enableEncryption();
                        requestSender.transport(socket, params, new ReflectiveParser<>(ParamResponse.class), new DeviceInfoCallback(this));
                    } else {
                        // The retry is spent here before retry checks it: starting from 2, two
                        // reconnects are tried, and the third disconnected attempt leaves -1 and
                        // fails.
                        step.retries--;
                        retry(step);
                    }
                    break;
                case GET_DEVICE_VERSION: {
                    // The version request follows the same pattern: type 0x0087, reply 0x8087,
                    // encrypted over the open socket.
                    DatagramParams params = new DatagramParams(socket.sn, (short) 0x0087, (short) 0x8087, Packet.nextSequence(), new ByteRequest().toBytes());
                    params.enableEncryption();
                    requestSender.transport(socket, params, new ReflectiveParser<>(VersionInfo.class), new DeviceVersionCallback(this));
                    break;
                }
                case WRITE_WIFI_CONFIGURATION:
                    writeWifiConfig();
                    break;
                case RECONNECT_ROUTER:
                    reconnectRouter(new ReconnectRouterCallback(this));
                    break;
                case FIND_DEVICE_IN_ROUTER: {
                    DeviceScanner.getInstance().registerReceiver();
                    // The appliance is searched for on the router's LAN by serial number, ID and
                    // the run's random code for up to 30 s.
                    DeviceFinder finder = new DeviceFinder(device.deviceSN, device.deviceID, config.randomCodeStr, 30 * 1000);
                    finder.callback = new FindDeviceInRouterCallback(this);
                    ThreadPools.getCachedExecutor().execute(finder);
                    break;
                }
                case ACTIVE_DEVICE:
                    addDevice();
                    break;
                default:
                    break;
            }
        }

        /**
         * Reconnects to the appliance and sends the step again; the step's retries are spent by
         * the caller, and none left fails with 14084.
         */
        void retry(final StepMessage step) {
            if (step.retries < 0) {
                notifyFailure(ApConfigStep.this, createErrorMessage(CODE_GET_A0_FAILED, CODE_GET_A0_DEVICE_DISCONNECT, "Device disconnected"));
                return;
            }
            // A channel left over is reused; otherwise a fresh one is built for the same serial
            // number and ID.
            final DeviceChannel channel = socket != null ? socket : new DeviceChannel(device.deviceSN, device.deviceID);
            channel.addConnectionListener(new DeviceChannel.ConnectionListener() {
                @Override
                public void onConnected(DeviceChannel deviceChannel) {
                    // The listener is removed first, so a later connect on the same channel does
                    // not send this step again.
                    deviceChannel.removeConnectionListener(this);
                    socket = deviceChannel;
                    handler.sendMessage(step.toMessage());
                }

                @Override
                public void onConnectError(DeviceChannel deviceChannel, int errorCode) {
                    deviceChannel.removeConnectionListener(this);
                    // The step is resent even when the connect fails; it then finds the socket not
                    // connected and spends another retry, so the retries always bound this loop.
                    handler.sendMessage(step.toMessage());
                }

                @Override
                public void onDisconnected(DeviceChannel deviceChannel) {
                }
            });
            // Reconnects to the address from the AP scan, which stays valid while the phone is
            // still on the appliance's AP.
            channel.connect(scanResult.ip, scanResult.port);
        }
    }

    /**
     * The third generation's part: Wi-Fi write, then the appliance is found through the cloud.
     */
    final class ThirdGenStage extends Stage {

        @Override
        void handle(StepMessage step) {
            switch (step.step) {
                case CONNECT_DEVICE:
                    // Unlike NormalStage, the basic info and version steps are skipped and the
                    // Wi-Fi write follows the connection directly.
                    connectDevice(MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION);
                    break;
                case WRITE_WIFI_CONFIGURATION:
                    writeWifiConfig();
                    break;
                case RECONNECT_ROUTER:
                    reconnectRouter(new ThirdGenReconnectRouterCallback(this));
                    break;
                case FIND_DEVICE_IN_ROUTER: {
                    // The finder is given an empty listener; its result arrives only through the
                    // callback below.
                    WanFinder finder = new WanFinder(new WanFinder.WanFindListener() {
                    }, device.deviceSN, config.randomCodeStr, 30 * 1000);
                    finder.callback = new FindDeviceInRouterWanCallback(this);
                    ThreadPools.getCachedExecutor().execute(finder);
                    break;
                }
                case ACTIVE_DEVICE:
                    addDevice();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits for the network a recovery needs, checking once a second: ready, it sets the run going
     * again and completes; after RECOVERY_CHECKS it fails with -1. It ends silently once the run
     * no longer waits on it.
     */
    abstract class Checker {
        final StepMessage step;
        MSmartCallback callback;
        /**
         * How many one-second checks have failed; at RECOVERY_CHECKS the recovery gives up, about
         * 60 s after it started.
         */
        int checks;

        Checker(StepMessage step) {
            this.step = step;
        }

        public abstract boolean isNetworkReady();

        void start(MSmartCallback callback) {
            this.callback = callback;
            // The first check comes one second after start and is posted to mainHandler.
            mainHandler.postDelayed(check, 1000);
        }

        final Runnable check = new Runnable() {
            @Override
            public void run() {
                // A check from a recovery that is no longer the waiting one, after a cancel, a
                // terminal error or a newer recovery, stops without reporting.
                if (checker != Checker.this) {
                    return;
                }
                if (isNetworkReady()) {
                    finish();
                } else if (++checks >= RECOVERY_CHECKS) {
                    callback.onError(new MSmartErrorMessage(-1, "Network not ready", null));
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };

        void finish() {
            // The pending check is removed first, so a resume and a timer check cannot both finish
            // the same recovery.
            mainHandler.removeCallbacks(check);
            checker = null;
            // RUNNING is set before onComplete, so a step the callback queues passes the handler's
            // RUNNING check.
            state = ConfigState.RUNNING;
            callback.onComplete();
        }
    }

    /**
     * Waits for the phone to be on the given network again.
     */
    final class NetworkReconnect extends Checker {
        final String ssid;

        NetworkReconnect(StepMessage step, String ssid) {
            super(step);
            this.ssid = ssid;
        }

        @Override
        public boolean isNetworkReady() {
            WifiInfo info = AppContextHolder.getInstance().getWifiManager().getConnectionInfo();
            // Network ID -1 means the phone is on no network; the SSID must then equal the
            // expected one once its quotes are stripped.
            return info != null && info.getNetworkId() != -1 && ssid != null
                    && ssid.equals(DeviceUtils.stripQuotes(info.getSSID()));
        }
    }

    /**
     * Opens the TCP connection to the appliance at the address its scan reply gave, then queues
     * next with 2 retries.
     */
    void connectDevice(final MSmartDeviceConfigStep next) {
        // A new channel for every connection, so a channel from an earlier attempt never delivers
        // this attempt's events.
        final DeviceChannel channel = new DeviceChannel(device.deviceSN, device.deviceID);
        channel.addConnectionListener(new DeviceChannel.ConnectionListener() {
            @Override
            public void onConnected(DeviceChannel deviceChannel) {
                deviceChannel.removeConnectionListener(this);
                if (ConfigState.RUNNING == state) {
                    Logger.logInfo("Connect device success!");
                    socket = deviceChannel;
                    // Starts the next step with 2 retries, which NormalStage's retry spends when
                    // the appliance drops.
                    handler.sendMessage(new StepMessage(currentStep.index + 1, 2, next).toMessage());
                } else {
                    // The run ended while connecting: nothing keeps this channel.
                    deviceChannel.disconnect();
                }
            }

            @Override
            public void onConnectError(DeviceChannel deviceChannel, int error) {
                deviceChannel.removeConnectionListener(this);
                // shouldRetry resends currentStep, so a failed connect runs connectDevice again
                // until the retries are spent; error -2 is reported with its own sub-code.
                if (ConfigState.RUNNING == state && !shouldRetry(ApConfigStep.this, currentStep)) {
                    notifyFailure(ApConfigStep.this, -2 == error
                            ? createErrorMessage(CODE_CONNECT_DEVICE_FAILED, CODE_CONNECT_DEVICE_EXCEPTION, "Device connect exception!")
                            : createErrorMessage(CODE_CONNECT_DEVICE_FAILED, "Device connect failed!"));
                }
            }

            @Override
            public void onDisconnected(DeviceChannel deviceChannel) {
            }
        });
        channel.connect(scanResult.ip, scanResult.port);
    }

    /**
     * Writes the router's SSID, password, BSSID and the run's random code to the appliance, each
     * text a length byte and its UTF-8 bytes, the BSSID 6 bytes (zero when unknown), the random
     * code 16 bytes. Errors are 14592 with the transport error as sub-code (14593 interrupted,
     * 14594 timeout, 14595 bad reply, 14596 disconnected).
     */
    void writeWifiConfig() {
        if (socket == null || !socket.isConnected()) {
            notifyFailure(this, createErrorMessage(CODE_WRITE_WIFI_CFG_FAILED, CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT, "Device disconnected"));
            return;
        }
        // Layout example: SSID "home" and password "router-password" give 0x04, 4 bytes, 0x0F, 15
        // bytes, then 6 BSSID and 16 code bytes, 43 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ssid = wifi.routerSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = (wifi.routerPassword == null ? "" : wifi.routerPassword).getBytes(StandardCharsets.UTF_8);
        // Each length is written as a single byte before its text.
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(password.length);
        out.write(password, 0, password.length);
        // The BSSID must convert to at least 6 bytes, and a random code, when set, must hold at
        // least 16, since exactly that many are copied.
        byte[] bssid = TextUtils.isEmpty(wifi.bssid) ? new byte[6] : HexUtils.macStringToBytes(wifi.bssid);
        out.write(bssid, 0, 6);
        byte[] randomCode = config.randomCodeBytes == null ? new byte[16] : config.randomCodeBytes;
        out.write(randomCode, 0, 16);
        // The reply type is 0x8068, the request type with 0x8000 set.
        DatagramParams params = new DatagramParams(socket.sn, WIFI_CONFIG_REQUEST, (short) (WIFI_CONFIG_REQUEST | 0x8000), Packet.nextSequence(), out.toByteArray());
        params.enableEncryption();
        requestSender.transport(socket, params, new ReflectiveParser<>(SingleByteResponse.class), new ResultCallback<SingleByteResponse>() {
            @Override
            public void handle(TransportResult<SingleByteResponse> result) {
                if (ConfigState.RUNNING == state) {
                    Logger.logInfo("Write wifi configuration success");
                    // The appliance leaves its AP now to join the router.
                    closeSocket();
                    // RECONNECT_ROUTER is queued with no retries, so a failed return to the router
                    // is not resent by shouldRetry.
                    handler.sendMessage(new StepMessage(currentStep.index + 1, 0, MSmartDeviceConfigStep.RECONNECT_ROUTER).toMessage());
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (ConfigState.RUNNING == state) {
                    // Any transport error not in the list falls back to 14592 as its own sub-code.
                    int sub = -100 == errCode ? CODE_WRITE_WIFI_CFG_INTERRUPT
                            : -102 == errCode ? CODE_WRITE_WIFI_CFG_TIMEOUT
                            : -103 == errCode ? CODE_WRITE_WIFI_CFG_RESOLVE_FAILED
                            : -104 == errCode ? CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT : CODE_WRITE_WIFI_CFG_FAILED;
                    notifyFailure(ApConfigStep.this, createErrorMessage(CODE_WRITE_WIFI_CFG_FAILED, sub, errMessage));
                }
            }
        });
    }

    /**
     * Takes the phone back to the router.
     */
    void reconnectRouter(MSmartCallback callback) {
        // The same connection as CONNECT_ROUTER; only the callback differs between the normal and
        // third-generation stages.
        Bundle extras = new Bundle();
        extras.putString("password", wifi.routerPassword);
        WifiConnectTask task = new WifiConnectTask(config.getContext(), wifi.routerSsid,
                WifiController.securityOf(config.routerSecurityParams), extras);
        task.callback = callback;
        ThreadPools.getCachedExecutor().execute(task);
    }

    /**
     * Activates the appliance in the current family (event 16386).
     */
    void addDevice() {
        // activate blocks, so it runs off the main thread on a single-thread executor, one
        // activation at a time.
        ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ConfigState.RUNNING == state) {
                    MSmartErrorMessage error = activate(device);
                    // The state is checked again after the blocking call, because the run may have
                    // been cancelled while it ran.
                    if (ConfigState.RUNNING == state) {
                        // No error or an error with code 0 both count as activated.
                        if (error == null || error.getErrorCode() == 0) {
                            Logger.logInfo("Ap configure complete");
                            reportActivated(device);
                        } else {
                            notifyFailure(ApConfigStep.this, error);
                        }
                    }
                }
            }
        });
    }

    void closeSocket() {
        if (socket != null) {
            // The field is cleared after disconnecting, so later steps treat the appliance as
            // disconnected and retry or fail.
            socket.disconnect();
            socket = null;
        }
    }

    final void notifyStepChanged(final StepMessage step) {
        Logger.logInfo("Ap configure step update: " + step);
        session.onStepStarted(step.step);
        final Bundle bundle = new Bundle();
        // A third-generation appliance, configType 2, skips two steps, so its runs count 8 steps
        // and the others 10.
        final int totalStep = 2 == configType ? 8 : 10;
        bundle.putInt("currentStep", step.index);
        bundle.putInt("totalStep", totalStep);
        bundle.putInt("stepName", step.step.ordinal());
        // The app hears of progress on the main looper; after a cancel dataCallback is null and
        // the update is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onStepChanged(totalStep, step.index, bundle);
                }
            }
        });
    }

    /**
     * Tells the app of the error. A manual operation leaves the run waiting for the user and
     * resume; otherwise the run ends here.
     */
    final void reportError(final MSmartErrorMessage error, boolean manualOperation) {
        Logger.logInfo("Ap configure failed: " + error + ", manual operation: " + manualOperation);
        final Bundle bundle = new Bundle();
        // The app gets the failed step's index, name and count, and whether it may recover by
        // hand.
        bundle.putInt("currentStep", currentStep.index);
        bundle.putInt("totalStep", 2 == configType ? 8 : 10);
        // Step 0, switching Wi-Fi on, has no step name, so stepName is then left out.
        if (currentStep.step != null) {
            bundle.putInt("stepName", currentStep.step.ordinal());
        }
        bundle.putBoolean("manualOperation", manualOperation);
        bundle.putString("deviceSSID", config.deviceSsid);
        error.setExtras(bundle);
        if (!manualOperation) {
            // A final error ends the run: IDLE stops queued steps and pending checks, and the
            // error report goes to the log uploader.
            state = ConfigState.IDLE;
            checker = null;
            closeSocket();
            session.stop();
            LogUploader.getInstance().enqueue(ReportBuilder.buildConfigErrorReport(deviceMode, device.deviceType, error));
        }
        // Posted to the main looper; a cancel that came first has cleared dataCallback and
        // silences it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onError(error);
                }
            }
        });
    }

    static MSmartErrorMessage createErrorMessage(int errorCode, String message) {
        // A static shortcut, so the stages and callbacks can build plain errors without the outer
        // instance.
        return createErrorMessageFromCode(errorCode, message);
    }

    /**
     * Called twice for one failure: at once, with the step's error, the run waits for the user
     * (the app hears the error with manualOperation true) while the recovery watches the network;
     * when the recovery gives up, the run fails with the recovery's error.
     */
    static void handleRecoveryFailure(ApConfigStep apStep, MSmartErrorMessage error, Checker recovery) {
        // Only a running run can start waiting; an error in any other state is ignored here.
        if (ConfigState.RUNNING == apStep.state) {
            apStep.state = ConfigState.WAITING;
            apStep.checker = recovery;
            apStep.reportError(error, true);
        } else if (ConfigState.WAITING == apStep.state && apStep.checker == recovery) {
            apStep.reportError(error, false);
        }
    }

    static void notifyFailure(ApConfigStep apStep, MSmartErrorMessage error) {
        // Every plain failure ends the run; only handleRecoveryFailure leaves it waiting.
        apStep.reportError(error, false);
    }

    /**
     * Spends one retry of the step and sends it again; false when none is left.
     */
    static boolean shouldRetry(ApConfigStep apStep, StepMessage step) {
        // The retry is spent even when none remains, so a step that ran out stays below zero.
        step.retries--;
        if (step.retries < 0) {
            return false;
        }
        apStep.handler.sendMessage(step.toMessage());
        return true;
    }

    /**
     * The step just finished goes into the session's record before the next one starts.
     */
    static void continueStep(ApConfigStep apStep) {
        // Marks currentStep finished; it must run before the next step's message, which makes that
        // step current.
        apStep.session.onStepCompleted(apStep.currentStep.step);
    }
}
