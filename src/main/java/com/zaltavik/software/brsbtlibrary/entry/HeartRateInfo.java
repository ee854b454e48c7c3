/*
 * Parses a heart-rate report from JSON with Gson into one shared instance and turns its parts into
 * display values. The report comes either from the bundled HeartRateFile.json asset or from a
 * caller-supplied string. Nested static classes hold the HRV_FD, HRV_NL and HRV_TD parameter
 * groups and the real-time sample and energy lists. The getArrayHRV_* methods format each group
 * into a fixed-order string array, and getAvgHeartRateInfo rounds the mean of the per-minute
 * averages. Gson fills the private fields by name, so each field name must stay equal to its JSON
 * key.
 */
package com.zaltavik.software.brsbtlibrary.entry;

import android.content.Context;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.util.IOStreamUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.List;

/**
 * 心率的实体类
 */

public class HeartRateInfo {


    /**
     * heart_rate_1_min_avg : 每分钟的平均心率
     */
    private List<Double> heart_rate_1_min_avg;
    //每5分钟平均心率
    private List<Double> heart_rate_5_min_avg;
    //测量时间
    private String ecg_end_time;
    private String ecg_start_time;

    private int ecg_duration;
    /**
     * A group is left null when its key is absent from the JSON; the matching getArrayHRV_* method
     * then puts the dash in every slot.
     */
    private HRVFDParamsBean HRV_FD_params;
    private HRVNLParamsBean HRV_NL_params;
    private HRVTDParamsBean HRV_TD_params;
    /**
     * heart_rate : —
     * sample_index : 1
     * 实时心率
     */
    private List<HeartRateRealTimeBean> heart_rate_real_time;

    /**
     * energy : 17.394241
     * this_minute : 0
     * 活跃度
     */
    private List<EnergyMetaBean> energy_meta;

    /**
     * A key missing inside a present group object leaves its double at 0.0, which the
     * getArrayHRV_* methods print as 0.00, not the dash; the same holds for the NL and TD groups.
     */
    public static class HRVFDParamsBean {
        private double HF;
        private double HF_norm;
        private double LF;
        private double LF_norm;
        private double LFHF_ratio;

        public double getHF() {
            return HF;
        }

        public void setHF(double HF) {
            this.HF = HF;
        }

        public double getHF_norm() {
            return HF_norm;
        }

        public void setHF_norm(double HF_norm) {
            this.HF_norm = HF_norm;
        }

        public double getLF() {
            return LF;
        }

        public void setLF(double LF) {
            this.LF = LF;
        }

        public double getLFHF_ratio() {
            return LFHF_ratio;
        }

        public void setLFHF_ratio(double LFHF_ratio) {
            this.LFHF_ratio = LFHF_ratio;
        }

        public double getLF_norm() {
            return LF_norm;
        }

        public void setLF_norm(double LF_norm) {
            this.LF_norm = LF_norm;
        }
    }

    public static class HRVNLParamsBean {
        private double E1;
        private double E2;
        private double E3;

        public double getE1() {
            return E1;
        }

        public void setE1(double E1) {
            this.E1 = E1;
        }

        public double getE2() {
            return E2;
        }

        public void setE2(double E2) {
            this.E2 = E2;
        }

        public double getE3() {
            return E3;
        }

        public void setE3(double E3) {
            this.E3 = E3;
        }
    }

    public static class HRVTDParamsBean {
        private double NN50;
        private double PNN50;
        private double RMSSD;
        private double SDANN;
        private double SDNN;
        private double SDNNI;

        public double getNN50() {
            return NN50;
        }

        public void setNN50(double NN50) {
            this.NN50 = NN50;
        }

        public double getPNN50() {
            return PNN50;
        }

        public void setPNN50(double PNN50) {
            this.PNN50 = PNN50;
        }

        public double getRMSSD() {
            return RMSSD;
        }

        public void setRMSSD(double RMSSD) {
            this.RMSSD = RMSSD;
        }

        public double getSDANN() {
            return SDANN;
        }

        public void setSDANN(double SDANN) {
            this.SDANN = SDANN;
        }

        public double getSDNN() {
            return SDNN;
        }

        public void setSDNN(double SDNN) {
            this.SDNN = SDNN;
        }

        public double getSDNNI() {
            return SDNNI;
        }

        public void setSDNNI(double SDNNI) {
            this.SDNNI = SDNNI;
        }
    }

    /**
     * heart_rate is kept as text, so a non-numeric entry such as the dash shown above parses
     * without error, and whoever reads it must handle that.
     */
    public static class HeartRateRealTimeBean {
        private String heart_rate;
        private int sample_index;

        public String getHeart_rate() {
            return heart_rate;
        }

        public void setHeart_rate(String heart_rate) {
            this.heart_rate = heart_rate;
        }

        public int getSample_index() {
            return sample_index;
        }

        public void setSample_index(int sample_index) {
            this.sample_index = sample_index;
        }
    }

    /**
     * energy is a float, so a JSON value such as 17.394241 is held at float rather than double
     * precision.
     */
    public static class EnergyMetaBean {
        private float energy;
        private int this_minute;

        public float getEnergy() {
            return energy;
        }

        public void setEnergy(float energy) {
            this.energy = energy;
        }

        public int getThis_minute() {
            return this_minute;
        }

        public void setThis_minute(int this_minute) {
            this.this_minute = this_minute;
        }
    }

    /**
     * The single shared instance that both getInstance methods return and whose per-minute list
     * getAvgHeartRateInfo reads.
     */
    private static HeartRateInfo heartRateInfo;
    private HeartRateInfo(){}
    /**
     * Opens and reads the asset on every call but parses it only while no instance is cached, so
     * an instance already set by either getInstance is returned unchanged. A missing asset or a
     * parse error is logged, and the current value, possibly null, is returned.
     */
    public static HeartRateInfo getInstance(Context context){
        synchronized (HeartRateInfo.class) {
            try {
                InputStream inputStream = context.getAssets().open("HeartRateFile.json");
                String str = IOStreamUtil.readText(inputStream);
                if (heartRateInfo == null) {
                    Gson gson = new Gson();
                    heartRateInfo = gson.fromJson(str, HeartRateInfo.class);
                }
            } catch (Exception e) {
                Log.d("readFromAssets", e.toString());
            }
        }
        return heartRateInfo;
    }
    /**
     * Always parses the given string and replaces the shared instance, overriding whatever the
     * asset-based call cached. If parsing throws, the exception is logged and the previous
     * instance is kept and returned.
     */
    public static HeartRateInfo getInstance(String str){
        synchronized (HeartRateInfo.class) {
            try {
                Gson gson = new Gson();
                heartRateInfo = gson.fromJson(str, HeartRateInfo.class);
            } catch (Exception e) {
                Log.d("readFromAssets", e.toString());
            }
        }
        return heartRateInfo;
    }
    /**
     * Returns LF, HF, LF_norm, HF_norm and LFHF_ratio in that order, each with two decimals in the
     * default locale; for example, 0.4567 becomes 0.46. Each slot has its own try, so an exception
     * sets only that slot to the dash, and a null HRV_FD_params makes all five fail that way.
     */
    public String[] getArrayHRV_FD(){
        String[] array=new String[5];
        try {
            array[0]=""+String.format("%.2f", Double.valueOf(HRV_FD_params.getLF()));
        }catch (Exception e){
            e.printStackTrace();
            array[0]="—";
        }
        try {
            array[1]=""+String.format("%.2f", Double.valueOf(HRV_FD_params.getHF()));
        }catch (Exception e){
            e.printStackTrace();
            array[1]="—";
        }
        try {
            array[2]=""+String.format("%.2f", Double.valueOf(HRV_FD_params.getLF_norm()));
        }catch (Exception e){
            e.printStackTrace();
            array[2]="—";
        }
        try {
            array[3]=""+String.format("%.2f", Double.valueOf(HRV_FD_params.getHF_norm()));
        }catch (Exception e){
            e.printStackTrace();
            array[3]="—";
        }
        try {
            array[4]=""+String.format("%.2f", Double.valueOf(HRV_FD_params.getLFHF_ratio()));
        }catch (Exception e){
            e.printStackTrace();
            array[4]="—";
        }
        return array;
    }
    /**
     * Order is SDNN, SDANN, RMSSD, SDNNI, NN50, PNN50, with the same two-decimal formatting and
     * per-slot dash fallback; NN50 also gets two decimals, so 12.0 prints as 12.00.
     */
    public String[] getArrayHRV_TD(){
        String[] array=new String[6];

        try {
            array[0]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getSDNN()));
        }catch (Exception e){
            e.printStackTrace();
            array[0]="—";
        }
        try {
            array[1]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getSDANN()));
        }catch (Exception e){
            e.printStackTrace();
            array[1]="—";
        }

        try {
            array[2]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getRMSSD()));
        }catch (Exception e){
            e.printStackTrace();
            array[2]="—";
        }

        try {
            array[3]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getSDNNI()));
        }catch (Exception e){
            e.printStackTrace();
            array[3]="—";
        }
        try {
            array[4]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getNN50()));

        }catch (Exception e){
            e.printStackTrace();
            array[4]="—";
        }
        try {
            array[5]=""+String.format("%.2f", Double.valueOf(HRV_TD_params.getPNN50()));
        }catch (Exception e){
            e.printStackTrace();
            array[5]="—";
        }
        return array;
    }
    /**
     * Order is E1, E2, E3, with the same formatting and per-slot dash fallback.
     */
    public String[] getArrayHRV_NL(){
        String[] array=new String[3];
        try {
            array[0]=""+String.format("%.2f", Double.valueOf(HRV_NL_params.getE1()));
        }catch (Exception e){
            array[0]="—";
            e.printStackTrace();
        }
        try {
            array[1]=""+String.format("%.2f", Double.valueOf(HRV_NL_params.getE2()));
        }catch (Exception e){
            array[1]="—";
            e.printStackTrace();
        }
        try {
            array[2]=""+String.format("%.2f", Double.valueOf(HRV_NL_params.getE3()));
        }catch (Exception e){
            array[2]="—";
            e.printStackTrace();
        }

        return array;
    }

    /**
     * 获取平均心率
     */
    public int getAvgHeartRateInfo(){
        // Sums the per-minute averages of the shared static instance, divides by their count and
        // rounds half up; for example, 70, 71 and 73 give 214 / 3 = 71.33, which rounds to 71. An
        // empty list gives 0.0 / 0 = NaN, which Math.round turns into 0. A null list or instance
        // throws inside the try, which also leaves 0.
        int result=0;
        double count=0;
        try {
            for (double n:heartRateInfo.getHeart_rate_1_min_avg()) {
                count+=n;
            }
            // Math.round returns a long, which is passed through its string form to reach int.
            result =  Integer.parseInt(Math.round(count/heartRateInfo.getHeart_rate_1_min_avg().size())+"");

        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the stored group, which is null when the JSON had no HRV_FD_params key.
     */
    public HeartRateInfo.HRVFDParamsBean getHRV_FD_params() {
        HeartRateInfo.HRVFDParamsBean result;
        try {
             result=HRV_FD_params;
        }catch (Exception e){
            e.printStackTrace();
            result=new HeartRateInfo.HRVFDParamsBean();
        }
        return result;
    }

    public void setHRV_FD_params(HeartRateInfo.HRVFDParamsBean HRV_FD_params) {
        this.HRV_FD_params = HRV_FD_params;
    }

    public HRVNLParamsBean getHRV_NL_params() {
        return HRV_NL_params;
    }

    public void setHRV_NL_params(HRVNLParamsBean HRV_NL_params) {
        this.HRV_NL_params = HRV_NL_params;
    }

    public HRVTDParamsBean getHRV_TD_params() {
        return HRV_TD_params;
    }

    public void setHRV_TD_params(HRVTDParamsBean HRV_TD_params) {
        this.HRV_TD_params = HRV_TD_params;
    }

    public int getEcg_duration() {
        return ecg_duration;
    }

    public void setEcg_duration(int ecg_duration) {
        this.ecg_duration = ecg_duration;
    }

    public String getEcg_end_time() {
        return ecg_end_time;
    }

    public void setEcg_end_time(String ecg_end_time) {
        this.ecg_end_time = ecg_end_time;
    }

    public String getEcg_start_time() {
        return ecg_start_time;
    }

    public void setEcg_start_time(String ecg_start_time) {
        this.ecg_start_time = ecg_start_time;
    }

    /**
     * Returns the list itself, so changes made through it alter this instance's data.
     */
    public List<Double> getHeart_rate_1_min_avg() {
        return heart_rate_1_min_avg;
    }

    public void setHeart_rate_1_min_avg(List<Double> heart_rate_1_min_avg) {
        this.heart_rate_1_min_avg = heart_rate_1_min_avg;
    }

    public List<Double> getHeart_rate_5_min_avg() {
        return heart_rate_5_min_avg;
    }

    public void setHeart_rate_5_min_avg(List<Double> heart_rate_5_min_avg) {
        this.heart_rate_5_min_avg = heart_rate_5_min_avg;
    }

    public List<HeartRateRealTimeBean> getHeart_rate_real_time() {
        return heart_rate_real_time;
    }

    public void setHeart_rate_real_time(List<HeartRateRealTimeBean> heart_rate_real_time) {
        this.heart_rate_real_time = heart_rate_real_time;
    }

    public List<EnergyMetaBean> getEnergy_meta() {
        return energy_meta;
    }

    public void setEnergy_meta(List<EnergyMetaBean> energy_meta) {
        this.energy_meta = energy_meta;
    }
}
