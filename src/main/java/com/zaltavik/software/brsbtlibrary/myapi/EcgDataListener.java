package com.zaltavik.software.brsbtlibrary.myapi;

public interface EcgDataListener {
    /**
     * Receives one window of samples; WindowHeartRateCount reads the first 600.
     */
    void ecgData(float[] ecgData);
}
