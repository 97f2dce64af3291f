/*
 * Brings MSmartConstant's members into this package without adding any.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartConstant;

public interface SmartConstants extends MSmartConstant {
}
