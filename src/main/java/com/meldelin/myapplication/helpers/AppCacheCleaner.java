/*
 * Strips padding from a value before it is stored.
 */
package com.meldelin.myapplication.helpers;

// Cleans a value from the panel before it is cached.
public class AppCacheCleaner {

    // Drops the blanks that pad a config or password
    public static String cleanAppCache(String value) {
        // "  ab  " becomes "ab"; a null value throws NullPointerException.
        return value.trim();
    }
}
