package com.belbeno.nexpose.log;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IConnectSocket;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.admin.UserConfig;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.scan.log.id.ScanNodeID;
import com.belbeno.util.StringUtils;
import com.belbeno.util.TimeUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 
 * <p/>
 * Utility class for logging assets and related assets in a standard manner. 
 * This keeps the format of the logs consistent.  This also allows for it to 
 * be localized or have the format changed easily at a later date.
 *
 */
public final class LogUtils
{
    // Standard formats
    private static final String SILO;
    private static final String SITE;
    private static final String OLD_SITE;
    private static final String SITE_NAME;
    private static final String GROUP;
    private static final String GROUP_ID;
    private static final String USER;
    private static final String USER_ID;
    private static final String REPORT;
    private static final String REPORT_ID;
    private static final String ENGINE;
    private static final String ENGINE_ID; 
    private static final String ENGINE_W_ENDPOINT;
    private static final String SCAN_NO_SILO;
    private static final String REMOTE_SCAN; 
    private static final String DURATION;
    private static final String DEVICE;
    private static final String ASSET_ID;
    private static final String NODE;
    private static final String ENDPOINT;
    private static final String LOCALE;
    private static final String PERFORMED;
    private static final String TAG;
    private static final String BENCHMARK;
    private static final String POLICY;
    private static final String ENGINE_CONNECTION;
    
    /**
     * Loads every format pattern once from the resource bundle whose base name is this class's
     * name, for the default locale. A missing bundle or key throws MissingResourceException here,
     * and the class then fails to initialise, so every key read below must exist in each bundle
     * shipped.
     */
    static
    {
        ResourceBundle bundle = null;
        bundle = ResourceBundle.getBundle(LogUtils.class.getName());
        SILO = bundle.getString("siloFormat");
        SITE = bundle.getString("siteFormat");
        OLD_SITE = bundle.getString("oldSiteFormat");
        SITE_NAME = bundle.getString("siteNameFormat");
        GROUP = bundle.getString("groupFormat");
        GROUP_ID = bundle.getString("groupIDFormat");
        USER = bundle.getString("userFormat");
        USER_ID = bundle.getString("userIDFormat"); 
        REPORT = bundle.getString("reportFormat");
        REPORT_ID = bundle.getString("reportIDFormat"); 
        ENGINE = bundle.getString("engineFormat");
        ENGINE_ID = bundle.getString("engineIDFormat"); 
        ENGINE_W_ENDPOINT = bundle.getString("engineEndpointFormat");
        SCAN_NO_SILO = bundle.getString("scanFormatNoSilo");
        REMOTE_SCAN = bundle.getString("remoteScanFormat");
        DURATION = bundle.getString("durationFormat");
        DEVICE = bundle.getString("deviceFormat");
        ASSET_ID = bundle.getString("assetIDFormat");
        NODE = bundle.getString("nodeFormat");
        ENDPOINT = bundle.getString("endpointFormat");
        LOCALE = bundle.getString("localeFormat");
        PERFORMED = bundle.getString("performedFormat");
        TAG = bundle.getString("tagFormat");
        BENCHMARK = bundle.getString("benchmarkFormat");
        POLICY = bundle.getString("policyFormat");
        ENGINE_CONNECTION = bundle.getString("engineConnectionFormat");
    }


    /**
     * Prepends messages with prefix and separates with prefix with a space.
     * @param message The message on the suffix of the text.
     * @param prefix The prefix preceding the text.
     * @return The formatted string.
     */
    public static String format(String message, String... prefix)
    {
        // Each prefix is followed by one space and the message comes last, for example
        // format("done", "a", "b") gives "a b done". With no prefixes the message is returned
        // unchanged.
        return ((prefix.length > 0) ? 
                StringUtils.join(prefix, " ") + " ": "") + message;
    }

    /**
     * Get a string representation of the silo.
     * @param id The silo ID.
     * @return A silo format.
     */
    public static String forSilo(SiloID id)
    {
        // A null silo yields an empty string, so callers can concatenate the result without
        // checking first.
        if (id == null)
        {
            return "";
        }
        return MessageFormat.format(SILO, id.getID());
    }

    /**
     * Get a string representation of the site.
     * @param siteID The site ID.
     * @return A site format.
     */
    public static String forSite(SiteID siteID)
    {
        // siteID must not be null; unlike forSilo, there is no null guard here.
        return MessageFormat.format(SITE, siteID.getID());
    }

    /**
     * Get a string representation of the site.
     * @param config The site configuration.
     * @return A site format.
     */
    public static String forSite(SiteConfig config)
    {
        // The config's name, site ID and silo ID must all be non-null.
        return forSite(config.getName(),
                config.getSiteID(),
                config.getSiloID());
    }

    /**
     * Get a string representation of the site.
     * @param name The site name.
     * @param siteID The site ID.
     * @param siloID The silo ID.
     * @return A site format.
     */
    public static String forSite(String name, SiteID siteID, SiloID siloID)
    {
        // The site ID value must be an Integer, or the cast throws ClassCastException. The silo
        // goes in through its toString(), not its getID().
        return forSite(name, ((Integer) siteID.getID()).intValue(), siloID.toString());
    }

    /**
     * Get a string representation of the site.
     * @param name The site name.
     * @param siteID The site ID.
     * @param siloID The silo ID.
     * @return A site format.
     */
    public static String forSite(String name, int siteID, String siloID)
    {
        // The ID is turned into text before formatting, so MessageFormat prints its digits as they
        // are instead of formatting it as a locale-grouped number. The silo is argument 0, the
        // name 1 and the ID 2.
        return MessageFormat.format(OLD_SITE, siloID, name, 
                Integer.toString(siteID));
    }

    /**
     * Get a string representation of the site.
     * @param name The site name.
     * @return A site format with the name only.
     */
    public static String forSiteName(String name)
    {
        return MessageFormat.format(SITE_NAME, name);
    }

    /**
     * Get a string representation of the group.
     * @param group The group.
     * @return A group format.
     */
    public static String forGroup(IdentifiableAssetGroup group, SiloID siloID)
    {
        // The group's ID value must be non-null, and the silo's ID value must be a String, or the
        // cast throws.
        return forGroup(group.getGroupName(), group.getID().getID().intValue(), (String) siloID.getID());
    }
    
    /**
     * Get a string representation of the group.
     * @param name The group name.
     * @param id The group id.
     * @return A group format.
     */
    public static String forGroup(String name, long id, String siloID)
    {
        return MessageFormat.format(GROUP, siloID, name, 
                Long.toString(id));
    }

    /**
     * Get a string representation of the group.
     * @param groupID The group ID.
     * @param siloID The Silo ID.
     * @return A group format.
     */
    public static String forGroup(long groupID, String siloID)
    {
        return MessageFormat.format(GROUP_ID, 
                siloID,                
                Long.toString(groupID));
    }

    /**
     * Get a string representation of the user.
     * @param config The user config.
     * @return A user format.
     */
    public static String forUser(UserConfig config, SiloID siloID)
    {
        // The silo's ID value must be a String, or the cast throws ClassCastException.
        return forUser(config.getName(), config.getUserID(), (String) siloID.getID());
    }

    /**
     * Get a string representation of the user.
     * @param name The username.
     * @param userID The user ID.
     * @param siloID The Silo ID.
     * @return A user format.
     */
    public static String forUser(String name, int userID, String siloID)
    {
        return MessageFormat.format(USER, siloID, 
                name, 
                Integer.toString(userID));
    }

    /**
     * Get a string representation of the user ID.
     * @param userID The user ID.
     * @param siloID The Silo ID.
     * @return A user ID format.
     */
    public static String forUser(int userID, String siloID)
    {
        return MessageFormat.format(USER_ID, siloID,   
                Integer.toString(userID));
    }

    /**
     * Get a string representation of the user ID.
     * @param userID The user ID.
     * @param siloID The Silo ID.
     * @return A user ID format.
     */
    public static String forUser(UserID userID, String siloID)
    {
        return MessageFormat.format(USER_ID, siloID, userID.toString());
    }

    /**
     * Get a string representation of the user ID.
     * @param userID The user ID.
     * @param siloID The Silo ID.
     * @return A user ID format.
     */
    public static String forUser(UserID userID, SiloID siloID)
    {
        // Both IDs go in through toString().
        return MessageFormat.format(USER_ID, siloID.toString(), userID.toString());
    }

    /**
     * Get a string representation of the report.
     * @param config The report config.
     * @return A report format.
     */
    public static String forReport(ReportConfig config)
    {
        // The silo ID value is passed as an object, so it is formatted by its type. The config
        // number is turned into text first.
        return MessageFormat.format(REPORT, config.getID().getSiloID().getID(),  
                config.getName(), 
                Integer.toString(config.getID().getConfigID()));
    }

    /**
     * Get the string for a report ID.
     * @param reportID The report ID
     * @return The report ID in string format.
     */
    public static String forReport(ReportConfigID reportID)
    {
        // The silo ID value of the report ID must be a String, or the cast throws.
        return forReport(reportID.getConfigID(), (String) reportID.getSiloID().getID());
    }

    /**
     * Get the string for a report ID.
     * @param reportID The report ID
     * @param siloID the silo ID
     * @return The report ID in string format.
     */
    public static String forReport(int reportID, String siloID)
    {
        return MessageFormat.format(REPORT_ID, siloID,  Integer.toString(reportID));
    }

    /**
     * Get the string for the engine.
     * @param engineName The engine name.
     * @param engineID The engine ID.
     * @return The engine in string format.
     */
    public static String forEngine(String engineName, int engineID)
    {
        return MessageFormat.format(ENGINE, engineName, Integer.toString(engineID));
    }

    /**
     * Get the string for the engine.
     * @param engineID The engine ID.
     * @return The engine in string format.
     */
    public static String forEngine(int engineID)
    {
        return MessageFormat.format(ENGINE_ID, Integer.toString(engineID));
    }

    /**
     * Get the string for the engine.
     * @param name The name of the engine.
     * @param engineID The engine ID.
     * @param endpoint The endpoint of the engine.
     * @return The engine's name and ID.
     */
    public static String forEngine(String name, int engineID, ISessionEndpoint endpoint)
    {
        // The endpoint is passed as an object and is formatted by its toString(); a null endpoint
        // appears as "null".
        return MessageFormat.format(ENGINE_W_ENDPOINT, name, Integer.toString(engineID), endpoint);
    }    
    
    /**
     * Get a string representation of the engine.
     * @param engineID The engine ID.
     * @return An engine format.
     */
    public static String forEngine(EngineID engineID)
    {
        // The engine ID value must be an Integer, or the cast throws ClassCastException.
        return MessageFormat.format(ENGINE_ID, Integer.toString(((Integer) engineID.getID()).intValue()));
    }    
    
    /**
     * Get a string representation of the engine.
     * @param engine The engine.
     * @return An engine format.
     */
    public static String forEngine(ScanEngine engine)
    {
        return MessageFormat.format(ENGINE, engine.getName(), Integer.toString(engine.getID()));
    }    
    
    /**
     * Get a string representation of the device.
     * @param address The device address.
     * @param deviceID The device ID.
     * @return A device format.
     */
    public static String forDevice(IAddress<?> address, long deviceID)
    {
        return MessageFormat.format(DEVICE, address, Long.toString(deviceID));
    }

    /**
     * Get a string representation of the asset.
     * @param assetID The asset ID
     * @return An asset ID format.
     */
    public static String forAsset(AssetID assetID)
    {
        // The asset ID value must be a non-null Long, or the unboxing cast throws.
        return MessageFormat.format(ASSET_ID, Long.toString(((Long) assetID.getID()).longValue()));
    }

    /**
     * Get a string representation of the scan.
     * @param scanID The scan ID
     * @return An scan format without a silo.
     */
    public static String forScan(ScanID scanID)
    {
        // -1 stands in whenever there is no scan ID, so a null scan still produces a log line.
        long scanIDVal = -1;
        if (scanID != null && scanID.getID() != null)
        {
            // A non-null ID value must be a Long, or the cast throws ClassCastException.
            scanIDVal = (Long) scanID.getID(); 
        }
        return MessageFormat.format(SCAN_NO_SILO, Long.toString(scanIDVal));
    }
    
    /**
     * Get a string representation of the remote scan.
     * @param remScanID The remote scan ID.
     * @return A remote scan format.
     */
    public static String forRemoteScan(long remScanID)
    {
        return MessageFormat.format(REMOTE_SCAN, Long.toString(remScanID));
    }
    
    /**
     * Get a string representation of the node.
     * @param node The node.
     * @return A node format.
     */
    public static String forNode(INetworkNode node)
    {
        // Objects passed straight to MessageFormat are rendered by toString(), and a null argument
        // prints as "null".
        return MessageFormat.format(NODE, node);
    }
    
    /**
     * Get a string representation of the node.
     * @param nodeID Scan node ID.
     * @return A node format.
     */
    public static String forNode(long nodeID)
    {
        return MessageFormat.format(NODE, nodeID);
    }
    
    /**
     * Get a string representation of the node.
     * @param nodeID The node id
     * @return A node format.
     */
    public static String forNode(NodeID nodeID)
    {
        return MessageFormat.format(NODE, nodeID.getID());
    }
    
    /**
     * Get a string representation of the node.
     * @param id The node id
     * @return A node format.
     */
    public static String forNode(ScanNodeID id)
    {
        return MessageFormat.format(NODE, id);
    }
    
    /**
     * Get a string representation of the node.
     * @param endpoint The node or hostname
     * @return An endpoint format.
     */
    public static String forEndpoint(ISessionEndpoint endpoint)
    {
        return MessageFormat.format(ENDPOINT, endpoint);
    }
    
    /**
     * Get a string representation of the locale.
     * 
     * @param locale The locale
     * @return A formatted locale.
     */
    public static String forLocale(Locale locale)
    {
        return MessageFormat.format(LOCALE, locale);
    }
    
    /**
     * Get the duration as a formatted string. The end time is the current
     * system time.
     * 
     * @param startTime The start time in timestamp format.
     * @return The duration as a string.
     */
    public static String withTime(long startTime)
    {
        // The end time is read from the clock when this call is made.
        return withTime(startTime, System.currentTimeMillis());
    }

    /**
     * Get the duration as a formatted string (as in start - end).
     * 
     * @param startTime The start time in timestamp format.
     * @param endTime The end time in timestamp format.
     * @return The duration as a string.
     */
    public static String withTime(long startTime, long endTime)
    {
        // Argument 0 is the start as an ISO 8601 extended timestamp. Argument 1 is the elapsed
        // time from startTime to endTime.
        return MessageFormat.format(DURATION,
                TimeUtils.getISO8601ExtendedFormatter().format(new Date(startTime)), 
                TimeUtils.elapsedTime(startTime, endTime));
    }

    /**
     * Get the the performed by format.
     * @return A string using the message, performed.
     */
    public static String performedBy()
    {
        // Requires a user in the current security context; the name is read at the moment of the
        // call.
        return MessageFormat.format(PERFORMED, 
                SecurityContextHolderFacade.getUser().getUserName());
    }

    /**
     * Get a string representation of the tag.
     * @param tag The tag.
     * @return A string representation of the tag.
     */
    public static String forTag(IdentifiableTag tag)
    {
        return MessageFormat.format(TAG, tag.getName(), tag.getID());
    }

    /**
     * Get a string representation of the PolicyBenchmarkID
     * 
     * @param benchmarkID The PolicyBenchmarkID
     * @return The PolicyBenchmarkID in string format.
     */
    public static String forBenchmark(PolicyBenchmarkID benchmarkID)
    {
        return MessageFormat.format(BENCHMARK, benchmarkID);
    }
    
    /**
     * Get a string representation of the PolicyID.
     * 
     * @param policyID The PolicyID.
     * @return The PolicyID in string format.
     */
    public static String forPolicy(PolicyID policyID)
    {
        return MessageFormat.format(POLICY, policyID);
    }

    /**
     * Get a string representation of the IConnectSocket.
     * 
     * @param socket The IConnectSocket.
     * @return the IConnectSocket in string format.
     */
    public static String forEngineConnection(IConnectSocket socket)
    {
        // A null socket gives an empty string. The arguments are the remote address, remote port,
        // local address and local port, in that order.
        if (null == socket) return "";
        return MessageFormat.format(ENGINE_CONNECTION, 
                                    socket.getAddress(), 
                                    socket.getPort(), 
                                    socket.getLocalAddress(), 
                                    socket.getLocalPort());
    }
    
    /**
     * Private constructor for this utility class.  This prevents any instances
     * of it being created.
     */
    private LogUtils()
    {
       
    }

}
