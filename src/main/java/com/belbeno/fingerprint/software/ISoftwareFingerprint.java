package com.belbeno.fingerprint.software;

import com.belbeno.fingerprint.IFingerprint;

/**
 * The fingerprint of installed software.
 */
public interface ISoftwareFingerprint extends IFingerprint
{
   /**
    * @return the class of the software, such as a database or a web browser.
    */
   String getSoftwareClass();
}
