/*
 * Plain holder for a scanned or logged-in device: every value is kept as text and the two flags as
 * booleans, each with a getter and setter and no checking or conversion.
 */
package com.zaltavik.software.brsbtlibrary.entry;

/**
 * 扫描到的设备的信息实体类
 *
 * 登录时的设备信息的实体类
 */

public class DeviceInfo {
    /**
     * The version, date, power and memory fields are all strings, so any numeric or date parsing
     * is left to the caller, and each setter stores whatever text it is given, null included.
     */
    private String deviceName;  //扫描时显示的设备名称
    private String deviceAlias; //设备的别称
    private String deviceMAC;  //设备的Mac地址
    private String deviceSoftwareVersions; //软件版本
    private String deviceHardwareVersions; //硬件版本
    private String deviceDataOfBond; //绑定时间
    private String deviceDateOfProduction; //生产时间
    private String devicePower;// 电量
    private String deviceUsedMemory;//内存

    /**
     * Both flags start false, so a new instance counts as neither main nor default until setMain
     * or setDefault is called.
     */
    private boolean isMain; //是否为主设备
    private boolean isDefault; //是否为默认设备

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public String getDeviceSoftwareVersions() {
        return deviceSoftwareVersions;
    }

    public void setDeviceSoftwareVersions(String deviceSoftwareVersions) {
        this.deviceSoftwareVersions = deviceSoftwareVersions;
    }

    public String getDeviceHardwareVersions() {
        return deviceHardwareVersions;
    }

    public void setDeviceHardwareVersions(String deviceHardwareVersions) {
        this.deviceHardwareVersions = deviceHardwareVersions;
    }

    /**
     * The boolean accessors use the is/set pair (isDefault with setDefault, isMain with setMain)
     * rather than get, following the JavaBean convention for boolean properties.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    public String getDeviceDataOfBond() {
        return deviceDataOfBond;
    }

    public void setDeviceDataOfBond(String deviceDataOfBond) {
        this.deviceDataOfBond = deviceDataOfBond;
    }

    public String getDeviceDateOfProduction() {
        return deviceDateOfProduction;
    }

    public void setDeviceDateOfProduction(String deviceDateOfProduction) {
        this.deviceDateOfProduction = deviceDateOfProduction;
    }

    public String getDevicePower() {
        return devicePower;
    }

    public void setDevicePower(String devicePower) {
        this.devicePower = devicePower;
    }

    public String getDeviceUsedMemory() {
        return deviceUsedMemory;
    }

    public void setDeviceUsedMemory(String deviceUsedMemory) {
        this.deviceUsedMemory = deviceUsedMemory;
    }
}
