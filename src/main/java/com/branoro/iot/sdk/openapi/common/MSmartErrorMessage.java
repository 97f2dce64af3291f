/*
 * Carries the result of an SDK call: a main error code, a sub code, a text message and an optional
 * Bundle of extra data for the UI. The one- and three-argument constructors copy errorCode into
 * subErrorCode, so the two match unless the four-argument constructor or setSubErrorCode sets them
 * apart. Setters return this so calls can be chained, and toString leaves out extras.
 */
package com.branoro.iot.sdk.openapi.common;

import android.os.Bundle;

import java.io.Serializable;

/**
 * SDK API defines文件
 * API返回结果封装类
 */
public final class MSmartErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 错误码,有值代表该接口调用失败 */
	private int errorCode;
	/** 错误描述信息,第三方开发者可以不关心这个字段*/
	private String errorMessage;
	/** 模块子错误码*/
	private int subErrorCode;
	/** 存储一些特定的需要传给UI的数据*/
	private Bundle extras;

	public MSmartErrorMessage() {
	}

	/**
	 * Sets both codes to the same value, so getSubErrorCode returns the main code until it is
	 * changed. The message and extras stay null.
	 */
	public MSmartErrorMessage(int errorCode) {
		this.errorCode = errorCode;
		this.subErrorCode = errorCode;
	}

	public MSmartErrorMessage(int errorCode, String errorMessage, Bundle extras) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.subErrorCode = errorCode;
		this.extras = extras;
	}

	public MSmartErrorMessage(int errorCode, int subErrorCode,
			String errorMessage, Bundle extras) {
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		this.errorMessage = errorMessage;
		this.extras = extras;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * Changing the main code here does not update subErrorCode, so a value copied in by a
	 * constructor keeps the old code until setSubErrorCode is called too.
	 */
	public final MSmartErrorMessage setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public final int getSubErrorCode() {
		return subErrorCode;
	}

	public final MSmartErrorMessage setSubErrorCode(int subErrorCode) {
		this.subErrorCode = subErrorCode;
		return this;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final MSmartErrorMessage setErrorMessage(String message) {
		this.errorMessage = message;
		return this;
	}

	public final Bundle getExtras() {
		return extras;
	}

	public final MSmartErrorMessage setExtras(Bundle extras) {
		this.extras = extras;
		return this;
	}

	@Override
	public final String toString() {
		return "MSmartErrorMessage{" + "errorCode=" + errorCode
				+ ", errorMessage='" + errorMessage + '\'' + ", subErrorCode="
				+ subErrorCode + '}';
	}
}
