/*
 * The key-based contract each cache backend implements: save with an optional timeout, read back
 * as a given class, and delete.
 */
package com.cq1080.cache.service;

import java.util.concurrent.TimeUnit;

public interface CacheInterface {
    <T> void saveObject(String key, T object, Integer timeout, TimeUnit timeUnit);

    <T> void saveObject(String key, T object);

    <T> T getObject(String key, Class clazz);

    void deleteObject(String key);
}
