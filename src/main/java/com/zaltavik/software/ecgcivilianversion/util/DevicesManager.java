/*
 * Holds the account's bound devices for display and reloads them from the server on every
 * getInstance call. Each reload sends two requests. One fetches the default device and stores it
 * in SettingManager. The other fetches the bound devices, rebuilds the display maps through
 * setDevices, and calls onInit or onError on each registered listener.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.graphics.Bitmap;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 当前设备管理，每次获取实例时从服务器重新获取
 */

public class DevicesManager {
    /**
     * One map per bound device, built by setDevices. "device_default" is always present. Every
     * other key is added only when the row holds its source field.
     */
    private List<Map<String, Object>> devices;
    private List<List<ServerResultInfo.DataBean>> deviceList;
    private List<String> slaveUser;
    private List<OnDeviceInitListener> onDeviceInitListeners;
    private Map<String, Integer> rssiMap;


    private String defaultDevice;
    private static DevicesManager devicesManager;


    private DevicesManager() {
        devices = new ArrayList<>();
        deviceList = new ArrayList<>();
        slaveUser = new ArrayList<>();
        onDeviceInitListeners = new ArrayList<>();
        rssiMap = new HashMap<>();
    }

    public static DevicesManager getInstance() {
        if (devicesManager == null) {
            synchronized (DevicesManager.class) {
                if (devicesManager == null) {
                    devicesManager = new DevicesManager();
                }
            }
        }
        // Runs on every call, not only the first. Each getInstance therefore sends both requests
        // again and replaces the stored lists when the replies arrive.
        devicesManager.initDevicesManager();
        return devicesManager;
    }

    /**
     * 初始化，获取当前绑定设备列表
     */
    public void initDevicesManager() {
        MySocketTask defaultDeviceTask = new MySocketTask();
        defaultDeviceTask.execute("1", "defaultDevice", "get", SettingManager.getInstance().getSessionId(), "=");
        defaultDeviceTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Row 0, field 1 of the reply is taken as the default MAC. A reply without that
                // cell throws, the exception is caught, and defaultDevice keeps its old value.
                // Code "407" clears the field and stores a fixed MAC string instead.
                if (result.getResult_code().equals("100")) {
                    try {
                        defaultDevice = result.getData().get(0).get(1).getField_value();
                        SettingManager.getInstance().setDefaultDevice(defaultDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result.getResult_code().equals("407")) {
                    //没有默认设备，清除上一账号的
                    defaultDevice = null;
                    SettingManager.getInstance().setDefaultDevice("00:00:00:00:00:00");
                }
            }
        });
        MySocketTask boundDevicesTask = new MySocketTask();
        boundDevicesTask.execute("1", "userBind", "get", SettingManager.getInstance().getSessionId(), "=");
        boundDevicesTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Only "100" rebuilds from the reply and sends onInit. "407" empties the list
                // first. Every other code keeps the previous list, and all non-"100" codes send
                // onError.
                if (result.getResult_code().equals("100")) {
                    setDeviceList(result);
                    // Each registration is notified after every refresh, until its screen removes
                    // it. Null entries are skipped.
                    for (OnDeviceInitListener listener : onDeviceInitListeners) {
                        if (listener != null) {
                            listener.onInit();
                        }
                    }
                } else {
                    //没有绑定设备，清除上一账号的
                    if (result.getResult_code().equals("407")) {
                        deviceList = new ArrayList<>();
                        setDevices();
                    }
                    for (OnDeviceInitListener listener : onDeviceInitListeners) {
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
            }
        });


    }

    private void setDeviceList(ServerResultInfo result) {
        deviceList = result.getData();
        setDevices();
    }

    public boolean isExist(String deviceMac) {
        for (Map<String, Object> map : devices) {
            if (map.get("device_mac").equals(deviceMac)) {
                return true;
            }
        }
        return false;
    }


    public List<Map<String, Object>> getDevices() {
        return devices;
    }

    public void setDevices() {
        //init
        devices = new ArrayList<>();
        for (List<ServerResultInfo.DataBean> dataBeanList : deviceList) {
            Map<String, Object> map = new HashMap<>();
            map.put("device_default", "");
            for (ServerResultInfo.DataBean dataBean : dataBeanList) {
                if (dataBean.getField_name().equals("devicemac")) {
                    map.put("device_qr", generateBitmap(dataBean.getField_value(), 150, 150));
                    map.put("device_mac", dataBean.getField_value());
                    // Uses whatever defaultDevice holds when this loop runs, so the label follows
                    // the last default-device reply handled.
                    if (dataBean.getField_value().equals(defaultDevice)) {
                        map.put("device_default", "默认设备");
                    }
                    if (rssiMap.get(dataBean.getField_value()) == null) {
                        // With no RSSI recorded, the icon follows the app style. Styles other than
                        // night and youth leave head_portrait unset.
                        switch (SettingManager.getInstance().getStyle()) {
                            case SettingManager.STYLE_NIGHT:
                                map.put("head_portrait", R.drawable.left_device);
                                break;
                            case SettingManager.STYLE_YOUTH:
                                map.put("head_portrait", R.drawable.left_device_youth);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The thresholds are strict: -65 gives blue_three, -70 and -85 give
                        // blue_two, and -90 or lower gives blue_one.
                        if (rssiMap.get(dataBean.getField_value()) > -70) {
                            map.put("head_portrait", R.drawable.blue_three);
                        } else if (rssiMap.get(dataBean.getField_value()) > -90) {
                            map.put("head_portrait", R.drawable.blue_two);
                        } else {
                            map.put("head_portrait", R.drawable.blue_one);
                        }
                    }
                }
                if (dataBean.getField_name().equals("primaryuser")) {
                    if (dataBean.getField_value().equals("Y")) {
                        map.put("device_primary", "主");
                    } else {
                        map.put("device_primary", "从");
                    }
                }
                if (dataBean.getField_name().equals("effdate")) {
                    map.put("device_effdate", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("devicealias")) {
                    map.put("device_alias", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("subuser")) {
                    String subUser = dataBean.getField_value();
                    // A fresh list is created per row, so each map keeps its own list, and the
                    // field ends up holding the last row's list.
                    slaveUser = new ArrayList<>();
                    // subUser is read in 12-character blocks, each an 11-character number plus one
                    // separator; the +1 lets a final block without a separator count. For 23
                    // characters, (23 + 1) / 12 = 2 blocks: characters 0-10 and 12-22. Any number
                    // equal to the user's own is skipped.
                    for (int i = 0; i < (subUser.length() + 1) / 12; i++) {//过滤自己手机号
                        if (!subUser.substring(i * 12, (i + 1) * 12 - 1).equals(SettingManager.getInstance().getPhoneNo())) {
                            slaveUser.add(subUser.substring(i * 12, (i + 1) * 12 - 1));
                        }
                    }
                    map.put("slave_user", slaveUser);
                }
            }
            devices.add(map);
        }
    }

    /**
     * Listeners are kept in order. One added twice gets each callback twice, and removal drops one
     * occurrence.
     */
    public void setOnDeviceInitListener(OnDeviceInitListener onDeviceInitListener) {
        onDeviceInitListeners.add(onDeviceInitListener);
    }

    //界面销毁时移除其监听
    public void removeOnDeviceInitListener(OnDeviceInitListener onDeviceInitListener) {
        onDeviceInitListeners.remove(onDeviceInitListener);
    }

    public void initRssi() {
        rssiMap = new HashMap<>();
    }

    public void setDeviceRssi(String bleAddress, int rssi) {
    }

    /**
     * Encodes content as a QR code with a UTF-8 hint and copies the matrix row by row into pixels,
     * with (j, i) at index i * width + j. RGB_565 has no alpha, so 0x00000000 draws black and
     * 0xffffffff draws white. An encoding failure returns null.
     */
    private Bitmap generateBitmap(String content, int width, int height) {//二维码
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        Bitmap bitmap = null;
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    if (bitMatrix.get(j, i))
                        pixels[i * width + j] = 0x00000000;
                    else
                        pixels[i * width + j] = 0xffffffff;
                }
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public interface OnDeviceInitListener {
        void onInit();

        void onError();
    }
}
