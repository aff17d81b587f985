/*
 * Converts scan pool messages to and from JSON through a shared Gson instance. Each decode parses
 * the text twice: first as a plain ScanPoolMessage just to read the type, then again as the
 * concrete class for that type. decodeNSEMessage maps a type to its request class, and
 * decodeNSCMessage maps it to its response class.
 */
package com.belbeno.nexpose.scan.pool.utils;

import com.belbeno.nexpose.scan.pool.gson.GsonBuilderHelper;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.requests.impl.NXProxyRequest;
import com.belbeno.nexpose.scan.pool.messages.responses.impl.NXProxyResponse;

public class ScanPoolMessageCodec
{
    public static String encodeMessage(IScanPoolMessage message)
    {
        return GsonBuilderHelper.GSON.toJson(message);
    }

    public static IScanPoolMessage decodeNSEMessage(String message)
    {
        final ScanPoolMessage nseMessage = GsonBuilderHelper.GSON.fromJson(message, ScanPoolMessage.class);
        // A null parse result or a missing type ends in a null return instead of an exception;
        // malformed JSON still makes Gson throw.
        if (nseMessage != null && nseMessage.getMessageType() != null)
        {
            switch (nseMessage.getMessageType())
            {
                case NX_PROXY:
                    return GsonBuilderHelper.GSON.fromJson(message, NXProxyRequest.class);
            }
        }

        return null;
    }

    public static IScanPoolMessage decodeNSCMessage(String message)
    {
        final ScanPoolMessage nscMessage = GsonBuilderHelper.GSON.fromJson(message, ScanPoolMessage.class);
        if (nscMessage != null && nscMessage.getMessageType() != null)
        {
            switch (nscMessage.getMessageType())
            {
                // The same type maps to the response class here, where decodeNSEMessage maps it to
                // the request class.
                case NX_PROXY:
                    return GsonBuilderHelper.GSON.fromJson(message, NXProxyResponse.class);
            }
        }

        return null;
    }
}
