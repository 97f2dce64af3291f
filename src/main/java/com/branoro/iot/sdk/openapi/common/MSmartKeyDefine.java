/*
 * Defines the string key names shared by SDK API calls and their results, so both sides use the
 * same text for each entry. As interface fields they are implicitly public static final
 * compile-time constants. Java inlines their values into every class that uses them, so a changed
 * value takes effect there only after those classes are recompiled. Across the whole list no two
 * constants have the same text. Most values are camelCase, but the firmware keys use underscores,
 * and the device keys differ from the "device_id"/"device_sn" names that
 * MSmartDeviceState.getStateMap writes.
 */
package com.branoro.iot.sdk.openapi.common;

/**
 * SDK API defines文件
 * 该文件提供SDK API接口输入key定义
 *
 */
public interface MSmartKeyDefine {
    /********************************************************************************************
     * Request key define start
     *******************************************************************************************/
    /**
     * 提示信息
     **/
    String KEY_TIPS = "tips";

    /**
     * 请求数据集合
     **/
    String KEY_DATA = "data";

    /**
     * 请求数据内容
     **/
    String KEY_CONTENT = "content";

    /**
     * 是否接受用户请求数据
     **/
    String KEY_ACCEPT = "accept";

    /**
     * 用户E-mail/Mobile
     **/
    String KEY_OWNER_ACCOUNT = "ownerAccount";

    /**
     * 用户ID
     **/
    String KEY_OWNER_ID = "ownerID";

    /**
     * 推送消息内容
     **/
    String KEY_PUSH_CONTENT = "pushContent";

    /**
     * 二维码
     **/
    String KEY_QR_CODE = "qrCode";

    /**
     * 随机字符串
     **/
    String KEY_RANDOM_STR = "randomStr";

    /**
     * 设备ID
     **/
    String KEY_DEVICE_ID = "deviceID";

    /**
     * 设备SN
     **/
    String KEY_DEVICE_SN = "deviceSN";

    /**
     * 设备SSID
     **/
    String KEY_DEVICE_SSID = "deviceSSID";

    /**
     * 设备类型
     **/
    String KEY_DEVICE_TYPE = "deviceType";

    /**
     * 设备子类型
     **/
    String KEY_DEVICE_SUB_TYPE = "deviceSubType";

    /**
     * 设备类型名称
     */
    String KEY_DEVICE_TYPE_NAME = "deviceTypeName";

    /**
     * 设备名称
     **/
    String KEY_DEVICE_NAME = "deviceName";

    /**
     * 设备IP
     **/
    String KEY_DEVICE_IP = "deviceIP";

    /**
     * 设备MAC
     **/
    String KEY_DEVICE_MAC = "deviceMAC";

    /**
     * 设备描述
     **/
    String KEY_DEVICE_DES = "deviceDes";

    /**
     * 是否添加
     **/
    String KEY_DEVICE_IS_ADDED = "isAdded";

    /**
     * 设备是否激活
     **/
    String KEY_DEVICE_IS_ACTIVATED = "isActivated";

    /**
     * 设备是否在线
     */
    String KEY_DEVICE_IS_ONLINE = "isOnline";

    /**
     * 设备TSN
     */
    String KEY_DEVICE_TSN = "tsn";


    /**
     * Unlike its neighbours this key has no descriptive comment; its text is "isSecretKeySet", and
     * it is matched by that exact, case-sensitive spelling like every other key here.
     */
    String KEY_DEVICE_IS_SECRET_SET = "isSecretKeySet";

    /**
     * 用户ID
     **/
    String KEY_USER_ID = "userID";

    /**
     * 用户E-mail
     **/
    String KEY_USER_EMAIL = "userEmail";

    /**
     * 用户手机号
     **/
    String KEY_USER_MOBILE = "userMobile";

    /**
     * 用户昵称
     **/
    String KEY_USER_NICKNAME = "userNickName";

    /**
     * 用户性别
     **/
    String KEY_USER_SEX = "userSex";

    /**
     * 用户年龄
     **/
    String KEY_USER_AGE = "userAge";

    /**
     * 用户电话
     **/
    String KEY_USER_PHONE = "userPhone";

    /**
     * 用户地址
     **/
    String KEY_USER_ADDRESS = "userAddress";

    /**
     * 用户注册时间
     **/
    String KEY_USER_REGISTER_TIME = "userRegisterTime";

    /**
     * 用户签名
     **/
    String KEY_USER_SIGN = "userSignature";

    /**
     * 用户头像地址
     **/
    String KEY_PROFILE_PHOTO = "profilePicUrl";

    /**
     * 用户名称
     **/
    String KEY_USER_NAME = "userName";

    /**
     * 子账号
     **/
    String KEY_SUB_ACCOUNT = "subAccount";

    /**
     * 家庭ID
     **/
    String KEY_FAMILY_ID = "familyID";

    /**
     * 家庭编号
     **/
    String KEY_FAMILY_NUMBER = "familyNumber";

    /**
     * 家庭名称
     **/
    String KEY_FAMILY_NAME = "familyName";

    /**
     * 是否默认家庭
     **/
    String KEY_IS_DEFAULT_FAMILY = "isDefaultFamily";

    /**
     * 家庭描述
     **/
    String KEY_FAMILY_DESCRIPTION = "familyDescription";

    /**
     * 家庭地址
     **/
    String KEY_FAMILY_ADDRESS = "familyAddress";

    /**
     * 家庭封面
     **/
    String KEY_FAMILY_BG = "familyBG";

    /**
     * 家庭坐标
     **/
    String KEY_FAMILY_COORDINATE = "familyCoordinate";

    /**
     * 家庭创建时间
     **/
    String KEY_FAMILY_CREATE_TIME = "familyCreateTime";

    /**
     * 家庭创建者E-mail
     **/
    String KEY_FAMILY_OWNER_EMAIL = "familyOwnerEmail";

    /**
     * 家庭创建者手机号
     **/
    String KEY_FAMILY_OWNER_MOBILE = "familyOwnerMobile";

    /**
     * 家庭创建者昵称
     **/
    String KEY_FAMILY_OWNER_NICKNAME = "familyOwnerNickName";

    /**
     * 当前用户是否是家庭创建者
     **/
    String KEY_IS_FAMILY_OWNER = "isFamilyOwner";

    /**
     * 现在家庭ID
     **/
    String KEY_DEVICE_OLD_FAMILY_ID = "oldFamilyID";

    /**
     * 现在家庭编号
     **/
    String KEY_DEVICE_OLD_FAMILY_NUMBER = "oldFamilyNumber";

    /**
     * 新家庭ID
     **/
    String KEY_DEVICE_NEW_FAMILY_ID = "newFamilyID";

    /**
     * 新家庭编号
     **/
    String KEY_DEVICE_NEW_FAMILY_NUMBER = "newFamilyNumber";

    /**
     * 家庭成员账号
     **/
    String KEY_FAMILY_MEMBER_ACCOUNT = "memberAccount";

    /**
     * 家庭成员ID
     **/
    String KEY_FAMILY_MEMBER_ID = "memberID";

    /**
     * 是否为设备绑定者
     **/
    String KEY_IS_DEVICE_OWNER = "isDeviceOwner";

    /**
     * 现在设备绑定者账号
     **/
    String KEY_OLD_OWNER_ACCOUNT = "oldOwnerAccount";

    /**
     * 现在设备绑定者ID
     **/
    String KEY_OLD_OWNER_ID = "oldOwnerID";

    /**
     * 新的设备绑定者账号
     **/
    String KEY_NEW_OWNER_ACCOUNT = "newOwnerAccount";

    /**
     * 新的设备绑定者ID
     **/
    String KEY_NEW_OWNER_ID = "newOwnerID";

    /**
     * 用户账号(E-mail或者手机号)
     **/
    String KEY_USER_ACCOUNT = "userAccount";

    /**
     * 固件URL
     **/
    String KEY_FIRMWARE_URL = "firmware_url";

    /**
     * 固件信息
     **/
    String KEY_FIRMWARE_INFO = "firmware_info";

    /**
     * 推送Token
     **/
    String KEY_PUSH_TOKEN = "pushToken";

    /**
     * 推送服务商定义
     **/
    String KEY_PUSH_TYPE = "pushType";

    /**
     * 手机型号
     **/
    String KEY_PHONE_MODEL = "phoneModel";

    /**
     * 手机系统版本号
     **/
    String KEY_PHONE_SYSTEM_VERSION = "phoneSysVNum";

    /**
     * 手机App版本号
     **/
    String KEY_APP_VERSION = "appVNum";

    /**
     * 第三方平台用户昵称
     **/
    String KEY_THIRD_NICK_NAME = "thirdNickName";

    /**
     * 总步数
     **/
    String KEY_TOTAL_STEP = "totalStep";

    /**
     * 当前步数
     **/
    String KEY_CURRENT_STEP = "currentStep";

    /**
     * 步骤名称
     **/
    String KEY_STEP_NAME = "stepName";

    /**
     * 是否需要用户手动操作
     **/
    String KEY_NEED_USER_OPERATION = "manualOperation";

    /**
     * WI-FI SSID
     **/
    String KEY_ROUTER_SSID = "routerSSID";

    /**
     * The OTA keys from here to the end of the interface all begin with the "ota" prefix and are
     * written in camelCase. They have no descriptive comments, so only their names and texts
     * describe them.
     */
    String KEY_OTA_TYPE = "otaType";

    /**
     * Paired with KEY_OTA_NEW_VERSION below; the two texts differ only by the "New" part, so a
     * typo between "otaVersion" and "otaNewVersion" reads the other entry instead of failing.
     */
    String KEY_OTA_VERSION = "otaVersion";

    String KEY_OTA_NEW_VERSION = "otaNewVersion";

    String KEY_OTA_RULE = "otaRule";

    /**
     * The value stored under this key is not typed here; how a size is represented depends on the
     * code that writes and reads it.
     */
    String KEY_OTA_PACKAGE_SIZE = "otaPackageSize";

    String KEY_OTA_PACKAGE_DESC = "otaPackageDesc";

    /**
     * Last constant in the interface; a key added after it must keep the no-duplicate-text rule,
     * since two names with equal text would refer to the same entry.
     */
    String KEY_OTA_CREATE_TIME = "otaCreateTime";

    /***********************************************************************************************
     * Request key define end
     ***********************************************************************************************/
}
