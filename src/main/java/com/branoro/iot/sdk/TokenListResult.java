/*
 * Serializable list of entries pairing a udpId with its token and key strings.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;
import java.util.List;

public class TokenListResult implements Serializable {
    public List<TokenItem> tokenlist;

    public final class TokenItem implements Serializable {
        public String udpId;
        public String token;
        public String key;
    }
}
