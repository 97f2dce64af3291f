package com.branoro.iot.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the application context and watches connectivity: network listeners hear of networks
 * that connect, disconnect or are lost, and Wi-Fi listeners of each change of the Wi-Fi
 * connection.
 */
@SuppressWarnings("deprecation")
public final class AppContextHolder {

    private static final AppContextHolder INSTANCE = new AppContextHolder();

    public final Set<NetworkChangeListener> networkListeners = new CopyOnWriteArraySet<>();
    public final Set<WifiStateListener> wifiListeners = new CopyOnWriteArraySet<>();

    private volatile Context context;
    private boolean receiverRegistered;

    /** What the active network offers now. */
    public static final class NetworkState {
        private final NetworkInfo info;

        NetworkState(NetworkInfo info) {
            this.info = info;
        }

        public boolean isConnected() {
            return info != null && info.isConnected();
        }

        /** Connected over Wi-Fi or Ethernet, where LAN appliances can be reached. */
        public boolean isLanAvailable() {
            return isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_ETHERNET);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                for (WifiStateListener l : wifiListeners) {
                    l.onWifiStateChanged(getWifiManager().getConnectionInfo());
                }
                return;
            }
            NetworkInfo info = getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            NetworkInfo changed = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            for (NetworkChangeListener l : networkListeners) {
                if (changed != null && !changed.isConnected()) {
                    // The network this tells of went, with none left or another (mobile data)
                    // taking over: the listeners look at what is left.
                    l.onNetworkDisconnected(changed);
                } else if (connected) {
                    l.onNetworkConnected(info);
                } else {
                    l.onNetworkLost();
                }
            }
        }
    };

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    private AppContextHolder() {
    }

    public void init(Application application) {
        setContext(application);
    }

    public synchronized void setContext(Context context) {
        boolean changed = this.context != context.getApplicationContext();
        this.context = context.getApplicationContext();
        if (!receiverRegistered || changed) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            this.context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    /** The context set here, or the SDK's before anything set one. */
    private Context currentContext() {
        return context != null ? context : SdkConfig.getInstance().context;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(NetworkChangeListener listener) {
        addNetworkListener(listener);
    }

    public void addNetworkListener(NetworkChangeListener listener) {
        if (listener != null) {
            networkListeners.add(listener);
        }
    }

    public void removeWifiListener(WifiStateListener listener) {
        wifiListeners.remove(listener);
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) currentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public NetworkState getNetworkState() {
        return new NetworkState(getActiveNetworkInfo());
    }

    public WifiManager getWifiManager() {
        return (WifiManager) currentContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiController getWifiController() {
        return new WifiController(getWifiManager());
    }
}
