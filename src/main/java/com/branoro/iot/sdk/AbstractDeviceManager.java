/*
 * Base class for device managers that gathers shared collaborators and helpers. The constructor
 * takes the context, DAOs, API clients and a main-looper handler from singletons. Scan results
 * from a DeviceScanner become Bundles and are posted on the main thread to every registered scan
 * listener. As an event interceptor it hands events with code 16387 to a push-message task. It
 * also sends payloads to the server on a shared single-thread executor and maps QR-code URLs to
 * configuration codes.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartDeviceScanListener;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public abstract class AbstractDeviceManager implements SmartConstants, EventCode, KeyDefine, EventInterceptor {
	/**
	 * Static and shared by every subclass instance, so sendDataToBaseServer tasks from all
	 * managers run one at a time in submission order.
	 */
	protected static ExecutorService executor = ThreadPools.getSingleThreadExecutor();

	protected AccountTable accountDao;

	protected DeviceTypeDao deviceTypeDao;

	protected Context appContext;

	/**
	 * A CopyOnWriteArraySet lets listeners be added or removed while the scan callback iterates;
	 * adding the same listener twice has no effect.
	 */
	protected Set<MSmartDeviceScanListener> scanListeners;

	protected DeviceDao deviceDao;

	protected UserTable userDao;

	protected ApplianceApi apiClient;

	protected UserApi userApi;

	protected Handler mainHandler;

	protected PushMessageHandlerBase eventHandler;

	protected DeviceScanner.ScanListener deviceListener = new DeviceScanner.ScanListener() {

		@Override
		public final void onDeviceFound(final DeviceScanResult scanResult) {
			// Whatever thread reports a device, listeners are always notified on the main looper.
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					if (scanResult != null) {
						Bundle data = new Bundle();
						data.putString("deviceID", scanResult.deviceId);
						data.putString("deviceSN", scanResult.sn);
						// The 0x-prefixed form is stored and is also the key passed to findByType,
						// so both must use the same format.
						String deviceType = "0x" + HexUtils.toHexString(scanResult.type);
						data.putString("deviceType", deviceType);
						data.putString("deviceSubType", Short.toString(scanResult.subType));
						data.putString("deviceSSID", scanResult.ssid);
						data.putString("deviceIP", scanResult.ip);
						DeviceTypeName deviceTypeName = deviceTypeDao.findByType(deviceType);
						// An unknown type yields an empty name, and the device key is still built
						// from the serial number and SSID.
						String name = deviceTypeName == null ? "" : deviceTypeName.deviceTypeName;
						String deviceKey = DeviceUtils.buildDeviceKey(name, scanResult.sn, scanResult.ssid);
						data.putString("deviceName", deviceKey);
						data.putString("deviceMAC", HexUtils.formatMac(scanResult.mac));

						for (MSmartDeviceScanListener scanListener : scanListeners) {
							scanListener.onScanDeviceUpdate(data);
						}
					} else {
						Logger.logWarn("Device broadcast receiver the result is null!");
					}
				}
			});
		}
	};

	public AbstractDeviceManager() {
		// Every field comes from singletons, so SdkConfig and DatabaseManager must be initialised
		// before any subclass is constructed.
		mainHandler = new Handler(Looper.getMainLooper());
		appContext = SdkConfig.getInstance().context;
		deviceTypeDao = DatabaseManager.getInstance().getDeviceTypeDao();
		apiClient = new ApplianceApi();
		userApi = new UserApi();
		deviceDao = DatabaseManager.getInstance().getDeviceDao();
		userDao = DatabaseManager.getInstance().getUserTable();
		accountDao = DatabaseManager.getInstance().getAccountTable();
		scanListeners = new CopyOnWriteArraySet<MSmartDeviceScanListener>();
	}

	@Override
	public MSmartErrorMessage checkEvent(MSmartEvent event) {
		// Never reassigned, so this interceptor returns null for every event.
		MSmartErrorMessage error = null;
		switch (event.getEventCode()) {
			case 16387:
				String message = event.getEventMessage();
				if (eventHandler != null) {
					ThreadPools.getSingleThreadExecutor().submit(eventHandler.new PushMessageTask(message));
				}
				break;
			default:
				break;
		}
		return error;
	}

	public void sendDataToBaseServer(String proType, String applianceId, final String payload,
										   MSmartDataCallback<Bundle> callback) {
		new AsyncTask<Void, Void, MSmartErrorMessage>() {

			private Bundle result;

			@Override
			protected MSmartErrorMessage doInBackground(Void... params) {
				// execute blocks, which is why the call runs in doInBackground and not on the main
				// thread.
				ApiResponse response = apiClient.transmitData(applianceId, proType, payload).execute(null);
				HttpResponse<BaseResult> result = response.getResult();
				MSmartErrorMessage error = null;
				if (result.isSuccess()) {
					Logger.logInfo("Send data to base server success!");
					String responseDataStr = result.data.returnData;
					this.result = new Bundle();
					// The returned data is AES-decrypted with the configured app secret before it
					// is stored under "data".
					this.result.putString("data", CryptoUtils.decryptAes(responseDataStr,
							SdkConfig.getInstance().appSecret));
				} else {
					Logger.logInfo("Send data to base server failed: " + result.toString());
					error = ErrorConverter.toErrorMessage(result);
				}
				return error;
			}

			@Override
			protected void onPostExecute(MSmartErrorMessage error) {
				// Runs on the main thread: a null error means success and the decrypted Bundle is
				// delivered; otherwise an error report of type 4 is queued before the callback is
				// told.
				if (error == null) {
					callback.onComplete(result);
				} else {
					ReportBuilder reportBuilder = ReportBuilder.getInstance();
					ErrorParams errorParams = reportBuilder.buildErrorReportWithType(4, error);
					LogUploader.getInstance().enqueue(errorParams);
					callback.onError(error);
				}
			}
		}.executeOnExecutor(executor);
	}

	protected static ScanResult findScanResult(String scanSsid) {
		List<ScanResult> scanResultList = AppContextHolder.getInstance().getWifiManager().getScanResults();
		// Quotes are stripped on both sides so a quoted and an unquoted SSID still match; the
		// first match wins, and null is returned if there is no list or no match.
		scanSsid = DeviceUtils.stripQuotes(scanSsid);
		if (scanResultList != null) {
			for (ScanResult scanResult : scanResultList) {
				if (scanSsid.equals(DeviceUtils.stripQuotes(scanResult.SSID))) {
					return scanResult;
				}
			}
		}
		return null;
	}

	// Picks the configuration mode from the QR code's host and its "v" and "mode" parameters.
	protected int getConfigureTypeByQRCode(String qrUrl) {
		// A null or empty URL gives the same code as an unrecognised host.
		if (TextUtils.isEmpty(qrUrl)) {
			return 6104;
		}

		Map<String, String> map = DeviceUtils.parseUrl(qrUrl);
		// The host is read from the "urlPath" entry produced by parseUrl; a URL without one of
		// these four hosts returns 6104.
		if (map.containsKey("urlPath") &&
				(map.get("urlPath").contains("www.vendor.example") ||
						map.get("urlPath").contains("qrcode.vendor.example") ||
						map.get("urlPath").contains("app.partner.example") ||
						map.get("urlPath").contains("jump.partner.example"))) {
			// Checks run in order: v present, mode 1 or 001, and type or tsn gives 6117; for
			// example v=3&mode=1&tsn=x returns 6117.
			if (map.containsKey("v") && map.containsKey("mode") &&
					(map.get("mode").equals("1") || map.get("mode")
							.equals("001")) &&
					(map.containsKey("type") || map.containsKey("tsn"))) {
				return 6117;
			}
			// Here v must be exactly 1 or 2; for example v=3&mode=0&type=x fails this test and
			// falls through to 6101.
			if (map.containsKey("v") && (map.get("v").equals("1") ||
					map.get("v").equals("2")) &&
					map.containsKey("mode") &&
					(map.get("mode").equals("0") ||
							map.get("mode").equals("000")) &&
					(map.containsKey("type") || map.containsKey("tsn"))) {
				return 6116;
			}
			// Mode 1 without v or without type/tsn gives 6102; every other case on a recognised
			// host gives 6101.
			if (map.containsKey("mode") && (map.get("mode").equals("1") ||
					map.get("mode").equals("001"))) {
				return 6102;
			}
			return 6101;
		}

		return 6104;
	}

	protected static String getBaseUrl() {
		// The URL is read from SdkConfig on each call, so later configuration changes take effect.
		return SdkConfig.getInstance().baseUrl;
	}

}
