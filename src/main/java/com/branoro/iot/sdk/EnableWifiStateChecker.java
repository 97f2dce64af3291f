package com.branoro.iot.sdk;

/**
 * ApConfigStep's checker for the enable-Wi-Fi step: after Wi-Fi could not be turned on, the run
 * waits until the phone is connected again (the user turned Wi-Fi on), or resume finds it so.
 */
final class EnableWifiStateChecker extends ConnectedStateChecker {

    EnableWifiStateChecker(EnableWifiCallback owner, ApConfigStep.StepMessage step) {
        super(owner.stage.apStep, step);
    }
}
