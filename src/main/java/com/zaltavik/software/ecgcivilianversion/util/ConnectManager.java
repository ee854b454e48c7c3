/*
 * Collects the details of one Bluetooth connection attempt into a 13-slot array and uploads them
 * as one "|"-joined log entry. init must run first, because every setter writes into the array it
 * creates. setInitTime fills the last slot and starts the upload. The upload happens at most once
 * until init runs again.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.os.Build;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;

/**
 * Description: 存储连接信息，最后提交到服务器上
 */

public class ConnectManager {
    private final String TAG = ConnectManager.class.getSimpleName();
    private static ConnectManager connectManager;

    /**
     * Slots in order: 0 MAC, 1 name, 2 RSSI (also stamps slot 8), 3 distance, 4 Android release, 5
     * brand and model, 6 quick flag (also stamps slot 7), then 7 to 12 the start, find, connect,
     * clear, state and init times.
     */
    private String[] msg;
    /**
     * 避免重复提交
     */
    private boolean isSend;

    private ConnectManager() {

    }

    public static ConnectManager getInstance() {
        if (connectManager == null) {
            synchronized (ConnectManager.class) {
                if (connectManager == null) {
                    connectManager = new ConnectManager();
                }
            }
        }
        return connectManager;
    }

    public void init() {//传递信息清空
        msg = new String[13];
        setPhone();
        setVersion();
        isSend = false;
    }

    public void setDeviceMac(String deviceMac) {
        msg[0] = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        msg[1] = deviceName;
    }

    public void setRssi(int rssi) {
        msg[2] = "RSSI:" + rssi;
        setFindTime();
    }

    public void setDistance(int distance) {
        msg[3] = "distance" + distance;
    }

    public void setVersion() {
        msg[4] = Build.VERSION.RELEASE;
    }

    public void setPhone() {
        msg[5] = Build.BRAND + Build.MODEL;
    }

    public void setIsQuick(boolean isQuick) {
        msg[6] = isQuick + "";
        setStartTime();
    }

    public void setStartTime() {
        msg[7] = FormatCast.getFullDate();
    }

    public void setFindTime() {
        msg[8] = FormatCast.getFullDate();
    }

    public void setConnectTime() {
        msg[9] = FormatCast.getFullDate();
    }

    public void setClearTime() {
        msg[10] = FormatCast.getFullDate();
    }

    public void setStateTime() {
        msg[11] = FormatCast.getFullDate();
    }

    public void setInitTime() {
        msg[12] = FormatCast.getFullDate();
        sendConnectLog();
    }

    public void sendConnectLog() {

        if (!isSend) {//不重复提交
            String connectLog = "";
            // Each slot is followed by "|", so 13 slots give 13 separators. A slot that was never
            // set appears as the text "null".
            for (String slot : msg) {
                connectLog += slot + "|";
            }
            MySocketTask mySocketTask = new MySocketTask();
            mySocketTask.execute("1", "logInfo", "update", SettingManager.getInstance().getSessionId(), "=", "btconnect", "=", connectLog, "=");
            mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                @Override
                public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {

                }
            });
            // Set as soon as the request is issued, whatever the server replies, so a failed
            // upload is not retried until init resets it.
            isSend = true;
        }
    }
}
