package com.belbeno.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

/**
 * A list that places each added element at a random position.
 */
public class RandomList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;
    private final transient Random m_random = new SecureRandom();

    public RandomList()
    {
        super();
    }

    public RandomList(int capacity)
    {
        super(capacity);
    }

    @Override
    public boolean add(T element)
    {
        super.add(m_random.nextInt(size() + 1), element);
        return true;
    }
}
