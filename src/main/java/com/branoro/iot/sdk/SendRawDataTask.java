/*
 * Sends caller-supplied bytes to a device and returns the raw reply, without building a protocol
 * frame or updating DeviceCache. doInBackground uses the LAN when the sender's initialized flag is
 * false and the channel for the device ID is connected, and otherwise uses the cloud. The reply
 * bytes are kept in responseBytes, and onPostExecute passes them or the error to the callback.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SendRawDataTask extends AsyncTask<Void, Void, MSmartErrorMessage> {

    final DeviceCommandSender sender;
    final Device device;
    final byte[] data;
    final MSmartDataCallback<byte[]> callback;
    private byte[] responseBytes;

    SendRawDataTask(DeviceCommandSender sender, Device device, byte[] data, MSmartDataCallback<byte[]> callback) {
        super();
        this.sender = sender;
        this.device = device;
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected final MSmartErrorMessage doInBackground(Void... voids) {
        DeviceChannel connection = DeviceCache.getInstance().getConnectionById(device.deviceID);
        // Unlike applyControlMap, the channel is looked up by device ID, the same key
        // sendDataByLan uses.
        if (!sender.initialized && connection != null && connection.isConnected()) {
            TransportFuture<RawResponse> lanFuture = sender.sendDataByLan(device.deviceID, data);
            if (lanFuture != null) {
                // get() blocks this worker thread until the LAN transport completes.
                if (lanFuture.get().isSuccess()) {
                    byte[] response = lanFuture.get().getResult().data;
                    Logger.logInfo("Send data by lan success: " + HexUtils.bytesToHex(response));
                    if (response == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                        Logger.logError("Send data by lan failed,device response protocol illegal: " + HexUtils.bytesToHex(data));
                        return message;
                    } else {
                        // LAN reply data is handed back exactly as received.
                        responseBytes = response;
                        return null;
                    }
                } else {
                    // Transport failures map through toErrorMessage, so for example -102 becomes
                    // sub-code 8450. Nothing is retried through the cloud.
                    MSmartErrorMessage message = DeviceCommandSender.toErrorMessage(lanFuture.get());
                    Logger.logError("Send device data by lan failed: " + message.toString());
                    return message;
                }
            } else {
                // A null future means sendDataByLan found the channel not connected.
                MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                return message;
            }
        } else {
            Logger.logInfo("Send data by wan: " + HexUtils.bytesToHex(data));
            ApiResponse<ReplyResult> httpFuture = DeviceCommandSender.sendDataByWan(device.deviceID, data);
            if (httpFuture != null) {
                if (httpFuture.getResult().isSuccess()) {
                    String encode = httpFuture.getResult().data.reply;
                    // Decrypts the reply with the configured dataKey and decodes it. Packet.parse
                    // then strips the packet framing.
                    byte[] response = HexUtils.fromEncodedString(CryptoUtils.decryptAesWithKey(encode, SdkConfig.getInstance().dataKey));
                    Logger.logInfo("Send data by wan success: " + HexUtils.bytesToHex(response));
                    Packet responsePacket = Packet.parse(response);
                    if (responsePacket == null) {
                        MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                        Logger.logError("Send data by wan failed,device response protocol illegal: " + HexUtils.bytesToHex(data));
                        return message;
                    } else {
                        // Only the packet payload is returned, unlike the LAN path.
                        responseBytes = responsePacket.payload;
                        return null;
                    }
                } else {
                    // HTTP-level failures are converted by ErrorConverter.
                    MSmartErrorMessage message = ErrorConverter.toErrorMessage(httpFuture.getResult());
                    Logger.logError("Request send device data by wan failed: " + message.toString());
                    return message;
                }
            } else {
                // A null response means sendDataByWan could not build the request packet.
                MSmartErrorMessage message = new MSmartErrorMessage(8448, 8454, "Device protocol illegal!", null);
                Logger.logError("Device protocol illegal: " + HexUtils.bytesToHex(data));
                return message;
            }
        }
    }

    @Override
    protected final void onPostExecute(MSmartErrorMessage error) {
        if (error == null) {
            Logger.logInfo("Send data success,call back.....");
            callback.onComplete(responseBytes);
        } else {
            Logger.logInfo("Send data failed,call back.....");
            callback.onError(error);
        }
    }

}
