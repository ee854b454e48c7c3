/*
 * Returns true for a call within clickIntervalTime ms of the last accepted one; only accepted
 * calls move the shared static lastClickTime.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class ViewFastClick {
    private static long lastClickTime;

    /**
     * 是否快速点击
     */
    public static boolean isFastClick(long clickIntervalTime) {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < clickIntervalTime) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
