/*
 * Callbacks for connectivity changes; connect and disconnect receive the NetworkInfo, loss
 * receives none.
 */
package com.branoro.iot.sdk;

import android.net.NetworkInfo;

public interface NetworkChangeListener {

  void onNetworkConnected(NetworkInfo network);

  void onNetworkDisconnected(NetworkInfo network);

  void onNetworkLost();
}
