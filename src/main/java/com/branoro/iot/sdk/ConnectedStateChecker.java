package com.branoro.iot.sdk;

/**
 * 检查网络连接状态
 */
final class ConnectedStateChecker extends DeviceConfigFlow.Checker {

    final DeviceConfigFlow$6 parent;

    ConnectedStateChecker(DeviceConfigFlow$6 parent, DeviceConfigFlow.Step step) {
        // Checker needs an enclosing DeviceConfigFlow instance, supplied through
        // parent.val$a.this$0.
        parent.val$a.this$0.super(step);
        this.parent = parent;
    }

    @Override
    public final boolean isNetworkReady() {
        // Readiness is only the connected flag of the network state; the network type is not
        // checked.
        return AppContextHolder.getInstance().getNetworkState().isConnected();
    }

}
