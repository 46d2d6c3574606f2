package com.cq1080.cache.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under com.cq1080.cache. With cache-path set, Ehcache keeps its entries on disk there.
 */
@ConfigurationProperties(prefix = "com.cq1080.cache")
public class CacheConfig {

    /**
     * Bound from com.cq1080.cache.cache-path; null when that property is absent.
     */
    private String cachePath;

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }
}
