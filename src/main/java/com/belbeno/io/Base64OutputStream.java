package com.belbeno.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes what is written to it as Base64 text, in lines of 76 characters, into the wrapped
 * stream. Closing it writes the last characters.
 */
public class Base64OutputStream extends FilterOutputStream
{
    public Base64OutputStream(OutputStream out)
    {
        super(Base64.getMimeEncoder().wrap(out));
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        out.write(bytes, offset, length);
    }
}
