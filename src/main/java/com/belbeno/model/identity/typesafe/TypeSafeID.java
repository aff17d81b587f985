package com.belbeno.model.identity.typesafe;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * An identifier that wraps one value, so that identifiers of different kinds cannot be mixed up.
 * Two identifiers are equal when they are of the same class and wrap equal values.
 *
 * @param <T> the type of the wrapped value
 */
public class TypeSafeID<T> implements IIdentifier {

    private static final long serialVersionUID = 1L;

    protected T m_id;

    protected TypeSafeID() {
    }

    public TypeSafeID(T id) {
        if (id == null) {
            throw new IllegalArgumentException("An ID cannot be null.");
        }
        m_id = id;
    }

    public T getID() {
        return m_id;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(m_id, ((TypeSafeID<?>) other).m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_id);
    }

    @Override
    public String toString() {
        return String.valueOf(m_id);
    }
}
