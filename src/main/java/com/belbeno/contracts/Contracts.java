package com.belbeno.contracts;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Argument and state checks. A check that fails throws an {@link IllegalArgumentException} that
 * names the value.
 */
public final class Contracts
{
    /**
     * Returns the value, or throws when it is null.
     *
     * @param value The value to check.
     * @param name The name of the value, used in the exception message.
     */
    public static <T> T nonNullValue(T value, String name)
    {
        if (value == null)
            throw new IllegalArgumentException("The " + name + " must not be null.");

        return value;
    }

    /**
     * Returns an unmodifiable view of the set; a null set gives an empty set.
     */
    public static <T> Set<T> nonNullImmutableSet(Set<T> set)
    {
        if (set == null)
            return Collections.emptySet();

        return Collections.unmodifiableSet(set);
    }

    /**
     * Returns an unmodifiable view of the collection; a null collection gives an empty one.
     */
    public static <T> Collection<T> nonNullImmutableCollection(Collection<T> collection)
    {
        if (collection == null)
            return Collections.emptyList();

        return Collections.unmodifiableCollection(collection);
    }

    /**
     * Starts a chain of checks on a value.
     */
    public static <T> ValueContract<T> value(T value)
    {
        return new ValueContract<>(value);
    }

    /**
     * A chain of checks on one value; each check throws when the value fails it.
     */
    public static final class ValueContract<T>
    {
        private final T m_value;

        private ValueContract(T value)
        {
            m_value = value;
        }

        /**
         * Fails when the value equals the given one (null included).
         */
        public ValueContract<T> mustNotBe(Object illegal)
        {
            if (m_value == null ? illegal == null : m_value.equals(illegal))
                throw new IllegalArgumentException("The value must not be " + illegal + ".");

            return this;
        }

        /**
         * Fails when the value is an empty string, collection or map.
         */
        public ValueContract<T> mustNotBeEmpty()
        {
            boolean empty = (m_value instanceof CharSequence && ((CharSequence)m_value).length() == 0)
                || (m_value instanceof Collection && ((Collection<?>)m_value).isEmpty())
                || (m_value instanceof Map && ((Map<?, ?>)m_value).isEmpty());
            if (empty)
                throw new IllegalArgumentException("The value must not be empty.");

            return this;
        }

        public T value()
        {
            return m_value;
        }
    }

    private Contracts()
    {
    }
}
