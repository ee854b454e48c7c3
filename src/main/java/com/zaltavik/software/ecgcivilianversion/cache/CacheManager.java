/*
 * Shuts down the caches by telling the page-name cache to save itself.
 */
package com.zaltavik.software.ecgcivilianversion.cache;

/**
 * 统一关闭缓存
 */
public class CacheManager {

    //保存界面名称缓存
    public static void close() {
        CachePageNamesManager.getInstance().savePageNames();
    }
}
