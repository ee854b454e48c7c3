/*
 * Collects constants for talking to the device: four-character hexadecimal command codes and four
 * Bluetooth GATT UUIDs. The codes are plain strings here, and nothing in this class encodes or
 * sends them.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

import java.util.UUID;

/**
 * 所有关于请求的服务数据
 */
public class RequistCommand {
    public final static String BRS_WRITE_ADS_DATE = "E8A0";
    /**
     * 停止采集
     */
    public final static String BRS_STOP_COLLECT = "E822";
    /**
     * 开始采集
     */
    public final static String BRS_START_COLLECT = "E823";
    /**
     * 当前ECG数据发送
     */
    public final static String BRS_CURRENT_TRANSMISSION = "E820";
    /**
     * 绑定用户、绑定时间
     */
    public final static String BRS_BOUND_USER = "E841";
    public final static String BRS_BOUND_TIME = "E840";
    /**
     * 停止当前发送、重启命令
     */
    public final static String BRS_STOP_CURRENT_TRANSMMISSION = "E826";
    public final static String BRS_FORCE_RESET = "E855";
    public final static String BRS_EARRY_NUMBER = "E816";
    /**
     * 获取ECG电极片状态数据
     */
    public final static String BRS_ECG_POLE_STATE = "E815";
    /**
     * 获取外设当前状态
     */
    public final static String BRS_EQUIPMENT_STATE = "E810";
    /**
     * 获取外设出厂版本号
     */
    public final static String BRS_EQUIPMENT_FACTORY_VERSION = "E812";
    /**
     * 获取外设类型
     */
    public final static String BRS_EQUIPMENT_TYPE = "E813";
    /**
     *  同步时间
     */
    public final static String BRS_EQUIPMENT_TIME = "E81F";

    /**
     * 读取广告数据
     */
    public final static String BRS_READ_ADS_DATE = "E880";
    /**
     * Each of these UUIDs places a 16-bit short value, fff0 to fff2, into the Bluetooth base UUID
     * ending -0000-1000-8000-00805f9b34fb.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_RECEIVE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_SEND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, the one written to
     * turn notifications or indications on for a characteristic.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
