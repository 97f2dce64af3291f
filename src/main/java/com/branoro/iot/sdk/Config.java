/*
 * Holds one constant, ENABLED, fixed at Boolean true.
 */
package com.branoro.iot.sdk;

public final class Config {
    public static final Boolean ENABLED = Boolean.valueOf(true);
}
