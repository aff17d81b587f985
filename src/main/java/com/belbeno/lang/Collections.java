package com.belbeno.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds modifiable lists and sets.
 */
public final class Collections
{
    /**
     * Returns a new list of the given elements, in order.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements)
    {
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Returns a new list of the elements of the given collection, in its order.
     */
    public static <T> List<T> listOf(Collection<? extends T> elements)
    {
        return new ArrayList<>(elements);
    }

    /**
     * Returns a new list of all the elements of the given collections, in order.
     */
    @SafeVarargs
    public static <T> List<T> listOfAll(Collection<? extends T>... collections)
    {
        List<T> list = new ArrayList<>();
        for (Collection<? extends T> collection : collections)
        {
            if (collection != null)
                list.addAll(collection);
        }
        return list;
    }

    /**
     * Returns a new set of the given elements, in their order.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements)
    {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    /**
     * Returns a new set of all the elements of the given collections.
     */
    @SafeVarargs
    public static <T> Set<T> setOfAll(Collection<? extends T>... collections)
    {
        Set<T> set = new LinkedHashSet<>();
        for (Collection<? extends T> collection : collections)
        {
            if (collection != null)
                set.addAll(collection);
        }
        return set;
    }

    /**
     * Tells whether the collection is null or has no element.
     */
    public static boolean isNullOrEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }

    private Collections()
    {
    }
}
