package com.belbeno.nexpose.command;

import com.mcafee.epo.core.EpoValidateException;
import com.mcafee.epo.core.model.EPOComputer;
import com.mcafee.epo.core.model.EPOComputerProperties;
import com.mcafee.epo.core.model.EPOGroup;
import com.mcafee.epo.core.services.EPOComputerService;
import com.mcafee.epo.core.services.EPOGroupService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.cmd.Auditable;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.VisibleCommandBase;
import com.mcafee.orion.core.db.ConnectionBean;
import com.mcafee.orion.core.util.IOUtil;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;
import com.belbeno.nexpose.domain.EPOAsset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Computer Retrieval Command that retrieves all computers managed by EPO
 * and creates EPOAsset objects from them. Accesses the appropriate tables
 * in the EPO database to retrieve information
 */
public class ComputerRetrieval extends VisibleCommandBase implements UserAware, ConnectionBean, Auditable, LocaleAware
{
    /**
     * Overriding the create Spec function found in AbstractCommand
     * @return CommandSpec 
     */
    @Override
    protected CommandSpec createSpec()
    {
        return m_commandSpec;
    }

    /**
     * Service to retrieve computer details
     */
    private EPOComputerService m_epoComputerService;
    
    /**
     * Service to retrieve computer groups
     */
    private EPOGroupService m_epoGroupService;
    
    /**
     * Command Spec
     */
    private CommandSpec m_commandSpec;
    
    /**
     * Connection for accessing the database
     */
    private Connection m_connection;
    
    /**
     * Locale for Internationalization 
     */
    private Locale m_locale;

    /**
     * Orion User
     */
    private OrionUser m_orionUser;
    
    /**
     * Sets the current Orion user
     */
    @Override
    public void setUser(OrionUser user)
    {
        m_orionUser = user;

    }
   
    /**
     * Building a Command Status message to be provided as output along with audit messages
     * @return String describing the status of the command execution
     */
    @Override
    public String getStatusMessage()
    {
        if (m_commandStatus)
            return getResource().getString(COMMAND_SUCCESSFUL, m_locale);
        else
            return getResource().getString(COMMAND_FAILURE, m_locale); 
    }

    /**
     * Internationalization Requirements
     */
    @Override
    public void setLocale(Locale locale)
    {
        m_locale = locale;

    }

    /**
     * Invoking the Command to retrieve details. If the time stamp is provided
     * it looks for assets further than the time stamp or retrieves all assets if not
     * @return Collection of type EPOAsset containing the required information
     * @throws Exception 
     */
    @Override
    public Object invoke() throws Exception
    {
        Collection<EPOAsset> assets;
        /*
         * FilterTimeStamp is only checked for presence here;
         * it is parsed as a long.
         */
        if(m_filterTimeStamp != null)
        {
            // A non-numeric filter throws NumberFormatException out of invoke before the status
            // flag is set, so the status message then depends on the flag's earlier value.
            assets = retrieveAssetsByTimeStamp(Long.parseLong(m_filterTimeStamp));
        }
        else
        {
            assets = retrieveAllAssetsManagedByEPO();
        }
        // Reached only when retrieval returns without throwing. This includes the empty results
        // for a non-positive filter or a missing root group, which still report success.
        m_commandStatus = true;
        return assets;
    }
    
    /**
     * Sets the current connection
     */
    @Override
    public void setConnection(Connection connection)
    {
        m_connection = connection;
    }
    
    /**
     * Uses the same connection as above
     */
    @Override
    public Connection getConnection()
    {
        return m_connection;
    }
    
    /**
     * Command priority
     */
    @Override
    public int getPriority()
    {
        return 2;
    }
    
    /**
     * Spring Resouce Requirement for accessing the correct XML
     * resource file, to retrieve the XML configuration for the
     * correct ID
     * @param sqlResource the XML Resource file
     */
    public void setSqlresource(Resource sqlResource)
    {
        m_sqlresource = sqlResource;
    }
    
    /**
     * Setting Command Spec through Spring
     * @param commandSpec the Command Spec
     */
    public void setCommandSpec(CommandSpec commandSpec)
    {
        m_commandSpec = commandSpec;
    }

    /**
     * Setting the Computer Service through Spring
     * @param epoComputerService 
     */
    public void setEpoComputerService(EPOComputerService epoComputerService)
    {
        this.m_epoComputerService = epoComputerService;
    }

    /**
     * Setting Group Service for retreiving group details
     * @param epoGroupService
     */
    public void setEpoGroupService(EPOGroupService epoGroupService)
    {
        this.m_epoGroupService = epoGroupService;
    }
    
    /**
     * Retrieves the time stamp as a String
     * @return String
     */
    public String getFilterTimeStamp()
    {
        return m_filterTimeStamp;
    }

    /**
     * Sets the filter time stamp
     * @param filterTimeStamp 
     */
    public void setFilterTimeStamp(String filterTimeStamp)
    {
        m_filterTimeStamp = filterTimeStamp;
    }
    
    /**
     * Retrieves all the assets whose last updated time stamp is 
     * later than the filter timestamp.
     * @param timeStamp The filter time stamp.
     * @return Collection of EPOAsset
     * @throws SQLException
     * @throws EpoValidateException 
     */
    private Collection<EPOAsset> retrieveAssetsByTimeStamp(long timeStamp) throws SQLException, EpoValidateException
    {
        // Zero or a negative filter yields an empty list rather than every asset, and the command
        // still counts as successful.
        if(timeStamp <= 0)
        {
            ms_logger.error("Time Stamp must be a positive number");
            return Collections.emptyList();
        }
        Collection<EPOAsset> assetsMeetingFilterCriteria = new ArrayList<EPOAsset>();
        //retrieves all assets managed by EPO
        Collection<EPOAsset> assetsManagedByEPO = retrieveAllAssetsManagedByEPO();
        for(EPOAsset currentAsset: assetsManagedByEPO)
        {
            // The comparison is strictly greater: with a filter of 1000, an asset stamped 1000 is
            // left out and one stamped 1001 is kept.
            long assetTimeStamp = currentAsset.getLastUpdatedTimeStamp();
            //Asset Time stamp is compared with the filter time stamp
            if (assetTimeStamp > timeStamp)
                assetsMeetingFilterCriteria.add(currentAsset);
        }
        return assetsMeetingFilterCriteria;
    }
    
    private static final TimeZone UTCTIMEZONE = TimeZone.getTimeZone("UTC");
    
    /**
     * Converts the time stamp obtained from the database into one 
     * in UTC measuring the number of milliseconds that occurred 
     * since January 1, 1970 UTC.
     * @param lastUpdatedTime of type Timestamp.
     * @return time stamp in UTC milliseconds, or -1 if it cannot be parsed
     */
    protected long calculateUTCTimeStamp(Timestamp lastUpdatedTime)
    {
        // The nanoseconds are read separately because the pattern below stops at whole seconds.
        // SimpleDateFormat.parse ignores the trailing ".fffffffff" of Timestamp.toString, so the
        // fraction is added back afterwards.
        int timeStampNanos = lastUpdatedTime.getNanos();
        Calendar c = Calendar.getInstance(UTCTIMEZONE);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The wall-clock text produced by Timestamp.toString, which is rendered in the JVM default
        // zone, is read here as if it were UTC.
        formatter.setTimeZone(UTCTIMEZONE);
        Date sdate = null;
        try{
            sdate = formatter.parse(lastUpdatedTime.toString());
        } catch (ParseException parseException)
          {
            ms_logger.error("Error parsing the date obtained", parseException);
            // -1 is the value buildEPOAsset checks for, and it causes the asset to be skipped.
            return -1;    
          }
        // Loading the parsed Date into a UTC calendar and reading it back leaves the instant
        // unchanged.
        c.setTimeZone(UTCTIMEZONE);
        c.setTime(sdate);
        // Integer division drops the sub-millisecond part. For example, 123456789 nanos / 1000000
        // = 123, so 123 ms is added to the whole-second value.
        return c.getTime().getTime() + timeStampNanos/NANOS_TO_MILLI;
        
    }
    
    /**
     * Retrieves all the assets managed by EPO.
     * Uses services to access the database table containing asset information
     * @return Collection of EPOAsset 
     * @throws SQLException
     * @throws EpoValidateException 
     */
    private Collection<EPOAsset> retrieveAllAssetsManagedByEPO() 
                throws SQLException, EpoValidateException
    {
        // A null connection raises NullPointerException, which neither catch below handles, so the
        // status flag is not reset in that case.
        try
        {
            //Validations to avoid null pointer exception later down the line
            Objects.requireNonNull(m_connection, "The database connection cannot be null" );
            //Getting a group for procuring the root node
            EPOGroup rootGroup = m_epoGroupService.getDirectoryRootNode(m_orionUser, m_connection);  
            // A missing root node returns an empty list instead of failing.
            if (rootGroup == null) 
            {
               ms_logger.debug("Currently no directory root node configured , no computers to be retrieved"); 
               return Collections.emptyList();
            } 
            //Gets all the child nodes of root group and iterates over them with their node ID 
            Collection<EPOComputer> childComputers = 
                            m_epoComputerService.getChildComputers(m_connection, m_orionUser, rootGroup, true);
            Collection<EPOAsset> assets = new ArrayList<EPOAsset>();
            for(EPOComputer childComputer: childComputers)
            {
                int currentNodeID = childComputer.getNodeID();
                // The agent GUID also keys the last-update query, so computers without one are
                // skipped.
                String computerAgentGUID = childComputer.getAgentGUID();
               //If it is null then nothing more to be done
                if (computerAgentGUID != null)
                {
                    //Retrieve the properties of the node
                    EPOComputerProperties computerProperties = retrieveComputerProperties(currentNodeID);
                    if(computerProperties!=null)
                    {
                        //Converting the current computers details to one required by Nexpose
                        EPOAsset currentAsset = buildEPOAsset(currentNodeID, computerProperties, computerAgentGUID);
                        // A null result means buildEPOAsset found incomplete details; that
                        // computer is dropped from the result.
                        if(currentAsset != null)
                            {
                            assets.add(currentAsset);
                            }
                    }
                    else
                    {
                    ms_logger.debug("Computer with node ID "+computerAgentGUID+"does not have computer properties" );
                    }
                }
                else
                {
                    ms_logger.debug("Computer with node ID "+currentNodeID+"does not have valid information" );
                }

            }
            return assets;
        } catch(SQLException e)
          {
            ms_logger.error("Database access failure", e);
            // The flag is cleared before rethrowing so that getStatusMessage reports failure for
            // this run.
            m_commandStatus = false;
            throw e;
          } 
          catch(EpoValidateException e)
          {
            ms_logger.error("Validation Exception occurred" , e);
            m_commandStatus = false;
            throw e;
          }
      
    }
    
    /**
     * Given a node ID of a Computer object, it uses the Computer
     * Service to access the database table with computer details.
     * @param nodeID
     * @return EPOComputerProperties instance
     * @throws SQLException 
     */
    private EPOComputerProperties retrieveComputerProperties(int nodeID)
                                        throws SQLException
    {
        try{
            //Validating the connection Object
            Objects.requireNonNull(m_connection, "The database connection cannot be null");
            //For the current OrionUser get the properties with nodeID
            return  m_epoComputerService.getComputerProperties(
                            m_connection, m_orionUser, nodeID); 
        }catch(SQLException e)
         {
           ms_logger.error("Database access failure", e);
           throw e;
         }
    }
    
    /**
     * Converting the different details from the computer and its
     * properties into an EPOAsset Object.
     * @param nodeID
     * @param currentProperties
     * @param agentGUID
     * @return EPOAsset Object, or null if the details are incomplete
     * @throws SQLException 
     * @throws com.mcafee.epo.core.EpoValidateException 
     */
    private EPOAsset buildEPOAsset(int nodeID, EPOComputerProperties currentProperties,
                                        String agentGUID) throws SQLException, EpoValidateException
    {
                    // Only these properties and the last-update time feed the asset; any of the
                    // Strings being null causes the computer to be skipped.
                    String IPHostName = currentProperties.getIPHostName();
                    String IPAddress = currentProperties.getIPAddress();
                    String computerName = currentProperties.getComputerName();
                    int tenantID = currentProperties.getTenantId();
                    String netAddress = currentProperties.getNetAddress();
                    Timestamp lastUpdatedTime = getTimeStamp(agentGUID);
                    // The 0 is never used for a built asset. Because || short-circuits, the real
                    // value is computed and assigned inside the condition below, and only after
                    // every null check has passed.
                    long lastUpdatedTimeStamp = 0;
                    /*
                    * Getting the correct asset name for the NODE
                    */
                    if(IPHostName!=null && computerName!=null
                                        && IPHostName.toLowerCase().contains(computerName.toLowerCase()))
                    {
                        // When the host name contains the computer name, ignoring case, the host
                        // name is used as the asset name. For example, "web01" with host
                        // "WEB01.lab" becomes "WEB01.lab".
                        computerName = IPHostName;
                    }
                    
                    /*
                     * If any of the details is null, then we do not want to create an EPOAsset from it 
                     * as it may indicate that there is some issue in EPO
                     * also adding a check for the Time Stamp if it is -1,
                     */
                    if(IPAddress == null || computerName == null || 
                                        agentGUID == null || netAddress == null ||
                                        lastUpdatedTime == null 
                       || (lastUpdatedTimeStamp = calculateUTCTimeStamp(lastUpdatedTime))== -1)
                                {
                    ms_logger.debug("Computer with node ID "+nodeID+"does not have valid information" );  
                    }
                    else
                    {
                     EPOAsset currentAsset = new EPOAsset(nodeID, IPAddress, computerName, tenantID,
                                            agentGUID, netAddress, lastUpdatedTimeStamp);  
                     return currentAsset;
                    }
                // Returning null signals incomplete details; the caller skips the computer.
                return null;
    }
    

    /**
     * Retrieves the latest time stamp that the asset was updated, through the
     * use of agentGUID
     * @param agentGUID
     * @return Timestamp object
     * @throws SQLException 
     */
    protected Timestamp getTimeStamp(String agentGUID) throws SQLException
    {
        Timestamp timestamp = null;
        PreparedStatement ps = null;
        try
        {
        // The query text is loaded from the SQL resource. It must take the agent GUID as its only
        // parameter and return a LastUpdate column.
        String sqlQuery = m_sqlresource.getString(RETRIEVE_TIMESTAMP, Locale.getDefault());
        ps = m_connection.prepareStatement(sqlQuery);
        ps.setString(1, agentGUID);
        ResultSet rs = ps.executeQuery();
        // If several rows come back, the last row read wins. If no rows come back, null is
        // returned and the asset is skipped.
        while(rs.next())
    	{
            timestamp = rs.getTimestamp(LAST_UPDATED_COLUMN);
        }
        } catch(SQLException e)
          {
            ms_logger.error("Nexpose Extension: Problem retrieving time stamp", e);
            throw e;
          } finally
            {
              // Closing the statement also closes its result set under JDBC rules.
              IOUtil.close(ps);
        }
      return timestamp;
    }

    /**
     * Logger
     */
    private static final Logger ms_logger = Logger.getLogger(ComputerRetrieval.class);
    
    /**
     * XML resource file
     */
    private Resource m_sqlresource;
    
    /**
     * For obtaining the last updated time stamp(date)
     */
    private static final String RETRIEVE_TIMESTAMP = "nexpose.retrieveAssetTimeStamp";
    
    /**
     * This name must match the column or alias returned by the resource query.
     */
    private static final String LAST_UPDATED_COLUMN = "LastUpdate";
    
    /**
     * The filter is kept as text and parsed as epoch milliseconds only in invoke; null means no
     * filtering.
     */
    private String m_filterTimeStamp;
    
    private static final String COMMAND_SUCCESSFUL = "nexpose.retrieveComputerDetails.success";
    private static final String COMMAND_FAILURE = "nexpose.retrieveComputerDetails.failure";

    /*
    * Integer to denote Number of Nanos in a milli second
    */
    private static final int NANOS_TO_MILLI = 1000000;
    
    /**
     * Command Status
     */
    private boolean m_commandStatus;
}
