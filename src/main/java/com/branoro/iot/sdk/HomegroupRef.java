/*
 * Identifies a home group by its id and number strings.
 */
package com.branoro.iot.sdk;

public class HomegroupRef {
    public String id;
    public String number;
}
