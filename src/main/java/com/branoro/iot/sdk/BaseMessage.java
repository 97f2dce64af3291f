package com.branoro.iot.sdk;

/**
 * 控制信息抽象类
 */
public abstract class BaseMessage {

}
