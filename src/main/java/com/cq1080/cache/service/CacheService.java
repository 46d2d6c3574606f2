/*
 * Forwards each CacheInterface call to whichever vendor bean the context holds, looking it up
 * again on every call through vendor(). Both vendor fields are optional injections, so the service
 * can start with neither bean; calls then fail with IllegalStateException instead of startup
 * failing.
 */
package com.cq1080.cache.service;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The bean that applications inject. Every call goes to the vendor chosen by com.cq1080.cache.vendor.
 */
public class CacheService implements CacheInterface {

    @Autowired(required = false)
    private RedisCacheService redisCacheService;

    @Autowired(required = false)
    private EhcacheService ehcacheService;

    /**
     * Redis is checked first, so if both beans were present the Redis one would be used.
     */
    private CacheInterface vendor() {
        if (redisCacheService != null)
            return redisCacheService;
        if (ehcacheService != null)
            return ehcacheService;
        throw new IllegalStateException("No cache vendor: set com.cq1080.cache.vendor to ehcache or redis");
    }

    @Override
    public <T> void saveObject(String key, T object, Integer timeout, TimeUnit timeUnit) {
        vendor().saveObject(key, object, timeout, timeUnit);
    }

    @Override
    public <T> void saveObject(String key, T object) {
        vendor().saveObject(key, object);
    }

    @Override
    public <T> T getObject(String key, Class clazz) {
        return vendor().getObject(key, clazz);
    }

    @Override
    public void deleteObject(String key) {
        vendor().deleteObject(key);
    }
}
