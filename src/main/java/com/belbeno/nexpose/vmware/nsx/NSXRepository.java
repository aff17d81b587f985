/*
 * Persists and loads one NSX server configuration using named SQL queries run through the query
 * executor and silo ID provider it gets from DatabaseRepository. createNSXConfig inserts the
 * server row, reads back the generated server_id onto the config, then stores the callback
 * credentials in a second update that depends on that ID. createNSXIdentifiers records the NSX
 * object IDs for a server, updateNSXConfig rewrites fields and replaces the scan config links, and
 * getNSXConfig folds the rows of one query back into a single config. setDecryptor must be called
 * before creating, updating or reading a config, and setScanConfigRepository before
 * getScanConfigs.
 */
package com.belbeno.nexpose.vmware.nsx;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.noParams;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.EncryptedCredentialsDecryptor;
import com.belbeno.auth.EncryptedUserCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.FIPSMode;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.scan.EngineIDRowMapper;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.dao.ScanConfigIDRowMapper;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.vmware.nsx.NSXConfig.NSXIdentifier;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.GeneratedKeyHolder;

public class NSXRepository extends DatabaseRepository<NSXRepository> {

    /**
     * Used only by getScanConfigs to turn stored scan config IDs into full ScanConfig objects;
     * null until the setter runs.
     */
    private ScanConfigRepository m_scanConfigRepository;
    /**
     * Its certificate is the single recipient when passwords are encrypted for storage, and it
     * decrypts the stored blobs in getNSXConfig.
     */
    private EncryptedCredentialsDecryptor m_decryptor;

    /**
     * Sets the scanConfig Repository.  The scan config repository is used to build scan config objects from IDs.
     * @param repo Must not be null.
     */
    public void setScanConfigRepository(final ScanConfigRepository repo) {
        m_scanConfigRepository = Objects.requireNonNull(repo, "The scan config repo cannot be null");
    }

    /**
     * Sets the decryptor used to encrypt and decrypt the stored credentials.
     * @param decryptor Must not be null.
     */
    public void setDecryptor(final EncryptedCredentialsDecryptor decryptor) {
        m_decryptor = Objects.requireNonNull(decryptor, "Decryptor cannot be null");
    }

    /**
     * A password is required when creating the config.
     * @param config
     * @return NSXConfigID
     * @throws GeneralSecurityException
     */
    public NSXConfigID createNSXConfig(final NSXConfig config)
            throws GeneralSecurityException {
        // Stays null only on the rejected path, so a row is never inserted with an empty encrypted
        // password.
        String savablePw = null;
        UserCredentials creds = nonNullValue(config, "NSX config").getCredentials();
        // The password is trimmed before the check, so a value of three spaces is treated like
        // null and rejected before anything is written.
        if (creds.getPassword() != null && !creds.getPassword().trim().isEmpty()) {
            // Encryption uses the current FIPS crypto mode; the resulting security blob, not the
            // plain password, goes into the cryptpassword column.
            final EncryptedCredentials encCreds = new EncryptedUserCredentials(config.getCredentials(),
                    new Certificate[]{m_decryptor.getCertificate()}, FIPSMode.getCryptoMode());
            savablePw = encCreds.toSecurityBlob();
        } else {
            throw new IllegalArgumentException("The configuration must specify a password in order to create");
        }
        // Collects the keys generated by the insert so the new server ID can be read back.
        final GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        m_queryExecutor.update(getSQL("q_createNSXServer"), params().set("hostname", config.getAddress())
                .set("port", config.getPort())
                .set("username", config.getUserName())
                .set("cryptpassword", savablePw)
                .set("name", config.getName())
                .set("callbackAddress", config.getCallbackAddress()), keyHolder);
        // Writes the generated ID onto the caller's config object, which the callback update below
        // and the return value both rely on, so this must happen before them.
        config.setNSXConfigID(new NSXConfigID((int)keyHolder.getKeys().get("server_id")));

        // The callback credentials are encrypted separately and saved in a second update keyed by
        // the server ID assigned just above.
        final EncryptedCredentials callbackEncCreds = new EncryptedUserCredentials(config.getCallbackCredentials(),
                new Certificate[]{m_decryptor.getCertificate()}, FIPSMode.getCryptoMode());
        String callbackPW = callbackEncCreds.toSecurityBlob();
        // The callback address is written again here alongside the callback user name and
        // encrypted callback password.
        m_queryExecutor.update(getSQL("q_updateNSXServerCallback"),
                params().set("callbackUserName", config.getCallbackUserName())
                        .set("callbackCryptPassword", callbackPW)
                        .set("callbackAddress", config.getCallbackAddress())
                        .set("serverID", config.getConfigID().getID())
        );
        return config.getConfigID();
    }

    /**
     * Removes the NSXConfig with the given config ID.
     * @param id
     */
    public void removeNSXConfig(NSXConfigID id){
        // Deletes the server record matching the given config ID.
        m_queryExecutor.update(getSQL("q_deleteNSXConfig"), params()
                .set("serverID", nonNullValue(id, "NSX config ID")));
    }

    /**
     * Creates the NSX identifiers.
     * @param nsxConfig Must not be null.
     * @param identifiers Must not be null.
     */
    public void createNSXIdentifiers(final NSXConfigID nsxConfig, final Map<NSXIdentifier, String> identifiers) {
        Objects.requireNonNull(nsxConfig, "The NSX config ID cannot be null");
        Objects.requireNonNull(identifiers, "The map of nsx identifiers cannot be null");
        // One parameter set gathers every identifier, so all of them are written by a single
        // update.
        final Parameters params = params();
        // Each NSXIdentifier maps to its own named SQL parameter; for example a map holding only
        // SERVICE_ID and SERVICE_MANAGER_ID sets serviceID and serviceManagerID, then serverID
        // below, and no other identifier parameters.
        for (final Map.Entry<NSXIdentifier, String> entry : identifiers.entrySet()) {
            String keyName = null;
            switch(entry.getKey()) {
                case DEPLOYMENT_SPEC5_ID:
                    keyName = "deploymentSpec5ID";
                    break;
                case DEPLOYMENT_SPEC6_ID:
                    keyName = "deploymentSpec6ID";
                    break;
                case SERVICE_ID:
                    keyName = "serviceID";
                    break;
                case SERVICE_MANAGER_ID:
                    keyName = "serviceManagerID";
                    break;
                case SERVICEINSTANCE_ID:
                    keyName = "serviceInstanceID";
                    break;
                case VENDOR_TEMPLATE_ID:
                    keyName = "vendorTemplateID";
                    break;
            }
            params.set(keyName, entry.getValue());
        }
        // The server ID is added after the loop, so it is always present whatever the map holds,
        // including an empty map.
        params.set("serverID", nsxConfig);
        m_queryExecutor.update(getSQL("q_createNSXServiceManager"), params);
    }

    /**
     * @param serverID The NSX server.
     * @param agentID The agent ID of the NSX server.
     * @return EngineID that is linked to the agentID.
     */
    public EngineID getEngineID(NSXConfigID serverID, String agentID) {
        // Looks up the engine linked to this agent for the given server, mapping the single result
        // with EngineIDRowMapper.
        return m_queryExecutor.query(getSQL("q_getEngineIDFromAgentID"), Parameters
                .params().set("serverID", serverID).set("agentID", agentID),
                new EngineIDRowMapper().nullableObject());
    }

    /**
     * @return The scan configs associated with an engineID and an NSX config ID.
     */
    public List<ScanConfig> getScanConfigs(NSXConfigID id, EngineID engineID) {
        // Runs one query for the matching IDs, then one scan config repository lookup per ID, so
        // the result keeps the query's order.
        final List<ScanConfig> cfgs = new ArrayList<>();
        for (final ScanConfigID sc : m_queryExecutor.query(getSQL("q_getScanConfigIdsByNsxConfigIdEngineID"),
                params().set("engineID", engineID).set("serverID", id),
                new ScanConfigIDRowMapper(m_siloIDProvider.getID()))) {
            cfgs.add(m_scanConfigRepository.getScanConfig(sc));
        }
        return cfgs;
    }

    /**
     * Removes the link between an NSX server and an agent.
     */
    public void removeNSXServerAgent(NSXConfigID id, String agentID) {
        // Deletes only the link row for this server and agent pair.
        m_queryExecutor.update(getSQL("q_removeNSXServerAgent"), params()
                .set("serverID", id)
                .set("agentID", agentID));
    }

    /**
     * Adds the mapping from an agent to a serverID.
     * @param agentID The ID reported by the management agent.
     */
    public void addNSXServerAgent(NSXConfigID id, String agentID, EngineID engineID) {
        // Records which engine serves the given agent on this server; getEngineID reads this link
        // back.
        m_queryExecutor.update(getSQL("q_addNSXServerAgent"), params()
                .set("serverID", id).set("agentID", agentID)
                .set("engineID", engineID));
    }

    /**
     * Updates the config information.
     * @param config The config information that needs to be updated.
     * @throws GeneralSecurityException
     */
    public void updateNSXConfig(NSXConfig config)
            throws GeneralSecurityException {
        Objects.requireNonNull(config, "The configuration parameter cannot be null");
        String name = null;
        String hostName = null;
        String username = null;
        String cryptPassword = null;

        // Both the main and callback credentials are encrypted up front, but the main encrypted
        // password is only written if a non-blank password was supplied.
        final EncryptedCredentials encCreds = new EncryptedUserCredentials(config.getCredentials(),
                new Certificate[]{m_decryptor.getCertificate()}, FIPSMode.getCryptoMode());
        cryptPassword = encCreds.toSecurityBlob();
        String callbackCryptPassword = new EncryptedUserCredentials(config.getCallbackCredentials(),
                new Certificate[]{m_decryptor.getCertificate()}, FIPSMode.getCryptoMode()).toSecurityBlob();

        name = config.getName();
        hostName = config.getAddress();
        // The user name comes from the credentials' user ID here.
        username = config.getCredentials().getUserId();

        // Updates every column except the main password; the callback password is always
        // overwritten with a freshly encrypted blob.
        m_queryExecutor.update(getSQL("q_updateNSXServer"), params()
                .set("name", name)
                .set("hostName", hostName)
                .set("port", config.getPort())
                .set("userName", username)
                .set("callbackUserName", config.getCallbackCredentials().getUserId())
                .set("serverID", config.getConfigID())
                .set("callbackAddress", config.getCallbackAddress())
                .set("callbackCryptPassword", callbackCryptPassword));
        final String tmpPw = config.getCredentials().getPassword();
        final int serverID = config.getConfigID().getID();
        // A blank or null password leaves the stored one untouched, so a config edited without
        // re-entering the password keeps its old encrypted value.
        if (tmpPw != null && !tmpPw.trim().isEmpty()) {
            m_queryExecutor.update(getSQL("q_updateNSXServerPW"),
                    params()
                            .set("serverID", serverID)
                            .set("cryptPassword", cryptPassword)
            );
        }
        // remove old configs
        m_queryExecutor.update(getSQL("q_deleteNSXServerConfig"),
                params().set("serverID", serverID)
        );
        // Scan config links are replaced wholesale: after the delete above, one row is inserted
        // per ID, so an empty list leaves the server linked to no scan configs.
        for (final ScanConfigID scID : config.getScanConfigIDs()) {
            m_queryExecutor.update(getSQL("q_insertNSXServerConfig"),
                    params()
                            .set("serverID", serverID)
                            .set("cfgID", scID.getConfigID())
            );
        }
    }

    /**
     * Gets a single NSXConfig record.
     * @return The NSX Config.
     */
    public NSXConfig getNSXConfig() {
        // The query can return several rows for the server, one per linked scan config; the first
        // row builds the config and later rows only add scan config IDs.
        return m_queryExecutor.query(getSQL("q_getNSXServer"), noParams(),
                (ResultSetExtractor<NSXConfig>) rs -> {
            NSXConfig cfg = null;
            // With no rows the loop never runs and the method returns null.
            while (rs.next()) {
                if (cfg == null) {
                    cfg = new NSXConfig(m_siloIDProvider.getID());
                    // getInt yields 0 for SQL NULL, so wasNull is what tells a server with no
                    // linked scan config apart from a real ID of 0.
                    int cfgID = rs.getInt("cfg_id");
                    if (!rs.wasNull()) {
                        cfg.addScanConfigID(new ScanConfigID(m_siloIDProvider.getID(), cfgID));
                    }
                    cfg.setAddress(rs.getString("hostname"));

                    // The callback password is decrypted only when the main password is present; a
                    // missing main password leaves both credentials unset.
                    String encCreds = rs.getString("crypt_password");
                    if (encCreds != null) {
                        try {
                            cfg.setCredentials(m_decryptor.decrypt(new EncryptedUserCredentials(encCreds)));
                            encCreds = rs.getString("callback_crypt_password");
                            if (encCreds != null) {
                                cfg.setCallbackCredentials(m_decryptor.decrypt(new EncryptedUserCredentials(encCreds)));
                            }
                        } catch (GeneralSecurityException e) {
                            // Decryption failures cannot leave the row-extractor lambda as a
                            // checked exception, so they are wrapped in a RuntimeException.
                            throw new RuntimeException(e);
                        }
                    }

                    cfg.setPort(rs.getInt("port"));
                    cfg.setName(rs.getString("name"));
                    cfg.setCallbackAddress(rs.getString("callback_address"));

                    cfg.setNSXConfigID(new NSXConfigID(rs.getInt("server_id")));

                    // Only non-null identifier columns are added, so a server that was never
                    // registered yields an empty identifier map rather than null entries.
                    final Map<NSXIdentifier, String> nsxIdentifiers = new HashMap<>();
                    String tmpID = rs.getString("deployment_spec5_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.DEPLOYMENT_SPEC5_ID, tmpID);
                    }
                    tmpID = rs.getString("deployment_spec6_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.DEPLOYMENT_SPEC6_ID, tmpID);
                    }
                    tmpID = rs.getString("service_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.SERVICE_ID, tmpID);
                    }
                    tmpID = rs.getString("service_manager_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.SERVICE_MANAGER_ID, tmpID);
                    }
                    tmpID = rs.getString("serviceinstance_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.SERVICEINSTANCE_ID, tmpID);
                    }
                    tmpID = rs.getString("vendor_template_id");
                    if (tmpID != null) {
                        nsxIdentifiers.put(NSXIdentifier.VENDOR_TEMPLATE_ID, tmpID);
                    }
                    cfg.setNSXIdentifiers(nsxIdentifiers);
                } else {
                    // Later rows repeat the server columns, so only the scan config ID is read
                    // from them, using the same wasNull check as the first row.
                    int cfgID = rs.getInt("cfg_id");
                    if (!rs.wasNull()) {
                        cfg.addScanConfigID(new ScanConfigID(m_siloIDProvider.getID(), cfgID));
                    }
                }
            }
            return cfg;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NSXRepository self() {
        // Returns this instance as the concrete type DatabaseRepository expects.
        return this;
    }
}
