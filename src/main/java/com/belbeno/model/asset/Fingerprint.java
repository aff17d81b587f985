package com.belbeno.model.asset;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a source found about an asset, with the certainty of the finding, from 0 to 1.
 * Fingerprints order by falling certainty.
 *
 * @param <T> the type of what was found
 */
public class Fingerprint<T> implements Serializable, Comparable<Fingerprint<T>> {

    private static final long serialVersionUID = 1L;

    private final float m_certainty;
    private final T m_data;
    private final String m_source;

    public Fingerprint(float certainty, T data) {
        this(certainty, data, null);
    }

    public Fingerprint(float certainty, T data, String source) {
        m_certainty = certainty;
        m_data = data;
        m_source = source;
    }

    public float getCertainty() {
        return m_certainty;
    }

    public T getData() {
        return m_data;
    }

    public String getSource() {
        return m_source;
    }

    @Override
    public int compareTo(Fingerprint<T> other) {
        int result = Float.compare(other.m_certainty, m_certainty);
        return result != 0 ? result : String.valueOf(m_data).compareTo(String.valueOf(other.m_data));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Fingerprint)) {
            return false;
        }
        Fingerprint<?> fingerprint = (Fingerprint<?>) other;
        return m_certainty == fingerprint.m_certainty && Objects.equals(m_data, fingerprint.m_data) && Objects.equals(m_source, fingerprint.m_source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_certainty, m_data, m_source);
    }

    @Override
    public String toString() {
        return m_data + " (" + m_certainty + ")";
    }
}
