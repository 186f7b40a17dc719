/*
 * Map that drops its least recently accessed entry once its size passes maxSize, because access
 * order reorders entries on each get.
 */
package com.norvovio.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<A, B> extends LinkedHashMap<A, B> {
    private final int maxSize;

    public LruCache(int maxSize) {
        super(maxSize + 1, 1f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<A, B> eldest) {
        return super.size() > maxSize;
    }
}
