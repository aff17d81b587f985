package com.belbeno.io;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Decodes the Base64 text of the wrapped stream (line breaks allowed).
 */
public class Base64InputStream extends FilterInputStream
{
    public Base64InputStream(InputStream in)
    {
        super(Base64.getMimeDecoder().wrap(in));
    }
}
