/*
 * A checked IOException carrying a numeric errorCode, so SDK failures share catch paths with I/O
 * errors.
 */
package com.branoro.iot.sdk;

import java.io.IOException;

public final class SstException extends IOException {
    private static final long serialVersionUID = 1L;
    public int errorCode;

    public SstException(int errorCode) {
        this.errorCode = errorCode;
    }

}
