/*
 * Reads and writes discovery configuration rows using named SQL statements from getSQL, run
 * through the inherited query executor, and builds every returned ConfigID with the current silo
 * from m_siloIDProvider. Create and update encrypt the main and exchange credentials into security
 * blobs with the decryptor's certificate before binding them. Reads map rows through
 * DiscoveryConfigRowMapper, which reads the stored user password only when it is given a
 * decryptor. getDiscoveryConfig(SiteID) uses the decryptor held in the field set by
 * setDiscoveryConfigDecryptor, so while that field is unset the password is left out. The other
 * methods that need a decryptor take it as an argument.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.auth.EncryptedUserCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.contracts.Contracts;
import com.belbeno.credential.FIPSMode;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.dao.SiteIDRowMapper;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.repo.DiscoveryConfigRepositoryException;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

/**
 * The repository for discovery configurations.
 *
 */
@Repository
public class DiscoveryConfigRepository extends DatabaseRepository<DiscoveryConfigRepository> {

    /**
     * Decryptor used only by getDiscoveryConfig(SiteID) and the accessor pair below; it is null
     * until setDiscoveryConfigDecryptor is called.
     */
    private DiscoveryConfigDecryptor m_discoveryConfigDecryptor;
    /**
     * Default ordering for the criteria query when the caller gives no sort preference; it
     * replaces the $(order) placeholder in that statement.
     */
    private static final String ALL_DISCOVERY_CONFIGS_SORT_STATEMENT = " ORDER BY name DESC, addr_id ASC, user_name ASC";

    /**
     * Reports whether another stored config matches this one's address, engine, protocol, port,
     * type, source and collection method, as decided by the named query.
     */
    public boolean hasSimilarDiscoveryConfig(final DiscoveryConfig discoveryConfig) {
        Objects.requireNonNull(discoveryConfig, "The discovery config parameter cannot be null");
        final String address = discoveryConfig.getAddress();
        final DiscoveryProtocol protocol = discoveryConfig.getProtocol();
        final DiscoveryType type = discoveryConfig.getType();
        final EngineID engineID = discoveryConfig.getEngineID();
        final ConfigID configID = discoveryConfig.getConfigID();
        final DiscoveryCollectionMethod collectionMethod = discoveryConfig.getDiscoveryCollectionMethod();
        final DiscoverySource source = discoveryConfig.getDiscoverySource();

        // A config lacking any of these properties is reported as having no similar config, and no
        // query is run.
        if (engineID == null || address == null || protocol == null || type == null || collectionMethod == null
            || source == null)
        {
            return false;
        }

        final String sql = this.getSQL("q_hasSimilarDiscoveryConfigsByProperties");
        final Boolean hasSimilarDiscoveryConfig = m_queryExecutor.queryForObject(sql, Parameters.params()
            .set("address", address)
            .set("engineID", engineID)
            .set("protocol", protocol.toString())
            .set("port", discoveryConfig.getPort())
            .set("provider", type.toString())
            .set("source", source.toString())
            .set("collectionMethod", collectionMethod.toString())
            .set("configID", configID == null ? ConfigID.NULL_ID : configID), Boolean.class);

        // The query returns a Boolean, which is unboxed here.
        return hasSimilarDiscoveryConfig;
    }

    /**
     * Retrieve the discovery configuration for the site.
     *
     * @param siteID The site ID. Cannot be null.
     */
    public DiscoveryConfig getDiscoveryConfig(final SiteID siteID) {
        // The mapper is built with the field decryptor, so the password column is read only if
        // setDiscoveryConfigDecryptor has supplied one.
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");
        final String sql = this.getSQL("q_retrieveDiscoveryConfigBySiteID");
        return m_queryExecutor.query(sql, Parameters.params().set("siteID",
                Contracts.nonNullValue(siteID, "site ID")), new DiscoveryConfigRowMapper(m_siloIDProvider.getID(),
                m_discoveryConfigDecryptor).nullableObject());
    }

    /**
     * Retrieve the Discovery Config ID using the Discovery Config Name
     * @param discoveryConfigName
     */
    public ConfigID getDiscoveryConfigID(String discoveryConfigName) {
        // Returns the ID from the first row the query yields, or null when no config has that
        // name.
        final String sql = this.getSQL("q_retrieveDiscoveryConfigIDByName");
        final SqlRowSet rs = m_queryExecutor.queryForRowSet(sql, Parameters.params().set("name",
                Contracts.nonNullValue(discoveryConfigName, "dicovery config name")));
        ConfigID configId = null;
        if(rs.next()) {
            configId = new ConfigID(m_siloIDProvider.getID(), rs.getLong(1));
        }

        return configId;
    }

    /**
     * Update the discovery configuration.
     *
     * @param configuration The configuration. Cannot be <code>null</code>.
     * @param decryptor     The decryptor. Cannot be <code>null</code>.
     * @throws DiscoveryConfigRepositoryException Password encryption failure
     */
    public void updateDiscoveryConfig(final DiscoveryConfig configuration,
                                      final DiscoveryConfigDecryptor decryptor) throws DiscoveryConfigRepositoryException {
        // The decryptor is checked first because both credential blobs below are encrypted with
        // its certificate.
        Contracts.nonNullValue(decryptor, "decryptor");
        final String sql = this.getSQL("q_updateDiscoveryConfig");
        final Parameters params = Parameters.params()
                .set("configID", Contracts.nonNullValue(configuration, "configuration").getConfigID())
                .set("scanEngineID", configuration.getEngineID())
                .set("address", configuration.getAddress())
                .set("name", configuration.getName())
                .set("port", configuration.getPort())
                .set("protocol", configuration.getProtocol().toString())
                .set("provider", configuration.getType().toString())
                .set("usePrivateIPAddress", configuration.isUsePrivateIPAddress())
                .set("awsArn", configuration.getAwsArn())
                .set("awsSessionName", configuration.getAwsSessionName())
                .set("usePrivateIPAddressForEngine", configuration.isUsePrivateIPAddressForEngine())
                .set("userName", configuration.getUserName());
        // A null credential object binds a null blob, and an encryption failure is wrapped in the
        // repository exception.
        try {
            params.set("userPassword", getSecurityBlob(decryptor, configuration.getCredentials()));
        } catch (GeneralSecurityException e) {
            throw new DiscoveryConfigRepositoryException(e);
        }
        // The exchange settings are bound in the same way as the main credentials, with their own
        // blob.
        params.set("exchangeHostName", configuration.getExchangeHostname());
        params.set("exchangeUserName", configuration.getExchangeUserName());
        try {
            params.set("exchangePassword", getSecurityBlob(decryptor, configuration.getExchangeCredentials()));
        } catch (GeneralSecurityException e) {
            throw new DiscoveryConfigRepositoryException(e);
        }
        final DiscoverySource discoverySource = configuration.getDiscoverySource();
        final DiscoveryCollectionMethod collectionMethod = configuration.getDiscoveryCollectionMethod();
        // Source and collection method are optional, so null is bound when they are absent;
        // otherwise the enum constant name is bound.
        params.addValue("source", Objects.nonNull(discoverySource) ? discoverySource.name() : null);
        params.addValue("collectionMethod", Objects.nonNull(collectionMethod) ? collectionMethod.name() : null);
        m_queryExecutor.update(sql, params);
    }

    /**
     * Remove the discovery configuration.
     *
     * @param configID The config ID.
     */
    public void removeDiscoveryConfig(final ConfigID configID) {
        // Deletes by ID; the effect on linked rows is left to the named statement.
        final String sql = this.getSQL("q_removeDiscoveryConfig");
        m_queryExecutor.update(sql, Parameters.params()
                .set("configID", Contracts.nonNullValue(configID, "config ID")));
    }

    /**
     * Retrieve the discovery configuration.
     *
     * @param configID The config ID. Cannot be null.
     * @return The discovery configuration.
     */
    public DiscoveryConfig getDiscoveryConfig(final ConfigID configID) {
        // No decryptor is passed, so the returned config carries no user password; use the
        // overload with a decryptor when one is needed.
        final String sql = this.getSQL("q_retrieveDiscoveryConfigByID");
        final List<DiscoveryConfig> result = m_queryExecutor.query(sql, Parameters.params()
                        .set("configID", Contracts.nonNullValue(configID, "config ID")),
                new DiscoveryConfigRowMapper(m_siloIDProvider.getID()));
        // The query is expected to match at most one row; an empty result gives null.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Retrieve the discovery configurations for the engine ID.
     *
     * @param engineID The engine ID.
     * @return The discovery configurations. Never <code>null</code>.
     */
    public Collection<DiscoveryConfig> getDiscoveryConfigsByEngineID(final EngineID engineID) {
        // Results are mapped without a decryptor, so passwords are not loaded.
        final String sql = this.getSQL("q_retrieveDiscoveryConfigByEngineID");
        return m_queryExecutor.query(sql, Parameters.params()
                .set("engineID", engineID), new DiscoveryConfigRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Retrieve all discovery configs based on a sort field.
     *
     * @param criteria used to filter the discovery configurations.
     * @return The discovery configurations. Never <code>null</code>.
     */
    public Collection<DiscoveryConfig> getDiscoveryConfigs(final DiscoveryAssetPageCriteria criteria) {
        final String sql = this.getSQL("q_retrieveAllDiscoveryConfigByCriteria");
        String sortStatement;
        // A caller-supplied sort is built by the inherited constructSortStatement; otherwise the
        // name, address and user-name ordering applies.
        if (criteria.hasSortingPreference()) {
            sortStatement = constructSortStatement(criteria, null);
        } else {
            sortStatement = ALL_DISCOVERY_CONFIGS_SORT_STATEMENT;
        }
        // The sort clause is spliced into the SQL text in place of $(order), not bound as a
        // parameter.
        final String query = sql.replace("$(order)", sortStatement);
        final Parameters parameters;
        // Load-all bypasses paging with offset 0 and limit Integer.MAX_VALUE, so the same
        // statement serves both paged and unpaged reads.
        if (criteria.isLoadAll()) {
            parameters = Parameters.params()
                    .set("offset", 0)
                    .set("limit", Integer.MAX_VALUE);
        } else {
            parameters = PageCriteriaParameterBuilder.parameters(criteria);
        }
        return m_queryExecutor.query(query, parameters,
                new DiscoveryConfigRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Retrieve the number of discovery configurations.
     *
     * @return The number of discovery configurations.
     */
    public int getNumberDiscoveryConfigurations() {
        final String sql = this.getSQL("q_retrieveDiscoveryConfigCount");
        // Counts all stored discovery configurations using the named count query.
        return m_queryExecutor.queryForObject(sql, Parameters.noParams(), Integer.class);
    }

    /**
     * Returns the ID of a config whose address is in the set, taking the first row when several
     * match, or null when none does.
     */
    public ConfigID getConfigIDByAddress(final Set<String> addresses) {
        Objects.requireNonNull(addresses, "Addresses cannot be null or empty.");
        // An empty set would leave an empty IN-style list in the SQL, so it is rejected.
        if (addresses.size() == 0) {
            throw new IllegalArgumentException("Addresses cannot be null or empty.");
        }
        ConfigID configID = null;

        final StringBuilder bldr = new StringBuilder();
        // The addresses are built into a quoted, comma-separated list. For example {"a", "b'c"}
        // becomes 'a','b''c',. A null element becomes the text null through String.valueOf.
        for (String address : addresses) {
            // Single quotes are doubled so an address cannot end the SQL string literal.
            bldr.append("'").append(String.valueOf(address).replace("'", "''")).append("',");
        }
        // Drops the trailing comma, so the example above becomes 'a','b''c'. This needs at least
        // one address, which the check above guarantees.
        final String formatedAddresses = bldr.substring(0, bldr.length() - 1);
        // The quoted list replaces $addresses in the SQL text, so no parameters are bound.
        final String sql = this.getSQL("q_getConfigIDByAddress").replace("$addresses", formatedAddresses);
        final SqlRowSet rs = m_queryExecutor.queryForRowSet(sql, Parameters.noParams());
        if (rs.next()) {
            configID = new ConfigID(m_siloIDProvider.getID(), rs.getLong(1));
        }

        return configID;
    }

    /**
     * The named query returns a Boolean flag, which is unboxed here.
     */
    public boolean isVAssetDiscoveryEnabled() {
        final String sql = this.getSQL("q_isVAssetDiscoveryEnabled");
        return m_queryExecutor.queryForObject(sql, Parameters.noParams(), Boolean.class);
    }

    /**
     * Retrieve the discovery configuration.
     *
     * @param configID The config ID. Cannot be null.
     * @param decryptor The decryptor
     * @return The discovery configuration.
     */
    public DiscoveryConfig getDiscoveryConfig(final ConfigID configID, final DiscoveryConfigDecryptor decryptor) {
        // Same lookup as the single-argument form, but the caller's decryptor lets the mapper read
        // and decrypt the user password.
        final String sql = this.getSQL("q_retrieveDiscoveryConfigByID");
        final List<DiscoveryConfig> result = m_queryExecutor.query(sql, Parameters.params()
                        .set("configID", Contracts.nonNullValue(configID, "config ID")),
                new DiscoveryConfigRowMapper(m_siloIDProvider.getID(), decryptor));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Loads every config without a decryptor; getStatistics relies on this.
     */
    public Collection<DiscoveryConfig> getDiscoveryConfigs() {
        final String sql = this.getSQL("q_retrieveAllDiscoveryConfig");
        return m_queryExecutor.query(sql, Parameters.noParams(), new DiscoveryConfigRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Lists the sites linked to the config, each mapped by SiteIDRowMapper.
     */
    public List<SiteID> getSiteIDs(ConfigID configID) {
        String sql = this.getSQL("q_getSitesForConfigID");
        return m_queryExecutor.query(
                sql,
                Parameters
                        .params()
                        .set("configID", Contracts.nonNullValue(configID, "config ID")),
                new SiteIDRowMapper());
    }

    /**
     * Retrieves discovery configuration related statistics
     */
    public Map<String, Integer> getStatistics() {
        // Produces one 0/1 entry per tracked type, keyed by the type's toString, plus a
        // vAssetDiscoveryEnabled entry.
        final Collection<DiscoveryConfig> configs = getDiscoveryConfigs();
        final Map<String, Integer> statistics = new LinkedHashMap<>();
        final java.util.List<DiscoveryType> statisticsDiscoveryTypes = new ArrayList<>();
        statisticsDiscoveryTypes.add(DiscoveryType.ACTIVESYNC);
        statisticsDiscoveryTypes.add(DiscoveryType.DHCP_SERVICE);
        statisticsDiscoveryTypes.add(DiscoveryType.AWS);
        statisticsDiscoveryTypes.add(DiscoveryType.VSPHERE);

        // The starting count of tracked types is kept so the code can later tell whether any of
        // them was found.
        int discoveryConfigLength = statisticsDiscoveryTypes.size();

        // Each tracked type found in a config is recorded as 1 and removed from the list, so
        // duplicates are counted once. For example, configs of types AWS, AWS and VSPHERE give
        // AWS=1 and VSPHERE=1.
        for (final DiscoveryConfig config : configs) {
            final DiscoveryType type = config.getType();
            if (statisticsDiscoveryTypes.contains(type)) {
                statistics.put(type.toString(), 1);
                statisticsDiscoveryTypes.remove(type);
            }
        }

        // Any tracked type still in the list had no config and is recorded as 0. In the example,
        // ACTIVESYNC and DHCP_SERVICE become 0 and are added after the types that were found,
        // following the LinkedHashMap insertion order.
        for (final DiscoveryType type : statisticsDiscoveryTypes) {
            statistics.put(type.toString(), 0);
        }

        // The list shrinks only when a tracked type was found. In the example it goes from 4 to 2,
        // so the flag is 1. If no tracked type exists, the size stays 4 and the flag is 0.
        boolean vAssetDiscoveryEnabled = discoveryConfigLength != statisticsDiscoveryTypes.size();
        statistics.put("vAssetDiscoveryEnabled", vAssetDiscoveryEnabled ? 1 : 0);

        return statistics;
    }

    /**
     * Create a discovery configuration.
     *
     * @param discoveryConfig the discovery configuration to create. Cannot be null.
     * @param decryptor       The discovery configuration decryptor. Cannot be null.
     * @return The ID of the newly generated configuration. Never null.
     * @throws DiscoveryConfigRepositoryException Password encryption failure
     */
    public ConfigID createDiscoveryConfig(
            final DiscoveryConfig discoveryConfig, final DiscoveryConfigDecryptor decryptor)
            throws DiscoveryConfigRepositoryException {

        // Both arguments are required: the decryptor supplies the encryption certificate and the
        // config supplies every bound value.
        Objects.requireNonNull(discoveryConfig, "The discoveryConfig parameter cannot be null");
        Objects.requireNonNull(decryptor, "The decryptor parameter cannot be null");

        // Receives the database-generated key so the new config's ID can be returned.
        final GeneratedKeyHolder holder = new GeneratedKeyHolder();
        String securityBlob;
        String exchangeSecurityBlob = null;

        // Either credential may be null and then stored as a null blob. An encryption failure in
        // either one aborts the insert before any SQL runs.
        try {
            securityBlob = getSecurityBlob(decryptor, discoveryConfig.getCredentials());
            exchangeSecurityBlob = getSecurityBlob(decryptor, discoveryConfig.getExchangeCredentials());
        } catch (GeneralSecurityException e) {
            throw new DiscoveryConfigRepositoryException(e);
        }

        // Enum Discovery Source or Collection method if not null.
        final String discoverySource = Objects.isNull(discoveryConfig.getDiscoverySource()) ? null : discoveryConfig.getDiscoverySource().name();
        // The collection method is stored by its enum name, or as null when it is not set,
        // mirroring the source above.
        final String discoveryCollectionMethod = Objects.isNull(discoveryConfig.getDiscoveryCollectionMethod()) ? null : discoveryConfig.getDiscoveryCollectionMethod().name();

        m_queryExecutor.update(
                getSQL("q_createDiscoveryConfig"),
                Parameters
                        .params()
                        .set("scanEngineID", discoveryConfig.getEngineID())
                        .set("address", discoveryConfig.getAddress())
                        .set("name", discoveryConfig.getName())
                        .set("port", discoveryConfig.getPort())
                        .set("protocol", discoveryConfig.getProtocol().toString())
                        .set("provider", discoveryConfig.getType().toString())
                        .set("usePrivateIPAddress", discoveryConfig.isUsePrivateIPAddress())
                        .set("usePrivateIPAddressForEngine", discoveryConfig.isUsePrivateIPAddressForEngine())
                        .set("userName", discoveryConfig.getUserName())
                        .set("userPassword", securityBlob)
                        .set("exchangeHostName", discoveryConfig.getExchangeHostname())
                        .set("exchangeUserName", discoveryConfig.getExchangeUserName())
                        .set("exchangePassword", exchangeSecurityBlob)
                        .set("source", discoverySource)
                        .set("collectionMethod", discoveryCollectionMethod)
                        .set("awsArn", discoveryConfig.getAwsArn())
                        .set("awsSessionName", discoveryConfig.getAwsSessionName()),
                holder);
        // The generated cfg_id key must come back as an Integer for this cast; it is then combined
        // with the current silo into the returned ConfigID.
        return new ConfigID(m_siloIDProvider.getID(), ((Integer) holder.getKeys().get("cfg_id")).intValue());
    }

    /**
     * Returns this instance, as required by the DatabaseRepository base type.
     */
    @Override
    protected DiscoveryConfigRepository self() {
        return this;
    }

    /**
     * Encrypts the credentials for the single certificate held by the decryptor, in the
     * process-wide FIPS crypto mode, and returns the serialized blob.
     */
    private String getSecurityBlob(final DiscoveryConfigDecryptor decryptor,
                                   final UserCredentials userCredentials) throws GeneralSecurityException {
        // A null credential object gives a null blob, which is how an unset password or unset
        // exchange credentials are stored.
        if(userCredentials == null) {
            return null;
        }
        final Certificate[] certificates = new Certificate[]{decryptor.getCertificate()};
        return new EncryptedUserCredentials(userCredentials, certificates,
                FIPSMode.getCryptoMode()).toSecurityBlob();
    }

    /**
     * Returns the decryptor used by getDiscoveryConfig(SiteID), or null if none has been set.
     */
    public DiscoveryConfigDecryptor getDiscoveryConfigDecryptor() {
        return m_discoveryConfigDecryptor;
    }

    /**
     * Sets the decryptor later passed to the row mapper for site lookups.
     */
    public void setDiscoveryConfigDecryptor(DiscoveryConfigDecryptor discoveryConfigDecryptor) {
        this.m_discoveryConfigDecryptor = discoveryConfigDecryptor;
    }
}
