/*
 * Plain holder for an appliance's id, type and model number strings.
 */
package com.branoro.iot.sdk;

public class ApplianceInfo {

	/**
	 * 设备id
	 */
	public String id;
	/**
	 * 设备类型
	 */
	public String applianceType;
	/**
	 * model版本
	 */
	public String modelNumber;

}
