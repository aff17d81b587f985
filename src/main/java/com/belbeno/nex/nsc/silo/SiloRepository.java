package com.belbeno.nex.nsc.silo;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.tenant.SiloSummaryRowMapper;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads and writes the silos of the console in the administration database: their settings, tenant and
 * payment card details, and the database server and credentials of each.
 */
public class SiloRepository extends DatabaseRepository<SiloRepository>
{
	private static final RowMapper<Silo> SILO_MAPPER = (rs, row) -> new Silo(new SiloID(rs.getString("silo_id")),
			rs.getString("silo_name"), new SiloProfileID(rs.getString("siloprof_id")), rs.getString("silo_desc"),
			rs.getString("db_server_id"), rs.getInt("lic_max_assets"), rs.getInt("lic_max_users"), rs.getInt("lic_max_hosted_assets"));

	/** The query file of the silos, in the query directory of the data store. */
	private static final String QUERY_FILE = "silos.xml";

	private ILocaleProvider m_localeProvider;
	private SecretDecryptor m_secretDecryptor;

	@Override
	protected SiloRepository self()
	{
		return this;
	}

	public SiloRepository setLocaleProvider(ILocaleProvider localeProvider)
	{
		m_localeProvider = localeProvider;
		return this;
	}

	/**
	 * @param secretDecryptor Decrypts the protected database passwords of the silos.
	 */
	public SiloRepository setSecretDecryptor(SecretDecryptor secretDecryptor)
	{
		m_secretDecryptor = secretDecryptor;
		return this;
	}

	public boolean siloExists(SiloID siloID)
	{
		return Boolean.TRUE.equals(m_queryExecutor.getBoolean(getSQL("q_siloExists"), Parameters.params().set("siloID", siloID.getID())));
	}

	/**
	 * @return The silo, or {@code null}.
	 */
	public Silo getSilo(SiloID siloID)
	{
		List<Silo> silos = m_queryExecutor.query(getSQL("q_getSilo"), Parameters.params().set("siloID", siloID.getID()), SILO_MAPPER);
		return silos.isEmpty() ? null : silos.get(0);
	}

	public Collection<Silo> getSilos()
	{
		return m_queryExecutor.query(getSQL("q_getSilos"), Parameters.noParams(), SILO_MAPPER);
	}

	public List<SiloSummary> getSiloSummaries()
	{
		return m_queryExecutor.query(getSQL("q_getSiloSummaries"), Parameters.noParams(), new SiloSummaryRowMapper());
	}

	/**
	 * @return The summary of the silo, or {@code null}.
	 */
	public SiloSummary getSiloSummary(SiloID siloID)
	{
		List<SiloSummary> summaries = m_queryExecutor.query(getSQL("q_getSiloSummary"), Parameters.params().set("siloID", siloID.getID()),
				new SiloSummaryRowMapper());
		return summaries.isEmpty() ? null : summaries.get(0);
	}

	/**
	 * @return The IDs of the database servers that hold silos.
	 */
	public Collection<String> getDBServerIDs()
	{
		return m_queryExecutor.queryForList(getSQL("q_getDBServerIDs"), Parameters.noParams(), String.class);
	}

	/**
	 * @return The tenant details of the silo as XML, or {@code null}.
	 */
	public String getTenantInfoXML(SiloID siloID)
	{
		return m_queryExecutor.getString(getSQL("q_getSiloTenantInfo"), Parameters.params().set("siloID", siloID.getID()));
	}

	/**
	 * @return The payment card details of the silo as XML, or {@code null}.
	 */
	public String getPCIInfoXML(SiloID siloID)
	{
		return m_queryExecutor.getString(getSQL("q_getSiloPCIInfo"), Parameters.params().set("siloID", siloID.getID()));
	}

	/**
	 * Stores a new silo with the protected credentials of its database user.
	 *
	 * @param password The password of the silo's database user.
	 * @param securityBlob The credentials of the silo's database user, encrypted for the console.
	 * @throws SiloRepositoryException If the silo cannot be stored.
	 */
	public void createSilo(Silo silo, String tenantInfoXML, String pciInfoXML, String password, String securityBlob)
			throws SiloRepositoryException
	{
		try
		{
			m_queryExecutor.update(getSQL("q_insertSilo"), siloParameters(silo, tenantInfoXML, pciInfoXML)
					.set("dbUser", new SiloSchema(silo.getID()).getAdminUser()).set("securityBlob", securityBlob));
		}
		catch (RuntimeException e)
		{
			throw new SiloRepositoryException("The silo " + silo.getID() + " could not be stored.", e);
		}
	}

	public void updateSilo(Silo silo, String tenantInfoXML, String pciInfoXML)
	{
		m_queryExecutor.update(getSQL("q_updateSilo"), siloParameters(silo, tenantInfoXML, pciInfoXML));
	}

	public void removeSilo(SiloSchema siloSchema)
	{
		m_queryExecutor.update(getSQL("q_deleteSilo"), Parameters.params().set("siloID", siloSchema.getID()));
	}

	/**
	 * @return The configuration of the silo's database, with the credentials of its database user.
	 * @throws QueryParseException If the repository was given no queries and the silos' query file can't be
	 *         loaded.
	 */
	public DBConfig getDBConfig(SiloID siloID) throws QueryParseException
	{
		if (m_queries == null)
		{
			try
			{
				setQueries(DataStoreManager.loadNamedQueryFile(QUERY_FILE));
			}
			catch (DataStoreException e)
			{
				throw new QueryParseException(e);
			}
		}
		return m_queryExecutor.queryForObject(getSQL("q_getSiloDBConfig"), Parameters.params().set("siloID", siloID.getID()), (rs, row) -> {
			DBConfig config = new DBConfig(rs.getString("db_url"));
			config.setCredentials(rs.getString("db_user"), decrypt(rs.getString("db_password")));
			return config;
		});
	}

	private String decrypt(String protectedPassword)
	{
		try
		{
			return new String(m_secretDecryptor.unprotect(protectedPassword), StandardCharsets.UTF_16LE);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("The database password of a silo could not be decrypted.", e);
		}
	}

	private static Parameters siloParameters(Silo silo, String tenantInfoXML, String pciInfoXML)
	{
		return Parameters.params().set("siloID", silo.getID()).set("name", silo.getName()).set("profileID", silo.getProfileID())
				.set("description", silo.getDescription()).set("dbServerID", silo.getDatabaseID())
				.set("maxAssets", silo.getMaxAssets()).set("maxUsers", silo.getMaxUsers())
				.set("maxHostedAssets", silo.getMaxHostedAssets()).set("tenantInfo", tenantInfoXML).set("pciInfo", pciInfoXML);
	}
}
