/*
 * Marker interface that only inherits the members of SmartErrorCodes.
 */
package com.branoro.iot.sdk;

public interface FindListener extends SmartErrorCodes {

}
