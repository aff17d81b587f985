package com.belbeno.fingerprint;

/**
 * The names of the vendors that fingerprints know.
 */
public interface IVendorConstants
{
   String APPLE = "Apple";
   String CISCO = "Cisco";
   String DEBIAN = "Debian";
   String F5 = "F5";
   String FREEBSD = "FreeBSD";
   String GOOGLE = "Google";
   String HP = "HP";
   String IBM = "IBM";
   String JUNIPER = "Juniper";
   String LINUX = "Linux";
   String MICROSOFT = "Microsoft";
   String NOVELL = "Novell";
   String ORACLE = "Oracle";
   String RED_HAT = "Red Hat";
   String SUSE = "SUSE";
   String UBUNTU = "Ubuntu";
   String VMWARE = "VMware";
}
