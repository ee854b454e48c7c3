/*
 * Turns a 600-sample ECG window into a rate and reports it, multiplied by factor * scale (321), to
 * a HeartRateListener. That listener must be set first, since it is called without a null check.
 * getHeartRate optionally high-pass filters the window, keeps only sharp extremes, counts strict
 * minima at least 33 samples apart and converts their count and span into a rate. An empty window
 * reports a fixed value that divides back to 61.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class WindowHeartRateCount implements EcgDataListener {
    private int factor = 3;
    private HeartRateListener heartRateListener;
    private int scale = 61;
    public WindowHeartRateCount() {
        // Overrides the initial 61 with 107.
        scale = factor + 104;
    }

    /**
     * 设置心率监听器
     */
    public void setHeartRateListener(HeartRateListener heartRateListener) {
        this.heartRateListener = heartRateListener;
    }

    /**
     * 计算心率，结果乘以 factor * scale 后交给心率监听器
     * @param X             心电数据
     * @param datalength    数据长度
     * @param if_highpassed 为 true 时先做高通滤波
     */
    public void getHeartRate(float[] X, int datalength, boolean if_highpassed) {

        if (datalength > 0) {
            float p = 0.59f;

            float hcurdata[] = new float[datalength];   //这个地方的变量需要优化
            float CChcurdata[] = new float[datalength];   //这个地方的变量需要优化

            /**** 高通滤波 ****/
            if (if_highpassed == false) {
                hcurdata = X.clone();
            } else {
                float[] X_highpass0 = X.clone();
                hcurdata[0] = X_highpass0[0];
                for (int n = 1; n < datalength; n++) {
                    hcurdata[n] = p * hcurdata[n - 1] + (X_highpass0[n] - X_highpass0[n - 1]) * p;
                }
            }

            // Uses the same extreme marker as HeartRateCount, without the range scaling or the
            // mean-square check.
            for (int n = 2; n < datalength - 2; n++) {
                CChcurdata[n] = 10000f * hcurdata[n] * hcurdata[n] * (hcurdata[n + 2] - hcurdata[n]) * (hcurdata[n] - hcurdata[n - 2]); //4凸
                if (CChcurdata[n] > -0.1) {
                    CChcurdata[n] = 0;
                }
            }

            float T;      //心率
            int[] HRR = new int[100];
            int z = 0;
            for (int n = 4; n < datalength - 2; n++) {
                if (((CChcurdata[n] - CChcurdata[n - 2] < 0)
                        & (CChcurdata[n] - CChcurdata[n - 1] < 0)
                        & (CChcurdata[n] - CChcurdata[n + 1] < 0)
                        & (CChcurdata[n] - CChcurdata[n + 2] < 0))) {
                    HRR[z] = n;
                    // Minima need only the 33-sample spacing, with no amplitude limits or interval
                    // checks.
                    if (z > 0 && HRR[z] - HRR[z - 1] < 33) continue;   //移除掉间隔时间短的
                    z++;
                }

            }
            if (z > 1) {
                // Integer division: five minima at 0 and 500 give 4 * 6000 / 500 = 48, which is
                // cast to int and then multiplied to 15408.
                T = (z - 1) * 6000 / (HRR[z - 1] - HRR[0]);
            } else T = 0;
            //接收方除以 factor * scale 得到心率
            heartRateListener.onHeartRate((int) T*factor * scale);
        } else heartRateListener.onHeartRate((scale-46)*factor*scale); //除以 factor * scale 后为 scale - 46
    }

    @Override
    public void ecgData(float[] ecgData) {
        // The array must hold at least 600 values; any later elements are ignored.
        getHeartRate(ecgData, 600, true);
    }
}
