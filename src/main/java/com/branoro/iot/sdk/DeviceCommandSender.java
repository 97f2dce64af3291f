/*
 * Sends commands to devices over the local network or through the cloud, and turns each outcome
 * into an MSmartErrorMessage, with null meaning success. The public methods wrap each request in
 * an AsyncTask on the default executor. Those tasks call back into applyControlMap, sendDataByLan
 * and sendDataByWan. applyControlMap asks deviceConnector to build a protocol frame, sends it, and
 * feeds the device's reply into DeviceCache so the cached state follows the device. init must run
 * first, because lanClient and deviceConnector stay null until then.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.Map;

public class DeviceCommandSender {

    private static DeviceCommandSender instance;

    /**
     * Lazily created singleton guarded by double-checked locking on the class.
     */
    public static DeviceCommandSender getInstance() {
        if (instance == null) {
            synchronized (DeviceCommandSender.class) {
                if (instance == null) {
                    instance = new DeviceCommandSender();
                }
            }
        }
        return instance;
    }

    /**
     * Builds query and control frames. It is set by init.
     */
    DeviceCommandClient deviceConnector;
    private TransportHelper lanClient;

    /**
     * Volatile because worker tasks read it. The LAN path is taken only while it is false, and
     * init sets it to false.
     */
    volatile boolean initialized;

    private DeviceCommandSender() {
    }

    /**
     * Synchronized, so concurrent init calls do not interleave. Each call replaces the LAN
     * transport helper.
     */
    public synchronized final void init(Context context) {
        lanClient = new TransportHelper(ThreadPools.getCachedExecutor());
        deviceConnector = DeviceCommandClient.getInstance();
        deviceConnector.init(context);
        initialized = false;
    }

    /**
     * Returns at once. The reply bytes or the error reach the callback from the task's
     * onPostExecute.
     */
    public final void sendRawData(Device device, byte[] data, MSmartDataCallback<byte[]> callback) {
        AsyncTask<Void, Void, MSmartErrorMessage> task = new SendRawDataTask(this, device, data, callback);
        task.executeOnExecutor(ThreadPools.getDefaultExecutor());
    }

    /**
     * Returns at once. The callback later receives the device state that DeviceCache holds after
     * the reply is applied.
     */
    public final void sendControlMap(final Device device, final Map<String, String> map, final MSmartDataCallback<MSmartDeviceState> callback) {
        AsyncTask<Void, Void, MSmartErrorMessage> task = new ControlMapTask(this, device, map, callback);
        task.executeOnExecutor(ThreadPools.getDefaultExecutor());
    }

    /**
     * With refresh false, no data is sent and the callback gets the cached state.
     */
    public final void queryDeviceState(final Device device, final boolean refresh, final MSmartDataCallback<MSmartDeviceState> callback) {
        AsyncTask<Void, Void, MSmartErrorMessage> task = new QueryStateTask(this, refresh, device, callback);
        task.executeOnExecutor(ThreadPools.getDefaultExecutor());
    }

    /**
     * The connection is looked up by device ID, not by serial number. It returns null when that
     * channel is not connected, and callers report null as a "Device protocol illegal" error. Each
     * datagram carries the channel's serial number, two fixed header values and a fresh sequence
     * number.
     */
    final TransportFuture<RawResponse> sendDataByLan(String deviceID, byte[] requestData) {
        Logger.logInfo("Send device " + deviceID + " data by lan: " + HexUtils.bytesToHex(requestData));
        DeviceChannel connection = DeviceCache.getInstance().getConnectionById(deviceID);
        if(connection.isConnected()){
            DatagramParams params = new DatagramParams(connection.sn, (short) 32, (short) -32736, Packet.nextSequence(), requestData);
            return  lanClient.transport( connection , params, new ReflectiveParser<RawResponse>(RawResponse.class), null);
        }
        return null;
    }

    /**
     * Wraps the bytes in a Packet, hex-encodes it and encrypts it with the configured dataKey
     * before the request is executed on the calling thread. It returns null when the Packet cannot
     * be created.
     */
    static ApiResponse<ReplyResult> sendDataByWan(String deviceID, byte[] requestData) {
        Logger.logInfo("Send device " + deviceID + " data by wan: " + HexUtils.bytesToHex(requestData));
        Packet requestPacket = Packet.create(requestData, (short) 32, Packet.nextSequence(), deviceID, false, false);
        if (requestPacket == null) {
            return null;
        }
        String order = CryptoUtils.encryptAesWithKey(HexUtils.toEncodedString(requestPacket.toBytes()), SdkConfig.getInstance().dataKey);
        return new ApplianceApi().sendTransparentOrder(order, deviceID).execute(null);
    }


    /**
     * Maps transport codes to sub-codes, all under main code 8448: -100 gives 8449, -102 gives
     * 8450, -103 gives 8451 and -104 gives 8452. For example, code -103 yields (8448, 8451,
     * message). Any other code yields an error with no sub-code.
     */
    static MSmartErrorMessage toErrorMessage(TransportResult result) {
        int code = result.code;
        String message = result.message;
        if (-102 == code) {
            return new MSmartErrorMessage(8448, 8450, message, null);
        } else if(-103 == code){
            return new MSmartErrorMessage(8448, 8451, message, null);
        } else if(-100 == code){
            return new MSmartErrorMessage(8448, 8449, message, null);
        } else if(-104 == code){
            return new MSmartErrorMessage(8448, 8452, message, null);
        }
        else {
            return new MSmartErrorMessage(8448, message, null);
        }
    }

    /**
     * 获取并发送控制协议
     * @return 错误信息的内容，成功时为 null
     */
    MSmartErrorMessage applyControlMap(Device device, Map map) {
        //获取控制协议。
        Map controlResult;
        // A null map means a status query, so a query frame is requested instead of a control
        // frame.
        if (map == null) {
            controlResult = deviceConnector.queryDeviceStatusProtocol("0000", device.deviceType, device.deviceSubtype, device.deviceSN);
        } else {
            // A control frame is built from the current cached state plus the requested changes.
            // Without cached state, the method fails with 8453 before anything is sent.
            MSmartDeviceState deviceState = DeviceCache.getInstance().getDeviceState(device.deviceSN);
            if (deviceState == null) {
                MSmartErrorMessage message = new MSmartErrorMessage(8453, 8453, "Device running status is null", null);
                Logger.logError("Get device control protocol failed: " + message.toString());
                return message;
            }
            controlResult = deviceConnector.controlDeviceStatusProtocol("0000", device.deviceType, device.deviceSubtype, device.deviceSN, deviceState.getStateMap(), map);
        }

        byte[] data = null;
        // The hex data is decoded only when the connector reports code 0. Otherwise data stays
        // null, and the next check returns the connector's own message.
        if (((Integer) controlResult.get("code")).intValue() == 0) {
            data = HexUtils.hexToBytes((String) controlResult.get("data"));
        }

        //发送控制协议。
        if (data == null || data.length == 0) {
            MSmartErrorMessage message = new MSmartErrorMessage(8453, 8453, controlResult.get("message").toString(), null);
            Logger.logError("Get device control protocol failed: " + message.toString());
            return message;
        }
        // This lookup uses the serial number, while sendDataByLan looks the channel up again by
        // device ID.
        DeviceChannel connection = DeviceCache.getInstance().getConnectionBySn(device.deviceSN);
        if (!initialized && connection != null && connection.isConnected()) {
            Logger.logInfo("Send data by lan: " + HexUtils.bytesToHex(data));
            TransportFuture<RawResponse> lanFuture = sendDataByLan(device.deviceID, data);
            if (lanFuture != null){
                // get() blocks this worker thread until the LAN transport completes.
                if(lanFuture.get().isSuccess()){
                    byte[] response = lanFuture.get().getResult().data;
                    Logger.logInfo("Send data by lan success: " + HexUtils.bytesToHex(response));
                    if (response == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                        Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                        return message;
                    }

                    // The reply is applied to the cache. Reading the state back confirms that it
                    // parsed.
                    boolean applyStatus = DeviceCache.getInstance().applyStatusData(device.deviceSN, response);
                    MSmartDeviceState deviceState = applyStatus ? DeviceCache.getInstance().getDeviceState(device.deviceSN) : null;
                    if (applyStatus == false || deviceState == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8453, 8453, controlResult.get("message").toString(), null);
                        Logger.logError("Parse device response protocol failed: " + message.toString());
                        return message;
                    }
                    else {
                        return null;
                    }
                } else{
                    // A failed LAN send is returned as an error. The request is not sent again
                    // through the cloud.
                    MSmartErrorMessage message = toErrorMessage(lanFuture.get());
                    Logger.logInfo("Send data by lan failed: " + message.toString());
                    return message;
                }
            }
            else{
                // Reached when sendDataByLan found the channel for the device ID not connected.
                MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                return message;
            }
        } else {
            Logger.logInfo("Send data by wan: " + HexUtils.bytesToHex(data));
            ApiResponse<ReplyResult> httpFuture = sendDataByWan(device.deviceID, data);
            if (httpFuture != null) {
                if (httpFuture.getResult().isSuccess()) {
                    String encode = httpFuture.getResult().data.reply;
                    // The cloud reply is an AES-encrypted, encoded packet. It is decrypted with
                    // the same dataKey and then unpacked by Packet.parse.
                    byte[] response = HexUtils.fromEncodedString(CryptoUtils.decryptAesWithKey(encode, SdkConfig.getInstance().dataKey));
                    Logger.logInfo("Send data by wan success: " + HexUtils.bytesToHex(response));
                    Packet responsePacket = Packet.parse(response);
                    if (responsePacket == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                        Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                        return message;
                    }
                    // Only the packet's payload goes to the cache. The LAN path passes the reply
                    // data as received.
                    boolean applyStatus = DeviceCache.getInstance().applyStatusData(device.deviceSN, responsePacket.payload);

                    MSmartDeviceState deviceState = applyStatus ? DeviceCache.getInstance().getDeviceState(device.deviceSN) : null;

                    if (applyStatus == false || deviceState == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8448, 8453, "Protocol resole failed!", null);
                        Logger.logError("Parse device response protocol failed: " + message.toString());
                        return message;
                    } else {
                        return null;
                    }

                } else{
                    // HTTP-level failures are converted by ErrorConverter rather than
                    // toErrorMessage.
                    MSmartErrorMessage message = ErrorConverter.toErrorMessage(httpFuture.getResult());
                    Logger.logError("Request send device data failed: " + message.toString());
                    return message;
                }
            }
            else{
                // A null response means sendDataByWan could not build the request packet.
                MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                return message;
            }
        }
    }
}
