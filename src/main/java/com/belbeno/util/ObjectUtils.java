package com.belbeno.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Object helpers.
 */
public final class ObjectUtils
{
    /**
     * Tells whether both are null or they are equal.
     */
    public static boolean equalsOrNull(Object first, Object second)
    {
        return Objects.equals(first, second);
    }

    /**
     * Tells whether the collections hold the same elements as often, in any order; two nulls are
     * equal.
     */
    public static boolean unorderedEquals(Collection<?> first, Collection<?> second)
    {
        if (first == null || second == null)
            return first == second;
        if (first.size() != second.size())
            return false;

        return counts(first).equals(counts(second));
    }

    private static Map<Object, Integer> counts(Collection<?> collection)
    {
        Map<Object, Integer> counts = new HashMap<>();
        for (Object element : collection)
            counts.merge(element, 1, Integer::sum);

        return counts;
    }

    /**
     * Returns a hash code of the objects together, nulls included.
     */
    public static int hashCode(Object... objects)
    {
        return Arrays.hashCode(objects);
    }

    private ObjectUtils()
    {
    }
}
