/*
 * Marks a report as type "0" and adds error code, sub-code and message fields to the inherited
 * map.
 */
package com.branoro.iot.sdk;

public final class ErrorParams extends TypeParams {

  /** 事件类型 ：0 异常事件 1 统计信息 */
  public ErrorParams() {
    // Runs after the TypeParams constructor and replaces the "1" it stored; the "type" key keeps
    // its first position in the ordered map.
    params.put("type", "0");
  }

  /**
   * 设置错误码
   */
  public final void setErrCode(String errCode) {
    params.put("errCode", errCode);
  }

  /**
   * 设置子错误码
   */
  public final void setErrSubCode(String errSubCode) {
    params.put("errSubCode", errSubCode);
  }

  /**
   * 设置错误信息
   */
  public final void setErrMsg(String errMsg) {
    params.put("errMsg", errMsg);
  }
}
