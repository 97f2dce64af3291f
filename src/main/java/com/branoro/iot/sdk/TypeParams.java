package com.branoro.iot.sdk;

public class TypeParams extends ParamsBase {

  /** 事件类型 ：0 异常事件 1 统计信息 */
  public TypeParams() {
    // Type "1" marks a statistics event unless a subclass overwrites it.
    params.put("type", "1");
  }
}
