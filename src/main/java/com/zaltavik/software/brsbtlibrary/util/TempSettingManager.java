/*
 * Keeps a process-wide forgot-password flag in a lazily created singleton; it lives only in memory
 * and starts as false each time the process starts.
 */
package com.zaltavik.software.brsbtlibrary.util;

/**
 * 仅在内存中保存的临时设置（忘记密码状态）
 */
public class TempSettingManager {
    private static TempSettingManager tempSettingManager;
    private boolean forgetPassword = false;

    /**
     * Synchronized so that two threads cannot create separate instances.
     */
    public static synchronized TempSettingManager getInstance() {
        if (tempSettingManager == null) {
            tempSettingManager = new TempSettingManager();
        }
        return tempSettingManager;
    }

    public boolean isForgetPassword() {
        return forgetPassword;
    }

    public void setForgetPassword(boolean forgetPassword) {
        this.forgetPassword = forgetPassword;
    }
}
