package com.belbeno.fingerprint.service;

import com.belbeno.fingerprint.IFingerprint;

/**
 * The fingerprint of a network service.
 */
public interface IServiceFingerprint extends IFingerprint
{
   /**
    * @return the protocol the service speaks.
    */
   String getProtocol();
}
