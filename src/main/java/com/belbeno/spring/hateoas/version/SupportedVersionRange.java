package com.belbeno.spring.hateoas.version;

/**
 * An inclusive range of versions.
 *
 * @param <V> the version type
 */
public class SupportedVersionRange<V extends IVersion<V>> {

    private final V m_from;
    private final V m_until;

    public SupportedVersionRange(V from, V until) {
        if (from == null || until == null) {
            throw new IllegalArgumentException("A version range needs both of its ends.");
        }
        m_from = from;
        m_until = until;
    }

    public V getFrom() {
        return m_from;
    }

    public V getUntil() {
        return m_until;
    }

    /**
     * @return whether the range holds the version: an end that no version follows, the newest
     *         numbered one, holds the versions after it too, as an experimental one
     */
    public boolean contains(V version) {
        return version != null && m_from.compareTo(version) <= 0 && (m_until.compareTo(version) >= 0 || m_until.next() == null);
    }

    @Override
    public String toString() {
        return m_from + ".." + m_until;
    }
}
