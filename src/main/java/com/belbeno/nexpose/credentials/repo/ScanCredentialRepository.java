package com.belbeno.nexpose.credentials.repo;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.CredentialValue;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.AccountField;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.FieldProperty;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.IAccountResolver;
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;
import com.belbeno.nexpose.credentials.reporting.SharedCredentialSynopsis;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestrictionMarshaller;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.repositories.NamedSimpleQueryBuilder;
import com.belbeno.nexpose.repositories.SimpleSearchCriteria;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Stores scan credentials, their services and their site memberships. Credentials returned for a
 * site have their secret fields removed, and updateCredentialForSite restores stored secrets that
 * a site-specific update leaves out.
 */
@Repository
public class ScanCredentialRepository extends LegacyPreparedStatementDatabaseRepository {
  /**
   * Name of the token in q_getCredentialSites that receives the optional site filter.
   */
  protected static final String SEARCH_CRITERIA = "search";
  private AccountResolverFacade m_resolverFacade;
  private JSONAccountMarshaller m_accountMarshaller;
  private IRequestUserProvider m_userProvider;

  public void setAccountResolverFacade(AccountResolverFacade resolverFacade) {
    m_resolverFacade = resolverFacade;
  }

  public void setAccountMarshaller(JSONAccountMarshaller accountMarshaller) {
    m_accountMarshaller = accountMarshaller;
  }

  public void setUserProvider(IRequestUserProvider userProvider) {
    m_userProvider = userProvider;
  }

  /**
   * Returns the count of shared credentials.
   *
   * @return the number of shared credentials
   */
  public int getSharedCredentialsCount() {
    return m_queryExecutor.getInteger(getSQL("q_getSharedCredentialsCount"), Parameters.noParams());
  }

  /**
   * Updates the validation credential (and credential site association information)
   * associated with the specified site ID.
   *
   * @param newCredential The credential configuration
   * @param siteID        The ID associated with the credential. For a site-specific credential this
   *                      must map to a site ID included in the {@code newCredential} parameter.
   * @throws ScanCredentialRepositoryException when a database access issue occurs
   * @throws IllegalArgumentException          When the specified credential is null or the site ID
   *                                           does not map to a site ID included in the {@code newCredential} parameter.
   * @throws NoSuchCredentialException         when the specified credential does not exist.
   */
  public void updateCredentialForSite(Credential newCredential, SiteID siteID) throws ScanCredentialRepositoryException,
                                                                                     NoSuchCredentialException,
                                                                                     CredentialValidationException {
    if (newCredential == null)
      throw new IllegalArgumentException("The credential must not be null");

    CredentialID id = newCredential.getID();

    // The associations are cloned before they are cleared and rebuilt below.
    CredentialSiteAssociations newSites = (CredentialSiteAssociations) newCredential.getSites().clone();
    SiteID[] enabledSites = newSites.getEnabledSites();
    SiteID[] disabledSites = newSites.getDisabledSites();

    Credential existingCredential = this.getCredential(id);

    // Only a site-specific credential is checked against siteID and has its own fields rewritten.
    // For any other scope, only its membership in siteID changes.
    if (existingCredential.getScope() == CredentialScope.SITE_SPECIFIC) {
      if ((enabledSites.length + disabledSites.length) != 1)
        throw new IllegalArgumentException("A site credential must be assiged to one and only one site");
      if (!newSites.hasDisabledEntry(siteID) && !newSites.hasEnabledEntry(siteID)) {
        throw new IllegalArgumentException("The credential configuration is not assigned the requested site ID (" + siteID + ")");
      }

      // sanitizeSecretFields drops secret fields before credentials are handed out, so a caller
      // that sends one back would otherwise overwrite the stored secrets with nothing.
      // Synchronizing first copies each stored secret field that the new account lacks.
      updateCredential(synchronizeSecretFields(existingCredential, newCredential));
    }

    // Get our site associations
    boolean disabled = newSites.hasDisabledEntry(siteID);
    // The association is rebuilt to hold only siteID, in the state of siteID's own entry.
    newSites.clearAllAssociations();

    if (disabled) {
      newSites.disableSite(siteID);
    } else {
      newSites.enableSite(siteID);
    }

    // Delete any existing site membership for this site ID
    deleteSiteMembershipForSite(id, siteID);

    // Update site membership
    updateSiteMembership(id, newSites);
  }

  /**
   * Gets the scan credentials associated with the specified site, with secret fields removed.
   * Only credentials matching the requested site ID will be included in the response.
   *
   * @param siteID The site ID
   * @return A list of matching scan credentials.
   * @throws ScanCredentialRepositoryException When an error occurs accessing the database.
   */
  public List<Credential> getAllCredentialsForSite(SiteID siteID)
      throws ScanCredentialRepositoryException {
    // A null site ID fails here, before any query runs.
    Objects.requireNonNull(siteID, "The site ID must not be null");

    try {
      List<Credential> credentialList = getCredentials(siteID);
      List<Credential> sanitizedList = new ArrayList<>();

      for (Credential cred : credentialList) {
        // Every credential has its secret fields stripped before it is returned.
        sanitizedList.add(sanitizeSecretFields(cred));
      }
      return sanitizedList;

    } catch (ScanCredentialRepositoryException ex) {
      // The wrapped exception adds the site ID to the message.
      throw new ScanCredentialRepositoryException("Could not retrieve credentials for site ID " + siteID, ex);
    }
  }

  /**
   * Gets the scan credentials associated with the specified site, with secret fields removed.
   * Only credentials matching the requested site ID will be included in the response.
   *
   * @param siteID The site ID
   * @return A list of matching scan credentials and the accounts will not be decrypted.
   * @throws ScanCredentialRepositoryException When an error occurs accessing the database.
   */
  public List<Credential> getAllCredentialsForSiteWithoutDecryption(SiteID siteID)
      throws ScanCredentialRepositoryException {
    Objects.requireNonNull(siteID, "The site ID must not be null");

    try {
      List<Credential> credentialList = getCredentialsWithoutDecryption(siteID);
      List<Credential> sanitizedList = new ArrayList<Credential>();

      for (Credential cred : credentialList) {
        // Secret fields are stripped even though the accounts were not decrypted.
        sanitizedList.add(sanitizeSecretFields(cred));
      }

     return sanitizedList;

    } catch (ScanCredentialRepositoryException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credentials for site ID " + siteID, ex);
    }
  }


  /**
   * Deletes an existing site-specific credential configuration.
   *
   * @param id The ID of the credential to delete
   * @throws IllegalArgumentException          When {@code id} is null or the credential is not site-specific
   * @throws ScanCredentialRepositoryException When an error occurs when deleting the credential
   * @throws NoSuchCredentialException         When the credential does not exist
   */
  public void deleteSiteCredential(CredentialID id, SiteID siteID)
      throws NoSuchCredentialException, ScanCredentialRepositoryException {
    if (id == null)
      throw new IllegalArgumentException("The credential ID must not be null");

    Credential existingCredential = this.getCredential(id);

    // getCredential above already throws NoSuchCredentialException for an unknown ID. Only
    // site-specific credentials may be removed here.
    if (existingCredential.getScope() != CredentialScope.SITE_SPECIFIC)
      throw new IllegalArgumentException("Cannot delete a multi-site credential");

    this.deleteCredential(id);
  }

  /**
   * Creates a new credential.
   *
   * @param newCredential The configuration for the credential
   * @param siteID        The site ID
   * @return The ID assigned to the new credential
   * @throws IllegalArgumentException          When the credential is null, not of scope
   *                                           {@link CredentialScope#SITE_SPECIFIC} or not
   *                                           assigned to exactly one site
   * @throws CredentialValidationException     When a validation error occurs
   * @throws ScanCredentialRepositoryException When a database access error occurs
   */
  public CredentialID createSiteCredential(Credential newCredential, SiteID siteID)
      throws ScanCredentialRepositoryException, CredentialValidationException {
    if (newCredential == null)
      throw new IllegalArgumentException("The credentials must not be null");

    if (newCredential.getScope() != CredentialScope.SITE_SPECIFIC)
      throw new IllegalArgumentException("Only a site-specific credential is allowed");

    CredentialSiteAssociations sites = (CredentialSiteAssociations) newCredential.getSites().clone();
    SiteID[] enabledSites = sites.getEnabledSites();
    SiteID[] disabledSites = sites.getDisabledSites();

    // A site credential must name exactly one site, enabled or disabled. siteID then replaces that
    // site, and the enabled or disabled state is kept.
    if ((enabledSites.length + disabledSites.length) != 1)
      throw new IllegalArgumentException("A site credential must be assiged to one and only one site");

    boolean disabled = disabledSites.length == 1;
    sites.clearAllAssociations();

    if (disabled) {
      sites.disableSite(siteID);
    } else {
      sites.enableSite(siteID);
    }

    // The credential row and its services are written first, because the memberships need its
    // generated ID.
    CredentialID id = this.createCredential(newCredential);
    updateSiteMembership(id, sites);
    return id;
  }

  /**
   * Creates a new credential.
   *
   * @param newCredential The configuration for the credential
   * @return The ID assigned to the new credential
   * @throws CredentialValidationException     When a validation error occurs
   * @throws ScanCredentialRepositoryException When a database access error occurs
   */
  public CredentialID createCredential(Credential newCredential) throws ScanCredentialRepositoryException,
                                                                        CredentialValidationException {
    Parameters parameters = this.buildCreateParams(newCredential);

    // buildCreateParams does not set the scope, so each caller adds it.
    parameters.addValue("scope", newCredential.getScope().getCode());

    try {
      // Check to make sure all the service credentials can be fetched:
      Collection<Service<?>> services = newCredential.getServices();

      // Each service's credentials are converted and then discarded, so a conversion or validation
      // failure throws before any row is written.
      for (Service<?> service : services) {
        getServiceCredentials(service.getServiceCategory(), newCredential.getAccount());
      }

      KeyHolder keyHolder = new GeneratedKeyHolder();
      m_queryExecutor.update(getSQL("q_createCredentials"), parameters, keyHolder);
      // The new ID is read from the generated key column creds_id, which the key map must hold as
      // a Number.
      CredentialID id = new CredentialID(((Number) keyHolder.getKeys().get("creds_id")).intValue());

      Collection<Service<?>> newServices = newCredential.getServices();
      if (newServices != null) {
        this.createCredentialServices(id, newServices);
      }

      return id;
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not create credentials ", ex);
    }
  }

  /**
   * Creates a credential using the legacy conversion query.
   *
   * @param newCredential A user-specified credential configuration
   * @return The ID for the created credential
   * @throws ScanCredentialRepositoryException When an error occurs populating the record
   * @throws CredentialValidationException     When the service credentials contain invalid field values
   */
  public CredentialID convertPreSchemaVersion90Credential(Credential newCredential)
      throws ScanCredentialRepositoryException, CredentialValidationException {
    // This follows createCredential step for step but inserts through the conversion query.
    Parameters parameters = this.buildCreateParams(newCredential).set("scope", newCredential.getScope().getCode());

    try {
      // Check to make sure all the service credentials can be fetched:
      Collection<Service<?>> services = newCredential.getServices();

      for (Service<?> service : services) {
        getServiceCredentials(service.getServiceCategory(), newCredential.getAccount());
      }

      KeyHolder keyHolder = new GeneratedKeyHolder();
      m_queryExecutor.update(getSQL("q_convertPreSchemaVersion90Credentials"), parameters, keyHolder);
      CredentialID id = new CredentialID(((Number) keyHolder.getKeys().get("creds_id")).intValue());

      Collection<Service<?>> newServices = newCredential.getServices();
      if (newServices != null) {
        this.createCredentialServices(id, newServices);
      }

      return id;
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not create credentials ", ex);
    }
  }

  /**
   * Gets the credential associated with the specified ID.
   *
   * @param id The ID of the credential to retrieve
   * @return The credential associated with {@code id}
   * @throws IllegalArgumentException          When {@code id} is null
   * @throws ScanCredentialRepositoryException When an error occurs when retrieving the credential
   * @throws NoSuchCredentialException         When the credential does not exist
   */
  public Credential getCredential(CredentialID id) throws ScanCredentialRepositoryException, NoSuchCredentialException {
    if (id == null)
      throw new IllegalArgumentException("The credential ID must not be null");

    try {
      return m_queryExecutor.queryForObject(getSQL("q_getCredentials"), Parameters.params().set("credsID", id),
          new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade));
    } catch (EmptyResultDataAccessException ex) {
      throw new NoSuchCredentialException("No credential exists with id " + id, ex);
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credential services for credential ID " + id, ex);
    }
  }

  /**
   * Gets the credential associated with the specified ID.
   *
   * @param id The ID of the credential to retrieve
   * @return The credential associated with {@code id}, or {@code null} if none exists
   */
  public Credential getCredentialFromID(CredentialID id) {
    Credential credential;
    try {
      credential = m_queryExecutor.queryForObject(getSQL("q_getCredentials"), Parameters.params().set("credsID", id), new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade));
    } catch (EmptyResultDataAccessException ex) {
      // Unlike getCredential, a missing credential yields null. Other database errors propagate
      // unwrapped.
      credential = null;
    }
    return credential;
  }

  public List<Credential> getAllCredentials() {
    ScanCredentialRowMapper rowMapper = new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade);
    return m_queryExecutor.query(getSQL("q_getAllCredentials"), rowMapper);
  }

  /**
   * Updates the specified credential
   *
   * @param newCredential The updated credential
   * @throws ScanCredentialRepositoryException When a database access error occurs
   * @throws IllegalArgumentException          When the specified configuration is null
   */
  public void updateCredential(Credential newCredential) throws ScanCredentialRepositoryException,
                                                                NoSuchCredentialException, CredentialValidationException {
    if (newCredential == null)
      throw new IllegalArgumentException("The credentials must not be null");

    CredentialID id = newCredential.getID();

    try {
      // Check to make sure all the service credentials can be fetched:
      Collection<Service<?>> services = newCredential.getServices();
      for (Service<?> service : services) {
        // Every service is converted before the update, so invalid service credentials throw
        // before any row changes.
        getServiceCredentials(service.getServiceCategory(), newCredential.getAccount());
      }

      Parameters parameters = this.buildCreateParams(newCredential);
      parameters.set("scope", newCredential.getScope().getCode());

      int rowsAffected = m_queryExecutor.update(getSQL("q_updateCredentials"), parameters);

      // Exactly one row must match. Zero means the credential does not exist, and more is reported
      // as a repository error.
      switch (rowsAffected) {
        case 0:
          throw new NoSuchCredentialException("The credential with ID " + id + " does not exist.");
        case 1:
          break;
        default:
          throw new ScanCredentialRepositoryException("A request to delete credential with ID " + id
                                                      + " resulted in " + rowsAffected + " actual deletes");
      }

      // Services are replaced only after the credential row has been updated.
      updateCredentialServices(id, newCredential.getServices());
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not update credential " + id, ex);
    }
  }

  /**
   * Removes the specified credential from the database.
   *
   * @param id ID of the credential to remove
   * @throws ScanCredentialRepositoryException When a database access error occurs
   * @throws NoSuchCredentialException         When the credential does not exist
   */
  public void deleteCredential(CredentialID id) throws ScanCredentialRepositoryException,
                                                       NoSuchCredentialException {
    try {
      int rowsAffected = m_queryExecutor.update(getSQL("q_deleteCredentials"), Collections.singletonMap("credsID", id.getID()));

      // As in updateCredential, exactly one row must be removed.
      switch (rowsAffected) {
        case 0:
          throw new NoSuchCredentialException("The credential with ID " + id + " does not exist.");
        case 1:
          break;
        default:
          throw new ScanCredentialRepositoryException("A request to delete credential with ID " + id
                                                      + " resulted in " + rowsAffected + " actual deletes");
      }
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("An error occurred while attempting to delete credentials", ex);
    }
  }

  /**
   * Gets the collection of credentials assigned to the specified site ID.
   *
   * @param siteID The scan credential belonging to a specified site ID.
   * @return A list of credentials.
   * @throws ScanCredentialRepositoryException When a database access error occurs
   */
  public List<Credential> getCredentials(SiteID siteID) throws ScanCredentialRepositoryException {
    if (siteID == null)
      throw new IllegalArgumentException("The site ID must not be null");

    try {
      return m_queryExecutor.query(getSQL("q_getSiteCredentials"),
          Collections.singletonMap("siteID", siteID.getID()), new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade) {
        @Override
        CredentialSiteAssociations getCredentialSites(CredentialID id) throws ScanCredentialRepositoryException {
          return ScanCredentialRepository.this.getCredentialSites(id, new SimpleSearchCriteria("ssc.site_id",
              CriterionOperator.IS, siteID.getID()));
        }
      });
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credentials", ex);
    }
  }

  /**
   * Gets the collection of credentials assigned to the specified site ID.
   *
   * @param siteID The scan credential belonging to a specified site ID.
   * @return A list of credentials without any account field decrypted.
   * @throws ScanCredentialRepositoryException When a database access error occurs
   */
  public List<Credential> getCredentialsWithoutDecryption(SiteID siteID) throws ScanCredentialRepositoryException {
    if (siteID == null)
      throw new IllegalArgumentException("The site ID must not be null");

    try {
      return m_queryExecutor.query(getSQL("q_getSiteCredentials"),
          Collections.singletonMap("siteID", siteID.getID()), new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade) {
        @Override
        CredentialSiteAssociations getCredentialSites(CredentialID id) throws ScanCredentialRepositoryException {
          return ScanCredentialRepository.this.getCredentialSites(id, new SimpleSearchCriteria("ssc.site_id",
              CriterionOperator.IS, siteID.getID()));
        }

        // Rows are mapped without decrypting the account. The site lookup is narrowed the same way
        // as in getCredentials.
        @Override
        public Credential mapRow(ResultSet rs, int rowNum) throws SQLException {
          return mapRowWithoutDecryption(rs, rowNum);
        }

      });
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credentials", ex);
    }
  }

  /**
   * Gets the credential with the specified ID that is assigned to the specified site ID.
   *
   * @param siteID The ID of the site to retrieve credentials from
   * @return Credential for the specified ID.
   * @throws ScanCredentialRepositoryException When a database access error occurs or the credential
   *                                           is not associated with the site ID
   * @throws IllegalArgumentException          when the specified {@code siteID} is null
   */
  public Credential getCredential(SiteID siteID, CredentialID id) throws ScanCredentialRepositoryException {
    if (siteID == null)
      throw new IllegalArgumentException("The site ID must not be null");

    try {
      // There is no separate empty-result case here. A credential not associated with the site
      // surfaces as a ScanCredentialRepositoryException.
      return m_queryExecutor.queryForObject(
          getSQL("q_getSiteCredential"),
          Parameters.params().set("siteID", (TypeSafeIntegerID) siteID).set("credID", id),
          new ScanCredentialRowMapper(m_accountMarshaller, this, m_resolverFacade));
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credentials", ex);
    }
  }

  /**
   * Gets a minimal view of all shared credentials. This method is
   * used for UI operations requiring a list view and should not be used for
   * internal operations.
   *
   * @param pageCriteria The page criteria to apply. This parameter must not
   *                     be null
   * @return A synopsis of all credentials for the logged-on user
   * @throws ScanCredentialRepositoryException when an error occurs while retrieving credentials
   */
  public Page<SharedCredentialSynopsis> getSharedCredentialSynopsis(
      PageCriteria pageCriteria) throws ScanCredentialRepositoryException {
    if (pageCriteria == null)
      throw new IllegalArgumentException("The page criteria must not be null");

    Parameters parameters = Parameters.params().set("limit", pageCriteria.getRowsPerPage()).set("offset", pageCriteria.getStartIndex());

    try {
      Map<String, String> tokens = new HashMap<>(2);
      // The same sort token is expanded into both the count query and the page query. The count
      // query is also given the limit and offset parameters.
      tokens.put("sort", this.constructSortStatement(pageCriteria, null));
      String countSQL = StringUtils.expandVariables(getSQL("q_sharedCredentialSynopsis_count"),
          tokens);
      // The total is counted separately from the page, so Page.buildPage can report the full size
      // while holding one page of rows.
      int count = m_queryExecutor.getInteger(countSQL, parameters);

      String sql = StringUtils.expandVariables(
          getPaginatedSQL("q_sharedCredentialSynopsis", pageCriteria), tokens);
      List<SharedCredentialSynopsis> credentialSynopses = m_queryExecutor.query(sql,
          parameters, new RowMapper<SharedCredentialSynopsis>() {
        @Override
        public SharedCredentialSynopsis mapRow(ResultSet rs, int rowNum) throws SQLException {
          CredentialID id = new CredentialID(rs.getInt("credentialID"));
          String name = rs.getString("name");
          String domain = rs.getString("domain");
          if (rs.wasNull()) {
            domain = null;
          }
          String userName = rs.getString("username");
          if (rs.wasNull()) {
            userName = null;
          }
          String privUserName = rs.getString("privilegeelevationusername");
          if (rs.wasNull()) {
            privUserName = null;
          }
          Collection<ServiceCategory> services;
          try {
            services = ScanCredentialRepository.this.getCredentialServiceSynopsis(id);
          } catch (ScanCredentialRepositoryException e) {
            // mapRow may only throw SQLException, so the repository exception is wrapped here.
            throw new SQLException(e);
          }
          Date modified = new Date(rs.getTimestamp("lastModified").getTime());
          String scopeCode = rs.getString("scope");
          CredentialScope scope = CredentialScope.fromCode(scopeCode);
          int assignedSites = rs.getInt("assignedSites");
          // Only the first service category is shown, so every listed credential is expected to
          // have at least one service row. With none, next() throws NoSuchElementException.
          return new SharedCredentialSynopsis(id, name, scope, services.iterator().next(), assignedSites, domain, userName,
              privUserName, modified);
        }
      });

      return Page.buildPage(count, credentialSynopses, pageCriteria);
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve all site credentials for user ", ex);
    }
  }

  /**
   * Gets the site association for a given site and credential.
   *
   * @param siteID The ID of the site to retrieve
   * @param id     The ID of the credential to check site association for
   * @return The site association for {@code siteID}
   * @throws IllegalArgumentException          When {@code id} is null
   * @throws ScanCredentialRepositoryException When an error occurs while retrieving credential site associations
   */
  public CredentialSiteAssociations getCredentialSites(SiteID siteID, CredentialID id) throws ScanCredentialRepositoryException {
    // Narrows the associations to the one site. siteID must not be null, since it is dereferenced.
    return getCredentialSites(id, new SimpleSearchCriteria("ssc.site_id",
        CriterionOperator.IS, siteID.getID()));
  }

  public int getCredentialServiceCount(String serviceName) {
    return m_queryExecutor.getInteger(getSQL("q_getCredentialServiceCount"), Parameters.params().set("serviceName", serviceName));
  }

  /**
   * Builds a copy whose account keeps only non-secret fields. ID, restriction, services, scope and
   * sites are passed through. A field the resolver does not know fails the whole call.
   */
  private Credential sanitizeSecretFields(Credential oldCredential) throws ScanCredentialRepositoryException {
    IAccount oldAccount = oldCredential.getAccount();
    // A credential without an account has nothing to strip and is returned unchanged.
    if (oldAccount == null) {
      return oldCredential;
    }

    String accountType = oldCredential.getAccountType();

    Account newAccount = new Account(accountType);

    for (String field : oldAccount.getFieldNames()) {
      AccountField fieldValue;
      try {
        fieldValue = m_resolverFacade.getResolver(accountType).getAccountField(field);
      } catch (NoSuchResolverException | com.belbeno.nexpose.credentials.account.NoSuchFieldException e) {
        throw new ScanCredentialRepositoryException("Could not resolve account field: " + field, e);
      }
      if (fieldValue.hasProperty(FieldProperty.SECRET)) {
        continue;
      }
      newAccount.setFieldValue(fieldValue, oldAccount.getFieldValue(field));
    }

    return new Credential(oldCredential.getID(), oldCredential.getRestriction(), oldCredential.getServices(), oldCredential.getScope(),
        oldCredential.getName(), oldCredential.getDescription(), oldCredential.getAccountType(), newAccount, oldCredential.getSites());
  }

  CredentialSiteAssociations getCredentialSites(CredentialID id, SimpleSearchCriteria searchCriteria)
      throws ScanCredentialRepositoryException {
    if (id == null)
      throw new IllegalArgumentException("The credential ID must not be null");

    final CredentialSiteAssociations csa = new CredentialSiteAssociations();

    Map<String, Object> parameters = new HashMap<>();
    parameters.put("credsID", id.getID());

    // Defaults to an empty string to facilitate string substitution regardless of whether search criteria
    // is specified.
    String searchStatement = "";
    if (searchCriteria != null) {
      // toSQL receives the same map that is later passed to the query, so values it binds sit
      // beside credsID.
      NamedSimpleQueryBuilder queryHandler = new NamedSimpleQueryBuilder(
          searchCriteria);
      searchStatement = queryHandler.toSQL(parameters);
    }

    try {
      String sql = StringUtils.expandVariables(getSQL("q_getCredentialSites"),
          Collections.singletonMap(SEARCH_CRITERIA, searchStatement));
      m_queryExecutor.query(sql, parameters, new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet resultSet) throws SQLException {
          // Each row becomes an enabled or disabled entry according to its enabled column.
          SiteID siteID = new SiteID(resultSet.getInt("siteID"));
          boolean enabled = resultSet.getBoolean("enabled");

          if (enabled) {
            csa.enableSite(siteID);
          } else {
            csa.disableSite(siteID);
          }
        }
      });

      return csa;
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credential services for credential ID " + id, ex);
    }
  }

  private void createCredentialServices(CredentialID credsID, Collection<Service<?>> services)
      throws ScanCredentialRepositoryException {
    if (credsID == null)
      throw new IllegalArgumentException("The credential ID must not be null");
    if (services == null)
      throw new IllegalArgumentException("The services collection must not be null");

    // There is one batch entry per service, so an empty collection yields an empty batch.
    SqlParameterSource[] params = new SqlParameterSource[services.size()];
    int index = 0;
    for (Service<?> service : services) {
      Parameters parameters = Parameters.params().set("credsID", credsID).set(
          "serviceCategory", service.getServiceCategory().getTypeName());
      // A service without properties stores null rather than JSON text.
      parameters.addValue("properties",
          service.getProperties() == null ? null : JSONObject.fromObject(service.getProperties()).toString());
      params[index++] = parameters;
    }

    m_queryExecutor.batchUpdate(getSQL("q_createCredentialServices"), params);
  }

  List<Service<?>> getCredentialServices(CredentialID id, IAccount account)
      throws ScanCredentialRepositoryException {
    if (id == null)
      throw new IllegalArgumentException("The credential ID must not be null");

    try {
      return m_queryExecutor.query(getSQL("q_getCredentialServices"),
          Parameters.params().set("credsID", id), new RowMapper<Service<?>>() {
        @Override
        public Service<ICredentials> mapRow(ResultSet rs, int rowNum) throws SQLException {
          ServiceCategory category = ServiceCategory.fromName(rs.getString("serviceCategory"));

          try {
            Properties properties = (Properties) JSONObject.toBean(JSONObject.fromObject(rs.getString("properties")), Properties.class);
            // Each service's credentials are converted from the account and wrapped with the
            // marshaller's secret encryptor.
            return new Service<ICredentials>(category, properties, new EncryptedCredentials(
                ScanCredentialRepository.this.getServiceCredentials(category, account),
                ScanCredentialRepository.this.m_accountMarshaller.getSecretEncryptor()));
          } catch (ScanCredentialRepositoryException | GeneralSecurityException | CredentialValidationException e) {
            // mapRow may only throw SQLException, so the checked conversion, encryption and
            // validation exceptions are wrapped here.
            throw new SQLException(e);
          }
        }
      });
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credential services for credential ID " + id, ex);
    }
  }

  private void updateCredentialServices(CredentialID id, Collection<Service<?>> services) {
    if (id == null)
      throw new IllegalArgumentException("The credentials must not be null");

    // A null or empty collection leaves the existing service rows as they are. It never clears
    // them.
    if (services == null || services.isEmpty()) {
      return;
    }

    Parameters[] args = new Parameters[services.size()];

    int index = 0;
    for (Service<?> service : services) {
      Parameters params = Parameters.params().set("credsID", id.getID())
                              .set("serviceCategory", service.getServiceCategory().getTypeName())
                              .set("properties", JSONObject.fromObject(service.getProperties()).toString());
      args[index++] = params;
    }

    // Remove old entries and update new ones
    m_queryExecutor.update(getSQL("q_removeCredentialServices"), Collections.singletonMap("credsID", id.getID()));
    m_queryExecutor.batchUpdate(getSQL("q_createCredentialServices"), args);
  }

  private List<ServiceCategory> getCredentialServiceSynopsis(CredentialID id)
      throws ScanCredentialRepositoryException {
    if (id == null)
      throw new IllegalArgumentException("The credential ID must not be null");

    try {
      // Reads only the service categories. No account conversion or decryption happens here.
      return m_queryExecutor.query(getSQL("q_getCredentialServices"), Parameters.params().set("credsID", id), new RowMapper<ServiceCategory>() {
        @Override
        public ServiceCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
          ServiceCategory category = ServiceCategory.fromName(rs.getString("serviceCategory"));
          return category;
        }
      });
    } catch (DataAccessException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve credential services for credential ID " + id, ex);
    }
  }

  private Parameters buildCreateParams(Credential credential) throws ScanCredentialRepositoryException {
    String domain = null;
    String userName = null;
    String privilegeElevationType = null;
    String snmpV3AuthType = null;
    String snmpV3PrivType = null;
    String privilegeElevationUserName = null;

    // The credential's ID and account must not be null here, even when creating, since both are
    // dereferenced.
    Parameters parameters = Parameters.params().set("credsID", credential.getID().getID())
                                .set("name", credential.getName())
                                .set("desc", credential.getDescription());

    BooleanAndRestriction restrictions = credential.getRestriction();
    if (restrictions != null) {
      try {
        parameters.set("restrictions", ((IRestrictionMarshaller) restrictions.getType().getMarshaller()).marshall(restrictions));
      }
      catch (RestrictionMarshallingException e) {
        throw new ScanCredentialRepositoryException("Could not read credential restrictions", e);
      }
    } else {
      // With no restriction, the column is written as 0 instead of a marshalled value.
      parameters.set("restrictions", 0);
    }

    String accountType = credential.getAccount().getType();
    IAccountResolver resolver;
    try {
      resolver = m_resolverFacade.getResolver(accountType);
    }
    catch (NoSuchResolverException e) {
      throw new ScanCredentialRepositoryException(e);
    }

    Collection<CredentialValue> values;
    try {
      values = resolver.convertAccount(credential.getAccount());
    }
    catch (ConversionException e) {
      throw new ScanCredentialRepositoryException("Could not convert account", e);
    }

    User owner = m_userProvider.getUser();

    // Only these value types reach their own columns, and any other type is ignored. If a type
    // repeats, the last value is kept.
    for (CredentialValue value : values) {
      switch (value.getType()) {
        case DOMAIN:
          domain = value.getValue();
          break;
        case USERNAME:
          userName = value.getValue();
          break;
        case PRIVILEGEELEVATIONUSERNAME:
          privilegeElevationUserName = value.getValue();
          break;
        case PRIVILEGEELEVATIONTYPE:
          privilegeElevationType = value.getValue();
          break;
        case SNMPV3AUTHTYPE:
          snmpV3AuthType = value.getValue();
          break;
        case SNMPV3PRIVTYPE:
          snmpV3PrivType = value.getValue();
          break;
        default:
          break;
      }
    }
    parameters.set("domain", domain);
    parameters.set("username", userName);
    parameters.set("privilegeelevationusername", privilegeElevationUserName);
    parameters.set("privilegeelevationtype", privilegeElevationType);
    parameters.set("accountType", accountType);
    parameters.set("snmpv3authtype", snmpV3AuthType);
    parameters.set("snmpv3privtype", snmpV3PrivType);
    // Without a current user, the owner columns are bound as null.
    if (owner != null) {
      parameters.set("ownerUserName", owner.getUserName());
      parameters.set("ownerUserID", owner.getUserID());
    } else {
      parameters.set("ownerUserName", null, 0);
      parameters.set("ownerUserID", null, 0);
    }

    // lastModified is reset to the current time on every create and update.
    parameters.set("lastModified", new Date());

    try {
      // The account is stored through the marshaller using the resolver for its type.
      parameters.set("account", m_accountMarshaller.marshall(resolver, credential.getAccount()));
    } catch (MarshallingException ex) {
      throw new ScanCredentialRepositoryException("Could not marshall account for credential with ID " + credential.getID(), ex);
    }

    return parameters;
  }

  /**
   * Updates the site memberships associated with the specified site credentials.
   *
   * @param credID       The ID of the credential to update
   * @param newSiteState New site memberships assigned to the credential
   * @throws ScanCredentialRepositoryException When an error occurs while accessing the database.
   */
  public void updateSiteMembership(CredentialID credID, CredentialSiteAssociations newSiteState)
      throws ScanCredentialRepositoryException {
    if (newSiteState == null) {
      // No site associations exist. This is a no-op
      return;
    }

    SiteID[] enabledSites = newSiteState.getEnabledSites();
    SiteID[] disabledSites = newSiteState.getDisabledSites();
    Parameters parameters[] = new Parameters[enabledSites.length + disabledSites.length];

    if (parameters.length == 0) {
      // No site memberships to write
      return;
    }

    // Enabled entries are written before disabled ones, and each row carries its own enabled flag.
    int index = 0;
    for (SiteID siteID : enabledSites) {
      parameters[index++] = Parameters.params().set("credsID", credID).set("siteID", (TypeSafeIntegerID) siteID).set("enabled", Boolean.TRUE);
    }
    for (SiteID siteID : disabledSites) {
      parameters[index++] = Parameters.params().set("credsID", credID).set("siteID", (TypeSafeIntegerID) siteID).set("enabled", Boolean.FALSE);
    }

    m_queryExecutor.batchUpdate(getSQL("q_updateSiteMembership"), parameters);
  }

  /**
   * Deletes an existing site associated with the specified credential ID.
   *
   * @param credID The credential ID
   */
  public void deleteSiteMembership(CredentialID credID) {
    // Removes the credential's memberships for every site.
    m_queryExecutor.update(getSQL("q_deleteSiteMembership"), Parameters.params().set("credsID", credID));
  }

  /**
   * Deletes an existing site associated with the specified credential ID
   * and site ID.
   *
   * @param credID The credential ID
   * @param siteID The site ID
   */
  public void deleteSiteMembershipForSite(CredentialID credID, SiteID siteID) {
    // Removes only the membership for this credential and site.
    m_queryExecutor.update(getSQL("q_deleteSiteMembershipForSite"),
        Parameters.params().set("credsID", credID).set("siteID", (TypeSafeIntegerID) siteID));
  }

  private ICredentials getServiceCredentials(ServiceCategory serviceCategory, IAccount credentials)
      throws ScanCredentialRepositoryException, CredentialValidationException {
    if (serviceCategory == null)
      throw new IllegalArgumentException("The service category must not be null");
    if (credentials == null)
      throw new IllegalArgumentException("The account must not be null");

    try {
      // The account is first converted to credential values by its resolver, then into the
      // category's own credential form. CredentialValidationException passes through unwrapped.
      return serviceCategory.getConverter().convert(m_resolverFacade.convertAccount(credentials));
    } catch (ConversionException | NoSuchResolverException ex) {
      throw new ScanCredentialRepositoryException("Could not retrieve service credentials", ex);
    }
  }

  /**
   * Looks for any secret fields in the updatee that do not exist in synchronizing. If a match is not found,
   * the updatee value is copied over to synchronizing.
   *
   * @param updatee       - The credential used as a reference point for any missing fields in synchronizing
   * @param synchronizing - The credential that may require the value from updatee
   * @return A copy of the synchronizing credential with any missing secret fields added from updatee
   * @throws ScanCredentialRepositoryException - Will be thrown if an account field cannot be resolved
   */
  private Credential synchronizeSecretFields(Credential updatee, Credential synchronizing)
      throws ScanCredentialRepositoryException {

    if (updatee == null) {
      throw new IllegalArgumentException("The updatee credential must not be null");
    }
    if (synchronizing == null) {
      throw new IllegalArgumentException("The synchornizing credential must not be null");
    }

    IAccount oldAccount = updatee.getAccount();

    // A stored credential without an account has nothing to restore, so the new one is returned as
    // it is.
    if (oldAccount == null) {
      return synchronizing;
    }

    String accountType = synchronizing.getAccountType();
    Account newAccount;

    // A null new account starts empty, so every secret field of the stored account is copied over.
    if (synchronizing.getAccount() == null) {
      newAccount = new Account(accountType); // Create new account to avoid null references
    } else {
      newAccount = new Account(synchronizing.getAccount());
    }

    // Fields the new account already has win, even when their values differ. Only secret fields it
    // lacks are taken from the stored account. For example, stored {username, password} and new
    // {username} give the new username with the stored password.
    for (String field : oldAccount.getFieldNames()) {
      AccountField accountField;
      try {
        // The resolver is chosen by the new credential's account type but asked about field names
        // from the stored account. A field that type does not know fails the whole call.
        accountField = m_resolverFacade.getResolver(accountType).getAccountField(field);
      } catch (com.belbeno.nexpose.credentials.account.NoSuchFieldException | NoSuchResolverException e) {
        throw new ScanCredentialRepositoryException("Could not resolve account field: " + field, e);
      }
      if (accountField.hasProperty(FieldProperty.SECRET) && !newAccount.hasField(field)) {
        newAccount.setFieldValue(field, oldAccount.getFieldValue(field));
      }
    }

    return new Credential(synchronizing.getID(), synchronizing.getRestriction(), synchronizing.getServices(), synchronizing.getScope(),
        synchronizing.getName(), synchronizing.getDescription(), synchronizing.getAccountType(), newAccount, synchronizing.getSites());
  }
}
