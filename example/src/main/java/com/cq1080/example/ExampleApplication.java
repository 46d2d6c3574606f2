/*
 * Runs a Spring Boot web application whose three REST handlers each pass one request on to the
 * injected CacheService. PUT stores the plain-text body, GET returns it as plain text, and DELETE
 * removes it. Whether the optional timeout query parameter is present decides which saveObject
 * overload is called.
 */
package com.cq1080.example;

import com.cq1080.cache.service.CacheService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Saves, reads and deletes text under /cache/{key} through the library's CacheService.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    private CacheService cacheService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PutMapping(path = "/cache/{key}", consumes = "text/plain")
    public void save(@PathVariable String key, @RequestBody String value, @RequestParam(required = false) Integer timeout) {
        // The timeout is counted in seconds, so ?timeout=30 asks for the value to expire after 30
        // seconds. When the parameter is omitted, timeout is null and the overload without a
        // timeout is used.
        if (timeout != null) {
            cacheService.saveObject(key, value, timeout, TimeUnit.SECONDS);
        } else {
            cacheService.saveObject(key, value);
        }
    }

    @GetMapping(path = "/cache/{key}", produces = "text/plain")
    public String read(@PathVariable String key) {
        // The value is read back as a String, the type that save stored. A key that was never
        // saved or was deleted yields null, as the tests assert.
        return cacheService.getObject(key, String.class);
    }

    @DeleteMapping("/cache/{key}")
    public void delete(@PathVariable String key) {
        cacheService.deleteObject(key);
    }
}
