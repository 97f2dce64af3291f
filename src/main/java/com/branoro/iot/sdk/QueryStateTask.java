/*
 * Fetches a device's state off the main thread and gives it to the callback on completion. With
 * refresh set, it first sends a status query through applyControlMap with a null map, which
 * updates DeviceCache from the device's reply. Without refresh, the cached state is returned as it
 * is.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class QueryStateTask extends AsyncTask<Void, Void, MSmartErrorMessage> {

    final DeviceCommandSender sender;
    final boolean refresh;
    final Device device;
    final MSmartDataCallback<MSmartDeviceState> callback;
    private MSmartDeviceState deviceState;

    QueryStateTask(DeviceCommandSender sender, boolean refresh, Device device, MSmartDataCallback<MSmartDeviceState> callback) {
        super();
        this.sender = sender;
        this.refresh = refresh;
        this.device = device;
        this.callback = callback;
    }

    @Override
    protected final MSmartErrorMessage doInBackground(Void... voids) {
        if(refresh){
            MSmartErrorMessage error = sender.applyControlMap(device, null);
            if (error == null) {
                deviceState = DeviceCache.getInstance().getDeviceState(device.deviceSN);
            }
            return error;
        }
        else{
            // No device traffic happens here. The cached state may be null, and it is passed to
            // onComplete unchanged.
            deviceState = DeviceCache.getInstance().getDeviceState(device.deviceSN);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(MSmartErrorMessage error) {
        if (error == null) {
            callback.onComplete(deviceState);
        } else {
            callback.onError(error);
        }
    }

}
