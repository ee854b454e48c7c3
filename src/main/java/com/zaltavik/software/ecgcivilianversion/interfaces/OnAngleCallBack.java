/*
 * Callback that receives a single integer angle.
 */
package com.zaltavik.software.ecgcivilianversion.interfaces;

/**
 * 角度变化回调
 */
public interface OnAngleCallBack {
    void onAngle(int angle);
}
