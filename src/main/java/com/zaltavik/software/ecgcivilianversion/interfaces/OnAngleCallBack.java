package com.zaltavik.software.ecgcivilianversion.interfaces;

/**
 * 角度变化回调
 */
public interface OnAngleCallBack {
    void onAngke(int angle);
}
