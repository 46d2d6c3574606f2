/*
 * Registers the cache beans with Spring and binds CacheConfig from properties. A CacheService bean
 * is always created. A Redis-backed or Ehcache-backed service is added only when the vendor
 * property names that backend.
 */
package com.cq1080.cache;

import com.cq1080.cache.config.CacheConfig;
import com.cq1080.cache.service.CacheService;
import com.cq1080.cache.service.EhcacheService;
import com.cq1080.cache.service.RedisCacheService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(CacheConfig.class)
public class CacheAutoConfiguration {

    /**
     * Registered whatever the vendor property says.
     */
    @Bean
    CacheService cacheService() {
        return new CacheService();
    }


    @Bean
    @ConditionalOnProperty(name = "com.cq1080.cache.vendor", havingValue = "redis")
    RedisCacheService redisCacheService() {
        return new RedisCacheService();
    }

    /**
     * Spring calls destroy when the context shuts down, which closes the Ehcache manager.
     */
    @Bean(destroyMethod = "destroy")
    @ConditionalOnProperty(name = "com.cq1080.cache.vendor", havingValue = "ehcache")
    EhcacheService ehcacheService(CacheConfig cacheConfig) {
        return new EhcacheService(cacheConfig);
    }


}
