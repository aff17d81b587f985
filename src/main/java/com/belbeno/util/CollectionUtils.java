package com.belbeno.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers.
 */
public final class CollectionUtils
{
    /**
     * Returns the values that the keys map to, in the keys' order; keys with no value are left
     * out, and null keys give an empty list.
     */
    public static <K, V> List<V> hashJoin(Map<K, V> values, Collection<K> keys)
    {
        List<V> joined = new ArrayList<>();
        if (keys == null)
            return joined;

        for (K key : keys)
        {
            V value = values.get(key);
            if (value != null)
                joined.add(value);
        }
        return joined;
    }

    private CollectionUtils()
    {
    }
}
