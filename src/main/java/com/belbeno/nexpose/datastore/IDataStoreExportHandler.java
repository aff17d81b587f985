/*
 * Declares the sink that writes reference catalogues and scan results into a data store, one call
 * per record. The catalogue part is grouped into start, export and finish methods for each kind:
 * vendors, families, device types, architectures, operating systems, services, fingerprints,
 * software classes, software, policies, vulnerabilities and references. The data part has no such
 * brackets. Later records carry the numeric ids of earlier ones; for example, exportOS takes
 * vendor, family and architecture ids. Every method may fail with SQLException or IOException.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Exports the core NSC data into a product-specific data store.
 */
public interface IDataStoreExportHandler
{
    //
    // Basic functionality
    //

    /**
     * Export an NSC property.
     *
     * @param nsc the NSC the property belongs to
     * @param property name of the property
     * @param value value of the property
     */
    void exportNSC(String nsc, String property, String value)
        throws SQLException, IOException;

    //
    // Product export
    //

    void startProductVendorExport()
        throws SQLException, IOException;

    /**
     * The start and finish calls take no arguments, so any state kept between them lives in the
     * implementation.
     */
    void finishProductVendorExport()
        throws SQLException, IOException;

    void exportProductVendor(int nxProductVendorID, String productVendorName)
        throws SQLException, IOException;

    void startProductFamilyExport()
        throws SQLException, IOException;

    void finishProductFamilyExport()
        throws SQLException, IOException;

    void exportProductFamily(int nxProductFamilyID, String productFamilyName)
        throws SQLException, IOException;

    void startDeviceTypeExport()
        throws SQLException, IOException;

    void finishDeviceTypeExport()
        throws SQLException, IOException;

    void exportDeviceType(int deviceTypeID, String deviceTypeName, float deviceTypeWeight)
        throws SQLException, IOException;

    void startSystemArchExport()
        throws SQLException, IOException;

    void finishSystemArchExport()
        throws SQLException, IOException;

    void exportSystemArch(int archID, String systemArchName)
        throws SQLException, IOException;

    void startOSExport()
        throws SQLException, IOException;

    void finishOSExport()
        throws SQLException, IOException;

    /**
     * osID is a long, while the vendor, family and architecture ids it refers to are ints, the
     * same type given to exportProductVendor, exportProductFamily and exportSystemArch.
     */
    void exportOS(
        long osID, int productFamilyID, int productVendorID, int systemArchID,
        int osType, String osProduct, String osVersion)
        throws SQLException, IOException;

    void startSvcExport()
        throws SQLException, IOException;

    void finishSvcExport()
        throws SQLException, IOException;

    void exportSvc(int svcID, String svcName, float svcPriority)
        throws SQLException, IOException;

    void startSvcFPExport()
        throws SQLException, IOException;

    void finishSvcFPExport()
        throws SQLException, IOException;

    /**
     * svcID has the int type of the id given to exportSvc, and the vendor and family ids match the
     * int ids of the product exports.
     */
    void exportSvcFP(long svcFPID, int svcID,
        int nxProductVendorID, int nxProductFamilyID,
        String svcProductName, String svcVersion)
        throws SQLException, IOException;

    void startSWClassExport()
        throws SQLException, IOException;

    void finishSWClassExport()
        throws SQLException, IOException;

    void exportSWClass(int swClassID, String swClassName)
        throws SQLException, IOException;

    void startSWExport()
        throws SQLException, IOException;

    void finishSWExport()
        throws SQLException, IOException;

    /**
     * swClassID is an int id of the kind given to exportSWClass, and the vendor and family ids
     * match the product exports.
     */
    void exportSW(
        long swID, int productVendorID, int productFamilyID,
        int swClassID, String swProductName, String swVersion)
        throws SQLException, IOException;

    void startFpSrcExport()
        throws SQLException, IOException;

    void finishFpSrcExport()
        throws SQLException, IOException;

    void exportFpSrc(int nxFingerprintID, String fingerprint)
        throws SQLException, IOException;

    void startPolicyExport()
        throws SQLException, IOException;

    void finishPolicyExport()
        throws SQLException, IOException;

    void exportPolicy(
        int policyID, String policyName,
        String policyDescription, String checkType)
        throws SQLException, IOException;

    void startPolicyElementExport()
        throws SQLException, IOException;

    void finishPolicyElementExport()
        throws SQLException, IOException;

    /**
     * Elements carry the policyID given to exportPolicy together with an int counter and a
     * name-value pair.
     */
    void exportPolicyElement(
        int policyID, int elementCn,
        String elementName, String elementValue)
        throws SQLException, IOException;

    void startVulnDefExport()
        throws SQLException, IOException;

    void finishVulnDefExport()
        throws SQLException, IOException;

    /**
     * vulnSeverity is a short; the id is the int that exportVulnRef later links to references.
     */
    void exportVulnDef(
        int nxVulnerabilityID, String nxVulnerabilityName,
        String vulnDescription, short vulnSeverity)
        throws SQLException, IOException;

    void startRefDefExport()
        throws SQLException, IOException;

    void finishRefDefExport()
        throws SQLException, IOException;

    void exportRefDef(
        int refDefID, String refDefSource, String refDefRef)
        throws SQLException, IOException;

    void startVulnRefExport()
        throws SQLException, IOException;

    void finishVulnRefExport()
        throws SQLException, IOException;

    /**
     * Links a vulnerability id, as given to exportVulnDef, with a reference id, as given to
     * exportRefDef.
     */
    void exportVulnRef(int nxVulnerabilityID, int nxRefDefID)
        throws SQLException, IOException;

    //
    // Data export
    //

    void exportSite(
        int nxSiteID, String nxSiteName, String nxSiteDesc,
        float siteImportance)
        throws SQLException, IOException;

    /**
     * The site id is an int as in exportSite, while the scan id is a long as in exportScan.
     */
    void exportSiteSynopsis(
        int nxSiteID, long nxScanID, int devices,
        float siteRiskScore, int vulnInstances,
        int vulnExploits, int vulnMalwares)
        throws SQLException, IOException;

    /**
     * deviceID is an int here but a long in exportDeviceSynopsis and exportDeviceNode, and the
     * site id is a long here though exportSite takes an int, so int values widen to long between
     * these calls.
     */
    void exportDevice(
        int deviceID, long nxSiteID, float deviceRiskScore)
        throws SQLException, IOException;

    void exportDeviceSynopsis(
        long deviceID, long scanID, long siteID,
        float deviceRiskScore, int vulnInstances, int vulnExploits, int vulnMalwares)
        throws SQLException, IOException;

    void exportScanConfig(
        int siteID, int cfgN1, String cfgN2, int cfgN3)
        throws SQLException, IOException;

    /**
     * The only method here that returns a value, a boolean about the given scan id.
     */
    boolean hasScan(long nxScanID)
        throws SQLException, IOException;

    /**
     * Times are passed as longs, and the engine and scan names as strings.
     */
    void exportScan(
                    long nxScanID, int nxSiteID, long startTime, long endTime,
                    String engineName, String scanName)
        throws SQLException, IOException;

    void exportScanSynopsis(
        long scanID, int siteID, float scanRiskScore, int devices,
        int vulnInstances, int exploits)
        throws SQLException, IOException;

    /**
     * A node is keyed by both a scan id and a node id, and its details arrive as one string.
     */
    void exportNode(
        long nxScanID, long nxNodeID, String nxNodeDetails)
        throws SQLException, IOException;

    void exportDeviceNode(
        long deviceID, long nodeID)
        throws SQLException, IOException;

    void exportNodeSynopsis(
        long nxScanID, long nxNodeID,
        float nxNodeRiskScore, int vulnInstances, int exploits, int malwares)
        throws SQLException, IOException;

    /**
     * Besides the usual failures, this call may also throw InvalidAddressException for the address
     * it is given.
     */
    void exportNodeIPAddr(long nodeID, IAddress<?> hostAddress)
        throws SQLException, IOException, InvalidAddressException;

    void exportNodeMAC(long nodeID, String mac)
        throws SQLException, IOException;

    void exportNodeName(long nodeID, String hostname)
        throws SQLException, IOException;

    /**
     * certainty is an int and lastFingerprintAge a float, the same pair that exportNodeSW takes.
     */
    void exportNodeOS(
        long nodeID, long nxOSID,
        int certainty, float lastFingerprintAge)
        throws SQLException, IOException;

    void exportNodeSW(long nodeID, long nxSwID,
        int certainty, float lastFingerprintAge)
        throws SQLException, IOException;

    /**
     * userID is the key that exportNodeUserAttr uses to attach attributes; nodeUserType is an int
     * code.
     */
    void exportNodeUser(long nodeID, long userID, int nodeUserType,
        String userName, String userFullName)
        throws SQLException, IOException;

    void exportNodeUserAttr(long userID, String attrName, String attrValue)
        throws SQLException, IOException;

    /**
     * groupID is the key for exportNodeGroupAttr and exportNodeGroupMember; members are passed as
     * strings, not as user ids.
     */
    void exportNodeGroup(long nodeID, long groupID, int groupType,
        String groupName)
        throws SQLException, IOException;

    void exportNodeGroupAttr(long groupID, String attrName, String attrValue)
        throws SQLException, IOException;

    void exportNodeGroupMember(long groupID, String member)
        throws SQLException, IOException;

    /**
     * fileID is the key that exportNodeFileAttr uses; fileSize is a long and fileType an int code.
     */
    void exportNodeFile(long nodeID, long fileID, String filePath,
        String fileName, long fileSize, int fileType)
        throws SQLException, IOException;

    void exportNodeFileAttr(long fileID, String attrName, String attrValue)
        throws SQLException, IOException;

    void exportNodeDB(long nodeID, long dbID, int dbType,
        String dbName, String dbRealName)
        throws SQLException, IOException;

    void exportPolicyEval(long nodeID, int policyID, String policyResult,
        String policyFailureDes)
        throws SQLException, IOException;

    /**
     * vulnStatus is a byte; exportEpVulnTest takes the same fields for an endpoint instead of a
     * node.
     */
    void exportNodeVulnTest(long nodeID, int nxVulnID, byte vulnStatus,
        String vulnKey, String vulnResults)
        throws SQLException, IOException;

    /**
     * epID is the key for the endpoint calls below; epPort is a short, while epProtocol and epType
     * are int codes.
     */
    void exportNodeEp(long nodeID, long epID, short epPort,
        int epProtocol, String epFPSrc, int epType)
        throws SQLException, IOException;

    /**
     * nxSvcFPID is a long id of the kind given to exportSvcFP, and fpAge is a float like
     * lastFingerprintAge.
     */
    void exportEpFP(long epID, long nxSvcFPID, float fpAge)
        throws SQLException, IOException;

    void exportEpConfig(long epID, String epConfigKey,
        String epConfigValue)
        throws SQLException, IOException;

    void exportEpVulnTest(long epID, int nxVulnID, byte vulnStatus,
        String vulnKey, String vulnResults)
        throws SQLException, IOException;

    /**
     * Mirrors exportNodeUser with an endpoint id in place of a node id; the group, database and
     * attribute calls that follow mirror their node counterparts the same way.
     */
    void exportEpUser(long epID, long userID, int nodeUserType,
        String userName, String userFullName)
        throws SQLException, IOException;

    void exportEpUserAttr(long userID, String attrName, String attrValue)
        throws SQLException, IOException;

    void exportEpGroup(long epID, long groupID, int groupType,
        String groupName)
        throws SQLException, IOException;

    void exportEpGroupAttr(long groupID, String attrName,
        String attrValue)
        throws SQLException, IOException;

    void exportEpGroupMember(long groupID, String member)
        throws SQLException, IOException;

    void exportEpDB(long epID, long dbID, int dbType, String dbName,
        String dbRealName)
        throws SQLException, IOException;

    /**
     * docRoot is a short, and the website data arrives as a single XML string.
     */
    void exportEpWebsite(long epID, int webServiceType, short docRoot, String xml)
        throws SQLException, IOException;
}
