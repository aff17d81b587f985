package com.belbeno.spring.jdbc;

/**
 * An object together with the primary key that storing it generated.
 *
 * @param <K> the key type
 * @param <T> the object type
 */
public class GeneratedID<K, T> {

    private final K m_primaryKey;
    private final T m_object;

    public GeneratedID(K primaryKey, T object) {
        m_primaryKey = primaryKey;
        m_object = object;
    }

    public K getPrimaryKey() {
        return m_primaryKey;
    }

    public T getObject() {
        return m_object;
    }
}
