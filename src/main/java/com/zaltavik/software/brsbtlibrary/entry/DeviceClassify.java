/*
 * Holds one process-wide record of a device's MAC address, protocol version and data form, filled
 * from a server result and read back when incoming data is parsed or a MAC is compared.
 * getInstance creates the single instance lazily. init copies the three values out of the result's
 * rows and marks the record initialised. The setters let callers overwrite any value or reset the
 * flags afterwards.
 */
package com.zaltavik.software.brsbtlibrary.entry;

import com.google.gson.Gson;

import java.util.List;

/**
 *  设备标志分类信息
 *
 *  1.了解DataForm 后  解析数据的时候便于区分
 *  2.Mac地址作用比较
 */

public class DeviceClassify {
    //DataForm 字段列表
    public static final String DATA_FORM_SINGLE = "singal";
    /**
     * The DATA_FORM_* constants are the strings dataForm can be compared against; dataForm holds
     * the server's text as sent, so a match needs exact, case-sensitive equality.
     */
    public static final String DATA_FORM_TEM="tem";
    public static final String DATA_FORM_SIX="six";
    //ProtoVersion 字段列表
    public static final String PROTO_VERSION_50="5.0";
    public static final String PROTO_VERSION_43="4.3";
    private static DeviceClassify deviceClassify;
    private String deviceMac;
    private String protoVersion;
    private String dataForm;
    private boolean isInit;
    private Gson gson;
    private boolean isDeviceClear;
    private DeviceClassify(){
    }
    /**
     * Creates the shared instance lazily; the second null check inside the class lock stops two
     * threads that both saw null from each building their own.
     */
    public static DeviceClassify getInstance(){
        if (null==deviceClassify){
            synchronized (DeviceClassify.class) {
                if (null==deviceClassify){
                    deviceClassify=new DeviceClassify();
                }
            }
        }
        return deviceClassify;
    }

    /**
     * Scans every bean in every row and keeps the value whose field name is exactly devicemac,
     * protoversion or dataform. A name seen twice leaves the last value, and a missing name leaves
     * that field's earlier value untouched.
     */
    public void init(ServerResultInfo resultInfo){
            for (List<ServerResultInfo.DataBean> row: resultInfo.getData()) {
                for (ServerResultInfo.DataBean bean: row) {
                    if (bean.getField_name().equals("devicemac")) {
                        deviceMac=bean.getField_value();
                    }else  if (bean.getField_name().equals("protoversion")) {
                        protoVersion=bean.getField_value();
                    }else  if (bean.getField_name().equals("dataform")) {
                        dataForm=bean.getField_value();
                    }
                }
            }
            // Set after the scan whether or not any of the three names was found, so isInit only
            // means init ran, not that the values are present.
            isInit=true;
    }
    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isInit() {
        return isInit;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getProtoVersion() {
        return protoVersion;
    }

    public void setProtoVersion(String protoVersion) {
        this.protoVersion = protoVersion;
    }

    public String getDataForm() {
        return dataForm;
    }

    public void setDataForm(String dataForm) {
        this.dataForm = dataForm;
    }

    public boolean isDeviceClear() {
        return isDeviceClear;
    }

    public void setDeviceClear(boolean deviceClear) {
        isDeviceClear = deviceClear;
    }
}
