/*
 * Wraps an LRU cache of byte arrays keyed by string, with sizes counted in kilobytes; every method
 * checks that the cache exists before using it.
 */
package com.zaltavik.software.ecgcivilianversion.cache;

import android.support.v4.util.LruCache;

/**
 * Lru缓存
 */
public class LruCacheManager {
    private LruCache<String, byte[]> lruCache;

    public LruCacheManager() {
        // The default budget is one eighth of the heap, in KB: a 64 MB heap gives 65536 / 8 = 8192
        // KB.
        this(((int) Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    public LruCacheManager(int maxSize) {
        lruCache = new LruCache<String, byte[]>(maxSize) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // Arrays under 1024 bytes weigh 0, so they add nothing toward the limit.
                return value.length / 1024;
            }
        };
    }

    public byte[] putCache(String key, byte[] data) {
        // An existing entry is returned and kept as it is. Data is stored only for a new key, and
        // then put returns null because nothing was replaced.
        byte[] bytes = getCache(key);
        if (bytes == null && lruCache != null && data != null) {
            bytes = lruCache.put(key, data);
        }
        return bytes;
    }

    public byte[] getCache(String key) {
        return lruCache != null ? lruCache.get(key):null;
    }

    public void deleteCache() {
        if (lruCache != null) {
            lruCache.evictAll();
        }
    }

    public void removeCache(String key) {
        if(lruCache != null) {
            lruCache.remove(key);
        }
    }

    public int size() {
        int size = 0;
        if (lruCache != null) {
            size += lruCache.size();
        }
        return size;
    }
}
