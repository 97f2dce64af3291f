/*
 * Serializable list of entries, each holding one sn string.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;
import java.util.List;

public class SnListResult implements Serializable {
    public List<SnItem> list;

    public final class SnItem {
        public String sn;
    }
}
