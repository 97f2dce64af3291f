package com.branoro.iot.sdk.openapi.common;

/**
 * SDK API defines文件
 * 该文件提供SDK使用到的常量定义
 */
public interface MSmartConstant {

    /***CONFIGURE Start***/
    /**
     * 本地配置默认方式
     */
    int CONFIGURE_TYPE_AP = 0x17d5;

    /**
     * 本地配置一次性连接模式
     */
    int CONFIGURE_TYPE_ONE_AP = 0x17e4;

    /**
     * 组播配置默认模式
     */
    int CONFIGURE_TYPE_MSC = 0x17d6;

    /**
     * 组播配置一次性连接模式
     */
    int CONFIGURE_TYPE_ONE_MSC = 0x17e5;

    /** 未知配置方式 */
    int CONFIGURE_TYPE_UNKNOWN = 0x17d8;
    /***CONFIGURE END***/


    /***查询验证码类型参数值Start***/
    /**注册接口获取验证码类型*/
    String VERIFY_CODE_TYPE_REGISTER = "1";
    /**重置密码接口获取验证码类型*/
    String VERIFY_CODE_TYPE_RESET_PWD = "2";
    /**修改手机号接口获取验证码类型*/
    String VERIFY_CODE_TYPE_UPDATE_MOBILE = "3";
    /***查询验证码类型参数值End***/


    /***性别Start***/
    /**用户性别：男*/
    String GENDER_MALE = "1";
    /**用户性别：女*/
    String GENDER_FEMALE = "2";
    /***性别End***/

}
