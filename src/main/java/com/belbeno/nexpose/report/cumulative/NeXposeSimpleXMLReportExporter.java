/*
 * Streams the cumulative report's vulnerability records into one XML document, grouped per device,
 * with the chosen system and service fingerprints written beside them. The export method writes
 * the document head, then hands itself to the data store manager's vulnExport, which calls back
 * handleVulnExport once per record. Across those callbacks, the current device address, the
 * host-vulnerability flag and the per-service map are shared state. Host-based vulnerabilities are
 * written as they arrive, but service vulnerabilities are buffered in the map until the device is
 * closed. A new device element is opened only when the address changes, so one address split
 * across non-adjacent records gets one device element per run.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.scan.log.translator.ProtocolTypeTranslator;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.ObjectUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 *  This class is responsible for writing the NeXposeSimpleXML report
 *  out to file.  When exporting to NeXposeSimpleXML, the application
 *  will enrich the exported file with fingerprints--if they are available.
 *
 */
public class NeXposeSimpleXMLReportExporter extends ReportExporter implements IVulnExportHandler
{

    /**
     * Sentinel for a node or service ID that carries no value; a node ID equal to it makes the
     * system fingerprint come from the asset instead of the node.
     */
    private static final long INVALID_ID = Long.MIN_VALUE;

    /** Set once the host based vulnerabilities element of the current device has been opened. */
    private boolean m_hostVulnWritten = false;
    
    /**
     * Writer for the whole document; it is non-null only while export runs, and every write helper
     * below goes through it.
     */
    private BufferedWriter m_wtr;

    /**
     * Service vulnerabilities of the current device, keyed by service name, chosen fingerprint,
     * port and protocol; it is emptied each time a device is closed.
     */
    private Map<ServiceType,List<VulnerabilityType>> m_serviceVulnMap;

    /** Address of the device currently being written. */
    private String m_lastAssetOrNode = "";

    /**
     * Formats certainties with two decimals and a '.' separator whatever the default locale, e.g.
     * 0.875 becomes "0.88" and 1 becomes "1.00".
     */
    private DecimalFormat m_certaintyFormat;

    /**
     * Alternate ID kinds written for each vulnerability, in this order; each is lowercased for the
     * type attribute.
     */
    private static final String[] ms_altIDs = {"CVE", "BID", "OSVDB", "SECUNIA", "URL"};


    /**
     * Synchronized because every callback works on the instance fields set up here; the outer
     * finally resets them so a later export starts with no device open.
     */
    @Override
    public synchronized void export(ILegacyReportCreationContext context)
            throws IOException, ReportException
    {
        try
        {
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(getOuputFile(context))))
            {
                try
                {
                    // UTF-8 so the bytes match what XML parsers assume when the document has no
                    // encoding declaration.
                    m_wtr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    m_serviceVulnMap = new HashMap<ServiceType, List<VulnerabilityType>>();

                    m_certaintyFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

                    /* Generate the head of the output document. */
                    write("<NeXposeSimpleXML");
                        attr("version", "1.0");
                    write('>');
                    newLine();

                    // print out a time stamp
                    write("<generated>");
                    // A failure to format the timestamp is logged, and a fixed message is written
                    // in its place so the document is still produced.
                    try
                    {
                        write(new DateFormatISO8601().format(Calendar.getInstance().getTime()));
                    }
                    catch (Exception e)
                    {
                        // if there's a problem with formatting the date, then use a default value
                        write("Unable to format system time.");

                        // log problem for debugging
                        LoggerConstants.DEFAULT_LOGGER.error("Unable to format system time", e);
                    }
                    write("</generated>");
                    newLine();

                    /* Listen for vulnerability records that are retrieved from the data store. */
                    write("<devices>");
                    newLine();

                    try
                    {
                        // Drives the rest of the output: for each stored record the manager calls
                        // handleVulnExport on this object.
                        context.getCumulativeReportDataStoreManager().vulnExport(this);
                    }
                    catch ( SQLException e)
                    {
                       throw new RuntimeException(e.toString(), e.getCause());
                    }

                    // end last device so we have valid XML document
                    if (!m_lastAssetOrNode.isEmpty())
                        closePreviousDeviceTag();

                    write("</devices>");
                    newLine();
                    write("</NeXposeSimpleXML>");
                }
                finally
                {
                    // Flushing and closing the writer pushes the buffered text to the stream
                    // before the try-with-resources block closes that stream.
                    if (m_wtr != null)
                    {
                        try
                        {
                            m_wtr.flush();
                            m_wtr.close();
                        }
                        catch (IOException e)
                        {
                            LoggerConstants.DEFAULT_LOGGER.error("Problem closing out writer", e);
                        }
                        m_wtr = null;
                    }
                }
            }
        } finally {
            // Clears per-run state even when the export fails, so the empty-address check in
            // handleVulnExport treats the next run as having no open device.
            m_serviceVulnMap = null;
            m_certaintyFormat = null;
            m_lastAssetOrNode = "";
            m_hostVulnWritten = false;

        }
    }

    /**
     * A record with a null or empty address writes nothing at all. Otherwise, a new address closes
     * the previous device and opens a new one with its system fingerprint. The record is then
     * routed either to the host section or to the service map. Write errors are logged and not
     * rethrown, so one bad record does not stop the export.
     */
    @Override
    public void handleVulnExport(ILegacyReportCreationContext context, long nodeID, long assetID, VulnerabilityNaturalID vulnNatID, short unused, String assetOrNode,
                                 String serviceName, byte protoID, int port, byte vulnStateFlag, IDocElement proof, byte unused2, String unused3, long serviceID, String vulnkey, String xunused)
             throws ReportException
    {

        assert m_lastAssetOrNode != null;
        EndpointNaturalID endpoint = null;

        // An endpoint is built only when no stored service exists and both port and protocol are
        // positive. A service ID of -1 counts as no stored service, like the sentinel.
        if ((serviceID == -1L || serviceID == INVALID_ID) && (port >= 1 && protoID >= 1))
            endpoint = new EndpointNaturalID(port, ProtocolTypeTranslator.getTypeFromCode(protoID));

        // An IOException from the device open or close writes reaches the outer catch; failures
        // while handling the vulnerability itself are caught by the inner catch below.
        try
        {
            // Check that the asset string has content.
            boolean haveAsset = (assetOrNode != null && !assetOrNode.isEmpty());
            CumulativeReportDataStoreManager dsManager = context.getCumulativeReportDataStoreManager();
            // resolve fingerprints.
            if (!m_lastAssetOrNode.equals(assetOrNode) && haveAsset)
            {
                // close the previous device before starting a new one.
                if (!m_lastAssetOrNode.isEmpty())
                {
                    // Writing the closing tag emits the buffered services, so the map is cleared
                    // only after that point.
                    closePreviousDeviceTag();
                    m_serviceVulnMap.clear();
                }

                {
                    write("<device");
                    attr("address", assetOrNode);
                    attr("id", Long.toString(assetID));
                    write('>');
                    newLine();

                    // Recorded before fingerprint lookup so a failing lookup still leaves the
                    // device marked open.
                    m_lastAssetOrNode = assetOrNode;

                    /* Load system fingerprints (host). */
                    try
                    {
                        // With the sentinel node ID the asset's chosen fingerprint is used;
                        // otherwise the node's is used.
                        ISystemFingerprint fp = (nodeID == INVALID_ID) ? dsManager.assetChosenSystemFP(assetID) : dsManager.nodeChosenSystemFP(nodeID);
                        if (fp != null)
                            writeFingerprint(fp, fp.getCertainty());

                    }
                    catch (Exception e)
                    {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for " + assetOrNode, e);
                    }
                }
            }

            // post fingerprint business, if we have an asset or node available, we then can dump out his vulnerabilities.

            if (haveAsset)
                try
                {
                    // With no stored service, a record with port 22 and protocol code 6 gets an
                    // endpoint and goes to the service map using the asset's fingerprints for that
                    // port. A record with port 0 is written as host-based.
                    if (serviceID == -1L || serviceID == INVALID_ID)
                    {
                        // no stored service; use the endpoint if one is known
                        if (endpoint != null)
                            buildServiceVulnerabilityMap(context, vulnNatID, dsManager.getAssetServiceFPs(assetID, port, protoID), serviceName, port, protoID, vulnkey, vulnStateFlag);
                        else
                        {
                            Vulnerability v = getVulnerability(context, vulnNatID);
                            if (v != null)
                                writeHostBasedVuln(new VulnerabilityType(v, vulnkey, vulnStateFlag));
                        }
                    }
                    else
                        buildServiceVulnerabilityMap(context, vulnNatID, dsManager.getServiceFPs(serviceID), serviceName, port, protoID, vulnkey, vulnStateFlag);

                }
                catch (Exception e)
                {
                    // Besides lookup errors, this also absorbs write errors from host-based
                    // vulnerabilities.
                    LoggerConstants.DEFAULT_LOGGER.error("Failed to load service fingerprints for " + assetOrNode, e);
                }
            

        }
        catch (IOException e) // write failures are logged and absorbed.
        {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to write XML record", e);
        }
    }

    /**
     * Opens the device's host vulnerabilities element on first use; closePreviousDeviceTag relies
     * on the flag to know whether it must still open one before closing it.
     */
    private void writeHostBasedVuln(VulnerabilityType vt) throws IOException
    {
        if (!m_hostVulnWritten)
        {
            m_hostVulnWritten = true;
            write("<vulnerabilities>");
            newLine();
        }

        writeOutVulnerability(vt);
    }

    /**
     * Returns null for a null ID or one the context cannot resolve; callers then drop the record.
     */
    private Vulnerability getVulnerability(ILegacyReportCreationContext context, VulnerabilityNaturalID naturalID)
    {
        Vulnerability vuln = null;

        if (naturalID != null)
        {
            vuln = context.getVulnerability(naturalID);
            if (vuln == null)
                LoggerConstants.DEFAULT_LOGGER.warn("Failed to load vuln: " + naturalID);
        }
        return vuln;
    }

    /**
     * Records without a service name are dropped here. Otherwise the record is filed under a
     * ServiceType key, so records sharing name, chosen fingerprint, port and protocol land in one
     * service element.
     */
    private void buildServiceVulnerabilityMap(ILegacyReportCreationContext context, VulnerabilityNaturalID vulnNatID, IServiceFingerprint sfp[], String serviceName, int port, byte protoID, String vulnKey, byte vulnStateFlag)
    {
        if ( serviceName != null && !serviceName.isEmpty())
        {
            /* Load fingerprint with the highest certainty. */
            double certainty = -1.0D;
            IServiceFingerprint busyFP = null;

            // Keeps the first fingerprint with the strictly highest certainty, e.g. 0.6, 0.9, 0.9
            // selects the second. A fingerprint at 1.0 or above ends the scan. With no candidates
            // the key carries a null fingerprint.
            if (sfp != null && sfp.length > 0)
            {
                for (IServiceFingerprint s : sfp)
                {
                    double c = s.getCertainty();
                    if (c > certainty)
                    {
                        certainty = c;
                        busyFP = s;
                        if (certainty >= 1.0D)
                            break;
                    }
                }
            }

            // The key includes the chosen fingerprint, so two records on the same port whose
            // lookups pick unequal fingerprints become separate service elements.
            ServiceType serviceKey = new ServiceType(serviceName, busyFP, port, protoID);

            List<VulnerabilityType> vtList = m_serviceVulnMap.get(serviceKey);
            if (vtList == null)
            {
                vtList = new ArrayList<VulnerabilityType>();
                m_serviceVulnMap.put(serviceKey, vtList);
            }

            Vulnerability v = getVulnerability(context, vulnNatID);
            if (v != null)
                vtList.add(new VulnerabilityType(v, vulnKey, vulnStateFlag));
        }
    }

    /**
     * Writes the fingerprint fields that every fingerprint shares. System fingerprints
     * additionally get device class and architecture. Each text value is escaped for XML.
     */
    private void writeFingerprint(IFingerprint fp, double certainty) throws IOException
    {
        write("<fingerprint");
            attr("certainty",m_certaintyFormat.format(certainty));
        write('>');
        newLine();

        // description.
        write("<description>");
        text(fp.getDescription());
        write("</description>");
        newLine();

        // vendor
        write("<vendor>");
        text(fp.getVendor());
        write("</vendor>");
        newLine();

        write("<family>");
        text(fp.getFamily());
        write("</family>");
        newLine();

        write("<product>");
        text(fp.getProduct());
        write("</product>");
        newLine();

        write("<version>");
        // A missing version still yields an empty version element, so the element set stays fixed.
        IVersion version = fp.getVersion();
        if (version != null)
            text(version.getVersionString());
        write("</version>");
        newLine();

        if (fp instanceof ISystemFingerprint)
        {
            ISystemFingerprint sfp = (ISystemFingerprint) fp;

            write("<device-class>");
            text(sfp.getDeviceClass());
            write("</device-class>");
            newLine();

            write("<architecture>");
            text(sfp.getArchitecture());
            write("</architecture>");
            newLine();
        }

        write("</fingerprint>");
        newLine();
    }

    /**
     * Closes the host vulnerabilities element (opening an empty one first if none was written) and
     * resets the flag for the next device. It then writes every buffered service in HashMap order,
     * which need not match arrival order, before ending the device.
     */
    private void closePreviousDeviceTag() throws IOException
    {
        /*  </vulnerabilities>   <services>   */
        if (!m_hostVulnWritten)
        {
            write("<vulnerabilities>");
            newLine();
        }

        write("</vulnerabilities>");
        newLine();
        m_hostVulnWritten = false;
        write("<services>");
        newLine();

        // write out any service based vulnerabilities
        Set<Map.Entry<ServiceType, List<VulnerabilityType>>> serviceSet = m_serviceVulnMap.entrySet();
        // Each service element holds its name, port and protocol name, its fingerprint when one
        // was chosen, and its buffered vulnerabilities in arrival order.
        for (Map.Entry<ServiceType, List<VulnerabilityType>> entry : serviceSet)
        {
            ServiceType serviceKey = entry.getKey();

            IServiceFingerprint bdpfp = serviceKey.getServiceFingerprint();
            write("<service");
                attr("name", serviceKey.getServiceType());
                attr("port", String.valueOf(serviceKey.getPort()));
                attr("protocol", IPPacket.toProtocolName(serviceKey.getProtocol()));
            write('>');
            newLine();

            if (bdpfp != null)
                writeFingerprint(bdpfp, serviceKey.getServiceFingerprint().getCertainty());

            write("<vulnerabilities>");
            newLine();

            for (VulnerabilityType vt : entry.getValue())
                writeOutVulnerability(vt);

            write("</vulnerabilities>");
            newLine();
            write("</service>");
            newLine();
        }

        write("</services>");
        newLine();
        write("</device>");
        newLine();
    }

    /**
     * Writes one vulnerability with its ID and mapped result code, an id element per alternate ID
     * in ms_altIDs order, and a key element only when a key was given.
     */
    private void writeOutVulnerability(VulnerabilityType vulnType) throws IOException
    {
        Vulnerability vuln = vulnType.getVulnerability();
        write("<vulnerability");
            // The cast relies on the vulnerability ID's inner value being a String.
            attr("id", (String) vuln.getID().getID());
            attr("resultCode",vulnType.getVulnStatus());
        write('>');
        newLine();

        for (String altID : ms_altIDs)
            writeAlternateID(vuln.getAlternateIds(altID), altID.toLowerCase());

        String vulnKey = vulnType.getVkey();
        if (vulnKey != null)
        {
            write("<key>");
            text(vulnKey);
            write("</key>");
            newLine();
        }
        write("</vulnerability>");
        newLine();
    }

    /**
     * Builds the escaped opening tag once and reuses it for every ID. An empty iterator writes
     * nothing.
     */
    private void writeAlternateID(Iterator<String> it, String type) throws IOException
    {
        final String tagStart = "<id type=\"" + XmlTreeWalker.convertToXmlEntities(type) + "\">";
        while (it.hasNext())
        {
            final String id = it.next();
            write(tagStart);
            text(id);
            write("</id>");
            newLine();
        }
    }

    /**
     * Only the value is escaped; attribute names are the constant literals passed by callers.
     */
    private void attr(String aname, String value) throws IOException
    {
        write(' ');
        write(aname);
        write("=\"");
        text(value);
        write("\"");
    }

    /**
     * A null string writes nothing, which keeps optional values from failing here.
     */
    private void write(String s) throws IOException
    {
        if (s != null)
            m_wtr.write(s);
    }

    private void write(char s) throws IOException
    {
        m_wtr.write(s);
    }

    private void newLine() throws IOException
    {
        m_wtr.newLine();
    }

    /**
     * Escapes XML special characters while writing straight to the document writer.
     */
    private void text(final String in) throws IOException
    {
        XmlTreeWalker.convertToXmlEntities(in, m_wtr);
    }
    
    /**
     * Holds a resolved vulnerability with its key and its result code. The constructor maps stored
     * status codes 2, 3 and 9 to "VE", "VV" and "VP"; every other code becomes "UNKNOWN".
     */
    private class VulnerabilityType
    {
        private final Vulnerability m_vulnerability;
        private final String m_vkey,m_vulnStatus;

        public VulnerabilityType(Vulnerability vuln, String vkey, byte vulnStatusFlag)
        {
            m_vkey = vkey;
            m_vulnerability = vuln;

            // map the stored vulnerability status code to its result code
            String vulnStatus;
            switch (vulnStatusFlag)
            {
                case 2:
                    vulnStatus = "VE";
                    break;
                case 3:
                    vulnStatus = "VV";
                    break;
                case 9:
                    vulnStatus = "VP";
                    break;
                default:
                    vulnStatus = "UNKNOWN";
            }
            m_vulnStatus = vulnStatus;
        }

        public Vulnerability getVulnerability()
        {
            return m_vulnerability;
        }

        public String getVkey()
        {
            return m_vkey;
        }

        public String getVulnStatus()
        {
            return m_vulnStatus;
        }
    }

    /**
     * Map key naming one service element of a device. Equality and hashing cover all four fields,
     * so the fingerprint's own equals decides whether two records share an element.
     */
    private class ServiceType
    {
        private final int m_port;
        private final byte m_protocol;
        private final String m_serviceType;
        private final IServiceFingerprint m_sfp;

        public ServiceType(String serviceType, IServiceFingerprint bdpfp, int port, byte protocol)
        {
            m_serviceType = serviceType;
            m_sfp = bdpfp;
            m_port = port;
            m_protocol = protocol;
        }

        public String getServiceType()
        {
            return m_serviceType;
        }

        public IServiceFingerprint getServiceFingerprint()
        {
            return m_sfp;
        }

        public int getPort()
        {
            return m_port;
        }

        public byte getProtocol()
        {
            return m_protocol;
        }

        @Override
        public int hashCode()
        {
            // Hashes the concatenated text of name, port and protocol, e.g. "ssh", 22 and 6 give
            // "ssh226", plus the fingerprint's hash. Colliding texts such as "ssh2", 26 and 6 are
            // still told apart by equals.
            return (m_serviceType + m_port + m_protocol).hashCode() + (m_sfp != null ? m_sfp.hashCode()  : 0);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            else if (o == null)
                return false;
            else if (o instanceof ServiceType)
            {
                ServiceType o2 = (ServiceType) o;
                // Name and fingerprint are compared with ObjectUtils.equalsOrNull, and port and
                // protocol by value.
                return ObjectUtils.equalsOrNull(m_serviceType, o2.m_serviceType) &
                       ObjectUtils.equalsOrNull(m_sfp, o2.m_sfp) &
                       m_port == o2.m_port &
                       m_protocol == o2.m_protocol;

            }
            else
                return false;
        }
    }
}
