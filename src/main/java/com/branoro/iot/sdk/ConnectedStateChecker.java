package com.branoro.iot.sdk;

/**
 * 检查网络连接状态
 */
class ConnectedStateChecker extends ApConfigStep.Checker {

    final ApConfigStep parent;

    ConnectedStateChecker(ApConfigStep parent, ApConfigStep.StepMessage step) {
        // Checker needs an enclosing ApConfigStep instance, supplied through parent.
        parent.super(step);
        this.parent = parent;
    }

    @Override
    public final boolean isNetworkReady() {
        // Readiness is only the connected flag of the network state; the network type is not
        // checked.
        return AppContextHolder.getInstance().getNetworkState().isConnected();
    }

}
