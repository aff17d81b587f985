package com.belbeno.util;

import java.security.SecureRandom;

/**
 * Number helpers.
 */
public final class NumberUtils
{
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isPositive(long value)
    {
        return value > 0;
    }

    /**
     * Tells whether the value is not null and above zero.
     */
    public static boolean isPositive(Number value)
    {
        return value != null && value.longValue() > 0;
    }

    public static boolean isNonNegative(long value)
    {
        return value >= 0;
    }

    /**
     * Returns the given count of random numbers from min to max, both included.
     */
    public static int[] randomNumbers(int count, int min, int max)
    {
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++)
            numbers[i] = min + RANDOM.nextInt(max - min + 1);

        return numbers;
    }

    private NumberUtils()
    {
    }
}
