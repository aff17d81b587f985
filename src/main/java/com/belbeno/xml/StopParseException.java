package com.belbeno.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to end a parse early, on purpose rather than for an error.
 */
public class StopParseException extends SAXException
{
    private static final long serialVersionUID = 1L;

    public StopParseException(String message)
    {
        super(message);
    }
}
