/*
 * Serializable holder with one public field, the returnData string.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public class BaseResult implements Serializable {
    public String returnData;
}
