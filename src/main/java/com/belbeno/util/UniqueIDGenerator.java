package com.belbeno.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes IDs from text: the same text always gives the same ID, and different texts give
 * different IDs (an SHA-1 digest in hexadecimal).
 */
public final class UniqueIDGenerator
{
    private static final UniqueIDGenerator INSTANCE = new UniqueIDGenerator();

    public static UniqueIDGenerator getInstance()
    {
        return INSTANCE;
    }

    public String generateUniqueID(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return StringUtils.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    private UniqueIDGenerator()
    {
    }
}
