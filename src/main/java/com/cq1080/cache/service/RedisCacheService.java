/*
 * Keeps cache values in Redis as text through a StringRedisTemplate, converting objects with one
 * shared Gson instance on save and on read. The two-argument save delegates to the four-argument
 * one with a null timeout and unit.
 */
package com.cq1080.cache.service;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisCacheService implements CacheInterface {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    private Gson gson = new Gson();

    @Override
    public <T> void saveObject(String key, T object, Integer timeout, TimeUnit timeUnit) {
        // Values are stored as Gson JSON strings, as in EhcacheService.
        if (timeout != null) {
            // Here timeUnit must be non-null. For example, 200 with MILLISECONDS gives the key a
            // 200 ms expiry.
            stringRedisTemplate.opsForValue().set(key, gson.toJson(object), timeout, timeUnit);
        } else {
            // A plain SET drops any earlier expiry on the key.
            stringRedisTemplate.opsForValue().set(key, gson.toJson(object));
        }
    }

    @Override
    public <T> void saveObject(String key, T object) {
        saveObject(key, object, null, null);
    }

    @Override
    public <T> T getObject(String key, Class clazz) {
        String value = stringRedisTemplate.opsForValue().get(key);
        // Redis returns null for an absent or deleted key. This check turns that into a null
        // result instead of handing null to Gson.
        if (StringUtils.isEmpty(value))
            return null;
        return (T) gson.fromJson(value, clazz);
    }

    @Override
    public void deleteObject(String key) {
        stringRedisTemplate.delete(key);
    }
}
