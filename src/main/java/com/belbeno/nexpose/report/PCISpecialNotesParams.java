/*
 * Supplies three fixed name sets: remote access service types, HTTP fingerprints of remote access
 * services, and embedded device types. Each set is a static field that is filled from a private
 * enum every time its getter runs and is then returned directly. The stored strings are the enum
 * constructor arguments, not the constant names.
 */
package com.belbeno.nexpose.report;

import java.util.HashSet;
import java.util.Set;

public final class PCISpecialNotesParams {

  /**
   * These sets start empty and are only populated by their getters. Every caller receives the same
   * instance, so any change a caller makes to it is seen by later callers.
   */
  private static final Set<String> remoteAccessServiceTypes = new HashSet<String>();
  private static final Set<String> httpRemoteAccessServiceFPs = new HashSet<String>();
  private static final Set<String> embeddedDeviceTypes = new HashSet<String>();
  
  /**
   * @return the shared set holding the names of all remote access service types.
   */
  public static Set<String> getRemoteAccessServiceTypes() {
    
    // The loop runs on every call. Because a HashSet ignores names already present, later calls
    // add nothing new unless a caller removed a name. The iteration order of the returned set is
    // not defined.
    for (RemoteAccessServiceType type : RemoteAccessServiceType.values()) {
      remoteAccessServiceTypes.add(type.getName());
    }
    
    return remoteAccessServiceTypes;
  }
  
  /**
   * @return the shared set holding the names of all HTTP remote access service fingerprints.
   */
  public static Set<String> getHTTPRemoteAccessServiceFPs() {
    
    // Adds the two fingerprint names. As above, later calls re-add only names that are missing.
    for (HTTPRemoteAccessServiceFPs ps : HTTPRemoteAccessServiceFPs.values()) {
      httpRemoteAccessServiceFPs.add(ps.getName());
    }
    
    return httpRemoteAccessServiceFPs;
  }
  
  /**
   * @return the shared set holding the names of all embedded device types.
   */
  public static Set<String> getEmbeddedDeviceTypes() {
   
    // Adds all ten device type names, from "Broadband router" to "WAP".
    for (EmbeddedDeviceTypes types : EmbeddedDeviceTypes.values()) {
      embeddedDeviceTypes.add(types.getName());
    }
    
    return embeddedDeviceTypes;
  }
  
  /**
   * An enumerated list of service types that denotes remote access services.
   *
   */
  private static enum RemoteAccessServiceType {
    
    /**
     * The string argument, not the constant, is what enters the set. NAT_T contributes "NAT-T" and
     * XDMCP contributes the lowercase "xdmcp", so the exact spelling and case here decide what the
     * set contains.
     */
    CIFS("CIFS"),
    TELNET("Telnet"),
    SSH("SSH"),
    ISAKMP("ISAKMP"),
    NAT_T("NAT-T"),
    MICROSOFT_REMOTE_DISPLAY_PROTOCOL("Microsoft Remote Display Protocol"),
    HTTP_VNC("HTTP-VNC"),
    VNC("VNC"),
    XDMCP("xdmcp"),
    XWINDOWS("XWindows"),
    BACK_ORIFICE("Back Orifice"),
    BACK_ORIFICE_2000("Back Orifice 2000"),
    NETBUS("NetBus"),
    SASSER_BACKDOOR_FTP("Sasser backdoor FTP"),
    SASSER_BACKDOOR_SHELL("Sasser backdoor shell"),
    SNMP("SNMP"),
    SUBSEVEN("SubSeven Trojan"),
    ZINCITE("Zincite"),
    RSH_RSHELL("Remote Shell"),
    RSH_RLOGIN("Remote Login"),
    RSH_REXEC("Remote Execution"),
    PPTP("PPTP"),
    NFS("NFS"),
    NFS_MOUNTD("mountd"),
    L2TP("L2TP"),
    PCANYWHERE("pcAnywhere"),
    PCANYWHERE_CONTROL("pcAnywhere-control"),
    PCANYWHERE_STATUS("pcAnywhere-status"),
    /**
     * Some names carry a parenthesized description, and the whole string, such as "linuxconf
     * (linuxconf)", is stored as one entry.
     */
    LINUXCONF("linuxconf (linuxconf)"),
    KDM("kdm (K Display Manager (KDE version of xdm))"),
    KX("kx"),
    KAZAA("KaZaA"),
    KLOGIN("klogin (Kerberos (v4/v5))"),
    KSHELL("kshell (krcmd Kerberos (v4/v5))"),
    DESLOGIN("deslogin (encrypted symmetric telnet/login)"),
    DESLOGIND("deslogind"),
    TELNETS("telnets"),
    RSH_SPX("rsh-spx (Berkeley rshd with SPX auth)"),
    EKLOGIN("eklogin (Kerberos (v4) encrypted rlogin)"),
    FLN_SPX("fln-spx (Berkeley rlogind with SPX auth)"),
    RTELNET("rtelnet (Remote Telnet)"),
    STEL("stel (Secure telnet)"),
    COMPAQ_DIAG("compaqdiag (Compaq remote diagnostic/management)"),
    OPENVPN("OpenVPN"),
    ASIP_WEBADMIN("asip-webadmin (appleshare ip webadmin)");
    
    /**
     * Set once by the constructor and read by getName.
     */
    private String m_name;
    
    public String getName() {
      return m_name;
    }
    
    private RemoteAccessServiceType (String name) {
      this.m_name = name;
    }
  }
  
  /**
   * An enumerated list of HTTP service fingerprints that denote remote access services specifically.
   *
   */
  private static enum HTTPRemoteAccessServiceFPs {
    
    WEBMIN("Webmin"),
    ABYSS_WEB_SERVER_X1("Abyss Web Server X1");
    
    private String m_name;
    
    public String getName() {
      return m_name;
    }
    
    private HTTPRemoteAccessServiceFPs (String name) {
      this.m_name = name;
    }
  }
  
  /**
   * An enumerated list of device types which are considered 'embedded'
   *
   */
  private static enum EmbeddedDeviceTypes {
    
    BROADBAND_ROUTER("Broadband router"),
    FIREWALL("Firewall"),
    HUB("Hub"),
    KVM("KVM"),
    /**
     * The POS constant stores the spelled-out name "Point of sale".
     */
    POS("Point of sale"),
    PRINTER("Printer"),
    ROUTER("Router"),
    SWITCH("Switch"),
    VPN("VPN"),
    WAP("WAP");
    
    private String m_name;
    
    public String getName() {
      return m_name;
    }
    
    private EmbeddedDeviceTypes (String name) {
      this.m_name = name;
    }
  }
}
