/*
 * Turns one discovery configuration row into a DiscoveryConfig through DiscoveryConfigBuilder,
 * attaching the silo ID given at construction to the config ID. When a decryptor is supplied, the
 * stored user password is read and handed to the builder with it. Without one, the password is
 * left null. The rest of the row is mapped the same way in both cases.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * The discovery configuration row mapper.
 *
 */
public class DiscoveryConfigRowMapper extends BaseRowMapper<DiscoveryConfig> {

    /**
     * Null when the single-argument constructor is used; that disables reading the user password.
     */
    private final DiscoveryConfigDecryptor m_decryptor;
    private final SiloID m_siloID;

    public DiscoveryConfigRowMapper(final SiloID siloID) {
        Objects.requireNonNull(siloID, "The silo ID parameter cannot be null");
        this.m_siloID = siloID;
        m_decryptor = null;
    }

    /**
     * The decryptor may be null here as well, which has the same effect as the single-argument
     * constructor.
     */
    public DiscoveryConfigRowMapper(final SiloID siloID, final DiscoveryConfigDecryptor decryptor) {
        Objects.requireNonNull(siloID, "The silo ID parameter cannot be null");
        this.m_siloID = siloID;
        m_decryptor = decryptor;
    }

    @Override
    protected DiscoveryConfig processRow(final ResultSet rs) throws SQLException {
        // The provider, protocol and any present source or collection-method values must match
        // enum constant names exactly, or valueOf throws IllegalArgumentException.
        final DiscoveryType discoveryType = DiscoveryType.valueOf(rs.getString("provider"));
        final String discoveryMethodName = rs.getString("collection_method");
        final String discoverySourceName = rs.getString("source");
        // The single addr_id column feeds the address, region and path alike.
        final String dataCenter = rs.getString("addr_id");
        // The user_password column is read only when a decryptor exists, while exchange_password
        // below is always read and passed to the builder.
        final String userPassword = Objects.isNull(m_decryptor) ? null : rs.getString("user_password");
        // The builder receives the same decryptor, possibly null, along with the raw column
        // values.
        final DiscoveryConfigBuilder discoveryConfigBuilder = DiscoveryConfigBuilder.newInstance(m_decryptor);
        discoveryConfigBuilder.setConfigID(
                new ConfigID(
                        m_siloID,
                        rs.getLong("cfg_id")))
                .setEngineID(
                        new EngineID(
                                MultiTenancyScope.getMultiTenancyScope(rs.getString("seng_scope_cd")),
                                rs.getInt("seng_id")))
                .setAddress(dataCenter)
                .setRegion(dataCenter)
                .setPath(dataCenter)
                .setName(rs.getString("name"))
                .setPort(rs.getInt("port"))
                .setProtocol(Enum.valueOf(DiscoveryProtocol.class, rs.getString("protocol")))
                .setType(discoveryType)
                .setUsePrivateIPAddress(rs.getBoolean("use_private_ip_address"))
                .setUsePrivateIPAddressForEngine(rs.getBoolean("use_private_ip_address_for_engine"))
                .setExchangeHostname(rs.getString("exchange_hostname"))
                .setAwsArn(rs.getString("aws_arn"))
                .setAwsSessionName(rs.getString("aws_session_name"))
                .setCredentials(rs.getString("user_name"), userPassword)
                .setExchangeCredentials(rs.getString("exchange_user_name"), rs.getString("exchange_password"))
                .setDiscoveryCollectionMethod(Objects.isNull(discoveryMethodName) ?
                    null : Enum.valueOf(DiscoveryCollectionMethod.class, discoveryMethodName))
                .setDiscoverySource(Objects.isNull(discoverySourceName) ? null :
                    Enum.valueOf(DiscoverySource.class, discoverySourceName));
        // The config is built only after every column has been applied.
        return discoveryConfigBuilder.create();
    }
}
