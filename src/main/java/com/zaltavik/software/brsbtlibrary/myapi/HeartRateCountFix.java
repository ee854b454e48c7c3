/*
 * Buffers raw ECG samples one at a time, forwards periodic windows to a WindowHeartRateCount and
 * relays its result to an HrListener. Each sample goes into a 600-slot ring, is converted by
 * EcgCount.getV and is high-pass filtered with coefficient 0.97. Every 100 samples, the filtered
 * ring is unrolled oldest first and passed on. The rate comes back multiplied by 321, and
 * setHeartRate divides that out.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class HeartRateCountFix implements HeartRateListener{
    /**
     * Equals WindowHeartRateCount's factor * scale (3 * 107), undoing the multiplication.
     */
    private int divisor = 321;
    private WindowHeartRateCount windowHeartRateCount;
    private int[] ecgDataArray;
    private float highPassArg = 0.97f;
    private float[] ecgDataHighPass;
    private EcgDataListener ecgDataListener;
    private int cacheSize = 600;
    private int position;
    private HrListener hrListener;

    public HeartRateCountFix() {
        initHeartRate();
    }

    @Override
    public void onHeartRate(int heartRate) {
        setHeartRate(heartRate);
    }

    private void setHeartRate(int heartRate){
        // Integer division undoes the multiplier, e.g. 24075 / 321 = 75; with no HrListener set,
        // the value is dropped.
        if (hrListener != null) hrListener.onHeartRate(heartRate/divisor);
    }

    public void setEcgData(int ecgData) {
        ecgDataArray[position%cacheSize] =ecgData;
        if(position == 0){
            // The first sample only seeds the filter with its own voltage.
            ecgDataHighPass[0] = EcgCount.getV(ecgData);
        }else{
            ecgDataHighPass[position % cacheSize] =
                    highPassArg * ecgDataHighPass[(position -1) % cacheSize] +
                    highPassArg * ( EcgCount.getV(ecgDataArray[position % cacheSize] ) - EcgCount.getV(ecgDataArray[ (position-1) % cacheSize] ));
        }
        // Every 100 samples, including the first, WindowHeartRateCount gets a 600-sample window;
        // slots not yet written are still 0.
        if (position % 100 == 0) ecgDataListener.ecgData(getHeartRateArray(position));
        position++;
    }

    /**
     * Starts one past the newest slot, so at position 700 the copy runs from slot 101 round to
     * slot 100, newest last.
     */
    private float[] getHeartRateArray(int position){
        float[] floats = new float[cacheSize];
        for (int i = 0 ; i < cacheSize;i++) {
            floats[i] = ecgDataHighPass[(position + 1 + i) % cacheSize];
        }
        return floats;
    }

    private void initHeartRate(){
        windowHeartRateCount = new WindowHeartRateCount();
        // Routes WindowHeartRateCount's result through setHeartRate, dividing by 321 before it
        // reaches hrListener.
        windowHeartRateCount.setHeartRateListener(new HeartRateListener() {
            @Override
            public void onHeartRate(int heartRate) {
                setHeartRate(heartRate);
            }
        });
        ecgDataListener = windowHeartRateCount;
        //初始化数据缓存
        ecgDataHighPass = new float[cacheSize];
        ecgDataArray = new int[cacheSize];
    }

    public void setHrListener(HrListener hrListener) {
        this.hrListener = hrListener;
    }
}
