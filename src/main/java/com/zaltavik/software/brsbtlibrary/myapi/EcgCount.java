/*
 * Static conversions of raw device readings: a sample to a scaled value, a battery count to a
 * stepped percentage, and a temperature reading to a two-decimal string.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class EcgCount {
    /**
     * V=4800*(ECG-8388608)/16777215/6;
     * @param ecgData  原始采样值
     */
    public static float getV(int ecgData){
        // Centred on 8388608: that input gives 0, and 16777215 gives about 400.
        return (ecgData - 8388608)*4800f / 16777215f /6f;
    }

    /**
     * 将电量数据解析为电量百分比
     */
    public static int getPower(int batteryCount) {
        int power = 0;
        // Thresholds are checked from the top down, so 39000 first passes >38700 and gives 60; 0
        // counts as full, and anything at or below 34500 gives 0.
        if (batteryCount==0|batteryCount>42000) {
            power = 100;
        } else if (batteryCount > 40600) {
            power = 90;
        } else if (batteryCount > 39800) {
            power = 80;
        } else if (batteryCount > 39200) {
            power = 70;
        } else if (batteryCount >38700) {
            power = 60;
        } else if (batteryCount > 38200) {
            power = 50;
        } else if (batteryCount > 37900) {
            power = 40;
        } else if (batteryCount > 37700) {
            power = 30;
        } else if (batteryCount > 37400) {
            power = 20;
        } else if (batteryCount > 36800) {
            power = 10;
        } else if (batteryCount > 34500) {
            power = 5;
        }
        return power;
    }

    /**
     * 腋温解析
     */
    public static String getAnimalHeat(int skinTemperature) {
        float VR7_inital=2.48F;//基础电压
        // With skinTemperature 0x400000, VR7 is 1.24, R is 10000 and T is 53.95, returned as
        // "53.95" in the default locale's number format.
        float  VR7=VR7_inital*skinTemperature/ 0x800000;
        float R=10000*VR7/(VR7_inital-VR7);
        float T=62.35F-0.84f*R/1000;
        return String.format("%.2f",T);
    }
}
