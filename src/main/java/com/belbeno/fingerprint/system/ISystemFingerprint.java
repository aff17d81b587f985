package com.belbeno.fingerprint.system;

import com.belbeno.fingerprint.IFingerprint;

/**
 * The fingerprint of an operating system.
 */
public interface ISystemFingerprint extends IFingerprint
{
   /**
    * @return the class of the device, such as a router or a printer.
    */
   String getDeviceClass();

   String getArchitecture();
}
