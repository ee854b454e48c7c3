package com.zaltavik.software.brsbtlibrary.myapi;

public interface HrListener{
    /**
     * Receives the rate after HeartRateCountFix divides out WindowHeartRateCount's multiplier.
     */
    void onHeartRate(int heartRate);
}
