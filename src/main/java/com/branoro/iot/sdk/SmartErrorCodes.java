/*
 * Brings MSmartErrorCode's members into this package and declares nothing new.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;

public interface SmartErrorCodes extends MSmartErrorCode {
}
