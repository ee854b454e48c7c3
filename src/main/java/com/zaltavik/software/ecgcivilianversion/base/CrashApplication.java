/*
 * Stores the running Application in a static field during creation, so code without a Context can
 * reach it.
 */
package com.zaltavik.software.ecgcivilianversion.base;

import android.app.Application;

/**
 * 应用入口，提供全局的Application实例
 */
public class CrashApplication extends Application {
    private static CrashApplication instance;

    public static CrashApplication getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
