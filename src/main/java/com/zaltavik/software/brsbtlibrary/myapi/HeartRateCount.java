/*
 * Estimates heart rate from repeated calls that each pass an ECG buffer, and tracks the average,
 * minimum, maximum, latest value and a ten-slot history. getHeartRate counts calls, and only every
 * sixteenth call runs countHeartRate. That method filters, smooths and scales the buffer, checks
 * its mean square, marks sharp extremes, picks beat positions and converts their count and span
 * into a rate. Other calls feed 0 into the bookkeeping. initHeartRateCount must run first, and the
 * getters expose the arrays from the latest computation.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

import android.util.Log;

public class HeartRateCount {
    private float avgHeartRate;
    private int maxHeartRate;
    private int minHeartRate;
    private int realTimeHeartRate;
    private int avgCount = 1;
    private int callCount = 0;
    private byte[] hrs;
    private float[] finalData;
    private float[] hhData;
    private float[] bigData;
    private float[] toOneData;

    /**
     * 平均心率，四舍五入到整数
     */
    public int getAvgHeartRate() {
        return Math.round(avgHeartRate);
    }

    /**
     * 本次测量最大心率
     */
    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    /**
     * 本次测量最小心率
     */
    public int getMinHeartRate() {
        return minHeartRate;
    }

    /**
     * 获得平滑波形后的实时心率值
     */
    public int getRealTimeHeartRate() {
        return realTimeHeartRate;
    }

    /**
     * 初始化心率
     */
    public void initHeartRateCount() {
        avgHeartRate = 0f;
        maxHeartRate = 0;
        minHeartRate = 0;
        realTimeHeartRate = 0;
        avgCount = 1;
        // Must run before getHeartRate, which writes into hrs. callCount is reset only by
        // initCallCount.
        hrs = new byte[10];
    }

    /**
     * 每 16 次调用计算一次心率，并更新平均、最大、最小和实时心率
     */
    public void getHeartRate(float[] ecgData, int len, boolean if_highpassed) {
        callCount++;
        float hr = 0f;
        if (callCount % 16 == 0) {
            hr = countHeartRate(ecgData, len, if_highpassed);
        }
        // Until 300 values are averaged, zero results from non-computing calls and rejected
        // windows are skipped; after that a value joins only if it lies within 30 of the average
        // (squared distance under 900).
        if (avgCount < 300) {
            if (hr == 0) {

            } else {
                // Running mean: with avgCount = 3, average 70 and hr 76, (70 * 2 + 76) / 3 = 72.
                avgHeartRate = ((avgHeartRate) * (avgCount - 1) + hr) / (avgCount);
                avgCount++;
            }
        } else {
            if ((hr - avgHeartRate) * (hr - avgHeartRate) < 900f) {
                avgHeartRate = ((avgHeartRate) * (avgCount - 1) + hr) / (avgCount);
                avgCount++;
            }
        }

        if (minHeartRate == 0) {
            minHeartRate = (int) hr;
        } else if ((minHeartRate > hr) & ((hr - avgHeartRate) * (hr - avgHeartRate) < 2500f)) {
            minHeartRate = (int) hr;
        }

        if ((maxHeartRate < hr) & ((hr - avgHeartRate) * (hr - avgHeartRate) < 2500f)) {
            maxHeartRate = (int) hr;
        }

        if (((hr - avgHeartRate) * (hr - avgHeartRate) < 2500f) && (callCount % 16 == 0))
            realTimeHeartRate = (int) hr;

        // Only the first ten slots are filled, for callCount up to 159; later calls write nothing.
        if (callCount / 16 < 10)
            hrs[callCount / 16] = (byte) realTimeHeartRate;

    }

    /**
     * Resets only the call counter, restarting the sixteen-call cycle and the hrs index; the rates
     * are kept.
     */
    public void initCallCount() {
        callCount = 0;
    }

    /**
     * Returns a rate strictly between 27 and 260, or 0; with if_highpassed false, X is only
     * copied, so the result is 0.
     */
    private float countHeartRate(float[] X, int datalength, boolean if_highpassed) {
        // Beat indices, z of them; each candidate is written at HRR[z] before its checks, so a
        // rejected one is overwritten by the next.
        int[] HRR = new int[200];
        float hr = 0f;
        float y_hhm = 0f, h_hhm = 0f;
        float p = 0.58f;
        float[] hcurdata = new float[datalength];   //这个地方的变量需要优化
        float[] CChcurdata = new float[datalength];   //这个地方的变量需要优化
        float vpt = 0.003f;
        float var_hhm = 0f;
        int z = 0;
        float max = 0f;
        float min = 0f;

        hhData = new float[datalength];
        toOneData = new float[datalength];

        if (datalength > 0) {
            /**** 高通滤波 ****/
            if (if_highpassed == false) {
                hcurdata = X.clone();
            } else {
                float[] X_highpass0 = X.clone();
                // hhData keeps each output before smoothing; hcurdata[n-1] is then replaced by a
                // 1-2-1 average that uses the already smoothed n-2, while the first and last
                // elements stay unsmoothed.
                hcurdata[0] = X_highpass0[0];
                hhData[0] = hcurdata[0];
                for (int n = 1; n < datalength; n++) {
                    hcurdata[n] = p * hcurdata[n - 1] + (X_highpass0[n] - X_highpass0[n - 1]) * p;
                    hhData[n] = hcurdata[n];
                    //平滑
                    if (n > 1) {
                        hcurdata[n - 1] = (hcurdata[n - 2] + 2f * hcurdata[n - 1] + hcurdata[n]) / 4f;
                    }

                    h_hhm = h_hhm + hcurdata[n - 1];

                    // 0 doubles as unset, so while max is 0 the next value replaces it even if
                    // smaller; min works the same way. The last element is not scanned.
                    if (max == 0) {
                        max = hcurdata[n - 1];
                    } else if (hcurdata[n - 1] > max) {
                        max = hcurdata[n - 1];
                    }

                    if (min == 0) {
                        min = hcurdata[n - 1];
                    } else if (min > hcurdata[n - 1]) {
                        min = hcurdata[n - 1];
                    }

                }
                h_hhm = h_hhm + hcurdata[datalength - 1];

                finalData = hcurdata.clone();

                // Scales the range to 0.7: max 2 and min -1.5 give tk 0.2.
                float tk = 0.7f / (max - min);
                Log.e("max-min",max+">"+min+">"+(max-min));
                y_hhm = tk * h_hhm / datalength;

                for (int n = 0; n < datalength; n++) {
                    var_hhm = var_hhm + (hcurdata[n] * tk - 0f) * (hcurdata[n] * tk - 0f);
                }

                var_hhm = var_hhm / datalength;
                Log.e("data_quality", var_hhm + "");
                for (int n = 0; n < datalength; n++) {

                    hcurdata[n] = hcurdata[n] * tk;
                    toOneData[n] = hcurdata[n];
                }

                // A window is processed only when the mean square of its scaled values lies
                // between 0.0009 and 0.009; that mean is taken around zero, and outside the band
                // hr stays 0.
                if ((var_hhm < 3 * vpt) & (var_hhm > 0.3 * vpt)) {
                    for (int n = 2; n < datalength - 2; n++) {
                        // The two side differences have opposite signs only where n is above or
                        // below both points two away, so only sharp extremes go under -0.1 and the
                        // rest become 0.
                        CChcurdata[n] = 10000f * hcurdata[n] * hcurdata[n] * (hcurdata[n + 2] - hcurdata[n]) * (hcurdata[n] - hcurdata[n - 2]);//4凸
                        if (CChcurdata[n] > -0.1) {
                            CChcurdata[n] = 0;
                        }
                    }
                    bigData =  CChcurdata.clone();

                    float T;      //心率
                    z = 0;
                    for (int n = 4; n < datalength - 2; n++) {
                        if (((CChcurdata[n] - CChcurdata[n - 2] < 0)
                                & (CChcurdata[n] - CChcurdata[n - 1] < 0)
                                & (CChcurdata[n] - CChcurdata[n + 1] < 0)
                                & (CChcurdata[n] - CChcurdata[n + 2] < 0))
                                ) {
                            HRR[z] = n;
                            // Accepted minima lie between -400 and -15 and at least 22 samples
                            // after the previous one.
                            if ((CChcurdata[n] < -400) | (CChcurdata[n] > -15)) continue;
                            if (z > 0 && HRR[z] - HRR[z - 1] < 22) continue;   //移除掉间隔时间短的

                            // From the fourth beat on, three disagreeing intervals end the whole
                            // window with 0, as hr is still 0 here.
                            if (z > 2)
                                if (!isSmooth(HRR[z - 2] - HRR[z - 3], HRR[z - 1] - HRR[z - 2], HRR[z] - HRR[z - 1]))
                                    return hr;
                            z++;
                        }

                    }

                    if (z > 1) {
                        // Integer arithmetic: five beats at 10 and 410 give 4 * 6000 / 400 = 60.
                        T = (z - 1) * 6000 / (HRR[z - 1] - HRR[0]);
                    } else T = 0;
                    hr = T;

                }
            }

        }
        hr = (hr < 260 & hr > 27) ? hr : 0f;
        return hr;
    }

    /**
     * Each interval must lie between 0.2 and 1.2 times the mean of the other two; 100, 100, 125
     * fails because 125 exceeds 120.
     */
    private boolean isSmooth(float a, float b, float c) {
        return !(a > ((b + c) / 2f * 1.2) | a < ((b + c) / 2f * 0.2))
                & !(b > ((a + c) / 2f * 1.2) | b < ((a + c) / 2f * 0.2))
                & !(c > ((a + b) / 2f * 1.2) | c < ((a + b) / 2f * 0.2));
    }

    /**
     * Returns the array itself; each slot holds the rate cast to byte, so 150 reads as -106.
     */
    public byte[] getHrs() {
        return hrs;
    }

    public float[] getFinalData() {
        return finalData;
    }

    public float[] getHhData() {
        return hhData;
    }

    public float[] getBigData() {
        return bigData;
    }

    public float[] getToOneData() {
        return toOneData;
    }
}
