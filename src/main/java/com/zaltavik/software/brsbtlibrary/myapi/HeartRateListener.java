package com.zaltavik.software.brsbtlibrary.myapi;

/**
 * 心率监听器
 */
public interface HeartRateListener {
    /**
     * WindowHeartRateCount passes the rate multiplied by 321; receivers divide to get it back.
     */
    void onHeartRate(int heartRate);
}
