/*
 * Mutable fields only: a status code and message, a payload of type T, and an error object.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Outcome of a BackgroundTask: code 0 is success.
 */
final class TaskResult<T> {
    int code;
    String message;
    T data;
    MSmartErrorMessage error;
}
