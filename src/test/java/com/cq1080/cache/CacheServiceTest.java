/*
 * Each test builds a fresh non-web Spring context from the auto-configured App class, passing
 * vendor and path settings as properties, and closes it with try-with-resources. The parameterized
 * tests run once per vendor. They check that a save can be read back, replaced and deleted, that
 * unknown keys read as null, and that only saves given a timeout expire. Two further tests cover
 * Ehcache keeping entries in a folder across contexts and the error raised when no vendor is set.
 */
package com.cq1080.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cq1080.cache.service.CacheService;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the library as an application does, by auto-configuration. The Redis tests need a server on
 * localhost:6379.
 */
class CacheServiceTest {

    @EnableAutoConfiguration
    static class App {
    }

    /**
     * A plain class with package-private fields, saved and read back to show that a non-String
     * object is rebuilt field by field.
     */
    static class Item {
        String name;
        int count;

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(properties).run();
    }

    @ParameterizedTest
    @ValueSource(strings = {"ehcache", "redis"})
    void savesReadsReplacesAndDeletes(String vendor) {
        try (ConfigurableApplicationContext context = start("com.cq1080.cache.vendor=" + vendor)) {
            CacheService cache = context.getBean(CacheService.class);
            cache.saveObject("text", "hello");
            cache.saveObject("item", new Item("apple", 3));
            assertEquals("hello", cache.getObject("text", String.class));
            Item item = cache.getObject("item", Item.class);
            assertEquals("apple", item.name);
            assertEquals(3, item.count);
            cache.saveObject("text", "again");
            assertEquals("again", cache.getObject("text", String.class));
            cache.deleteObject("text");
            assertNull(cache.getObject("text", String.class));
            assertNull(cache.getObject("never-saved", String.class));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ehcache", "redis"})
    void timeouts(String vendor) throws InterruptedException {
        try (ConfigurableApplicationContext context = start("com.cq1080.cache.vendor=" + vendor)) {
            CacheService cache = context.getBean(CacheService.class);
            cache.saveObject("short", "gone", 200, TimeUnit.MILLISECONDS);
            cache.saveObject("lasting", "kept");
            // The key first gets a 200 ms expiry; the following untimed save must leave it with no
            // expiry, so it still reads "kept" after the sleep.
            cache.saveObject("renewed", "first", 200, TimeUnit.MILLISECONDS);
            cache.saveObject("renewed", "kept");
            // One second is five times the 200 ms timeouts, leaving margin for the expiry to take
            // effect before the reads.
            Thread.sleep(1000);
            assertNull(cache.getObject("short", String.class));
            assertEquals("kept", cache.getObject("lasting", String.class));
            assertEquals("kept", cache.getObject("renewed", String.class));
        }
    }

    @Test
    void ehcacheWithCachePathKeepsItemsAcrossRestart(@TempDir Path folder) {
        String[] properties = {"com.cq1080.cache.vendor=ehcache", "com.cq1080.cache.cache-path=" + folder};
        // The first context writes the entry and is closed before the second starts with the same
        // folder. The read can therefore only succeed if the entry was kept in that folder.
        try (ConfigurableApplicationContext context = start(properties)) {
            context.getBean(CacheService.class).saveObject("kept", "on disk");
        }
        try (ConfigurableApplicationContext context = start(properties)) {
            assertEquals("on disk", context.getBean(CacheService.class).getObject("kept", String.class));
        }
    }

    @Test
    void withoutVendorCallsThrow() {
        // No properties are passed, so neither vendor bean exists and the first call reaches the
        // exception in vendor(). The message check ties the error to the property name.
        try (ConfigurableApplicationContext context = start()) {
            CacheService cache = context.getBean(CacheService.class);
            IllegalStateException error = assertThrows(IllegalStateException.class, () -> cache.getObject("key", String.class));
            assertTrue(error.getMessage().contains("com.cq1080.cache.vendor"));
        }
    }
}
