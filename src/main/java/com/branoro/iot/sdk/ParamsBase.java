/*
 * Holds a report's fields as string key-value pairs in insertion order, with setters for the keys
 * shared by all report types.
 */
package com.branoro.iot.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ParamsBase {
  protected final Map<String, String> params = new LinkedHashMap<>();

  /**
   * 事件序列
   */
  public final void setScene(int scene) {
    params.put("scene", String.valueOf(scene));
  }

  /**
   * 事件发生时间戳
   */
  public final void setTimestamp(String timestamp) {
    params.put("timestamp", timestamp);
  }

  /**
   * 额外的统计数据
   */
  public final String getExtras() {
    return params.get("extras");
  }

  /**
   * 设置额外的统计数据
   */
  public final void setExtras(String extras) {
    params.put("extras", extras);
  }

  public final void put(String key, String value) {
    params.put(key, value);
  }

  /**
   * Returns the live map rather than a copy, so changes through it change this object; putting an
   * existing key replaces its value but keeps its first position.
   */
  public final Map<String, String> getParams() {
    return params;
  }
}
