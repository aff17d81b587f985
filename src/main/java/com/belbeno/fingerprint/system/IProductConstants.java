package com.belbeno.fingerprint.system;

/**
 * The names of the operating system products that fingerprints know.
 */
public interface IProductConstants
{
   String AIX = "AIX";
   String ANDROID = "Android";
   String ESXI = "ESXi";
   String FREEBSD = "FreeBSD";
   String HP_UX = "HP-UX";
   String IOS = "iOS";
   String IOS_CISCO = "IOS";
   String JUNOS = "Junos";
   String LINUX = "Linux";
   String MAC_OS_X = "Mac OS X";
   String SOLARIS = "Solaris";
   String WINDOWS = "Windows";
   String WINDOWS_SERVER = "Windows Server";
}
