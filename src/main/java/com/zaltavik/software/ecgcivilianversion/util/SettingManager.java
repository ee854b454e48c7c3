/*
 * Wraps one private SharedPreferences file named "session" in a lazily created singleton that
 * stores login, device, display and collection settings. getInstance must run first: it opens the
 * file, keeps it in a static field, and writes isMec as false when the instance is first built.
 * Each setter opens an editor, writes one key and commits. Each getter reads one key with a fixed
 * fallback. Most keys are fixed strings. setPower stores under the device address itself, and
 * setDeviceClass under "deviceClass" followed by the address, so one device can have both entries
 * side by side.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.software.brsbtlibrary.myapi.EcgCount;
import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;

/**
 * 本类用于管理用户的设置情况，以及用户数据
 */
public class SettingManager {

    /**
     * Built once by getInstance and then returned on every later call.
     */
    private static SettingManager settingManager;
    /**
     * Assigned inside getInstance before the instance is created, so every instance method,
     * reachable only through getInstance, finds it set.
     */
    private static SharedPreferences sharedPreferences;

    private SettingManager() {
    }

    /**
     * Checks for null, locks on the class, then checks again so two threads racing on the first
     * call build only one instance. The first call needs CrashApplication.getInstance() to return
     * the application context.
     */
    public static SettingManager getInstance() {
        if (settingManager == null) {
            synchronized (SettingManager.class) {
                if (settingManager == null) {
                    sharedPreferences = CrashApplication.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE);
                    settingManager = new SettingManager();
                    // Runs once per process when the singleton is built, so getIsMec returns true
                    // only if setIsMec(true) is called later in the same process.
                    settingManager.setIsMec(false);
                }
            }
        }
        return settingManager;
    }

    /**
     * 关于用户信息和登陆凭证部分
     */
    //用于保存登陆凭证
    public void setSessionId(String sessionId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("sessionId", sessionId);
        // commit writes synchronously and returns a success flag that is ignored here and in every
        // other setter.
        editor.commit();
    }

    //获取登陆凭证
    public String getSessionId() {
        // The literal is only the fallback for a missing key. A saved value always takes
        // precedence.
        return sharedPreferences.getString("sessionId", "41414141414141414141414141414141");
    }

    //服务器地址：未设置时保持代码中的地址，设置后替换其中的主机
    public String getServer(String address) {
        String host = sharedPreferences.getString("serverHost", null);
        // With no "serverHost" saved, the address comes back unchanged. Once a host is saved, only
        // the first match of either fixed host pattern is replaced, and the scheme, port and path
        // are kept. The host is used as a regex replacement string, so a '$' or a backslash in it
        // is read as a group reference or an escape.
        return host == null ? address : address.replaceFirst("203\\.0\\.113\\.10|ecg\\.server\\.example", host);
    }

    public void setServerHost(String serverHost) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("serverHost", serverHost);
        editor.commit();
    }

    //用于保存注册时获得验证码的时间
    public void setIdentifyingCodeTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Records the current wall-clock time in milliseconds and needs no argument.
        editor.putLong("identifyingCodeTime", System.currentTimeMillis());
        editor.commit();
    }

    //获取注册时获得验证码的时间
    public Long getIdentifyingCodeTime() {
        // When nothing is saved, the current time is returned, so elapsed time measured against it
        // comes out near zero. The result is boxed as Long.
        return sharedPreferences.getLong("identifyingCodeTime", System.currentTimeMillis());
    }

    //收藏夹当前用户
    public String getDefaultUser() {
        // defaultUser and lastUser are separate keys with the same fallback, so saving one never
        // changes the other.
        return sharedPreferences.getString("defaultUser", "CCCCCCCCCCCCCCCCCC");
    }

    //保存收藏夹当前用户
    public void setDefaultUser(String defaultUser) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultUser", defaultUser);
        editor.commit();
    }

    //收藏夹当前设备
    public String getDefaultDevice() {
        // defaultDevice and lastDevice share this fallback in the same way.
        return sharedPreferences.getString("defaultDevice", "00:00:00:00:00:00");
    }

    //保存收藏夹当前设备
    public void setDefaultDevice(String defaultDevice) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultDevice", defaultDevice);
        editor.commit();
    }

    //登陆当前用户
    public String getLastUser() {
        return sharedPreferences.getString("lastUser", "CCCCCCCCCCCCCCCCCC");
    }

    //保存登陆当前用户
    public void setLastUser(String lastUser) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastUser", lastUser);
        editor.commit();
    }

    //登陆当前设备
    public String getLastDevice() {
        return sharedPreferences.getString("lastDevice", "00:00:00:00:00:00");
    }

    //保存登陆当前设备
    public void setLastDevice(String lastDevice) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastDevice", lastDevice);
        editor.commit();
    }

    //获取手机号信息
    public String getPhoneNo() {
        return sharedPreferences.getString("phoneNo", "111111111111");
    }

    //保存手机号信息
    public void setPhoneNo(String phoneNo) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("phoneNo", phoneNo);
        editor.commit();
    }


    /**
     * 关于外观样式和模式部分
     */
    //获取夜间模式
    public boolean getNightMode() {
        // Night mode counts as on until a value is saved.
        return sharedPreferences.getBoolean("nightMode", true);
    }

    //保存夜间模式
    public void setNightMode(boolean nightMode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("nightMode", nightMode);
        editor.commit();
    }



    //获取应用样式，固定为青春样式
    public int getStyle() {
        // Returns the constant without reading the "style" key.
        return STYLE_YOUTH;
    }

    //保存应用样式
    public void setStyle(int style) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("style", style);
        editor.commit();
    }

    //获取穿戴模式
    public boolean getWearMode() {
        return sharedPreferences.getBoolean("wearMode", false);
    }

    //保存穿戴模式
    public void setWearMode(boolean wearMode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("wearMode", wearMode);
        editor.commit();
    }

    //获取蓝牙是否可用
    public boolean getBluetoothPermission() {
        return sharedPreferences.getBoolean("bluetoothPermission", false);
    }

    //保存蓝牙是否可用
    public void setBluetoothPermission(boolean bluetoothPermission) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("bluetoothPermission", bluetoothPermission);
        editor.commit();
    }

    //获取离线数据上传成功
    public long getDataOutmoded() {
        // Reads 0 when no upload time or count has been saved.
        return sharedPreferences.getLong("dataOutmoded", 0);
    }

    //保存离线数据上传成功
    public void setDataOutmoded(long dataOutmoded) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("dataOutmoded", dataOutmoded);
        editor.commit();
    }

    public boolean getIsMec() {
        return sharedPreferences.getBoolean("isMec", false);
    }

    public void setIsMec(boolean isMec) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isMec", isMec);
        editor.commit();
    }

    //保存内部体温
    public void setAnimalHeat(boolean animalHeat) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("animalHeat", animalHeat);
        editor.commit();
    }

    //获取内部体温
    public boolean getAnimalHeat() {
        return sharedPreferences.getBoolean("animalHeat", false);
    }

    //保存不同设备电量
    public void setPower(String mac, int power) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The device address itself is the key, so each device keeps its own raw level.
        editor.putInt(mac, power);
        editor.commit();
    }

    //控制浮窗开和关
    public void userOpenFloat(boolean isOpen) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("floatOpen", isOpen);
        editor.commit();
    }

    //获取浮窗开关状态
    public boolean isUserOpenFloat() {
        // The floating window counts as open until the user turns it off.
        return sharedPreferences.getBoolean("floatOpen", true);
    }

    //app是否后台
    public void appBack(boolean isBack) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isBack", isBack);
        editor.commit();
    }

    //获取app是否后台
    public boolean appIsBack() {
        return sharedPreferences.getBoolean("isBack", false);
    }

    //获取不同设备电量
    public String getPower(String mac) {
        // A device with no saved level reads 0. That raw value goes through EcgCount.getPower
        // before "%" is added.
        int power = sharedPreferences.getInt(mac, 0);
        return EcgCount.getPower(power) + "%";
    }

    //保存采集是否开起
    public void setIsGather(boolean isGather) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isGather", isGather);
        editor.commit();
    }

    //获取采集是否开起
    public boolean getIsGather() {
        return sharedPreferences.getBoolean("isGather", false);
    }

    //设置心电类型
    public void setDeviceClass(String deviceMac, String deviceInfo) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Keyed by the address behind a prefix, apart from setPower's int level under the raw address.
        editor.putString("deviceClass" + deviceMac, deviceInfo);
        editor.commit();
    }

    //获取心电信息
    public String getDeviceClass(String deviceMac) {
        // Returns an empty string for a device that was never classified.
        return sharedPreferences.getString("deviceClass" + deviceMac, "");
    }

    //设置硬件版本
    public void setDeviceVersion(int deviceVersion) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("deviceVersion", deviceVersion);
        editor.commit();
    }

    //获取硬件版本
    public int getDeviceVersion() {
        return sharedPreferences.getInt("deviceVersion", 0);
    }


    //样式
    public static final int STYLE_NIGHT = 0;
    /**
     * ArrhythmiaView compares getStyle's result against STYLE_NIGHT and STYLE_YOUTH to choose its
     * text color.
     */
    public static final int STYLE_YOUTH = 1;

    //心电类型
    public static final int SINGLE_43 = 0;
    public static final int SINGLE_50 = 1;
}
