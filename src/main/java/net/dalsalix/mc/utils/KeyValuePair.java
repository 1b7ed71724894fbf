/*
 * Immutable pair whose equals, hashCode and toString come from AbstractMap.SimpleImmutableEntry,
 * so it compares like a map entry.
 */
package net.dalsalix.mc.utils;

import java.util.AbstractMap;

/**
 * An immutable key/value pair.
 */
public class KeyValuePair<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

    private static final long serialVersionUID = 1;

    public KeyValuePair(K key, V value) {
        super(key, value);
    }
}
