/*
 * Runs one control request for a device off the main thread. doInBackground calls applyControlMap,
 * which sends the map and updates DeviceCache, and then reads the refreshed state from the cache.
 * onPostExecute hands that state or the error to the callback.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.Map;

final class ControlMapTask extends AsyncTask<Void, Void, MSmartErrorMessage> {

    final DeviceCommandSender sender;
    final Device device;
    final Map map;
    final MSmartDataCallback<MSmartDeviceState> callback;
    private MSmartDeviceState deviceState;

    ControlMapTask(DeviceCommandSender sender, Device device, Map map, MSmartDataCallback<MSmartDeviceState> callback) {
        super();
        this.sender = sender;
        this.device = device;
        this.map = map;
        this.callback = callback;
    }

    @Override
    protected final MSmartErrorMessage doInBackground(Void... voids) {
        MSmartErrorMessage error = sender.applyControlMap(device, map);
        // The state is read only after a send with no error, so onComplete gets the state that the
        // device's reply produced.
        if (error == null) {
            deviceState = DeviceCache.getInstance().getDeviceState(device.deviceSN);
        }
        return error;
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
