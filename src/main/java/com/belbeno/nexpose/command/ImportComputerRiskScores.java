package com.belbeno.nexpose.command;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mcafee.epo.core.services.EPOComputerService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.cmd.Auditable;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.VisibleCommandBase;
import com.mcafee.orion.core.db.ConnectionBean;
import com.mcafee.orion.core.spring.SpringResource;
import com.mcafee.orion.core.util.IOUtil;
import com.mcafee.orion.core.util.OrionUploadFileItem;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;
import com.belbeno.nexpose.domain.NexposeAssetRiskScore;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads an uploaded JSON list of risk scores and inserts or updates one row per agent GUID.
 * Entries for computers unknown to EPO, or with a negative score, are dropped.
 */
@SuppressWarnings("nls")
public class ImportComputerRiskScores extends VisibleCommandBase implements ConnectionBean, Auditable, LocaleAware,
        UserAware {

    /**
     * Logger
     */
    private static final Logger ms_logger = Logger.getLogger(ImportComputerRiskScores.class);

    /**
     * The file that will be sent to the server with contents for the asset data.
     */
    private OrionUploadFileItem m_nexposeAssetRiskScoresList;

    /**
     * Command Spec
     */
    private CommandSpec m_commandSpec;

    /**
     * XML resource file
     */
    private Resource m_sqlresource;

    /**
     * Connection for accessing the database
     */
    private Connection m_connection;

    /**
     * Service which fetches assets from the database
     */
    private EPOComputerService m_epoComputerService;

    /**
     * Used to serialize and de-serialize JSON objects
     */
    private ObjectMapper m_objectMapper;

    /**
     * Locale for Internationalization
     */
    private Locale m_locale;

    /**
     * The current Orion User.
     */
    private OrionUser m_orionUser;

    /**
     * The query used to insert risk data
     */
    private static final String INSERT_RISK_SCORE = "nexpose.insertAssetData";
    /**
    * The query used to check if asset exists in the database
     */
    private static final String CHECK_RISK_SCORE_EXISTS = "nexpose.checkAssetExistence";
    /**
     * The Update statement to update Risk Scores
     */
    private static final String UPDATE_RISK_SCORE = "nexpose.updateAssetData";
    /**
    * The audit log message key
     */
    private static final String COMMAND_MESSAGE = "nexpose.importComputerRiskScores.auditLog";

    public ImportComputerRiskScores() {

        m_objectMapper = new ObjectMapper();
    }

    /**
     * Command priority
     */
    @Override
    public int getPriority() {

        return 2;
    }

    /**
     * Overriding the create Spec function found in AbstractCommand
     *
     * @return CommandSpec
     */
    @Override
    protected CommandSpec createSpec() {

        return m_commandSpec;
    }

    /**
     * All audit events should be performed by the CommandInvoker, aside from providing the message before the command. Therefore, each command will need to provide a status message after the command
     * has been invoked.
     *
     * @return the audit status message
     */
    public String getStatusMessage() {

        // The same audit message is returned whether or not the import stored anything.
        return getResource().getString(COMMAND_MESSAGE, m_locale);
    }

    /**
     * Retrieves the List of Assets sent to the server.
     *
     * @return the uploaded file
     */
    public OrionUploadFileItem getNexposeAssetRiskScoresList() {

        return m_nexposeAssetRiskScoresList;
    }

    /**
     * Sets the File containing all of the asset data.
     *
     * @param nexposeAssetRiskScoresList
     */
    public void setNexposeAssetRiskScoresList(OrionUploadFileItem nexposeAssetRiskScoresList) {

        m_nexposeAssetRiskScoresList = nexposeAssetRiskScoresList;
    }


    /**
     * Invoking the Command to import computer risk data
     * @return Integer giving the number of records inserted or updated
     * @throws Exception
     */
    @Override
    public Object invoke() throws Exception {

        int assetRecordsCount = 0;
        // A missing upload fails the command outright, whereas an empty or unreadable file only
        // returns 0.
        if (m_nexposeAssetRiskScoresList != null) {
            try {
                InputStream inputStream = getNexposeAssetRiskScoresList().getInputStream();
                // The file must hold a top-level JSON array. A bare JSON null yields null, which
                // the check below treats as no assets.
                List<NexposeAssetRiskScore> nexposeAssetRiskScore = m_objectMapper.readValue(inputStream,
                        new TypeReference<List<NexposeAssetRiskScore>>() {
                        });
                if ((nexposeAssetRiskScore == null) || nexposeAssetRiskScore.isEmpty()) {
                    ms_logger.info("Nexpose Extension: The input file contains no assets");
                    return assetRecordsCount;
                }
                assetRecordsCount = storeComputersRiskData(nexposeAssetRiskScore);
            } catch (IOException exception) {
                ms_logger.error("Nexpose Extension: Exception in reading data from the command", exception);
            }
        } else {
            throw new IllegalArgumentException("Nexpose Extension: File could not be found");
        }
        return assetRecordsCount;
    }

    /**
     * Auditable requirement, set the connection object.
     *
     * @param connection
     */
    @Override
    public void setConnection(Connection connection) {

        m_connection = connection;
    }

    /**
     * Auditable requirement, return the connection used for this command.
     *
     * @return current connection.
     */
    @Override
    public Connection getConnection() {

        return (m_connection);
    }

    /**
     * Setting Command Spec through Spring
     *
     * @param commandSpec - the Command Spec
     */
    public void setCommandSpec(CommandSpec commandSpec) {

        m_commandSpec = commandSpec;
    }

    /**
     * Spring Resource Requirement for accessing the correct XML resource file, to retrieve the XML configuration for the correct ID
     *
     * @param sqlResource - the XML Resource file
     */
    public void setSqlresource(SpringResource sqlResource) {

        m_sqlresource = sqlResource;
    }

    /**
     * Required for i18n
     *
     * @param locale
     */
    @Override
    public void setLocale(Locale locale) {

        m_locale = locale;
    }

    /**
     * Method to set orion user
     *
     * @param orionUser
     */
    @Override
    public void setUser(OrionUser orionUser) {

        m_orionUser = orionUser;
    }

    /**
     * Get epoComputerService
     *
     * @return epoComputerService
     */
    public EPOComputerService getEpoComputerService() {

        return m_epoComputerService;
    }

    /**
     * Method to set epoComputerService object
     *
     * @param epoComputerService
     */
    public void setEpoComputerService(EPOComputerService epoComputerService) {

        m_epoComputerService = epoComputerService;
    }

    /**
     * Stores all of the computer objects in the Database using the Commands and services of EPO
     *
     * @param List<NexposeAssetRiskScore> The Risk data of assets
     * @return Integer Number of records affected in the database
     * @throws SQLException
     */
    private int storeComputersRiskData(List<NexposeAssetRiskScore> nexposeAssetRiskScore) throws SQLException {

        Objects.requireNonNull(nexposeAssetRiskScore, "Nexpose Extension: Computer object to be inserted cannot be null");
        int currentInsertCount = 0;
        int currentUpdateCount = 0;
        List<NexposeAssetRiskScore> assetsToInsert = new ArrayList<>();
        List<NexposeAssetRiskScore> assetsToUpdate = new ArrayList<>();
        Set<String> guidsToInsert = new HashSet<>();

        // Each entry costs one lookup in EPO and one existence query. A repeated new GUID is
        // inserted once and its later entries go into the update batch.
        for (NexposeAssetRiskScore nexposeAssetRiskScoreObject : nexposeAssetRiskScore) {
            if (isEPOValidComputer(nexposeAssetRiskScoreObject)) {
                String agentGuid = nexposeAssetRiskScoreObject.getAgentGUID();
                if (checkIfRecordExists(agentGuid) || !guidsToInsert.add(agentGuid)) {
                    assetsToUpdate.add(nexposeAssetRiskScoreObject);
                } else {
                    assetsToInsert.add(nexposeAssetRiskScoreObject);
                }
            } else {
                // Skipped entries are not counted in the returned total.
                ms_logger.error("Nexpose Extension: A computer must have a valid Agent Guid");
            }
        }
        if (!assetsToInsert.isEmpty()) {
            currentInsertCount = insertComputerRiskScores(assetsToInsert);
        }
        if (!assetsToUpdate.isEmpty()) {
            currentUpdateCount = updateComputerRiskScores(assetsToUpdate);
        }

        // For example, 3 rows inserted and 2 updated return 5.
        return (currentInsertCount + currentUpdateCount);
    }

    /**
     * Checking if the entered object is a valid computer in EPO
     *
     * @param NexposeAssetRiskScore The risk score of current asset
     * @return boolean A validation of asset
     */
    private boolean isEPOValidComputer(NexposeAssetRiskScore nexposeAssetRiskScoreObject) {

        try {
            // An entry is valid only if it has a non-null GUID, EPO knows that GUID, and its score
            // is at least 0.
            return (nexposeAssetRiskScoreObject.getAgentGUID() != null
                && m_epoComputerService.getByAgentGUID(m_connection, m_orionUser, nexposeAssetRiskScoreObject.getAgentGUID()) != null
                && nexposeAssetRiskScoreObject.getRiskScore() >= 0);
        } catch (SQLException e) {
            // A database error during the lookup marks the entry invalid rather than aborting the
            // import.
            ms_logger.error("Nexpose Extension: Invalid AgentGUID", e);
        }
        return false;
    }

    /**
     * Check to see if record already exists in the database
     *
     * @param agentGuid
     * @return boolean True or false based on the query result
     */
    private boolean checkIfRecordExists(String agentGuid) {

        boolean recordExists = false;
        PreparedStatement ps = null;
        try {
            String query = m_sqlresource.getString(CHECK_RISK_SCORE_EXISTS, Locale.getDefault());
            ps = m_connection.prepareStatement(query);
            ps.setString(1, agentGuid);
            ResultSet resultSet = ps.executeQuery();
            // Any returned row counts as an existing record.
            if (resultSet.next()) {
                recordExists = true;
            }
        } catch (SQLException sqlException) {
            // On a database error the record is treated as absent, so the entry goes to the insert
            // batch.
            ms_logger.error("Nexpose Extension: Database error, could not check for record existence", sqlException);
        } finally {
            IOUtil.close(ps);
        }
        return recordExists;
    }

    /**
     * Inserts risk data of assets not yet present in the Asset's Risk Table
     * @param nexposeAssetRiskScore The risk score of asset
     * @return int The number of affected records in database
     */
    private int insertComputerRiskScores(List<NexposeAssetRiskScore> nexposeAssetRiskScore) {

        PreparedStatement ps = null;
        int assetRecordsInserted = 0;
        try {
            String query = m_sqlresource.getString(INSERT_RISK_SCORE, Locale.getDefault());
            ps = m_connection.prepareStatement(query);

            for (NexposeAssetRiskScore nexposeAssetRiskScoreObject : nexposeAssetRiskScore) {
                // The parameter order is GUID then score here, but score then GUID in the update.
                // Each must match its resource query.
                ps.setString(1, nexposeAssetRiskScoreObject.getAgentGUID());
                ps.setDouble(2, nexposeAssetRiskScoreObject.getRiskScore());
                ps.addBatch();
            }
            // With auto-commit off, the whole batch becomes visible at the single commit below.
            m_connection.setAutoCommit(false);
            int[] countInsert = ps.executeBatch();
            m_connection.commit();
            // If the batch throws, the count stays 0, the error is logged and the batch is rolled back.
            assetRecordsInserted = sumOfAffectedRecords(countInsert);
        } catch (SQLException sqlException) {
            ms_logger.error("Nexpose Extension: Problem inserting data",
                    sqlException);
            rollbackBatch();
        } finally {
            IOUtil.close(ps);
        }
        return assetRecordsInserted;
    }

    /**
     * Updates the risk data of assets already present in the Asset's Risk Table
     * @param nexposeAssetRiskScore The risk score of asset
     * @return int The number of affected records in database
     */
    private int updateComputerRiskScores(List<NexposeAssetRiskScore> nexposeAssetRiskScore) {

        PreparedStatement ps = null;
        int assetRecordsUpdated = 0;

        try {
            String query = m_sqlresource.getString(UPDATE_RISK_SCORE, Locale.getDefault());
            ps = m_connection.prepareStatement(query);
            for (NexposeAssetRiskScore assetScore : nexposeAssetRiskScore) {
                ps.setDouble(1, assetScore.getRiskScore());
                ps.setString(2, assetScore.getAgentGUID());
                ps.addBatch();
            }

            m_connection.setAutoCommit(false);
            int[] countUpdate = ps.executeBatch();
            m_connection.commit();
            assetRecordsUpdated = sumOfAffectedRecords(countUpdate);
        } catch (SQLException sqlException) {
            ms_logger.error("Nexpose Extension: Problem updating data",
                    sqlException);
            rollbackBatch();
        } finally {
            IOUtil.close(ps);
        }
        return assetRecordsUpdated;
    }

    /**
     * Discards pending batch work
     */
    private void rollbackBatch() {

        try {
            if (!m_connection.getAutoCommit()) {
                m_connection.rollback();
            }
        } catch (SQLException rollbackException) {
            ms_logger.error("Nexpose Extension: Problem rolling back data", rollbackException);
        }
    }

    /**
     * Gets the sum of records affected by queries
     *
     * @param records
     * @return the sum of the counts
     */
    private int sumOfAffectedRecords(int[] records) {

        int sum = 0;
        /*
         * Entries without an update count (SUCCESS_NO_INFO, EXECUTE_FAILED) are skipped.
         */
        for (int c = 0; c < records.length; c++) {
            // Both constants are negative; for example, counts [1, SUCCESS_NO_INFO, 1] sum to 2.
            if ((records[c] != Statement.SUCCESS_NO_INFO) && (records[c] != Statement.EXECUTE_FAILED)) {
                sum = sum + records[c];
            }
        }
        return sum;
    }
}
