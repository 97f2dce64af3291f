/*
 * Wraps a FamilyDeviceManagerImpl behind the MSmartFamilyDeviceManager interface and adds argument
 * checks, a login gate and main-thread dispatch to each call. Most methods follow the same order:
 * log the call, throw IllegalArgumentException for missing required arguments, ask checkUserLogin
 * whether the SDK is logged in, then run the delegate call. If the caller is already on the main
 * thread, the delegate runs inline. Otherwise the call is posted through the shared main-looper
 * Handler and runs later. The delegate and the Handler are the only state, and both are set once
 * at construction. A few methods skip the login gate or the thread hop and run synchronously on
 * the calling thread.
 */
package com.branoro.iot.sdk.business;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.DeviceUtils;
import com.branoro.iot.sdk.FamilyDeviceManagerImpl;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartDeviceScanListener;

import java.util.List;
import java.util.Map;

/**
 * Keeps no data of its own. Every interface call is forwarded to the delegate after the proxy's
 * checks pass.
 */
public class MSmartFamilyDeviceManagerProxy implements MSmartFamilyDeviceManager {

	/**
	 * Bound to the main Looper when the object is created, so posted Runnables run on the main
	 * thread whichever thread built the proxy. Both forwarded delegate calls and login-error
	 * callbacks go through it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Each proxy builds its own FamilyDeviceManagerImpl object in the constructor.
	 */
	private final MSmartFamilyDeviceManager delegate;

	public MSmartFamilyDeviceManagerProxy() {
		delegate = new FamilyDeviceManagerImpl();
	}

	@Override
	public void getAllDeviceList(final MSmartDataCallback<List<Bundle>> callback) {
		Logger.logDebug("getAllDeviceList");
		// Argument checks come before the login check, so a null callback throws on the caller's
		// thread even when no user is logged in. Nothing is posted in that case.
		if (callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		// The callback is handed to the login check so that a logged-out caller gets an onError
		// call instead of silence. Returning here means the delegate is never reached.
		if (!checkUserLogin(callback)) {
			return;
		}
		// On the main thread the delegate runs synchronously before this method returns. From any
		// other thread it is queued, so this method returns first and the delegate runs later.
		// Login state is read when this method is called, not when the queued Runnable runs.
		if (DeviceUtils.isMainThread()) {
			delegate.getAllDeviceList(callback);
		} else {
			// The Runnable captures the final parameters, so the values seen at call time are the
			// ones the delegate receives.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.getAllDeviceList(callback);
				}
			});
		}
	}

	@Override
	public void getFamilyDeviceList(final String familyId, final MSmartDataCallback<List<Bundle>> callback) {
		Logger.logDebug("getFamilyDeviceList");
		// TextUtils.isEmpty rejects both null and "", so an empty familyId throws just as a null
		// one does.
		if (TextUtils.isEmpty(familyId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.getFamilyDeviceList(familyId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.getFamilyDeviceList(familyId, callback);
				}
			});
		}
	}

	@Override
	public void getDeviceByID(final String deviceId, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("getDeviceByID");
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.getDeviceByID(deviceId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.getDeviceByID(deviceId, callback);
				}
			});
		}
	}

	@Override
	public void getDeviceActiveInfo(final String deviceId, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("getDeviceActiveInfo");
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.getDeviceActiveInfo(deviceId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.getDeviceActiveInfo(deviceId, callback);
				}
			});
		}
	}

	@Override
	public void activeDevice(final String sn, final String familyId, final MSmartCallback callback) {
		Logger.logDebug("activeDevice: " + sn);
		// Both the serial number and the family id must be non-empty. For example, sn "ABC" with
		// familyId "" throws before any login check.
		if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(familyId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.activeDevice(sn, familyId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.activeDevice(sn, familyId, callback);
				}
			});
		}
	}

	@Override
	public void add2GDeviceByQRCode(final String qrCode, final String familyId, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("add2GDeviceByQRCode: " + qrCode);
		// A QR code alone is not enough. The family id must also be present, or the call throws.
		if (TextUtils.isEmpty(qrCode) || TextUtils.isEmpty(familyId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.add2GDeviceByQRCode(qrCode, familyId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.add2GDeviceByQRCode(qrCode, familyId, callback);
				}
			});
		}
	}

	@Override
	public void addDevice(final String deviceId, final String deviceSsid, final String familyId, final MSmartStepDataCallback<Bundle> callback) {
		Logger.logDebug("addDevice: " + deviceSsid);
		// deviceSsid is logged but not required to be non-empty; only deviceId, familyId and
		// callback are.
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(familyId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.addDevice(deviceId, deviceSsid, familyId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.addDevice(deviceId, deviceSsid, familyId, callback);
				}
			});
		}
	}

	@Override
	public void stopAddDevice() {
		Logger.logDebug("stopAddDevice");
		// There is no callback here, so a logged-out call returns with only the warning log and no
		// error report.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.stopAddDevice();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.stopAddDevice();
				}
			});
		}
	}

	@Override
	public void deleteDevice(final String deviceId, final MSmartCallback callback) {
		Logger.logDebug("deleteDevice: " + deviceId);
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.deleteDevice(deviceId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.deleteDevice(deviceId, callback);
				}
			});
		}
	}

	@Override
	public void uploadDeviceProductCode(final String deviceId, final String productCode, final MSmartCallback callback) {
		Logger.logDebug("uploadDeviceProductCode");
		// Passes null to the login check, so a logged-out caller's callback is never called. There
		// are no argument checks, so deviceId, productCode and callback reach the delegate as
		// given.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.uploadDeviceProductCode(deviceId, productCode, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.uploadDeviceProductCode(deviceId, productCode, callback);
				}
			});
		}
	}

	@Override
	public void sendDataToBaseServer(final String proType, final String applianceId, final String data, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("sendDataToBaseServer");
		// Like uploadDeviceProductCode, this checks no arguments and gives the login check no
		// callback. A logged-out caller therefore learns nothing through the callback.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.sendDataToBaseServer(proType, applianceId, data, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.sendDataToBaseServer(proType, applianceId, data, callback);
				}
			});
		}
	}

	@Override
	public void syncCloudData(final MSmartCallback smartCallback) {
		Logger.logDebug("syncCloudData");
		if (!checkUserLogin(smartCallback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.syncCloudData(smartCallback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.syncCloudData(smartCallback);
				}
			});
		}
	}

	@Override
	public void startScanLanDevice(final int scanIntervalSeconds, final MSmartDataCallback<List<Bundle>> callback) {
		Logger.logDebug("startScanLanDevice");
		// scanIntervalSeconds goes to the delegate unchanged, with no range check here. Zero or a
		// negative value is passed through as given.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.startScanLanDevice(scanIntervalSeconds, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.startScanLanDevice(scanIntervalSeconds, callback);
				}
			});
		}
	}

	@Override
	public void registerDeviceScanListener(MSmartDeviceScanListener listener) {
		Logger.logDebug("registerDeviceScanListener");
		// Registering needs a logged-in user, but a logged-out call returns silently. A null
		// listener is dropped without error. Unlike most methods, this one runs on the calling
		// thread with no post to the main thread.
		if (!checkUserLogin(null)) {
			return;
		}
		if (listener != null) {
			delegate.registerDeviceScanListener(listener);
		}
	}

	@Override
	public void removeDeviceScanListener(MSmartDeviceScanListener listener) {
		Logger.logDebug("removeDeviceScanListener");
		// Removal skips the login check, so a listener can still be removed after logout. It runs
		// on the calling thread.
		if (listener != null) {
			delegate.removeDeviceScanListener(listener);
		}
	}

	@Override
	public void startConfigureDevice(final ScanResult apScanResult, final String routerPwd, final int configType, final String deviceSsid, final String deviceSn, final Bundle params, final MSmartStepDataCallback<Bundle> callback) {
		Logger.logDebug("startConfigureDevice");
		// routerPwd, deviceSn and params are not checked and may be null or empty when they reach
		// the delegate.
		if (apScanResult == null || TextUtils.isEmpty(deviceSsid) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.startConfigureDevice(apScanResult, routerPwd, configType, deviceSsid, deviceSn, params, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.startConfigureDevice(apScanResult, routerPwd, configType, deviceSsid, deviceSn, params, callback);
				}
			});
		}
	}

	@Override
	public void startConfigureDevice(final String routerSsid, final String routerPassword, final String routerSecurity, final int configType,
									 final String deviceSsid, final String deviceSn, final Bundle params, final MSmartStepDataCallback<Bundle> callback) {
		Logger.logDebug("startConfigureDevice");
		// This overload takes the router by SSID instead of a ScanResult, so routerSsid is
		// required here. routerPassword and routerSecurity are passed through unchecked.
		if (TextUtils.isEmpty(routerSsid) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		// deviceSsid may be empty only when configType is CONFIGURE_TYPE_MSC (6102). Otherwise it is
		// required, on top of the routerSsid and callback checks above.
		if (configType != CONFIGURE_TYPE_MSC && TextUtils.isEmpty(deviceSsid)) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.startConfigureDevice(routerSsid, routerPassword, routerSecurity, configType, deviceSsid, deviceSn, params, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.startConfigureDevice(routerSsid, routerPassword, routerSecurity, configType, deviceSsid, deviceSn, params, callback);
				}
			});
		}
	}

	@Override
	public void resumeConfigureDevice() {
		Logger.logDebug("resumeConfigureDevice");
		// Resume and stop take no callback, so when no one is logged in they return quietly.
		// Posted calls run in the order they were posted on the main Looper.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.resumeConfigureDevice();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.resumeConfigureDevice();
				}
			});
		}
	}

	@Override
	public void stopConfigureDevice() {
		Logger.logDebug("stopConfigureDevice");
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.stopConfigureDevice();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.stopConfigureDevice();
				}
			});
		}
	}

	@Override
	public int getConfigureTypeByQRCode(final String qrCode) {
		Logger.logDebug("getConfigureTypeByQRCode: " + qrCode);
		// Only an empty code is rejected. There is no login check and no thread hop, so the
		// delegate's int comes straight back on the calling thread.
		if (TextUtils.isEmpty(qrCode)) {
			throw new IllegalArgumentException("Illegal params!");
		}
		return delegate.getConfigureTypeByQRCode(qrCode);
	}

	@Override
	public void getDeviceTypeName(final String deviceType, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("getDeviceTypeName");
		if (TextUtils.isEmpty(deviceType) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.getDeviceTypeName(deviceType, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.getDeviceTypeName(deviceType, callback);
				}
			});
		}
	}

	@Override
	public void queryDeviceCurrentVer(String deviceId, MSmartStepDataCallback<Bundle> callback) {
		Logger.logDebug("queryDeviceCurrentVer");
		// These parameters are not declared final, but they are effectively final, so the
		// anonymous Runnable below can still capture them.
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.queryDeviceCurrentVer(deviceId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.queryDeviceCurrentVer(deviceId, callback);
				}
			});
		}
	}

	@Override
	public void startOTAUpdate(final String deviceSsid, final String filePath, final boolean rebootAfterUpgrade, final MSmartStepDataCallback<Bundle> callback) {
		Logger.logDebug("startOTAUpdate");
		// OTA needs a device SSID, a non-empty file path and a callback. rebootAfterUpgrade is a
		// primitive and is passed through as given.
		if (TextUtils.isEmpty(deviceSsid) || TextUtils.isEmpty(filePath) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.startOTAUpdate(deviceSsid, filePath, rebootAfterUpgrade, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.startOTAUpdate(deviceSsid, filePath, rebootAfterUpgrade, callback);
				}
			});
		}
	}

	@Override
	public void startDeviceOTA(String deviceId, MSmartCallback callback) {
		Logger.logDebug("startDeviceOTA");
		// No argument is checked and no callback is given to the login check, so a logged-out call
		// ends silently.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.startDeviceOTA(deviceId, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.startDeviceOTA(deviceId, callback);
				}
			});
		}
	}

	@Override
	public void updateDeviceState(final String deviceId, final Map<String, String> state, final MSmartDataCallback<MSmartDeviceState> callback) {
		Logger.logDebug("updateDeviceState");
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			// state is not checked, so a null or empty map reaches the delegate.
			delegate.updateDeviceState(deviceId, state, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.updateDeviceState(deviceId, state, callback);
				}
			});
		}
	}

	@Override
	public MSmartDeviceState getDeviceState(final String deviceId) {
		Logger.logDebug("getDeviceState");
		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("Illegal params!");
		}
		// This synchronous getter reports a logged-out user by returning null. It runs on the
		// calling thread, not the main thread.
		if (!checkUserLogin(null)) {
			return null;
		}
		return delegate.getDeviceState(deviceId);
	}

	@Override
	public void queryDeviceState(final String deviceId, final boolean needNotify, final MSmartDataCallback<MSmartDeviceState> callback) {
		Logger.logDebug("queryDeviceState");
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.queryDeviceState(deviceId, needNotify, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.queryDeviceState(deviceId, needNotify, callback);
				}
			});
		}
	}

	@Override
	public void sendDeviceData(final String deviceId, final byte[] data, final MSmartDataCallback<byte[]> callback) {
		Logger.logDebug("sendDeviceData");
		// Only deviceId is required. data and callback may be null, and the login check copes with
		// a null callback by skipping the error report.
		if (TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.sendDeviceData(deviceId, data, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.sendDeviceData(deviceId, data, callback);
				}
			});
		}
	}

	@Override
	public void modifyDeviceInfo(final String deviceId, final String name, final String picUrl, final MSmartCallback callback) {
		Logger.logDebug("modifyDeviceInfo");
		if (TextUtils.isEmpty(deviceId) || callback == null) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.modifyDeviceInfo(deviceId, name, picUrl, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.modifyDeviceInfo(deviceId, name, picUrl, callback);
				}
			});
		}
	}

	@Override
	public void checkOTAFirmware(final String name, final MSmartDataCallback<Bundle> callback) {
		Logger.logDebug("checkOTAFirmware");
		// The callback is optional here. When it is null, a logged-out call returns without
		// notice.
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Illegal params!");
		}
		if (!checkUserLogin(callback)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.checkOTAFirmware(name, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.checkOTAFirmware(name, callback);
				}
			});
		}
	}

	@Override
	public void queryDeviceOTAVersion(final String name, final MSmartDataCallback<List<Bundle>> callback) {
		Logger.logDebug("queryDeviceOTAVersion");
		// No arguments are checked and no callback goes to the login check, so name and callback
		// reach the delegate as given.
		if (!checkUserLogin(null)) {
			return;
		}
		if (DeviceUtils.isMainThread()) {
			delegate.queryDeviceOTAVersion(name, callback);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					delegate.queryDeviceOTAVersion(name, callback);
				}
			});
		}
	}

	/**
	 * Reads loggedIn from the SdkConfig singleton. If false, it logs a warning, reports error code
	 * 4353 to the callback when one is given, and returns false so the caller stops. Callers pass
	 * their data, step or plain callbacks as the MSmartErrorCallback parameter. A null callback
	 * means "fail without notifying".
	 */
	private boolean checkUserLogin(final MSmartErrorCallback callback) {
		if (!SdkConfig.getInstance().loggedIn) {
			Logger.logWarn("User not login,please login first!");
			if (callback != null) {
				// The error follows the same thread rule as forwarded calls. It is reported inline
				// on the main thread and otherwise posted, in which case onError arrives after the
				// calling method has returned.
				if (DeviceUtils.isMainThread()) {
					callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
						}
					});
				}
			}
			// false tells the caller to stop. Each caller then returns (null for getDeviceState)
			// without touching the delegate.
			return false;
		}
		return true;
	}

}
