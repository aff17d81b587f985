package com.belbeno.lang;

import java.util.Objects;

/**
 * Two values held together.
 *
 * @param <A> The type of the first value.
 * @param <B> The type of the second value.
 */
public class Pair<A, B>
{
    private final A m_a;
    private final B m_b;

    public Pair(A a, B b)
    {
        m_a = a;
        m_b = b;
    }

    public A getA()
    {
        return m_a;
    }

    public B getB()
    {
        return m_b;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (!(object instanceof Pair))
            return false;

        Pair<?, ?> other = (Pair<?, ?>)object;
        return Objects.equals(m_a, other.m_a) && Objects.equals(m_b, other.m_b);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_a, m_b);
    }

    @Override
    public String toString()
    {
        return "(" + m_a + ", " + m_b + ")";
    }
}
