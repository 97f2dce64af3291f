package com.branoro.iot.sdk.openapi.common;

/**
 * SDK API defines文件
 * 该文件提供SDK提供的Error Code定义
 */

public interface MSmartErrorCode {
    /*************************** common error code *************************************************/
    /** 接口调用成功*/
    int CODE_SUCCESS = 0x0000;

    /** 平台服务器返回重复调用异常*/
    int CODE_REPEAT_CALL = 0x1100;
    /**
     * 平台服务器返回用户未登录异常
     */
    int CODE_USER_NOT_LOGGED = 0x1101;


    /**************************** Device Binding Error Code *********************************************/
    /** 设备不存在*/
    int CODE_DEVICE_NOT_EXIST = 0x1201;
    /** 设备已经绑定*/
    int CODE_DEVICE_ALREADY_BIND = 0x1202;
    /** 未知设备类型*/
    int CODE_DEVICE_TYPE_INVALID = 0x1205;

    /**************************** Family Manager Binding Error Code *********************************************/
    //family not exist
    int ERROR_FAMILY_NOT_EXIST = 0x1351;
    //user is not in family
    int ERROR_NOT_IN_FAMILY = 0x1352;
    //user is not family owner
    int ERROR_NOT_FAMILY_OWNER = 0x1353;

    /**************************** HTTP RELATED Error Code *******************************************/
    /** HTTP Failed Error Code*/
    int CODE_HTTP_FAILED = 0x2000;

    /**
     * Codes in 0x20xx belong to the HTTP group headed by CODE_HTTP_FAILED. Every value in this
     * interface must stay unique, as callers compare plain ints.
     */
    int CODE_HTTP_TIMEOUT = 0x2001;

    int CODE_HTTP_RESOLVER_FAILED = 0x2002;

    /**
     * Distinct from CODE_HTTP_FAILED (0x2000). Code that matches the whole HTTP group has to test
     * the high byte, e.g. (code >> 8) == 0x20.
     */
    int CODE_HTTP_ERROR = 0x2003;

    /**
     * This is the last HTTP code. 0x2100 starts the TCP send group, so the HTTP group can hold
     * only 0x2000 to 0x20FF.
     */
    int CODE_HTTP_SERVER_CODE = 0x2004;


    /**************************** Tcp Send Error Code *******************************************/
    /** 发送数据失败*/
    int CODE_SEND_DATA_FAILED = 0x2100;
    /** Tcp写socket的时候被中断了*/
    int CODE_SEND_DATA_INTERRUPT = 0x2101;
    /** Tcp写socket的时候超时了*/
    int CODE_SEND_DATA_TIMEOUT = 0x2102;
    /** 解析数据失败*/
    int CODE_SEND_DATA_RESOLVE_FAILED = 0x2103;
    /** Tcp Socket断开*/
    int CODE_SEND_DATA_DEVICE_DISCONNECT = 0x2104;
    /** 协议栈解析失败*/
    int CODE_SEND_DATA_PROTOCOL_RESOLVE_FAILED = 0x2105;
    /** 不合法的协议*/
    int CODE_SEND_DATA_PROTOCOL_ILLEGAL = 0x2106;

    /**************************** OTA RELATED Error Code *********************************************/
    /** 未知OTA消息*/
    int OTA_UNKNOWN_MESSAGE = 0x2200;
    /** 未寻找到升级文件*/
    int OTA_NOT_FIND_FILE = 0x2201;
    /** 下载文件失败*/
    int OTA_DOWNLOAD_ERROR = 0x2202;
    /** 升级文件校验失败*/
    int OTA_FILE_CHECKSUM_ERROR = 0x2203;
    /** TFTP 超时*/
    int OTA_TFTP_TIME_OUI = 0x2204;
    /** 文件名不正确*/
    int OTA_BAD_FILE_NAME = 0x2205;
    /** 升级协议不支持*/
    int OTA_NONSUPPORT_PROTOCOL = 0x2206;
    /** 升级目标分区错误*/
    int OTA_INVALID_PARTITION = 0x2207;
    /** 升级文件错误*/
    int OTA_IMAGE_HDR_ERROR = 0x2208;


    /**
     * Placed in the OTA 0x22xx range right after OTA_IMAGE_HDR_ERROR (0x2208), though it has no
     * OTA_ prefix. The next free OTA value is 0x220A.
     */
    int REBOOT_WIFI_FIRMWARE_FAILED = 0x2209;

    /***************************** Configure Error Code ***********************************************/
    /** 无效的配置方式*/
    int CODE_CONFIGURE_TYPE_INVALID = 0x3001;
    /** 配置正在运行中*/
    int CODE_CONFIGURE_IS_RUNNING = 0x3002;

    /** 使能wifi失败*/
    int CODE_ENABLE_WIFI_FAILED = 0x3100;


    /** 连接路由器失败*/
    int CODE_CONNECT_ROUTER_FAILED = 0x3200;
    /** 路由器使用了不支持的加密方式*/
    int CODE_CONNECT_ROUTER_SECURITY_UNSUPPORTED = 0x3201;
    /** 密码不匹配*/
    int CODE_CONNECT_ROUTER_PWD_WRONG = 0x3202;
    /** wifi没有打开*/
    int CODE_CONNECT_ROUTER_WIFI_NOT_ENABLE = 0x3203;
    /** 连接超时*/
    int CODE_CONNECT_ROUTER_TIMEOUT = 0x3204;


    /** 连接AP失败*/
    int CODE_CONNECT_AP_FAILED = 0x3300;
    /** wifi没有打开*/
    int CODE_CONNECT_AP_WIFI_NOT_ENABLE = 0x3301;
    /** 连接超时*/
    int CODE_CONNECT_AP_TIMEOUT = 0x3302;
    /** 密码不匹配*/
    int CODE_CONNECT_AP_PWD_WRONG = 0x3303;

    /** AP模式连接设备超时*/
    int CODE_FIND_DEVICE_IN_AP_TIMEOUT = 0x3400;


    /** TCP连接失败*/
    int CODE_CONNECT_DEVICE_FAILED = 0x3500;
    /** TCP连接异常断开*/
    int CODE_CONNECT_DEVICE_EXCEPTION = 0x3501;
    /** 配置 写ID失败*/
    int CODE_WRITE_ID_FAILED = 0x3600;
    /** 配置写ID被中断*/
    int CODE_WRITE_ID_INTERRUPT = 0x3601;
    /** 配置写ID超时*/
    int CODE_WRITE_ID_TIMEOUT = 0x3602;
    /** 解析失败*/
    int CODE_WRITE_ID_RESOLVE_FAILED = 0x3603;
    /** TCP socket断开*/
    int CODE_WRITE_ID_DEVICE_DISCONNECT = 0x3604;

    /** 配置 获取A0报文失败*/
    int CODE_GET_A0_FAILED = 0x3700;
    /** 配置获取A0报文被中断*/
    int CODE_GET_A0_INTERRUPT = 0x3701;
    /** 配置获取A0报文超时*/
    int CODE_GET_A0_TIMEOUT = 0x3702;
    /** 配置获取A0报文解析错误*/
    int CODE_GET_A0D_RESOLVE_FAILED = 0x3703;
    /** TCP socket断开*/
    int CODE_GET_A0_DEVICE_DISCONNECT = 0x3704;


    /** 配置 切STA模式失败*/
    int CODE_SWITCH_STA_FAILED = 0x3800;
    /** 配置切STA模式被中断*/
    int CODE_SWITCH_STA_INTERRUPT = 0x3801;
    /** 配置切STA模式超时*/
    int CODE_SWITCH_STA_TIMEOUT = 0x3802;
    /** 解析失败*/
    int CODE_SWITCH_STA_RESOLVE_FAILED = 0x3803;
    /** TCP socket断开*/
    int CODE_SWITCH_STA_DEVICE_DISCONNECT = 0x3804;


    /** 配置 发wifi配置失败*/
    int CODE_WRITE_WIFI_CFG_FAILED = 0x3900;
    /** 配置发wifi配置被中断*/
    int CODE_WRITE_WIFI_CFG_INTERRUPT = 0x3901;
    /** 配置发wifi配置超时*/
    int CODE_WRITE_WIFI_CFG_TIMEOUT = 0x3902;
    /** 解析失败*/
    int CODE_WRITE_WIFI_CFG_RESOLVE_FAILED = 0x3903;
    /** TCP socket断开*/
    int CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT = 0x3904;


    /** 连接路由器失败*/
    int CODE_RECONNECT_ROUTER_FAILED = 0x3A00;
    /** 路由器使用了不支持的加密方式*/
    int CODE_RECONNECT_ROUTER_SECURITY_UNSUPPORTED = 0x3A01;
    /** 密码不匹配*/
    int CODE_RECONNECT_ROUTER_PWD_WRONG = 0x3A02;
    /** wifi没有打开*/
    int CODE_RECONNECT_ROUTER_WIFI_NOT_ENABLE = 0x3A03;
    /** 连接超时*/
    int CODE_RECONNECT_ROUTER_TIMEOUT = 0x3A04;


    /**
     * Each configure step owns a 0x3?xx block. Its 0x00 value is the generic failure and the low
     * byte gives the cause. This code opens 0x3Bxx.
     */
    int CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT = 0x3B00;

    /** 组播配网失败*/
    int CODE_MULTICAST_CONFIGURE_FAILED = 0x3C00;

    /**
     * First cause code under CODE_MULTICAST_CONFIGURE_FAILED: 0x3C00 + 1.
     */
    int CODE_MULTICAST_CONFIGURE_WIFI_INVALID = 0x3C01;

}
