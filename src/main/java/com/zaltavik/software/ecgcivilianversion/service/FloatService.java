/*
 * Runs a timer that, while the app is in the background and a device address is set, starts a
 * Bluetooth LE scan every 50 seconds and reads that device's power value from its advertisement
 * into the floating window. Each timer tick sets isOnce and posts message 10, and the handler
 * starts the scan. The scan callback posts the matching record as message 11, and the handler then
 * stores the power or closes the window. onStartCommand opens or closes the window from the
 * intent's "control" extra.
 */
package com.zaltavik.software.ecgcivilianversion.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;
import com.zaltavik.software.ecgcivilianversion.util.FloatWindowUtil;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import java.util.Timer;
import java.util.TimerTask;

public class FloatService extends Service {

    public final static int FLOAT_OPEN = 1;
    public final static int FLOAT_CLOSE = 2;

    private final String TAG = FloatService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The initial value means no device: startScan will not scan while deviceMac still equals it,
     * and onStartCommand replaces it with the last stored device when the window opens.
     */
    private String deviceMac = "88:88:88:88:88:88";
    private Timer timer;
    private TimerTask timerTask;
    private BluetoothManager bluetoothManager;
    private SettingManager settingManager;
    /**
     * Set on each tick and cleared only after a power value is stored, so after that only one
     * matching record per tick updates the power.
     */
    private boolean isOnce;
    private FloatWindowUtil floatWindowUtil;

    /**
     * Runs for every advertisement seen. A match is passed to the handler as message 11, with the
     * raw record under "msg1". Scanning stops after a match, or as soon as the app is in the
     * foreground.
     */
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, device.getAddress()); // 输出静默扫描到的设备地址
            if (device.getAddress().equals(deviceMac)) {
                Message msg = mHandler.obtainMessage();
                msg.what = 11;
                Bundle bundle = new Bundle();
                bundle.clear();
                bundle.putByteArray("msg1", scanRecord);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                mBluetoothAdapter.stopLeScan(callback);
            }

            if (!SettingManager.getInstance().appIsBack()) {//在前台则取消静默扫描
                mBluetoothAdapter.stopLeScan(callback);
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 11:
                    byte[] scanRecord = bundle.getByteArray("msg1");
                    if (isOnce) {
                        // Bytes 18 and 19 are read as a big-endian power value only when byte 17
                        // is 0x03. For example, 0x0F and 0xA0 give (15 << 8) | 160 = 4000. The &
                        // 0xff masks keep Java's signed bytes from making 0xA0 negative. Any other
                        // byte 17 ends gathering and removes the window.
                        if (scanRecord[17] == 0x03) {
                            settingManager.setPower(deviceMac, ((scanRecord[18] & 0xff) << 8) | (scanRecord[19] & 0xff));
                            floatWindowUtil.setPower(((scanRecord[18] & 0xff) << 8) | (scanRecord[19] & 0xff));
                            isOnce = false;
                        } else {
                            settingManager.setIsGather(false);
                            floatWindowUtil.removeView();
                        }
                    }
                    break;
                case 10://定时扫描方法，扫描至当前设备的电量
                    startScan();
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };


    /**
     * Cancels the previous task, then schedules a new one with its first tick after 1000 ms and
     * every 50 000 ms after that. onCreate creates timer before calling this, so timer is not null
     * here.
     */
    private void initTimerTask() {
        if (timer != null && timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                isOnce = true;
                Message msg = mHandler.obtainMessage();
                msg.what = 10;
                mHandler.sendMessage(msg);
            }
        };
        timer.schedule(timerTask, 1000, 50 * 1000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("float", "onCreate");
        floatWindowUtil = FloatWindowUtil.getInstance(CrashApplication.getInstance());
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        settingManager = SettingManager.getInstance();
        timer = new Timer();
        initTimerTask();
    }

    private void startScan() {//开始扫描
        Log.e("float", "startScan");
        if (SettingManager.getInstance().appIsBack() && !deviceMac.equals("88:88:88:88:88:88")) {//当在后台时，且设备MAC有效
            mBluetoothAdapter.startLeScan(callback);
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {//悬浮窗控制
        int control = 0;
        // A restarted service can be handed a null intent. The exception from reading it is
        // caught, and control stays 0.
        try {
            control = intent.getIntExtra("control", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With control 0 and gathering on, neither branch runs. With gathering off, the window is
        // removed even for FLOAT_OPEN.
        if ((control == FLOAT_OPEN) & settingManager.getIsGather()) {//当悬浮窗打开，且正在采集
            deviceMac = settingManager.getLastDevice();
            startScan();
            floatWindowUtil.setPower(settingManager.getPower(deviceMac));
        } else if ((control == FLOAT_CLOSE) | !settingManager.getIsGather()) {//当悬浮窗关闭或不在采集
            floatWindowUtil.removeView();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e("ondestory", "fg");
        timer.cancel();
        super.onDestroy();
    }
}
