/*
 * Implements the cache contract on Ehcache. Each object is stored as a Gson JSON string in one
 * cache, and its optional timeout is kept in nanoseconds in a second cache under the same key. The
 * constructor builds and starts a cache manager holding both caches. It uses persistent disk
 * storage when a cache path is configured, and heap and off-heap memory otherwise. The value
 * cache's expiry policy looks up the key's timeout in the second cache on every create, read and
 * update, so saveObject writes the timeout before the value. Spring calls destroy at shutdown to
 * close the manager.
 */
package com.cq1080.cache.service;

import com.cq1080.cache.config.CacheConfig;
import com.google.gson.Gson;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "com.cq1080.cache.vendor", havingValue = "ehcache")
public class EhcacheService implements CacheInterface, DisposableBean {


    /**
     * Built once in the constructor and shared by every method, which fetch both caches from it by
     * name.
     */
    private CacheManager cacheManager;
    private Gson gson = new Gson();
    Logger logger = Logger.getLogger(this.getClass().getName());

    public EhcacheService(CacheConfig cacheConfig) {
        init(cacheConfig);
    }

    private void init(CacheConfig cacheConfig) {
        cacheManager = cacheManager(cacheConfig);
    }

    CacheManager cacheManager(CacheConfig config) {

        String path = config.getCachePath();
        CacheManagerBuilder<CacheManager> builder = CacheManagerBuilder.newCacheManagerBuilder();
        // A non-empty path selects disk storage, and both caches are marked persistent, so values
        // and their timeouts are kept in a directory under that path across restarts.
        if (!StringUtils.isEmpty(path)) {

            return builder
                    .with(CacheManagerBuilder.persistence(new File(config.getCachePath(), "cq1080_cache")))
                    .withCache("cq1080_cache",
                            CacheConfigurationBuilder.newCacheConfigurationBuilder(
                                    String.class, String.class,
                                    ResourcePoolsBuilder.newResourcePoolsBuilder()
                                            .disk(100, MemoryUnit.MB, true)
                            ).withExpiry(expiryPolicy())
                    )
                    .withCache("cq1080_cache_expire",
                            CacheConfigurationBuilder.newCacheConfigurationBuilder(
                                    String.class, Long.class,
                                    ResourcePoolsBuilder.newResourcePoolsBuilder()
                                            .disk(1, MemoryUnit.GB, true)
                            )
                    )

                    .build(true);
        } else {
            logger.warning("Cache path not configured, cache will removed when restart application");

            // Without a path, each cache gets 10 MB of heap backed by 100 MB off-heap, and every
            // entry is lost when the process ends.
            return builder

                    .withCache("cq1080_cache",
                            CacheConfigurationBuilder.newCacheConfigurationBuilder(
                                    String.class, String.class,
                                    ResourcePoolsBuilder.newResourcePoolsBuilder()
                                            .heap(10, MemoryUnit.MB)
                                            .offheap(100, MemoryUnit.MB)
                            ).withExpiry(expiryPolicy())
                    )
                    .withCache("cq1080_cache_expire",
                            CacheConfigurationBuilder.newCacheConfigurationBuilder(
                                    String.class, Long.class,
                                    ResourcePoolsBuilder.newResourcePoolsBuilder()
                                            .heap(10, MemoryUnit.MB)
                                            .offheap(100, MemoryUnit.MB)
                            )
                    )

                    .build(true);
        }
    }

    private ExpiryPolicy<String, String> expiryPolicy() {
        return new ExpiryPolicy<String, String>() {
            @Override
            public Duration getExpiryForCreation(String key, String value) {
                return getExpire(key);
            }

            @Override
            public Duration getExpiryForAccess(String key, Supplier<? extends String> value) {
                return getExpire(key);
            }

            @Override
            public Duration getExpiryForUpdate(String key, Supplier<? extends String> oldValue, String newValue) {
                return getExpire(key);
            }
        };
    }

    // Per-key timeouts are kept in nanoseconds in the separate expire cache
    private Duration getExpire(String key) {
        Long expire = cacheManager.getCache("cq1080_cache_expire", String.class, Long.class).get(key);
        if (expire == null) {
            // With no stored timeout, Long.MAX_VALUE nanoseconds is about 292 years, so the entry
            // practically never expires.
            return Duration.ofNanos(Long.MAX_VALUE);
        }
        return Duration.ofNanos(expire);
    }


    @Override
    public <T> void saveObject(String key, T object, Integer timeout, TimeUnit timeUnit) {
        Cache<String, String> cache = cacheManager.getCache("cq1080_cache", String.class, String.class);

        // The timeout must be stored before the value so the expiry policy sees it on put
        if (timeout != null) {
            // timeUnit must be non-null when timeout is given; for example, 5 SECONDS is stored as
            // 5000000000 nanoseconds.
            cacheManager.getCache("cq1080_cache_expire", String.class, Long.class).put(key, timeUnit.toNanos(timeout));
        } else {
            // Clearing any earlier timeout stops a value that is saved again without one from
            // inheriting the old expiry.
            cacheManager.getCache("cq1080_cache_expire", String.class, Long.class).remove(key);
        }
        cache.put(key, gson.toJson(object));
    }

    @Override
    public <T> void saveObject(String key, T object) {
        saveObject(key, object, null, null);
    }

    @Override
    public <T> T getObject(String key, Class clazz) {
        Cache<String, String> cache = cacheManager.getCache("cq1080_cache", String.class, String.class);
        String value = cache.get(key);
        // A missing key gives null. Otherwise the JSON is parsed as clazz and cast unchecked, so a
        // wrong clazz fails in the caller.
        if (StringUtils.isEmpty(value))
            return null;
        return (T) gson.fromJson(value, clazz);
    }

    @Override
    public void deleteObject(String key) {
        Cache<String, String> cache = cacheManager.getCache("cq1080_cache", String.class, String.class);
        // Only the value is removed; the timeout entry stays until the next saveObject for this
        // key replaces or removes it.
        cache.remove(key);
    }

    @Override
    public void destroy() throws Exception {
        logger.fine("close cache manager");
        // After closing, the manager's caches can no longer be used.
        this.cacheManager.close();
    }
}
