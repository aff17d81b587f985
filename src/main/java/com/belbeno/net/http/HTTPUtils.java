package com.belbeno.net.http;

import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.SessionEndpoint;

/**
 * HTTP helpers.
 */
public final class HTTPUtils {

    private HTTPUtils() {
    }

    /**
     * @return the port of the URL, else the default port of its protocol
     */
    public static int getPort(ParsedURL url) {
        return url.getPort() != -1 ? url.getPort() : NetUtils.getDefaultPort(url.getProtocol());
    }

    /**
     * @return the TCP endpoint of the URL's host and port
     */
    public static ISessionEndpoint getSessionEnpoint(ParsedURL url) throws InvalidAddressException {
        return new SessionEndpoint(new NetworkNode(NetUtils.parseAddress(url.getHost())), getPort(url));
    }
}
