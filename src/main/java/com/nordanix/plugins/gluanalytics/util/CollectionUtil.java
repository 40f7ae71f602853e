/*
 * Supplies maps whose iteration follows insertion order, so entries come out in the order they
 * were put.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collection helpers for the analytics plugin.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * A new, empty, mutable map that keeps its keys in insertion order.
     */
    public static <K, V> Map<K, V> createMap() {
        return new LinkedHashMap<>();
    }
}
