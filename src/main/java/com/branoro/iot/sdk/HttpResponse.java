/*
 * Result of one HTTP call. Code, message and raw body are fixed at construction, while data and
 * serverErrorCode stay public and mutable to be set later. isSuccess is true only for code 0, and
 * toString leaves out data and serverErrorCode.
 */
package com.branoro.iot.sdk;

public final class HttpResponse<T> {

  public final int code;
  public final String message;
  public final String rawData;
  public T data;
  public int serverErrorCode;

  public HttpResponse(int code, String message, String content) {
    this.code = code;
    this.message = message;
    rawData = content;
  }

  public final boolean isSuccess() {
    return code == 0;
  }

  @Override
  public final String toString() {
    return "HttpResponse{" +
        "mCode=" + code +
        ", mMessage='" + message + '\'' +
        ", mRespRawData='" + rawData + '\'' +
        '}';
  }
}
