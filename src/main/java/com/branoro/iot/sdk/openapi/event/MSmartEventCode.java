package com.branoro.iot.sdk.openapi.event;

import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

/**
 * 事件通知接口说明
 */
public interface MSmartEventCode extends MSmartKeyDefine {

    /**
     * 用户登录成功
     */
    int EVENT_CODE_LOGIN_SUCCESS = 0x1001;
    /**
     * 用户登出事件
     */
    int EVENT_CODE_LOGOUT_SUCCESS = 0x1002;
    /**
     * 用户多设备登录
     */
    int EVENT_CODE_USER_MULTIPLE_LOGIN = 0x1003;
    /**
     * 设备主动上报运行状态
     */
    int EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT = 0x1004;
    /**
     * 设备主动上报在线状态
     */
    int EVENT_CODE_DEVICE_ONLINE_STATUS_REPORT = 0x1005;
    /**
     * 设备重新激活
     */
    int EVENT_CODE_DEVICE_REACTIVE = 0x1006;
    /**
     * PRO设备给BASE设备发送消息
     */
    int EVENT_CODE_PRO2BASE_MSG = 0x1007;

    /**
     * 设备deviceID更新
     */
    int EVENT_CODE_DEVICE_ID_UPDATE = 0x1008;

    /**
     * 美居操作消息
     */
    int EVENT_CODE_MIDEA_OPERATION_MSG = 0x1009;

    /**
     * 家庭被删除
     */
    int EVENT_CODE_FAMILY_DELETED = 0x2001;
    /**
     * 家庭邀请
     */
    int EVENT_CODE_FAMILY_INVITATION = 0x2002;
    /**
     * 家庭邀请回复通知
     */
    int EVENT_CODE_FAMILY_INVITATION_RESPONSE = 0x2003;
    /**
     * 家庭成员被删除
     */
    int EVENT_CODE_FAMILY_MEMBER_DELETED = 0x2004;
    /**
     * 成员申请加入家庭
     */
    int EVENT_CODE_FAMILY_APPLICATION = 0x2005;
    /**
     * 成员申请加家庭，管理员同意或拒绝的通知
     */
    int EVENT_CODE_FAMILY_APPLICATION_RESPONSE = 0x2006;
    /**
     * 家庭成员退出家庭
     */
    int EVENT_CODE_FAMILY_MEMBER_QUIT = 0x2007;
    /**
     * 家庭设备添加
     */
    int EVENT_CODE_FAMILY_DEVICE_ADDED = 0x2008;
    /**
     * 家庭设备删除
     */
    int EVENT_CODE_FAMILY_DEVICE_DELETED = 0x2009;

    /**
     * 设备邀请
     */
    int EVENT_CODE_DEVICE_SHARE_INVITATION = 0x3001;
    /**
     * 设备邀请响应
     */
    int EVENT_CODE_DEVICE_SHARE_INVITATION_RESPONSE = 0x3002;
    /**
     * 设备申请
     */
    int EVENT_CODE_DEVICE_SHARE_APPLICATION = 0x3003;
    /**
     * 设备申请响应
     */
    int EVENT_CODE_DEVICE_SHARE_APPLICATION_RESPONSE = 0x3004;
    /**
     * 被取消共享
     */
    int EVENT_CODE_DEVICE_SHARE_CANCELED = 0x3005;
    /**
     * 设备被删除
     */
    int EVENT_CODE_DEVICE_DELETED = 0x3006;

    /**
     * 燃气报警事件
     */
    int EVENT_CODE_GAS_ALARM_REPORT = 0x4007;
}
