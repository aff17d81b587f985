package com.belbeno.updater;

import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;

/**
 * Fetches updates straight from the update server over the Internet.
 */
public class InternetUpdateTransportConfig implements IUpdateTransportConfig
{
   /** The system property that names the update server. */
   public static final String UPDATE_SERVER_PROPERTY = "com.belbeno.updater.server";

   /**
    * @return the update server that the system property names, by default updates.vendor.example.
    * @throws InvalidAddressException if the property names no valid host.
    */
   public static IAddress getDefaultUpdateServer() throws InvalidAddressException
   {
      return new DNSName(System.getProperty(UPDATE_SERVER_PROPERTY, "updates.vendor.example"));
   }
}
