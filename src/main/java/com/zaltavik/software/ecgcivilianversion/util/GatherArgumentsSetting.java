/*
 * Stores acquisition settings in the private SharedPreferences file "arguments": a time mode, a
 * duration code, a distance value and a toast interval. Each setter takes an index and writes the
 * value matched to it. Each getter re-reads the stored value and caches it in a field. Each
 * position getter maps the stored value back to an index, with a fallback for values it does not
 * know. isToast reads the cached toastInterval field, not the stored preference, so its period
 * follows whichever of getToastInterval, getToastIntervalPosition or setToastInterval ran last.
 * The singleton and its static preferences object are created together on the first getInstance
 * call.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;

public class GatherArgumentsSetting {
    private static GatherArgumentsSetting gatherArgumentsSetting;
    private static SharedPreferences sharedPreferences;
    public static GatherArgumentsSetting getInstance(){
        if (gatherArgumentsSetting==null){
            synchronized (GatherArgumentsSetting.class){
                if (gatherArgumentsSetting==null){
                    // Must be assigned before the instance is published and before getTimeMode below,
                    // which reads it. CrashApplication must already exist when this first runs.
                    sharedPreferences=CrashApplication.getInstance().getSharedPreferences("arguments", Context.MODE_PRIVATE);
                    gatherArgumentsSetting=new GatherArgumentsSetting();
                    // On first creation in a process, a stored 360 is rewritten to 90 through
                    // index 3, so 360 only stays in place if it is set later in that same process.
                    if (gatherArgumentsSetting.getTimeMode()==360){
                        gatherArgumentsSetting.setTimeMode(3);
                    }
                }
            }
        }
        return gatherArgumentsSetting;
    }
    //timeMode
    private int timeMode=90;
    public int getTimeMode() {
        timeMode = sharedPreferences.getInt("timeMode", 90);
        return timeMode;
    }
    /**
     * 30 maps to 1, 60 to 2, 90 to 3, 360 to 4 and 720 to 5. Stored values 12 and any others give 0.
     */
    public int getTimeModePosition(){
        int position=0;
        timeMode = sharedPreferences.getInt("timeMode", 90);
        switch (timeMode){
            case 30:
                position=1;
                break;
            case 60:
                position=2;
                break;
            case 90:
                position=3;
                break;
            case 360:
                position=4;
                break;
            case 720:
                position=5;
                break;
        }
        return position;
    }

    /**
     * An index outside 0–5 changes no field, so the last cached value is written back; for
     * example, setTimeMode(9) after a read of 60 stores 60 again.
     */
    public void setTimeMode(int position) {
        switch (position){
            case 0:
                this.timeMode=12;
                break;
            case 1:
                this.timeMode=30;
                break;
            case 2:
                this.timeMode=60;
                break;
            case 3:
                this.timeMode=90;
                break;
            case 4:
                this.timeMode=360;
                break;
            case 5:
                this.timeMode=720;
                break;
        }
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt("timeMode",timeMode);
        // commit writes synchronously on the calling thread, so the new value is on disk when this
        // returns.
        editor.commit();
    }

    //时长设置
    private String durationMode="0B40";
    public String getDurationMode(){
        durationMode = sharedPreferences.getString("durationMode", "0B40");
        return  durationMode;
    }
    public int getDurationModePosition(){
        durationMode = sharedPreferences.getString("durationMode", "0B40");
        // Starting at 4 makes both the default code and any unrecognised stored string map to
        // index 4.
        int position=4;
        switch (durationMode){
            case "01E0":
                position= 0;
                break;
            case "0258":
                position = 1;
                break;
            case "02D0":
                position = 2;
                break;
            case "05A0":
                position = 3;
                break;
            case "0B40":
                position = 4;
                break;
            case "1770":
                position = 5;
                break;
        }
        return position;
    }

    /**
     * Unknown indexes again write back whatever code was last cached in durationMode.
     */
    public void setDurationMode(int position) {
        switch (position){
            case 0:
                this.durationMode="01E0";
                break;
            case 1:
                this.durationMode="0258";
                break;
            case 2:
                this.durationMode="02D0";
                break;
            case 3:
                this.durationMode="05A0";
                break;
            case 4:
                this.durationMode="0B40";
                break;
            case 5:
                this.durationMode="1770";
                break;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("durationMode", durationMode);
        edit.commit();
    }

    //蓝牙距离设置
    private int bluetoothDistance=-200;
    public int getBluetoothDistance(){
        bluetoothDistance = sharedPreferences.getInt("bluetoothDistance", -75);
        return bluetoothDistance;
    }
    public int getBluetoothDistancePosition(){
        // The default -75 and any unlisted value both map to index 0.
        int position=0;
        bluetoothDistance = sharedPreferences.getInt("bluetoothDistance", -75);
        switch (bluetoothDistance){
            case -85:
                position=1;
                break;
            case -95:
                position=2;
                break;
            case -200:
                position=3;
                break;
        }
        return position;
    }

    public void setBluetoothDistance(int position) {
        switch (position){
            case 0:
                this.bluetoothDistance=-75;
                break;
            case 1:
                this.bluetoothDistance=-85;
                break;
            case 2:
                this.bluetoothDistance=-95;
                break;
            case 3:
                this.bluetoothDistance=-200;
                break;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("bluetoothDistance", bluetoothDistance);
        edit.commit();
    }

    //toast time interval
    private int toastInterval=1;
    public int getToastInterval() {
        toastInterval = sharedPreferences.getInt("toastInterval", 1);
        return toastInterval;
    }
    public int getToastIntervalPosition(){
        // Unlisted stored values fall back to index 0, the same as the stored value 1.
        int position=0;
        toastInterval = sharedPreferences.getInt("toastInterval", 1);
        switch (toastInterval){
            case 1:
                position=0;
                break;
            case 2:
                position=1;
                break;
            case 3:
                position=2;
                break;
            case 6:
                position=3;
                break;
            case 100:
                position=4;
                break;
        }
        return position;
    }

    public void setToastInterval(int position) {
        switch (position){
            case 0:
                this.toastInterval=1;
                break;
            case 1:
                this.toastInterval=2;
                break;
            case 2:
                this.toastInterval=3;
                break;
            case 3:
                this.toastInterval=6;
                break;
            case 4:
                this.toastInterval=100;
                break;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("toastInterval", toastInterval);
        edit.commit();
    }

    /**
     * Counts calls to isToast since it last returned true; the count lives in memory only and
     * restarts at zero with each new instance.
     */
    private int toastNumber = 0;
    //toast generation
    public boolean isToast() {
        boolean isToast=false;
        toastNumber++;
        // An interval of 100 means isToast never returns true, and the counter is reset on every
        // call.
        if (toastInterval == 100) {
            toastNumber = 0;
        } else {
            // Returns true on every toastInterval-th call. For example, an interval of 3 gives
            // true on calls 3, 6 and 9. A count already past a lowered interval also gives true.
            if (toastNumber >= toastInterval) {
                toastNumber = 0;
                isToast=true;
            }
        }
        return isToast;
    }

}
