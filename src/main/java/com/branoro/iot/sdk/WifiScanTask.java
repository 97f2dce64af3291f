/*
 * Looks for a Wi-Fi scan result accepted by a ScanResultFilter and reports the first match, or an
 * error after repeated scans find none. run checks the current results, then registers
 * scanReceiver and sends message 2; each message 2 starts a scan, and each scan-results broadcast
 * either ends the search on a match or sends message 2 again. attemptCount and receiverRegistered
 * are shared by these steps, and both exit paths clear the handler's pending messages and
 * unregister the receiver before invoking the callback.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

public final class WifiScanTask extends Finder {

  private Context context;
  BroadcastReceiver scanReceiver;
  private final int maxAttempts;
  private final ScanResultFilter filter;
  private final MSmartDataCallback<ScanResult> callback;
  /**
   * Number of scans started so far, compared with maxAttempts on each message 2.
   */
  private int attemptCount;
  private boolean receiverRegistered = false;

  public WifiScanTask(
      Context context,
      ScanResultFilter filter,
      MSmartDataCallback<ScanResult> callback) {

    // Built before the fields below are assigned, but it reads filter only when a broadcast
    // arrives, which is after run has registered it.
    scanReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {

          List<ScanResult> scanResults =
              AppContextHolder.getInstance().getWifiManager().getScanResults();
          if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
              // Only the first matching result in list order is reported.
              if (WifiScanTask.this.filter.matches(scanResult)) {
                onScanResultFound(scanResult);
                return;
              }
            }
          }
          // No match in this batch, so another scan attempt is requested.
          handler.sendEmptyMessage(2);
        }
      }
    };

    this.context = context;

    this.maxAttempts = 10;
    this.filter = filter;
    this.callback = callback;
    this.attemptCount = 0;
  }

  @Override
  public final void run() {

    List<ScanResult> scanResults =
        AppContextHolder.getInstance().getWifiManager().getScanResults();
    if (scanResults != null) {
      for (ScanResult scanResult : scanResults) {
        if (filter.matches(scanResult)) {
          onScanResultFound(scanResult);
          return;
        }
      }
    }

    // The flag keeps a second run from registering the same receiver twice.
    if (!receiverRegistered) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      context.registerReceiver(scanReceiver, intentFilter);
      receiverRegistered = true;
    }

    // message 2 starts another scan attempt
    handler.sendEmptyMessage(2);
  }

  @Override
  protected final boolean onHandlerMessage(Message msg) {

    if (msg.what == 2) {

      // attemptCount goes from 0 through 10 with a scan each time, so 11 scans are started and the
      // twelfth message 2 reports the timeout.
      if (attemptCount > maxAttempts) {

        final MSmartErrorMessage error = new MSmartErrorMessage();
        error.setErrorCode(-1);
        error.setErrorMessage("Enable wifi timeout!");
        final MSmartDataCallback dataCallback = callback;
        // Pending messages are removed before the callback is posted, so the posted Runnable is
        // not removed with them.
        handler.removeCallbacksAndMessages(null);
        unregisterScanReceiver();
        if (dataCallback != null) {
          // On the main thread the callback runs at once; otherwise it is posted to handler.
          if (isMainThread()) {
            dataCallback.onError(error);
          } else {
            handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    dataCallback.onError(error);
                  }
                });
          }
        }
      } else {
        attemptCount++;
        AppContextHolder.getInstance().getWifiManager().startScan();
      }
      return true;
    } else {
      // Other message codes are left to the base class.
      return super.onHandlerMessage(msg);
    }
  }

  private void unregisterScanReceiver() {
    // Unregistering a receiver that is not registered throws IllegalArgumentException, so the flag
    // guards the call.
    if (receiverRegistered) {
      this.context.unregisterReceiver(scanReceiver);
      receiverRegistered = false;
    }
  }

  protected final void onScanResultFound(final ScanResult scanResult) {
    final MSmartDataCallback dataCallback = callback;
    // Clearing messages first stops a queued message 2 from starting another scan after the match.
    handler.removeCallbacksAndMessages(null);
    unregisterScanReceiver();
    if (dataCallback != null) {
      if (isMainThread()) {
        dataCallback.onComplete(scanResult);
      } else {
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                dataCallback.onComplete(scanResult);
              }
            });
      }
    }
  }

  /**
   * Called for each scan result in the order WifiManager returns them, until one call returns
   * true.
   */
  public static interface ScanResultFilter {
    public boolean matches(ScanResult scanResult);
  }
}
