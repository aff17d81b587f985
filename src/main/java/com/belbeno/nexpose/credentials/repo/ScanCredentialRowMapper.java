/*
 * Builds a Credential from one database row. The account column is unmarshalled as JSON through
 * the resolver for the row's accountType, then services and site associations are fetched from the
 * repository and the restrictions column is parsed. mapRow decrypts every secret account field,
 * while mapRowWithoutDecryption lets the marshaller decrypt only what it requires, such as the PEM
 * key. Both paths share getCredential, which needs the account first because services are looked
 * up with it. Every checked failure is rethrown as SQLException, the only checked exception the
 * row callback may throw.
 */
package com.belbeno.nexpose.credentials.repo;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestrictionMarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import net.sf.json.JSONException;
import org.springframework.jdbc.core.RowMapper;

/**
 * This class is used by other classes within the scan credential repository 
 * implementation to map a single row from a query string to a Credential object 
 *
 */
class ScanCredentialRowMapper implements RowMapper<Credential>
{
	private final ScanCredentialRepository m_repo;
	private final AccountResolverFacade m_resolverFacade;
	private final JSONAccountMarshaller m_accountMarshaller;

	/**
	 * All three collaborators are required at construction; the mapping methods rely on them
	 * without checking again.
	 */
	public ScanCredentialRowMapper(final JSONAccountMarshaller accountMarshaller, final ScanCredentialRepository repo, final AccountResolverFacade resolverFacade)
	{
		if (accountMarshaller == null) throw new IllegalArgumentException("The account marshaller must not be null");
		if (repo == null) throw new IllegalArgumentException("The scan credential repository must not be null");
		if (resolverFacade == null) throw new IllegalArgumentException("The resolver facade must not be null");
		m_accountMarshaller = accountMarshaller;
		m_repo = repo;
		m_resolverFacade = resolverFacade;
	}

	@Override
	public Credential mapRow(ResultSet rs, int position) throws SQLException
	{
		final CredentialID credentialID = new CredentialID(rs.getInt("credentialID"));
		final String accountType = rs.getString("accountType");
		// The account is read before anything else because getCredential passes it to the service
		// lookup.
		final IAccount account = getAccount(rs, accountType);
		return getCredential(rs, credentialID, accountType, account);
	}
	
	public Credential mapRowWithoutDecryption(ResultSet rs, int position) throws SQLException {
		final CredentialID credentialID = new CredentialID(rs.getInt("credentialID"));
		final String accountType = rs.getString("accountType");
		final IAccount account = getAccountWithoutDecryption(rs, accountType);
		return getCredential(rs, credentialID, accountType, account);
	}
	
	/**
	 * Called once for each mapped row from getCredential; null is passed unchanged as the
	 * repository's second argument.
	 */
	CredentialSiteAssociations getCredentialSites(CredentialID credentialID) throws ScanCredentialRepositoryException 
	{	
		return m_repo.getCredentialSites(credentialID, null);
	}
	
	private Credential getCredential(ResultSet rs, CredentialID credentialID, String accountType, IAccount account) 
			throws SQLException {
		List services;
		try {
			services = m_repo.getCredentialServices(credentialID, account);
		} catch (ScanCredentialRepositoryException e) {
			throw new SQLException(e);
		}
		final CredentialScope scope = CredentialScope.fromCode(rs.getString("scope"));
		CredentialID id = credentialID;
		final String name = rs.getString("name");
		// wasNull refers to the column read most recently, so this check must come straight after
		// the desc read.
		String description = rs.getString("desc");
		if (rs.wasNull())
			description = null;
		final String restrictionsJson = rs.getString("restrictions");
		BooleanAndRestriction restrictions;
		// A NULL restrictions column gives a null restriction, which differs from unparseable
		// text.
		if (rs.wasNull()) {
			restrictions = null;
		} else {
			try {
				restrictions = new BooleanAndRestrictionMarshaller().unmarshall(restrictionsJson);
			} catch (RestrictionMarshallingException | JSONException e) {
				// Unreadable restrictions fall back to an empty restriction
				restrictions = new BooleanAndRestriction();
			}
		}
		try {
			// Site associations are fetched last, after all columns have been read; a repository
			// failure here, like one in the service lookup above, surfaces as SQLException.
			return new Credential(id, restrictions, services, scope, name, description, accountType, account, getCredentialSites(credentialID) );
		} catch (ScanCredentialRepositoryException e) {
			throw new SQLException(e);
		}
	}
	
	private IAccount getAccount(ResultSet rs, final String accountType) throws SQLException
	{
		try
		{
			// A missing resolver for the account type and a JSON or decryption failure both become
			// SQLException; the raw account column goes straight to the marshaller.
			return m_accountMarshaller.unmarshall(m_resolverFacade.getResolver(accountType), rs.getString("account"));
		}
		catch (MarshallingException | NoSuchResolverException e)
		{
			throw new SQLException(e);
		}
	}
	
	private IAccount getAccountWithoutDecryption(ResultSet rs, final String accountType) throws SQLException
	{
		try
		{
			// Same as getAccount, but the marshaller leaves secret fields encrypted except those
			// it must decrypt.
			return m_accountMarshaller.unmarshallWithoutDecryption(m_resolverFacade.getResolver(accountType), rs.getString("account"));
		}
		catch (MarshallingException | NoSuchResolverException e)
		{
			throw new SQLException(e);
		}
	}
}
