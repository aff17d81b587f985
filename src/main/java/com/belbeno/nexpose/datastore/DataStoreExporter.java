/*
 * Reads reference tables and the chosen site and scan records from a relational datastore over
 * JDBC, and passes each row to an IDataStoreExportHandler through one handler call per row.
 * Callers queue site and scan IDs with addSite and addScan, then call export. Export first widens
 * the selection: queued sites pull in their scans from site_synopsis, scans the handler already
 * holds are dropped, and the remaining scans pull in their owning sites. The reference tables
 * follow in full, each wrapped in the handler's start and finish calls, and then the site-level
 * and scan-level tables, each filtered by an IN list built from the queued IDs. A single
 * StringBuilder is shared by every query builder and cleared before each use, so the export
 * methods run one after another.
 */
package com.belbeno.nexpose.datastore;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple class used to export whatever is on a site in a datastore to a specified handler.
 */
public class DataStoreExporter
{
    /*
     * Database connection.
     */
    private final Connection m_conn;

    /*
     * Data handler.
     */
    private final IDataStoreExportHandler m_handler;

    /*
     * Reusable query buffer.
     */
    private final StringBuilder m_buf;

    /*
     * List of sites to export.
     */
    private final List<Integer> m_expSites;

    /*
     * List of scans to export.
     */
    private final List<Long> m_expScans;

    /**
     * Initiates the datastore exporter.
     *
     * @param conn Database connection.
     * @param handler Data handler.
     */
    public DataStoreExporter(Connection conn, IDataStoreExportHandler handler)
    {
        // Both collaborators are checked before any field is set. The connection is checked first,
        // so when both arguments are null only the connection message is reported.
        if (conn == null) {
            throw new IllegalArgumentException("Datastore connection cannot be null");
        } else if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null");
        }

        m_conn = conn;
        m_handler = handler;
        // Every query in the class is assembled in this one buffer. The 4096 is only a starting
        // capacity, and a long IN list grows the buffer as needed.
        m_buf = new StringBuilder(4096);
        // Both ID lists keep insertion order, so each IN list names the IDs in the order they were
        // added. Export appends to these lists while it runs and removes skipped scans from the
        // scan list.
        m_expSites = new ArrayList<Integer>();
        m_expScans = new ArrayList<Long>();
    }

    /**
     * Adds a site to the list of sites to export.
     *
     * @param siteId Database ID of the site.
     */
    public void addSite(int siteId)
    {
        // The ID is boxed so that contains compares by value through equals. A site added twice is
        // kept once, and each call scans the whole list to check for it.
        Integer site = new Integer(siteId);

        if (!m_expSites.contains(site)) {
            m_expSites.add(site);
        }
    }

    /**
     * Adds a scan to the list of scans to export.
     *
     * @param scanId Database ID of the scan.
     */
    public void addScan(long scanId)
    {
        // Export calls this method for every scan_id it finds under the queued sites. The contains
        // check therefore also drops scans that the caller had already added, so each scan appears
        // once in the list.
        Long scan = new Long(scanId);

        if (!m_expScans.contains(scan)) {
            m_expScans.add(scan);
        }
    }

    /**
     * Exports the sites and scans that were specified by the {@link #addSite} and {@link #addScan}
     * methods, using the specified datastore and the specified handler.
     *
     * @throws SQLException Error encountered while executing one or more queries.
     * @throws IOException Error returned by the handler.
     */
    public void export()
            throws SQLException, IOException
    {
        // First step: every scan that site_synopsis records for a queued site is queued as well.
        // The query runs only when at least one site was added, because an empty list would
        // produce IN (), which is not valid SQL.
        if (m_expSites.size() > 0) {
            // The shared buffer may still hold the text of an earlier query, so it is emptied
            // before this one is built.
            m_buf.setLength(0);
            m_buf.append("SELECT scan_id FROM site_synopsis WHERE site_id IN (");

            // IDs are joined with a comma and a space, and none follows the last ID. For sites 3
            // and 7 the query ends with IN (3, 7).
            Iterator iter = m_expSites.iterator();
            while (iter.hasNext()) {
                m_buf.append(((Integer)iter.next()).toString());

                if (iter.hasNext()) {
                    m_buf.append(", ");
                }
            }

            m_buf.append(')');

            // All rows are read and passed to addScan before the next step looks at the scan list,
            // so scans found here also go through the hasScan check below.
            Statement st = m_conn.createStatement();
            ResultSet rs = st.executeQuery(m_buf.toString());

            try {
                while(rs.next()) {
                    addScan(rs.getLong(1));
                }
            } finally {
                // The result set is closed before its statement inside finally. Both are released
                // whether the loop finishes normally or a call inside it throws.
                rs.close();
                st.close();
            }
        }

        // Second step: drop every scan the handler reports as already exported. This step runs
        // after the site expansion, so it also filters scans that were found through sites. For
        // example, if scans 10 and 11 are queued and hasScan(10) returns true, only 11 remains.
        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            long scanId = ((Long) iter.next()).longValue();

            if (m_handler.hasScan(scanId)) {
                DEFAULT_LOGGER.info("Skipping scan ID " + scanId + " (already exported)");
                // The scan is removed through the iterator. Calling remove on the list itself
                // during this walk would make the next iterator call throw
                // ConcurrentModificationException.
                iter.remove();
            }
        }

        // Third step: each remaining scan is joined through its cfg_id to site_scancfgs, and the
        // site it belongs to is queued. A scan added on its own therefore still brings in its site
        // records. Scans dropped above add no sites here, but sites the caller added stay queued
        // either way.
        if (m_expScans.size() > 0) {
            m_buf.setLength(0);
            m_buf.append("SELECT sc.site_id FROM scans s, site_scancfgs sc");
            m_buf.append(" WHERE sc.cfg_id = s.cfg_id AND s.scan_id IN (");

            Iterator scanIter = m_expScans.iterator();
            while (scanIter.hasNext()) {
                m_buf.append(((Long)scanIter.next()).toString());

                if (scanIter.hasNext()) {
                    m_buf.append(", ");
                }
            }

            m_buf.append(')');

            Statement st = m_conn.createStatement();
            ResultSet rs = st.executeQuery(m_buf.toString());

            try {
                while(rs.next()) {
                    // addSite ignores IDs that are already present, so a site reached through
                    // several scans is queued once.
                    addSite(rs.getInt(1));
                }
            } finally {
                rs.close();
                st.close();
            }
        }

        // The reference tables are sent whole and unfiltered, even when no site or scan is queued.
        // Vendors, families, device types and architectures come before operating systems,
        // services before service fingerprints, and software classes before software. As a result
        // the IDs each later table carries have already reached the handler.
        DEFAULT_LOGGER.info("Exporting product vendors...");
        m_handler.startProductVendorExport();
        exportProductVendor();
        m_handler.finishProductVendorExport();

        DEFAULT_LOGGER.info("Exporting product families...");
        m_handler.startProductFamilyExport();
        exportProductFamily();
        m_handler.finishProductFamilyExport();

        DEFAULT_LOGGER.info("Exporting device types...");
        m_handler.startDeviceTypeExport();
        exportDeviceType();
        m_handler.finishDeviceTypeExport();

        DEFAULT_LOGGER.info("Exporting system architectures...");
        m_handler.startSystemArchExport();
        exportSystemArch();
        m_handler.finishSystemArchExport();

        DEFAULT_LOGGER.info("Exporting operating systems...");
        m_handler.startOSExport();
        exportOS();
        m_handler.finishOSExport();

        DEFAULT_LOGGER.info("Exporting services...");
        m_handler.startSvcExport();
        exportSvc();
        m_handler.finishSvcExport();

        DEFAULT_LOGGER.info("Exporting service fingerprints...");
        m_handler.startSvcFPExport();
        exportSvcFP();
        m_handler.finishSvcFPExport();

        DEFAULT_LOGGER.info("Exporting software classes...");
        m_handler.startSWClassExport();
        exportSWClass();
        m_handler.finishSWClassExport();

        DEFAULT_LOGGER.info("Exporting software fingerprints...");
        m_handler.startSWExport();
        exportSW();
        m_handler.finishSWExport();

        // Fingerprint sources are the last reference table. The node OS and node software rows
        // sent later carry fpsrc_id values.
        DEFAULT_LOGGER.info("Exporting fingerprint sources...");
        m_handler.startFpSrcExport();
        exportFpSrc();
        m_handler.finishFpSrcExport();

        // Export the site-specific definitions.
        if (m_expSites.size() > 0) {
            // The site-level exports run only when at least one site is queued, because each one
            // builds an IN list from the site list. Unlike the reference tables, they are not
            // wrapped in handler start and finish calls here.
            DEFAULT_LOGGER.info("Exporting site information...");
            exportSite();
            exportSiteSynopsis();
            exportScanConfig();
            exportDevice();
            exportDeviceSynopsis();
        }

        // Everything from here on requires at least one scan to survive the hasScan filter. If
        // every scan was dropped, the policies, vulnerability definitions and all scan, node and
        // endpoint data are skipped, and the completion message is not logged.
        if (m_expScans.size() > 0) {
            DEFAULT_LOGGER.info("Exporting policy definitions...");
            // Policy, vulnerability and reference definitions are read without any scan filter,
            // yet they are sent only when scans are exported. Policies come before their elements,
            // and both definition tables come before the vuln_refs rows that pair their IDs.
            m_handler.startPolicyExport();
            exportPolicy();
            m_handler.finishPolicyExport();

            DEFAULT_LOGGER.info("Exporting policy elements...");
            m_handler.startPolicyElementExport();
            exportPolicyElement();
            m_handler.finishPolicyElementExport();

            DEFAULT_LOGGER.info("Exporting vulnerability definitions...");
            m_handler.startVulnDefExport();
            exportVulnDef();
            m_handler.finishVulnDefExport();

            DEFAULT_LOGGER.info("Exporting reference definitions...");
            m_handler.startRefDefExport();
            exportRefDef();
            m_handler.finishRefDefExport();

            DEFAULT_LOGGER.info("Exporting vulnerability references...");
            m_handler.startVulnRefExport();
            exportVulnRef();
            m_handler.finishVulnRefExport();

            // From here the order follows the IDs each table carries. Scans are sent before nodes.
            // Nodes are sent before their addresses, fingerprints and resources. Endpoints are
            // sent before the fingerprint, configuration, test, resource and website rows that
            // name them by ep_id.
            DEFAULT_LOGGER.info("Exporting scan information...");
            exportScan();
            exportScanSynopsis();

            DEFAULT_LOGGER.info("Exporting scanned node information...");
            // Nodes go out before the device links and synopses that reference node_id. Every
            // later node query selects its rows through the same nodes.scan_id filter.
            exportNode();
            exportDeviceNode();
            exportNodeSynopsis();

            DEFAULT_LOGGER.info("Exporting scanned node addresses and names...");
            exportNodeIPAddr();
            exportNodeMAC();
            exportNodeName();

            DEFAULT_LOGGER.info("Exporting scanned node fingerprints...");
            exportNodeOS();
            exportNodeSW();

            DEFAULT_LOGGER.info("Exporting scanned node resources...");
            // Each attribute or member export runs directly after the export of the users, groups
            // or files it hangs off.
            exportNodeUser();
            exportNodeUserAttr();
            exportNodeGroup();
            exportNodeGroupAttr();
            exportNodeGroupMember();
            exportNodeFile();
            exportNodeFileAttr();
            exportNodeDB();

            DEFAULT_LOGGER.info("Exporting scanned node policy evaluations...");
            // Policy evaluations come after nodes and after the policy elements sent earlier in
            // the same block.
            exportPolicyEval();

            DEFAULT_LOGGER.info("Exporting scanned node vulnerability results...");
            exportNodeVulnTest();

            DEFAULT_LOGGER.info("Exporting scanned endpoint information...");
            // Endpoints are exported before every ep_-table export that follows, because those
            // rows carry an ep_id.
            exportNodeEp();

            DEFAULT_LOGGER.info("Exporting scanned endpoint fingerprints...");
            exportEpFP();

            DEFAULT_LOGGER.info("Exporting scanned endpoint configurations...");
            exportEpConfig();

            DEFAULT_LOGGER.info("Exporting scanned endpoint vulnerability results...");
            exportEpVulnTest();

            DEFAULT_LOGGER.info("Exporting scanned endpoint resources...");
            exportEpUser();
            exportEpUserAttr();
            exportEpGroup();
            exportEpGroupAttr();
            exportEpGroupMember();
            exportEpDB();

            DEFAULT_LOGGER.info("Exporting scanned websites...");
            exportEpWebsite();

            DEFAULT_LOGGER.info("Export completed.");
        }
    }

    /**
     * Sends every row of prod_vendors to the handler as an ID and name pair, with no filter.
     * Export wraps the call in startProductVendorExport and finishProductVendorExport.
     */
    protected void exportProductVendor()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT vend_id, name FROM prod_vendors");

        try {
            while (rs.next()) {
                m_handler.exportProductVendor(
                        rs.getInt(1), // vend_id
                        rs.getString(2)); // name
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every product family as an ID and name, in the same way as vendors. The result set and
     * statement are closed in finally.
     */
    protected void exportProductFamily()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT fam_id, name FROM prod_families");

        try {
            while (rs.next()) {
                m_handler.exportProductFamily(
                        rs.getInt(1), // fam_id
                        rs.getString(2)); // name
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every device type with its description and risk factor. A NULL riskfactor is replaced
     * with 1.0 before the handler sees it.
     */
    protected void exportDeviceType()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT dtype_id, description, riskfactor FROM device_types");

        try {
            while (rs.next()) {
                // getFloat returns 0 for SQL NULL, so wasNull is checked right after it to tell a
                // stored 0 from a missing value. wasNull reports only on the last column read, so
                // no other column may be read between these two calls.
                float riskFactor = rs.getFloat(3); // riskfactor

                if (rs.wasNull()) {
                    // For example, a device type whose riskfactor is NULL is passed as 1.0, while
                    // one that stores 0 is passed as 0.
                    riskFactor = 1.0f;
                }

                m_handler.exportDeviceType(
                        rs.getInt(1), // dtype_id
                        rs.getString(2), // description
                        riskFactor);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every system architecture as an ID and description, with no filter.
     */
    protected void exportSystemArch()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT arch_id, description FROM sys_arch");

        try {
            while (rs.next()) {
                m_handler.exportSystemArch(
                        rs.getInt(1), // arch_id
                        rs.getString(2)); // description
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every operating system with the vendor, family, device type and architecture IDs it
     * carries. Export has already sent all four of those reference tables by the time this runs.
     */
    protected void exportOS()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT os_id, vend_id, fam_id, dtype_id, arch_id, product, version FROM os_types");

        try {
            while (rs.next()) {
                // The version is read before any other column, so the wasNull that follows refers
                // to it. A NULL version reaches the handler as null.
                String version = rs.getString(7); // version

                if (rs.wasNull()) {
                    version = null;
                }

                m_handler.exportOS(
                        rs.getLong(1), // os_id
                        rs.getInt(2), // vend_id
                        rs.getInt(3), // fam_id
                        rs.getInt(4), // dtype_id
                        rs.getInt(5), // arch_id
                        rs.getString(6), // product
                        version);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every service type with its name and risk weight. A NULL riskweight is replaced with
     * 0.05.
     */
    protected void exportSvc()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT svc_id, svc_name, riskweight FROM service_types");

        try {
            while (rs.next()) {
                // As with device types, checking right after getFloat separates a stored 0 from
                // SQL NULL. A NULL weight is passed as 0.05, while a stored 0 stays 0.
                float riskWeight = rs.getFloat(3); // riskweight

                if (rs.wasNull()) {
                    riskWeight = 0.05f;
                }

                m_handler.exportSvc(
                        rs.getInt(1), // svc_id
                        rs.getString(2), // svc_name
                        riskWeight);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every service fingerprint with its service, vendor and family IDs. Services have
     * already been sent, just before this method runs.
     */
    protected void exportSvcFP()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT svcfp_id, svc_id, vend_id, fam_id, product, version FROM service_fp");

        try {
            while (rs.next()) {
                // The version comes from the last column but is read first, so that wasNull
                // reflects it and not an earlier column.
                String version = rs.getString(6); // version

                if (rs.wasNull()) {
                    version = null;
                }

                m_handler.exportSvcFP(
                        rs.getLong(1), // svcfp_id
                        rs.getInt(2), // svc_id
                        rs.getInt(3), // vend_id
                        rs.getInt(4), // fam_id
                        rs.getString(5), // product
                        version);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every software class as an ID and description. Export runs this before exportSW, whose
     * rows carry a swclass_id.
     */
    protected void exportSWClass()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT swclass_id, description FROM sw_classes");

        try {
            while (rs.next()) {
                m_handler.exportSWClass(
                        rs.getInt(1), // swclass_id
                        rs.getString(2)); // description
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every software fingerprint with its vendor, family and software class IDs. A NULL
     * version is passed as null.
     */
    protected void exportSW()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT sw_id, vend_id, fam_id, swclass_id, product, version FROM sw_types");

        try {
            while (rs.next()) {
                String version = rs.getString(6); // version

                if (rs.wasNull()) {
                    version = null;
                }

                m_handler.exportSW(
                        rs.getLong(1), // sw_id
                        rs.getInt(2), // vend_id
                        rs.getInt(3), // fam_id
                        rs.getInt(4), // swclass_id
                        rs.getString(5), // product
                        version);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every fingerprint source as an integer ID and its source text, with no filter.
     */
    protected void exportFpSrc()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT fpsrc_id, source FROM fp_source");

        try {
            while (rs.next()) {
                m_handler.exportFpSrc(
                        rs.getInt(1),
                        rs.getString(2));
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every policy, with no filter, although export calls this only when at least one scan
     * is queued. A NULL pol_desc is passed as null.
     */
    protected void exportPolicy()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT pol_id, pol_class, pol_name, pol_desc FROM policy");

        try {
            while (rs.next()) {
                String description = rs.getString(4); // pol_desc

                if (rs.wasNull()) {
                    description = null;
                }

                m_handler.exportPolicy(
                        rs.getInt(1), // pol_id
                        rs.getString(2), // pol_class
                        rs.getString(3), // pol_name
                        description);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every policy element with its pol_id, key and setting. Export runs this right after
     * exportPolicy, so the policies are sent before their elements.
     */
    protected void exportPolicyElement()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT pe_id, pol_id, pe_key, pe_setting FROM policy_element");

        try {
            while (rs.next()) {
                m_handler.exportPolicyElement(
                        rs.getInt(1), // pe_id
                        rs.getInt(2), // pol_id
                        rs.getString(3), // pe_key
                        rs.getString(4));
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every row of localized_vuln_defs, with the severity read through getShort. Export
     * calls this only when scans are queued, even though the query has no scan filter.
     */
    protected void exportVulnDef()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT vuln_id, vuln_nexid, title, severity FROM localized_vuln_defs");

        try {
            while (rs.next()) {
                m_handler.exportVulnDef(
                        rs.getInt(1), // vuln_id
                        rs.getString(2), // vuln_nexid
                        rs.getString(3), // title
                        rs.getShort(4));
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every reference definition as an ID, a source and its info text.
     */
    protected void exportRefDef()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT ref_id, source, info FROM ref_defs");

        try {
            while (rs.next()) {
                m_handler.exportRefDef(
                        rs.getInt(1), // ref_id
                        rs.getString(2), // source
                        rs.getString(3)); // info
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends every vuln_refs pair. Export calls this after both the vulnerability definitions and
     * the reference definitions, so both IDs in each pair have been sent already.
     */
    protected void exportVulnRef()
            throws SQLException, IOException
    {
        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT vuln_id, ref_id FROM vuln_refs");

        try {
            while (rs.next()) {
                m_handler.exportVulnRef(
                        rs.getInt(1), // vuln_id
                        rs.getInt(2)); // ref_id
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends the sites rows for the queued site IDs only. The site list must not be empty, because
     * an empty list leaves IN () in the query; export checks this before calling.
     */
    protected void exportSite()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT site_id, site_name, site_tag, riskfactor");
        m_buf.append(" FROM sites WHERE site_id IN (");

        Iterator iter = m_expSites.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Integer)iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                // The tag is read before the name and the risk factor, so wasNull refers to
                // site_tag. The risk factor is passed exactly as getFloat returns it.
                String tag = rs.getString(3); // site_tag

                if (rs.wasNull()) {
                    tag = null;
                }

                m_handler.exportSite(
                        rs.getInt(1), // site_id
                        rs.getString(2), // site_name
                        tag,
                        rs.getFloat(4)); // riskfactor
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends the site_synopsis rows for the queued sites. This includes sites added in the third
     * step of export, so a scan_id here may name a scan that was never queued or was dropped as
     * already exported.
     */
    protected void exportSiteSynopsis()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT site_id, scan_id, devices, riskscore, vcnt_mod,");
        m_buf.append(" vcnt_sev, vcnt_crit FROM site_synopsis WHERE site_id IN (");

        Iterator iter = m_expSites.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Integer) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while(rs.next()) {
                m_handler.exportSiteSynopsis(
                        rs.getInt(1), // site_id
                        rs.getLong(2), // scan_id
                        rs.getInt(3), // devices
                        rs.getFloat(4), // riskscore
                        rs.getInt(5), // vcnt_mod
                        rs.getInt(6), // vcnt_sev
                        rs.getInt(7)); // vcnt_crit
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends one row for each pairing of a queued site with a scan configuration, joining
     * site_scancfgs to scan_configs on cfg_id. Try-with-resources closes the result set and then
     * the statement.
     */
    protected void exportScanConfig()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT s.site_id, s.cfg_id, c.stmpl_id, c.seng_id");
        m_buf.append(" FROM site_scancfgs s, scan_configs c");
        m_buf.append(" WHERE s.cfg_id = c.cfg_id AND s.site_id IN (");

        Iterator iter = m_expSites.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Integer) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        try (Statement st = m_conn.createStatement();
             ResultSet rs = st.executeQuery(m_buf.toString())) {

            while (rs.next()) {
                // When seng_id is NULL the handler receives -1 instead of the 0 that getInt
                // returns. The wasNull check has to follow this read directly.
                int engineId = rs.getInt(4); // seng_id

                if (rs.wasNull()) {
                    engineId = -1;
                }

                m_handler.exportScanConfig(
                        rs.getInt(1), // site_id
                        rs.getInt(2), // cfg_id
                        rs.getString(3), // stmpl_id
                        engineId);
            }
        }
    }

    /**
     * Sends each device of a queued site, joined to asset on dev_id equal to asset_id. A device
     * listed under two queued sites yields one call per site.
     */
    protected void exportDevice()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT site_id, dev_id, NULL AS dev_addr, riskfactor");
        m_buf.append(" FROM site_devices JOIN asset ON dev_id = asset_id WHERE site_id IN (");

        Iterator iter = m_expSites.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Integer)iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                // Columns are read by label here, so their position in the SELECT does not matter.
                // A NULL riskfactor becomes Float.NaN, unlike device types, which default to 1.0.
                // NaN never equals itself, so receivers must test for it with Float.isNaN.
                float riskFactor = rs.getFloat("riskfactor");

                if (rs.wasNull()) {
                    riskFactor = Float.NaN;
                }

                m_handler.exportDevice(
                        rs.getInt("site_id"), // site_id
                        rs.getLong("dev_id"), // dev_id
                        riskFactor);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends device_synopsis rows for devices of the queued sites. The join to site_devices returns
     * one row per site membership, so DISTINCT keeps a device that belongs to two queued sites
     * from being sent twice.
     */
    protected void exportDeviceSynopsis()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT DISTINCT ds.dev_id, ds.node_id, ds.os_id, ds.riskscore, ds.vcnt_mod,");
        m_buf.append(" ds.vcnt_sev, ds.vcnt_crit FROM device_synopsis ds, site_devices d");
        m_buf.append(" WHERE ds.dev_id = d.dev_id AND d.site_id IN (");

        Iterator iter = m_expSites.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Integer) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        try (Statement st = m_conn.createStatement();
             ResultSet rs = st.executeQuery(m_buf.toString())) {

            while (rs.next()) {
                // A NULL os_id is passed as -1. getLong on its own would give 0.
                long osId = rs.getLong(3); // os_id

                if (rs.wasNull()) {
                    osId = -1;
                }

                m_handler.exportDeviceSynopsis(
                        rs.getLong(1), // dev_id
                        rs.getLong(2), // node_id
                        osId,
                        rs.getFloat(4), // riskscore
                        rs.getInt(5), // vcnt_mod
                        rs.getInt(6), // vcnt_sev
                        rs.getInt(7)); // vcnt_crit
            }
        }
    }

    /**
     * Sends the scans rows for the queued scan IDs. Timestamps are converted to epoch milliseconds
     * through Timestamp.getTime.
     */
    protected void exportScan()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT scan_id, cfg_id, start_time, end_time, status, reason");
        m_buf.append(" FROM scans WHERE scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long)iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                long endTime;
                // The end time is read and checked first. A NULL end_time is passed as -1;
                // otherwise its millisecond value is passed, so a time one second after the epoch
                // becomes 1000.
                Timestamp et = rs.getTimestamp(4); // end_time

                if (rs.wasNull()) {
                    endTime = -1; // end_time
                } else {
                    endTime = et.getTime();
                }

                // The reason is read next, so this wasNull refers to column 6 and not to end_time.
                String reason = rs.getString(6); // reason

                if (rs.wasNull()) {
                    reason = null;
                }

                // Columns 1, 2, 3 and 5 are read while the arguments are built, after both wasNull
                // checks, so those reads cannot disturb the checks.
                m_handler.exportScan(
                        rs.getLong(1), // scan_id
                        rs.getInt(2), // cfg_id
                        rs.getTimestamp(3).getTime(), // start_time
                        endTime,
                        rs.getString(5), // status
                        reason);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends the scan_synopsis rows for the queued scans: live host count, risk score and the three
     * vcnt counters.
     */
    protected void exportScanSynopsis()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT scan_id, live_hosts, riskscore, vcnt_mod,");
        m_buf.append(" vcnt_sev, vcnt_crit FROM scan_synopsis WHERE scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportScanSynopsis(
                        rs.getLong(1), // scan_id
                        rs.getInt(2), // live_hosts
                        rs.getFloat(3), // riskscore
                        rs.getInt(4), // vcnt_mod
                        rs.getInt(5), // vcnt_sev
                        rs.getInt(6)); // vcnt_crit
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each node of a queued scan with its status. Every later node export picks its rows
     * through this same nodes.scan_id filter.
     */
    protected void exportNode()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT node_id, scan_id, node_status FROM nodes WHERE scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNode(
                        rs.getLong(1), // node_id
                        rs.getLong(2), // scan_id
                        rs.getString(3)); // node_status
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends the links from devices to nodes for nodes of queued scans, joining device_nodes to
     * nodes on node_id.
     */
    protected void exportDeviceNode()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT d.dev_id, d.node_id FROM device_nodes d, nodes n");
        m_buf.append(" WHERE n.node_id = d.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long)iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportDeviceNode(
                        rs.getLong(1), // dev_id
                        rs.getLong(2)); // node_id
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends the node_synopsis rows for nodes of queued scans. As in exportDeviceSynopsis, a NULL
     * os_id is passed as -1.
     */
    protected void exportNodeSynopsis()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT s.node_id, s.os_id, s.riskscore, s.vcnt_mod,");
        m_buf.append(" s.vcnt_sev, s.vcnt_crit FROM node_synopsis s, nodes n");
        m_buf.append(" WHERE s.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        try (Statement st = m_conn.createStatement();
             ResultSet rs = st.executeQuery(m_buf.toString())) {

            while (rs.next()) {
                long osId = rs.getLong(2); // os_id

                if (rs.wasNull()) {
                    osId = -1;
                }

                m_handler.exportNodeSynopsis(
                        rs.getLong(1), // node_id
                        osId,
                        rs.getFloat(3), // riskscore
                        rs.getInt(4), // vcnt_mod
                        rs.getInt(5), // vcnt_sev
                        rs.getInt(6)); // vcnt_crit
            }
        }
    }

    /**
     * Sends each IP address of a node in a queued scan. The stored address is selected as text and
     * parsed into an IPAddress for the handler. Any exception from parsing leaves the loop, and
     * finally still closes the result set and the statement.
     */
    protected void exportNodeIPAddr()
            throws SQLException, IOException, InvalidAddressException
    {
        m_buf.setLength(0);
        // HOST(a.addr_ip) returns the address as text, which is the form the IPAddress constructor
        // below is given.
        m_buf.append("SELECT a.node_id, HOST(a.addr_ip) FROM node_addr_ip a,");
        m_buf.append(" nodes n WHERE a.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeIPAddr(
                        rs.getLong(1), // node_id
                        (IAddress) new IPAddress(rs.getString(2))); // addr_ip
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each MAC address of a node in a queued scan, passed on unparsed as the stored string.
     */
    protected void exportNodeMAC()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT a.node_id, a.addr_mac FROM node_addr_mac a,");
        m_buf.append(" nodes n WHERE a.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeMAC(
                        rs.getLong(1), // node_id
                        rs.getString(2)); // addr_mac
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each name recorded for a node in a queued scan. A node with several names yields one
     * call per name.
     */
    protected void exportNodeName()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT a.node_id, a.name FROM node_name a,");
        m_buf.append(" nodes n WHERE a.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeName(
                        rs.getLong(1), // node_id
                        rs.getString(2)); // name
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends OS fingerprints for nodes of queued scans, each with a fingerprint source ID and a
     * certainty. Export has already sent the operating systems and fingerprint sources before this
     * runs.
     */
    protected void exportNodeOS()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        // These two appends leave a double space after FROM, which the SQL parser ignores.
        m_buf.append("SELECT o.node_id, o.os_id, o.fpsrc_id, o.certainty FROM ");
        m_buf.append(" node_os o, nodes n WHERE o.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeOS(
                        rs.getLong(1), // node_id
                        rs.getLong(2), // os_id
                        rs.getInt(3), // fpsrc_id
                        rs.getFloat(4)); // certainty
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends software fingerprints for nodes of queued scans, in the same shape as exportNodeOS but
     * with sw_id in place of os_id.
     */
    protected void exportNodeSW()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT s.node_id, s.sw_id, s.fpsrc_id, s.certainty FROM ");
        m_buf.append(" node_sw s, nodes n WHERE s.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeSW(
                        rs.getLong(1), // node_id
                        rs.getLong(2), // sw_id
                        rs.getInt(3), // fpsrc_id
                        rs.getFloat(4)); // certainty
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends users found on nodes of queued scans. name and fullname are each checked right after
     * being read, and a NULL in either is passed as null.
     */
    protected void exportNodeUser()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT u.user_id, u.node_id, u.node_uid, u.name, u.fullname FROM node_user u,");
        m_buf.append(" nodes n WHERE u.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String name = rs.getString(4); // name

                if (rs.wasNull()) {
                    name = null;
                }

                String fullName = rs.getString(5); // fullname

                if (rs.wasNull()) {
                    fullName = null;
                }

                m_handler.exportNodeUser(
                        rs.getLong(1), // user_id
                        rs.getLong(2), // node_id
                        rs.getInt(3), // node_uid
                        name,
                        fullName);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends user attributes, reaching the scan filter through two joins: attribute to user on
     * user_id, then user to node on node_id. exportNodeUser runs just before under the same
     * filter, so every user_id here has already been sent.
     */
    protected void exportNodeUserAttr()
            throws SQLException, IOException
    {
        m_buf.setLength(0);

        m_buf.append("SELECT a.user_id, a.attr_name, a.attr_value");
        m_buf.append(" FROM node_user_attr a, node_user u, nodes n");
        m_buf.append(" WHERE a.user_id = u.user_id AND u.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String attrValue = rs.getString(3); // attr_value

                if (rs.wasNull()) {
                    attrValue = null;
                }

                m_handler.exportNodeUserAttr(
                        rs.getLong(1), // user_id
                        rs.getString(2), // attr_name
                        attrValue);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends groups on nodes of queued scans with their node_gid. A NULL name is passed as null.
     */
    protected void exportNodeGroup()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT g.group_id, g.node_id, g.node_gid, g.name FROM node_group g,");
        m_buf.append(" nodes n WHERE g.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String name = rs.getString(4); // name

                if (rs.wasNull()) {
                    name = null;
                }

                m_handler.exportNodeGroup(
                        rs.getLong(1), // group_id
                        rs.getLong(2), // node_id
                        rs.getInt(3), //  node_gid
                        name);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends group attributes joined through node_group to nodes, so only groups that
     * exportNodeGroup has sent appear here. A NULL attr_value is passed as null.
     */
    protected void exportNodeGroupAttr()
            throws SQLException, IOException
    {
        m_buf.setLength(0);

        m_buf.append("SELECT a.group_id, a.attr_name, a.attr_value");
        m_buf.append(" FROM node_group_attr a, node_group g, nodes n");
        m_buf.append(" WHERE a.group_id = g.group_id AND g.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String attrValue = rs.getString(3); // attr_value

                if (rs.wasNull()) {
                    attrValue = null;
                }

                m_handler.exportNodeGroupAttr(
                        rs.getLong(1), // group_id
                        rs.getString(2), // attr_name
                        attrValue);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends group member names. Each member row produces one call carrying its group_id, and a
     * group with no members produces none.
     */
    protected void exportNodeGroupMember()
            throws SQLException, IOException
    {
        m_buf.setLength(0);

        m_buf.append("SELECT m.group_id, m.name");
        m_buf.append(" FROM node_group_members m, node_group g, nodes n");
        m_buf.append(" WHERE m.group_id = g.group_id AND g.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeGroupMember(
                        rs.getLong(1), // group_id
                        rs.getString(2)); // name
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends files on nodes of queued scans: type, name, size read as a long, and fattrs read as an
     * int.
     */
    protected void exportNodeFile()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT f.file_id, f.node_id, f.ftype, f.fname, f.fsize, f.fattrs");
        m_buf.append(" FROM node_file f, nodes n");
        m_buf.append(" WHERE f.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeFile(
                        rs.getLong(1), // file_id
                        rs.getLong(2), // node_id
                        rs.getString(3), //  ftype
                        rs.getString(4), //  fname
                        rs.getLong(5), // fsize
                        rs.getInt(6)); // fattrs
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends file attributes, joined through node_file to nodes. A NULL attr_value is passed as
     * null.
     */
    protected void exportNodeFileAttr()
            throws SQLException, IOException
    {
        m_buf.setLength(0);

        m_buf.append("SELECT a.file_id, a.attr_name, a.attr_value");
        m_buf.append(" FROM node_file_attr a, node_file f, nodes n");
        m_buf.append(" WHERE a.file_id = f.file_id AND f.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String attrValue = rs.getString(3); // attr_value

                if (rs.wasNull()) {
                    attrValue = null;
                }

                m_handler.exportNodeFileAttr(
                        rs.getLong(1), // file_id
                        rs.getString(2), // attr_name
                        attrValue);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends databases on nodes of queued scans. A NULL db_desc is passed as null, while name is
     * passed exactly as read.
     */
    protected void exportNodeDB()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT d.db_id, d.node_id, d.node_dbid, d.name, d.db_desc");
        m_buf.append(" FROM node_db d, nodes n");
        m_buf.append(" WHERE d.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String description = rs.getString(5); // db_desc

                if (rs.wasNull()) {
                    description = null;
                }

                m_handler.exportNodeDB(
                        rs.getLong(1), // db_id
                        rs.getLong(2), // node_id
                        rs.getInt(3), // node_dbid
                        rs.getString(4), //  name
                        description);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends policy evaluation results for nodes of queued scans, with each status and proof. The
     * policy elements were sent earlier in the same export.
     */
    protected void exportPolicyEval()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT p.node_id, p.pe_id, p.status, p.proof");
        m_buf.append(" FROM node_pol_eval p, nodes n");
        m_buf.append(" WHERE p.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String proof = rs.getString(4); // proof

                if (rs.wasNull()) {
                    proof = null;
                }

                m_handler.exportPolicyEval(
                        rs.getLong(1), // node_id
                        rs.getInt(2), // pe_id
                        rs.getString(3), // status
                        proof);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each vulnerability test result for nodes of queued scans. The status text is turned
     * into a flag by VulnStatusUtils.getStatusFlag while the arguments are built.
     */
    protected void exportNodeVulnTest()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        // The LEFT JOIN keeps tests that have no matching proofs row, and COALESCE prefers the
        // shared proof text. For example, a test whose proof_id has a row in proofs gets that
        // text, and a test without one keeps v.proof.
        m_buf.append("SELECT v.node_id, v.vuln_id, v.status, v.vkey, COALESCE(p.proof, v.proof) AS proof ");
        m_buf.append(" FROM node_tests v JOIN nodes n USING(node_id) LEFT JOIN proofs p USING(proof_id) ");
        m_buf.append(" WHERE n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                // vkey and proof are each checked immediately after their own read, so each
                // wasNull refers to the right column.
                String vkey = rs.getString(4);
                if (rs.wasNull()) {
                    vkey = null;
                }
                String proof = rs.getString(5);
                if (rs.wasNull()) {
                    proof = null;
                }

                m_handler.exportNodeVulnTest(
                        rs.getLong(1), // node_id
                        rs.getInt(2), // vuln_id
                        VulnStatusUtils.getStatusFlag(rs.getString(3)), // status
                        vkey,
                        proof);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each endpoint on a node of a queued scan, with the protocol read as a short, the port
     * as an int and the svc_id. The fifth argument is the fixed string "O" for every row, not a
     * column.
     */
    protected void exportNodeEp()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT e.ep_id, e.node_id, e.ep_proto, e.ep_port, e.svc_id");
        m_buf.append(" FROM node_ep e, nodes n");
        m_buf.append(" WHERE e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportNodeEp(
                        rs.getLong(1), // ep_id
                        rs.getLong(2), // node_id
                        rs.getShort(3), // ep_proto
                        rs.getInt(4), // ep_port
                        "O",
                        rs.getInt(5)); // svc_id
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends service fingerprints matched to endpoints with their certainty, reaching the scan
     * filter through node_ep and nodes.
     */
    protected void exportEpFP()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.ep_id, x.svcfp_id, x.certainty");
        m_buf.append(" FROM ep_fp x, node_ep e, nodes n");
        m_buf.append(" WHERE x.ep_id = e.ep_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportEpFP(
                        rs.getLong(1), // ep_id
                        rs.getLong(2), // svcfp_id
                        rs.getFloat(3)); // certainty
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends configuration name and value pairs for endpoints of queued scans, passed on exactly as
     * read with no NULL handling.
     */
    protected void exportEpConfig()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.ep_id, x.cfg_name, x.cfg_value");
        m_buf.append(" FROM ep_cfg x, node_ep e, nodes n");
        m_buf.append(" WHERE x.ep_id = e.ep_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportEpConfig(
                        rs.getLong(1), // ep_id
                        rs.getString(2), // cfg_name
                        rs.getString(3)); // cfg_value
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends endpoint test results in the same way as exportNodeVulnTest. ep_tests is joined to
     * node_ep on ep_id and to nodes on node_id.
     */
    protected void exportEpVulnTest()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        // As for node tests, the proofs text is preferred over x.proof whenever proof_id matches a
        // row in proofs.
        m_buf.append("SELECT x.ep_id, x.vuln_id, x.status, x.vkey, COALESCE(p.proof, x.proof) AS proof ");
        m_buf.append(" FROM ep_tests x JOIN node_ep e USING(ep_id) JOIN nodes n USING(node_id) LEFT JOIN proofs p USING(proof_id) ");
        m_buf.append(" WHERE n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String vkey = rs.getString(4);
                if (rs.wasNull()) {
                    vkey = null;
                }
                String proof = rs.getString(5);
                if (rs.wasNull()) {
                    proof = null;
                }

                m_handler.exportEpVulnTest(
                        rs.getLong(1), // ep_id
                        rs.getInt(2), // vuln_id
                        VulnStatusUtils.getStatusFlag(rs.getString(3)), // status
                        vkey,
                        proof);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends users found on endpoints of queued scans. A NULL name or fullname is passed as null.
     */
    protected void exportEpUser()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.user_id, x.ep_id, x.ep_uid, x.name, x.fullname");
        m_buf.append(" FROM ep_user x, node_ep e, nodes n");
        m_buf.append(" WHERE x.ep_id = e.ep_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String name = rs.getString(4);
                if (rs.wasNull()) {
                    name = null;
                }
                String fullName = rs.getString(5);
                if (rs.wasNull()) {
                    fullName = null;
                }

                m_handler.exportEpUser(
                        rs.getLong(1), // user_id
                        rs.getLong(2), // ep_id
                        rs.getInt(3), // ep_uid
                        name,
                        fullName);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends endpoint user attributes through a four-table chain: attribute, user, endpoint, then
     * node. Only users that exportEpUser has just sent can appear.
     */
    protected void exportEpUserAttr()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.user_id, x.attr_name, x.attr_value");
        m_buf.append(" FROM ep_user_attr x, ep_user u, node_ep e, nodes n");
        m_buf.append(" WHERE x.user_id = u.user_id AND u.ep_id = e.ep_id");
        m_buf.append(" AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String attrValue = rs.getString(3);
                if (rs.wasNull()) {
                    attrValue = null;
                }

                m_handler.exportEpUserAttr(
                        rs.getLong(1), // user_id
                        rs.getString(2), // attr_name
                        attrValue);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends groups found on endpoints of queued scans with their ep_gid. A NULL name is passed as
     * null.
     */
    protected void exportEpGroup()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.group_id, x.ep_id, x.ep_gid, x.name");
        m_buf.append(" FROM ep_group x, node_ep e, nodes n");
        m_buf.append(" WHERE x.ep_id = e.ep_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String name = rs.getString(4);
                if (rs.wasNull()) {
                    name = null;
                }

                m_handler.exportEpGroup(
                        rs.getLong(1), // group_id
                        rs.getLong(2), // ep_id
                        rs.getInt(3), // ep_gid
                        name);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends endpoint group attributes, joined through ep_group, node_ep and nodes. A NULL
     * attr_value is passed as null.
     */
    protected void exportEpGroupAttr()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.group_id, x.attr_name, x.attr_value");
        m_buf.append(" FROM ep_group_attr x, ep_group g, node_ep e, nodes n");
        m_buf.append(" WHERE x.group_id = g.group_id AND g.ep_id = e.ep_id");
        m_buf.append(" AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String attrValue = rs.getString(3);
                if (rs.wasNull()) {
                    attrValue = null;
                }

                m_handler.exportEpGroupAttr(
                        rs.getLong(1), // group_id
                        rs.getString(2), // attr_name
                        attrValue);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends endpoint group member names, one call per member row, each carrying its group_id.
     */
    protected void exportEpGroupMember()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.group_id, x.name");
        m_buf.append(" FROM ep_group_members x, ep_group g, node_ep e, nodes n");
        m_buf.append(" WHERE x.group_id = g.group_id AND g.ep_id = e.ep_id");
        m_buf.append(" AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportEpGroupMember(
                        rs.getLong(1), // group_id
                        rs.getString(2));
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends databases found on endpoints of queued scans. A NULL db_desc is passed as null.
     */
    protected void exportEpDB()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.db_id, x.ep_id, x.ep_dbid, x.name, x.db_desc");
        m_buf.append(" FROM ep_db x, node_ep e, nodes n");
        m_buf.append(" WHERE x.ep_id = e.ep_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                String db_desc = rs.getString(5);
                if (rs.wasNull()) {
                    db_desc = null;
                }
                m_handler.exportEpDB(
                        rs.getLong(1), // db_id
                        rs.getLong(2), // ep_id
                        rs.getInt(3), //  ep_dbid
                        rs.getString(4), //  name
                        db_desc);
            }
        } finally {
            rs.close();
            st.close();
        }
    }

    /**
     * Sends each web page found on an endpoint of a queued scan. For each page it passes a link
     * category computed in SQL from disc_link_type, the response code read as a short, and the
     * path.
     */
    protected void exportEpWebsite()
            throws SQLException, IOException
    {
        m_buf.setLength(0);
        m_buf.append("SELECT x.ep_id,");
        // Map the page discovery link type onto the exported link category.
        m_buf.append(" CASE WHEN wp.disc_link_type = ");
        // The CASE lists each value in turn. Type 1 gives 1; types 0 and 2 through 11 give 2;
        // types 12 and 13, and any other value including NULL, give 3 through ELSE. For example, a
        // page with disc_link_type 7 is sent with 2.
        m_buf.append(1);
        m_buf.append(" THEN 1 WHEN wp.disc_link_type = ");
        m_buf.append(0);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(2);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(3);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(4);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(5);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(6);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(7);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(8);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(9);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(10);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(11);
        m_buf.append(" THEN 2 WHEN wp.disc_link_type = ");
        m_buf.append(12);
        m_buf.append(" THEN 3 WHEN wp.disc_link_type = ");
        m_buf.append(13);
        m_buf.append(" THEN 3 ELSE 3");
        // The CASE result is the second selected column, which getInt reads below as the link
        // category.
        m_buf.append(" END, wp.resp_code, wp.path");
        m_buf.append(" FROM ep_webs x, web_pages wp, node_ep e, nodes n");
        // Pages reach endpoints through web_id in ep_webs, so a page linked to two endpoints is
        // sent once for each endpoint.
        m_buf.append(" WHERE x.ep_id = e.ep_id AND x.web_id = wp.web_id AND e.node_id = n.node_id AND n.scan_id IN (");

        Iterator iter = m_expScans.iterator();
        while (iter.hasNext()) {
            m_buf.append(((Long) iter.next()).toString());

            if (iter.hasNext()) {
                m_buf.append(", ");
            }
        }

        m_buf.append(')');

        Statement st = m_conn.createStatement();
        ResultSet rs = st.executeQuery(m_buf.toString());

        try {
            while (rs.next()) {
                m_handler.exportEpWebsite(
                        rs.getLong(1), // ep_id
                        rs.getInt(2), // link category
                        rs.getShort(3), // resp_code
                        rs.getString(4)); // path
            }
        } finally {
            rs.close();
            st.close();
        }
    }
}
