package com.zaltavik.software.brsbtlibrary.myapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The library's second rate counter, fed raw device samples as a caller would. */
public class HeartRateCountFixTest {

    @Test
    public void listenerGetsTheRateOfTheBeatsFed() {
        final int[] rate = {-1};
        HeartRateCountFix counter = new HeartRateCountFix();
        counter.setHrListener(new HrListener() {
            @Override
            public void onHeartRate(int heartRate) {
                rate[0] = heartRate;
            }
        });
        // 10 s at 100 Hz: a 1 mV R wave every 80 samples (75 bpm), 24-bit with 0x800000 = 0 mV
        for (int n = 0; n <= 1000; n++) {
            double d = (n % 80 - 40) / 1.0;
            counter.setEcgData(0x800000 + (int) Math.round(20972 * Math.exp(-d * d / 2)));
        }
        assertEquals(75, rate[0]);
    }
}
