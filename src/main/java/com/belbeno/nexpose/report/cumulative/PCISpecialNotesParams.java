/*
 * Supplies three fixed groups of display names for PCI special notes: remote-access service names,
 * HTTP fingerprints of remote-access services, and embedded device types. Each group is a private
 * enum whose constants carry a human-readable name. A public getter copies those names into a
 * matching static set and returns it. The sets start empty and are filled on the first getter
 * call; later calls re-add the same strings, which the set ignores, so the contents stay fixed.
 */
package com.belbeno.nexpose.report.cumulative;

import java.util.HashSet;
import java.util.Set;

public final class PCISpecialNotesParams
{

    /**
     * Shared by all callers; the getters return these sets themselves, so any change a caller
     * makes to a returned set is seen by every later caller.
     */
    private static final Set<String> remoteAccessServiceTypes = new HashSet<String>();
    private static final Set<String> httpRemoteAccessServiceFPs = new HashSet<String>();
    private static final Set<String> embeddedDeviceTypes = new HashSet<String>();

    /**
     * Returns 45 names. HashSet lookups are exact and case-sensitive, so spellings such as "NAT-T"
     * or "xdmcp" must match character for character.
     */
    public static Set<String> getRemoteAccessServiceTypes()
    {
        final RemoteAccessServiceType[] values = RemoteAccessServiceType.values();
        for (RemoteAccessServiceType value : values)
        {
            remoteAccessServiceTypes.add(value.getName());
        }
        return remoteAccessServiceTypes;
    }

    /**
     * Returns the two web-application fingerprint names.
     */
    public static Set<String> getHTTPRemoteAccessServiceFPs()
    {
        final HTTPRemoteAccessServiceFPs[] values = HTTPRemoteAccessServiceFPs.values();
        for (HTTPRemoteAccessServiceFPs value : values)
        {
            httpRemoteAccessServiceFPs.add(value.getName());
        }
        return httpRemoteAccessServiceFPs;
    }

    /**
     * Returns the ten device type names.
     */
    public static Set<String> getEmbeddedDeviceTypes()
    {
        final EmbeddedDeviceTypes[] values = EmbeddedDeviceTypes.values();
        for (EmbeddedDeviceTypes value : values)
        {
            embeddedDeviceTypes.add(value.getName());
        }
        return embeddedDeviceTypes;
    }

    /**
     * The constant identifiers stay internal; only the constructor string is exposed, and several
     * of those strings carry extra description in parentheses, so the set holds the full strings
     * rather than the short service names.
     */
    private static enum RemoteAccessServiceType
    {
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

        private String m_name;

        public String getName()
        {
            return m_name;
        }

        private RemoteAccessServiceType(String name)
        {
            m_name = name;
        }
    }

    /**
     * Same pattern as above: each constant maps to the display string its getter returns.
     */
    private static enum HTTPRemoteAccessServiceFPs
    {
        WEBMIN("Webmin"),
        ABYSS_WEB_SERVER_X1("Abyss Web Server X1");

        private String m_name;

        public String getName()
        {
            return m_name;
        }

        private HTTPRemoteAccessServiceFPs(String name)
        {
            this.m_name = name;
        }
    }

    /**
     * Same pattern; these strings name device categories rather than services.
     */
    private static enum EmbeddedDeviceTypes
    {
        BROADBAND_ROUTER("Broadband router"),
        FIREWALL("Firewall"),
        HUB("Hub"),
        KVM("KVM"),
        POS("Point of sale"),
        PRINTER("Printer"),
        ROUTER("Router"),
        SWITCH("Switch"),
        VPN("VPN"),
        WAP("WAP");

        private String m_name;

        public String getName()
        {
            return m_name;
        }

        private EmbeddedDeviceTypes(String name)
        {
            this.m_name = name;
        }
    }

}
