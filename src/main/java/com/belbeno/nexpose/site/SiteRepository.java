package com.belbeno.nexpose.site;

import com.google.common.base.Strings;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.asset.IAssetCollectionRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaRepository;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.dao.AssetIDRowMapper;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.group.dao.AssetGroupIDRowMapper;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.scan.dao.ScanConfigIDRowMapper;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.dao.SiteIDRowMapper;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nex.system.repo.rowmapper.StatisticRowMapper;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.user.User;
import com.belbeno.nex.system.user.dao.UserRowMapper;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IScanAlertFilter;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigRepository;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.credentials.account.DecryptionMode;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepository;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepositoryException;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.discovery.DynamicSiteStatistics;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanRowMapper;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.SiteConfig.ChangeType;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoRepository;
import com.belbeno.nexpose.webapp.WebAppAuthInfoRepositoryException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.SortedList;
import com.belbeno.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.quartz.SchedulerException;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.lang.Collections.isNullOrEmpty;
import static com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder.parameters;
import static com.belbeno.spring.jdbc.query.Variables.vars;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.noParams;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;
import static com.belbeno.util.NumberUtils.isPositive;
import static java.util.Collections.singleton;

/**
 * Reads and writes sites and the data attached to them: targets, exclusions, alerts, organization,
 * users, credentials, web configs, tags, scan configs and history. Statements are loaded by name
 * through getSQL. Methods that bind userID limit their results to what the current user can
 * access.
 */
public class SiteRepository extends LegacyPreparedStatementDatabaseRepository implements IAssetCollectionRepository<SiteID> {
  /**
   * The user privilege repository.
   */
  private UserPrivilegeRepository m_userPrivilegeRepository;

  /**
   * The OEM config provider.
   */
  private IOEMConfigProvider m_oemConfigProvider;

  private DiscoveryConfigRepository m_discoveryConfigRepository;

  private SiteDeleteTask m_siteDeleteTask;

  private ExecutorService m_taskExecutor;

  private ScanRepository m_scanRepository;

  private ScanConfigRepository m_scanConfigRepository;

  private SearchCriteriaRepository m_searchCriteriaRepository;

  private TagRepository m_tagRepository;

  private ScanCredentialRepository m_scanCredentialRepository;

  private WebAppAuthInfoRepository m_webAppAuthInfoRepository;

  private AssetGroupRepository m_assetGroupRepository;

  private SchedulerService m_schedulerService;

  /**
   * The OEM provider and the privilege repository are rejected when null. The other collaborators
   * are stored as given.
   */
  public void setOemConfigProvider(IOEMConfigProvider oemConfigProvider) {
    this.m_oemConfigProvider = nonNullValue(oemConfigProvider, "The OEM config parameter cannot be null.");
  }

  public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository) {
    m_userPrivilegeRepository = nonNullValue(userPrivilegeRepository, "The user privilege repository parameter cannot be null");
  }

  public void setScanRepository(ScanRepository scanRepository) {
    this.m_scanRepository = scanRepository;
  }

  public void setSiteDeleteTask(SiteDeleteTask task) {
    this.m_siteDeleteTask = task;
  }

  public void setTaskExecutor(ExecutorService executor) {
    this.m_taskExecutor = executor;
  }

  public void setScanConfigRepository(ScanConfigRepository scanConfigRepository) {
    this.m_scanConfigRepository = scanConfigRepository;
  }

  public void setScanCredentialRepository(ScanCredentialRepository scanCredentialRepository) {
    this.m_scanCredentialRepository = scanCredentialRepository;
  }

  public void setTagRepository(TagRepository tagRepository) {
    this.m_tagRepository = tagRepository;
  }

  public void setWebAppAuthInfoRepository(WebAppAuthInfoRepository webAppAuthInfoRepository) {
    this.m_webAppAuthInfoRepository = webAppAuthInfoRepository;
  }

  public void setSearchCriteriaRepository(SearchCriteriaRepository searchCriteriaRepository) {
    this.m_searchCriteriaRepository = searchCriteriaRepository;
  }

  public void setDiscoveryConfigRepository(DiscoveryConfigRepository discoveryConfigRepository) {
    this.m_discoveryConfigRepository = discoveryConfigRepository;
  }

  public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
    this.m_assetGroupRepository = assetGroupRepository;
  }

  /**
   * Set the scheduler service.
   *
   * @param schedulerService the scheduler service.
   */
  public void setSchedulerService(SchedulerService schedulerService) {
    this.m_schedulerService = schedulerService;
  }

  /**
   * List the id of sites that are inconsistent with the site synopsis table.
   *
   * @return A collection of Siteid - scanid pairs that are inconsistent in the synopsis table.
   */
  public List<Pair<SiteID, ScanID>> getSiteSynopsisConsistencyResults() {
    SqlRowSet set = m_queryExecutor.queryForRowSet(getSQL("q_siteSynopsisConsistencyCheck"), Parameters.noParams());
    List<Pair<SiteID, ScanID>> results = new ArrayList<>();
    while (set.next()) {
      SiteID siteID = new SiteID(set.getInt("site_id"));
      long scanIDValue = set.getLong("scan_id");
      // getLong returns 0 for a SQL NULL. wasNull separates a site with no scan, which is reported
      // with a null ScanID.
      ScanID scanID = set.wasNull() ? null : new ScanID(scanIDValue);

      results.add(new Pair<>(siteID, scanID));
    }

    return results;
  }

  /**
   * Return a count of dynamic discovery sites.
   *
   * @return the count of dynamic sites.
   */
  public int getDynamicSiteCount() {
    return (int) m_queryExecutor.queryForObject(getSQL("q_retriveDynamicSiteCount"), Parameters.noParams(), Integer.class);
  }

  /**
   * Retrieves summary data about all Dynamic sites.
   *
   * @param criteria the page criteria
   * @return the list of dynamic sites.
   */
  public Collection<DynamicSiteStatistics> getDynamicSiteAssetsStatisticsByCriteria(DiscoveryAssetPageCriteria criteria) {
    Collection<DynamicSiteStatistics> statisticsList = new ArrayList<>();

    Parameters parameters = PageCriteriaParameterBuilder.parameters(criteria);
    String sql = getSQL("q_retrieveDynamicSiteStatisticsByCriteria");
    // The $(order) placeholder is replaced textually with the sort built from the criteria.
    sql = sql.replace("$(order)", constructSortStatement(criteria, null));

    SqlRowSet statementResultSet = m_queryExecutor.queryForRowSet(sql, parameters);
    while (statementResultSet.next()) {
      DynamicSiteStatistics statistics = new DynamicSiteStatistics();
      // Columns are read by position: 1 scanned count, 2 discovered assets, 3 site name, 4 site
      // ID, 5 discovery connection name. The query's select list must keep this order.
      statistics.setDiscoveredAssets(statementResultSet.getLong(2));
      statistics.setSiteName(statementResultSet.getString(3));
      statistics.setSiteID(new SiteID(statementResultSet.getInt(4)));
      statistics.setScannedCount(statementResultSet.getLong(1));
      statistics.setDiscoveryConnectionName(statementResultSet.getString(5));
      statisticsList.add(statistics);
    }

    return statisticsList;
  }

  /**
   * Insert a site in to the site synopsis table.
   *
   * @param siteID the site id
   */
  public void insertSynopsis(SiteID siteID) {
    m_queryExecutor.update(getSQL("q_createSiteSynopsis"), params().set("siteID", siteID));
  }

  /**
   * Updates all sites in the set of site id't
   *
   * @param siteIDs a set of site.
   */
  public int updateSynopsis(Set<SiteID> siteIDs) {
    // A null or empty set skips the update and reports 0 rows.
    if (siteIDs != null && !siteIDs.isEmpty()) {
      return m_queryExecutor.update(getSQL("q_updateSiteSynopsis", vars().set("siteIDs", siteIDs)), noParams());
    }
    return 0;
  }

  /**
   * Updates the daily site membership history for the specified date.
   */
  public void updateDailyAssetCollectionMembership(Date date) {
    // Delta rows for the date are created before the baseline rows for that date are deleted and
    // reinserted. The same date parameter feeds all three statements.
    Parameters params = params().set("date", nonNullValue(date, "date"));
    m_queryExecutor.update(getSQL("q_createMembershipDeltasForDate"), params);

    m_queryExecutor.update(getSQL("q_deleteBaselineMembershipHistory"), params);

    m_queryExecutor.update(getSQL("q_insertBaselineMembershipHistory"), params);
  }

  /**
   * Backfills historical site membership for the given date. This method does not perform a date check.
   *
   * @param date the date in UTC Time.
   */
  public void backFillSiteMembership(Date date) {
    Parameters params = params().set("date", nonNullValue(date, "date"));

    // Nothing here checks whether the date was already processed, so the caller decides which
    // dates to backfill.
    m_queryExecutor.update(getSQL("q_updateBackFillDeletedAssets"), params);
    m_queryExecutor.update(getSQL("q_createBackfillNewAssets"), params);
    m_queryExecutor.update(getSQL("q_deleteBaselineMembershipHistory"), params);
    m_queryExecutor.update(getSQL("q_insertBaselineMembershipHistory"), params);
  }

  /**
   * Returns the sites that contain an asset.
   *
   * @param assetID Asset id
   * @return The sites of the asset.
   */
  public List<Site> getSite(AssetID assetID) {

    Parameters parameters = params().set("assetID", nonNullValue(assetID, "asset identifier")).set("userID", m_userIDProvider);
    return m_queryExecutor.query(getSQL("q_sitesForAssetID"), parameters, new SiteRowMapper());
  }

  /**
   * Returns all Sites that contain the specified asset
   *
   * @param id                   Asset id
   * @param checkSitePrivilege   whether to check the site privilege
   * @return The site list for the asset. List can be empty.
   */
  public List<Site> getAllAssetSites(AssetID id, boolean checkSitePrivilege) {

    Parameters parameters = params()
      .set("assetID", id)
      .set("userID", m_userIDProvider)
      .set("checkSitePrivilege", checkSitePrivilege);

    return m_queryExecutor.query(getSQL("q_allSitesUsingAssetID"), parameters, new SiteRowMapper());
  }

  /**
   * Given a Collection of asset identifiers, return the primary site id for each asset in the collection
   *
   * @param assetIDs a collection of asset identifiers
   * @return A list of asset and primary site pairs
   */
  public List<Pair<AssetID, SiteID>> getPrimarySiteIDs(Set<AssetID> assetIDs) {
    // A null or empty set returns a new, modifiable empty list without querying.
    if (assetIDs != null && !assetIDs.isEmpty()) {
      return m_queryExecutor.query(
        getSQL("q_getPrimarySiteIDs", vars().set("assetIDs", assetIDs)),
        params().set("userID", m_userIDProvider),
        new RowMapper<Pair<AssetID, SiteID>>() {
          @Override
          public Pair<AssetID, SiteID> mapRow(ResultSet rs, int rowNum) throws SQLException {
            return new Pair<>(new AssetID(rs.getLong("asset_id")), new SiteID(rs.getInt("site_id")));
          }
        }
      );
    }

    return new ArrayList<>();
  }

  /**
   * Get the asset groups that are included in or excluded from the scan targets of a site.
   *
   * @param siteID   the site identifier.
   * @param included whether to return the included or the excluded asset groups.
   * @return The asset group identifiers.
   */
  public List<AssetGroupID> getSiteAssetGroupIDs(SiteID siteID, boolean included) {
    return m_queryExecutor.query(
      getSQL("q_getSiteAssetGroupsAsTargets"),
      params()
        .set("siteId", siteID)
        .set("included", included),
      new AssetGroupIDRowMapper()
    );
  }

  /**
   * Returns any sites that have the assets in their assetCollection.
   *
   * @param assetIDs a collection of asset identifiers
   * @return a collection of site identifiers.
   */
  public Set<SiteID> getSiteIDs(Set<AssetID> assetIDs) {
    // The asset IDs are expanded into the SQL text. An empty set skips the query and returns the
    // immutable empty set.
    if (assetIDs != null && !assetIDs.isEmpty()) {
      Parameters parameters = params().set("userID", m_userIDProvider.getID());
      String sql = getSQL("q_siteIDsForAssetIDs", vars().set("assetIDs", assetIDs));
      return m_queryExecutor.query(sql, parameters, new SiteIDRowMapper().extractSet());
    }
    return Collections.emptySet();
  }

  /**
   * Returns the first agent site found, or null when there is none.
   */
  public SiteID getAgentSiteID() {
    // The first row wins, and no row gives null.
    List<SiteID> siteIDs = m_queryExecutor.query(getSQL("q_getAgentSiteID"), new SiteIDRowMapper());
    return siteIDs.isEmpty() ? null : siteIDs.get(0);
  }

  /**
   * Getting the site scans for site.
   *
   * @param siteID The site id
   * @param criteria   Page request
   * @return the site scans for a given siteID.
   */
  public Page<BaseScan> getCompletedScans(SiteID siteID, PageCriteria criteria) {
    // A null site gives an empty page without querying.
    if (siteID == null) {
      return Page.emptyPage(criteria);
    }

    ScanRowMapper rowMapper = new ScanRowMapper();

    List<BaseScan> scans = m_queryExecutor.query(
      getSQL("q_completedScansForSiteID", criteria, rowMapper),
      parameters(criteria).set("siteID", siteID),
      rowMapper
    );

    // The row mapper records the total row count while it maps, so the count is read only after
    // the query has run.
    return new Page<>(rowMapper.getTotalPaginationCount(), scans, criteria);
  }

  /**
   * Retrieves all Scan information for a specified site, using paging.
   *
   * @param siteID the site id
   * @param criteria   the page criteria
   * @return the site scans for a given siteID.
   */
  public Page<BaseScan> getScansForSiteID(SiteID siteID, PageCriteria criteria) {
    if (siteID == null) {
      return Page.emptyPage(criteria);
    }

    ScanRowMapper rowMapper = new ScanRowMapper();

    List<BaseScan> scans = m_queryExecutor.query(
      getSQL("q_getScansForSiteID", criteria, rowMapper),
      parameters(criteria).set("siteID", siteID),
      rowMapper
    );

    return new Page<>(rowMapper.getTotalPaginationCount(), scans, criteria);
  }

  /**
   * @param siteID The site id
   * @return the scanning configurations configured for a given siteID.
   */
  public List<ScanConfigID> getEnabledScanConfigs(SiteID siteID) {
    if (siteID == null) {
      throw new IllegalArgumentException("The site ID parameter cannot be null");
    }
    return m_queryExecutor.query(getSQL("q_scanConfigsForSiteID"),
      params().set("siteID", siteID),
      new ScanConfigIDRowMapper(m_siloIDProvider.getID()));
  }

  /**
   * retrieves the users associated with a site
   *
   * @param siteID the site to retrieve users
   * @return User
   */
  public List<User> getUsers(SiteID siteID) {
    return m_queryExecutor.query(getSQL("q_usersForSite"),
      params().set("siteID", nonNullValue(siteID, "site ID")),
      new UserRowMapper(m_siloIDProvider.getID()));
  }

  /**
   * retrieves the users explicitly associated with a site
   *
   * @param siteID the site to retrieve users
   * @return User
   */
  public List<User> getExplicitSiteMembers(SiteID siteID) {
    return m_queryExecutor.query(getSQL("q_getExplicitSiteMembers"),
      params().set("siteID", nonNullValue(siteID, "site ID")),
      new UserRowMapper(m_siloIDProvider.getID()));
  }

  /**
   * Gets a page of sites ordered by risk score
   *
   * @param pageable object containing specification of the page
   * @return paged list of sites
   */
  public Pair<Integer, Collection<Site>> getSites(Pageable pageable) {
    SiteRowMapper mapper = new SiteRowMapper();

    // Sorting is fixed to risk score descending. searchAll with a null name covers every
    // accessible site.
    String sql = getSQL("q_synopsisSitesSearch").replace("$(sort)", "ORDER BY riskscore DESC");

    Collection<Site> results = m_queryExecutor.query(sql,
      params()
        .set("userID", m_userIDProvider.getID())
        .set("searchAll", true)
        .set("siteName", (Object) null)
        .set(pageable),
      mapper);

    return new Pair<>(mapper.getTotalPaginationCount(), results);
  }

  /**
   * Returns a collection of sites paged and sorted based on the criteria args
   *
   * @param criteria the criteria
   * @return a pair of total paginated count & collection of sites
   */
  public Pair<Integer, Collection<Site>> getSites(PageCriteria criteria) {
    SiteRowMapper mapper = new SiteRowMapper();

    Map<String, String> var = new HashMap<>(2);
    var.put("sort", constructSortStatement(criteria, null));
    // The sort clause is expanded into the paginated SQL before the query runs. Limit and offset
    // come from the criteria.
    String sql = StringUtils.expandVariables(getPaginatedSQL("q_synopsisSitesSearch", criteria), var);

    Collection<Site> results = m_queryExecutor.query(sql,
      params()
        .set("userID", m_userIDProvider)
        .set("searchAll", true)
        .set("siteName", (Object) null)
        .set("limit", criteria.getRowsPerPage())
        .set("offset", criteria.getStartIndex()),
      mapper);

    return new Pair<>(mapper.getTotalPaginationCount(), results);
  }

  /**
   * Get a count of sites where the assigned engine for each site is of the type specified in the
   * given engine type.
   *
   * @param engineType Engine type to match agains assigned engine.
   * @return the number of matching sites.
   */
  public int getSiteCount(ScanEngineType engineType) {
    return m_queryExecutor.getInteger(
      getSQL("q_getCountOfSitesWhereAssignedEngineHasSpecifiedEngineType"),
      params().set("engineType", nonNullValue(engineType, "engine type").getTypeCode())
    );
  }

  /**
   * @return A collection of site summary information for all accessible sites
   */
  public Collection<Site> getSites() {
    return (Collection<Site>) m_queryExecutor.query(
      getSQL("q_sitesForUserID"),
      params().set("userID", m_userIDProvider),
      new SiteRowMapper()
    );
  }

  /**
   * @return All accessible sites excluding agent based sites
   */
  public Collection<Site> getNonAgentSites() {
    return (Collection<Site>) m_queryExecutor.query(
      getSQL("q_nonAgentSitesForUserID"),
      params().set("userID", m_userIDProvider),
      new SiteRowMapper()
    );
  }

  /**
   * Returns a paged list of all sites within the silo.
   *
   * @param pageable parameters of the page to fetch
   * @return the paged list of sites within the silo.
   */
  public org.springframework.data.domain.Page<Site> getAllSites(Pageable pageable) {

    SiteRowMapper mapper = new SiteRowMapper();

    Parameters params = params()
      .set(pageable)
      .set("userID", m_userIDProvider)
      .set("searchAll", true)
      .set("siteName", (Object) null);

    return m_queryExecutor.queryForPage(getSQL("q_synopsisSitesSearch", pageable, mapper), params, pageable, mapper);
  }

  /**
   * @return A collection of simple site definitions for all sites
   */
  public Collection<Site> getAllSimpleSiteDefinitions() {
    return (Collection<Site>) m_queryExecutor.query(getSQL("q_allSimpleSiteDefinitions"), new SiteRowMapper());
  }

  /**
   * Return the site count for the given user.
   *
   * @return the site count if the user has permission for it.
   */
  public int getSiteCountByUser() {
    return m_queryExecutor.getInteger(getSQL("q_getSiteSummaryCountByUser"), params().set("userID", m_userIDProvider));
  }

  /**
   * Return the asset count of a given site, provided that the user has access to them.
   *
   * @param siteID the site whose accessible assets are counted.
   * @return The asset count.
   */
  public int getSiteAssetCountByUser(SiteID siteID) {
    return m_queryExecutor.getInteger(
      getSQL("q_getSiteAssetCountByUser"),
      params().set("userID", m_userIDProvider).set("siteID", nonNullValue(siteID, "site identifier"))
    );
  }

  /**
   * getSites -- retrieves sites given a list of site ids.
   *
   * @param siteIDs - list of siteids that is to be searched upon.
   * @return the corresponding list of sites.
   */
  public Collection<Site> getSites(Collection<SiteID> siteIDs) {
    // bind parameters.
    List<Integer> ids = new ArrayList<>(siteIDs.size());
    // A null collection throws NullPointerException.
    for (SiteID siteID : siteIDs) {
      ids.add(siteID.getID());
    }

    return (Collection<Site>) m_queryExecutor.query(
      getSQL("q_getSitesBySiteIDs"),
      params()
        .set("userID", m_userIDProvider)
        .setCollection("siteIDs", ids),
      new SiteRowMapper()
    );
  }

  /**
   * Returns the configuration of the scan's site, with its included targets reduced to the scan
   * targets that have not been scanned yet.
   *
   * @param scanID - The scan id
   * @return the unscanned address ranges of a site.
   * @throws SiteRepositoryException an exception happening when the execution of query failed.
   */
  public SiteConfig getUnscannedSiteConfig(ScanID scanID) throws SiteRepositoryException {
    Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

    // Retrieve the associate site configuration.
    SiteID siteID = getSiteID(scanID);
    // A scan with no site yields a null site ID, which getSiteConfig rejects with
    // NullPointerException.
    SiteConfig siteConfig = getSiteConfig(siteID);

    // Clear includes
    siteConfig.clearIncludeScanTargets();

    // Add the targets of the scan.
    for (String host : m_scanRepository.getScanHostTargets(scanID)) {
      try {
        siteConfig.includeNamedHost(new DNSName(host));
      } catch (InvalidAddressException e) {
        throw new SiteRepositoryException(e);
      }
    }

    // An IP target with no end address is added as a one-address range.
    for (Pair<IPAddress, IPAddress> ipRange : m_scanRepository.getScanIPTargets(scanID)) {
      siteConfig.includeAddressRange(
        ipRange.getA(),
        ipRange.getB() == null ? ipRange.getA() : ipRange.getB()
      );
    }

    // Remove any devices that have been scanned.
    for (String host : m_scanRepository.getScannedHosts(scanID)) {
      // The scan's targets are added first and the scanned hosts and addresses removed afterwards.
      // Reversing the order would leave scanned targets in the result.
      try {
        siteConfig.removeIncludedHost(new DNSName(host));
      } catch (InvalidAddressException e) {
        throw new SiteRepositoryException(e);
      }
    }

    for (IPAddress ip : m_scanRepository.getScannedIPs(scanID)) {
      siteConfig.removeIncludedAddress(ip);
    }

    return siteConfig;
  }

  /**
   * Updates the information of a site.
   *
   * @param newSiteConfig the new site information
   * @param oldSiteConfig the old site information
   * @param tagIDs        collects the identifiers of the tags touched by the update
   * @throws SiteRepositoryException a problem occurs during the update process
   * @throws SchedulerException      if the scheduler cannot update a schedule.
   */
  public void updateSite(SiteConfig newSiteConfig, SiteConfig oldSiteConfig, Set<TagID> tagIDs) throws SiteRepositoryException, SchedulerException {
    Objects.requireNonNull(newSiteConfig, "The site configuration cannot be null");
    Objects.requireNonNull(oldSiteConfig, "The oldSiteConfig cannot be null");

    SiteID siteID = newSiteConfig.getSiteID();

    // Keep the identifier of the existing scan config.
    newSiteConfig.getScanConfig().setID(oldSiteConfig.getScanConfig().getID());

    // These flags ensure the site row, device and scan config writes happen once each, even when
    // several change types lead to the same write.
    boolean changedSiteRow = false;
    boolean changedScanConfig = false;
    boolean changedDevices = false;

    List<ChangeType> foundChanges = newSiteConfig.getChangeTypes(oldSiteConfig);
    // Dynamic sites always rewrite their targets, even when the config reports no device change.
    if (newSiteConfig.isDynamic() && !foundChanges.contains(ChangeType.CHANGED_DEVICES)) {
      foundChanges.add(ChangeType.CHANGED_DEVICES);
    }

    for (ChangeType changeType : foundChanges) {
      switch (changeType) {
        case CHANGED_NAME:
        case CHANGED_DESC:
        case CHANGED_RISKFACTOR:
        case CHANGED_AUTO_ENGINE_SELECTION:
          if (!changedSiteRow) {
            m_queryExecutor.update(getSQL("q_updateSitesTable"),
              params()
                .set("siteID", siteID)
                .set("siteName", newSiteConfig.getName())
                .set("siteTag", newSiteConfig.getDescription())
                .set("autoEngineSelectionEnabled", newSiteConfig.isAutoEngineSelectionEnabled())
                .set("riskFactor", newSiteConfig.getRiskFactor())
            );
            changedSiteRow = true;
          }
          break;
        case CHANGED_SITE_ORG:
          updateSiteOrganization(siteID, newSiteConfig.getSiteOrganization());
          break;
        case CHANGED_ALERTS:
          updateSiteAlert(newSiteConfig, oldSiteConfig, true);
          updateSiteAlert(newSiteConfig, oldSiteConfig, false);
          break;
        case CHANGED_DEVICES:
          if (!changedDevices) {
            // All four target and exclusion sets are cleared before the new ones are inserted, so
            // anything dropped from the config disappears.
            this.removeAllIPRangeTargetsFromSite(siteID);
            this.removeAllHostTargetsFromSite(siteID);
            this.removeAllIPRangeExclusionsFromSite(siteID);
            this.removeAllHostExclusionsFromSite(siteID);

            // re-add sites targets and exclusions.
            addSiteIPs(newSiteConfig);
            addSiteHosts(newSiteConfig);

            changedDevices = true;
          }
          break;
        case CHANGED_SCANTEMPLATE:
        case CHANGED_SCANENGINE:
          if (changedScanConfig == false) {
            m_scanConfigRepository.updateScanConfig(newSiteConfig.getScanConfig());
            changedScanConfig = true;
          }
          break;
        case CHANGED_SCHEDULE:
          try {
            m_schedulerService.updateSiteScanSchedules(newSiteConfig, oldSiteConfig);
          } catch (SchedulerException ex) {
            throw new SiteRepositoryException(ex.getUnderlyingException().getMessage());
          }
          break;
        case CHANGED_USER:
          updateSiteUsers(newSiteConfig, oldSiteConfig);
          break;
        case CHANGED_SEARCH_CRITERIA:
          updateSiteSearchCriteria(newSiteConfig, newSiteConfig.getSearchCriteria());
          break;
        case CHANGED_SELECTED_DISCOVERY_CONFIG:
          m_queryExecutor.update(getSQL("q_updateSiteDiscCfgs"),
            params()
              .set("siteID", siteID)
              .set("cfgID", newSiteConfig.getDiscoveryConfig().getConfigID().getID())
          );
          break;
        case CHANGED_ASSET_GROUPS:
          // The old asset group targets are removed before the new ones are added.
          addAssetGroups(newSiteConfig, true);
          // blackouts are updated as well
        case CHANGED_BLACKOUT:
          try {
            m_schedulerService.updateSiteBlackouts(newSiteConfig, oldSiteConfig);
          } catch (SchedulerException ex) {
            throw new SiteRepositoryException(ex.getUnderlyingException().getMessage());
          }
          break;
        default:
          // nothing to be done
          break;
      }
    }

    // Credentials, web configs and tags are synchronized on every update, whatever change types
    // were found. Their checked exceptions are wrapped in SiteRepositoryException.
    try {
      synchronizeCredentials(siteID, oldSiteConfig, newSiteConfig);
      synchronizeWebConfigs(siteID, oldSiteConfig, newSiteConfig);
      synchronizeTags(siteID, oldSiteConfig, newSiteConfig, tagIDs);
    } catch (TagException | WebAppAuthInfoRepositoryException | ScanCredentialRepositoryException | NoSuchCredentialException | CredentialValidationException e) {
      throw new SiteRepositoryException(e);
    }

    // Search terms are rebuilt last so they index the values just written.
    this.indexTerms(siteID);
  }

  /**
   * Creates a site
   *
   * @param siteConfig information for the new site
   * @param tagIDs     collects the identifiers of the tags touched by the creation
   * @return the id of the newly created site.
   * @throws SiteRepositoryException a problem occurs during the creation process
   */
  public SiteID createSite(SiteConfig siteConfig, Set<TagID> tagIDs) throws SiteRepositoryException {
    Objects.requireNonNull(siteConfig, "The site parameter cannot be null");

    // create the search criteria, if any
    SearchCriteria siteCriteria = siteConfig.getSearchCriteria();
    SearchCriteriaID searchCriteriaID = null;
    // The criteria row is created first because the site row stores its ID. Empty criteria create
    // no row and leave the ID null.
    if (siteCriteria != null && !siteCriteria.getCriteria().isEmpty()) {
      searchCriteriaID = m_searchCriteriaRepository.createSearchCriteria(siteCriteria);
    }

    // create the site
    KeyHolder keyHolder = new GeneratedKeyHolder();
    m_queryExecutor.update(
      getSQL("q_createSite"),
      params()
        .set("siteName", siteConfig.getName())
        .set("siteTag", siteConfig.getDescription())
        .set("riskFactor", siteConfig.getRiskFactor())
        .set("type", siteConfig.isDynamic() ? Site.SiteType.DYNAMIC.name().toLowerCase() : Site.SiteType.STATIC.name().toLowerCase())
        .set("autoEngineSelectionEnabled", siteConfig.isAutoEngineSelectionEnabled())
        .set("searchCriteriaID", searchCriteriaID),
      keyHolder
    );

    Map<String, Object> keyMap = keyHolder.getKeys();
    // The generated key is read as an Integer. The ID is put back on the config because the
    // helpers below read it from there.
    SiteID siteID = new SiteID(((Integer) keyMap.get("site_id")));
    siteConfig.setSiteID(siteID);

    // Every site gets its synopsis row immediately after its own row.
    insertSynopsis(siteID);

    if (!siteConfig.getSiteOrganization().isEmpty()) {
      SiteOrganization org = siteConfig.getSiteOrganization();

      m_queryExecutor.update(getSQL("q_newSiteOrganization"),
        params()
          .set("siteID", siteID)
          .set("name", org.getName())
          .set("url", org.getURL())
          .set("contact", org.getContact())
          .set("jobTitle", org.getJobTitle())
          .set("email", org.getEmail())
          .set("phone", org.getPhone())
          .set("address", org.getAddress())
          .set("city", org.getCity())
          .set("state", org.getState())
          .set("country", org.getCountry())
          .set("zipCode", org.getZipCode())
      );
    }

    Iterator<IAlertSettings> alertSettings = siteConfig.getAlertSettings();
    while (alertSettings.hasNext()) {
      // Enabled alerts are stored with flag E, disabled ones with D.
      newSiteAlerter((Integer) siteID.getID(), alertSettings.next(), true);
    }

    alertSettings = siteConfig.getDisabledAlertSettings();
    while (alertSettings.hasNext()) {
      newSiteAlerter((Integer) siteID.getID(), alertSettings.next(), false);
    }

    // Add includes/excludes to new site.
    addSiteIPs(siteConfig);
    addSiteHosts(siteConfig);

    addAssetGroups(siteConfig, false);

    DiscoveryConfig discoveryConfig = siteConfig.getDiscoveryConfig();
    if (discoveryConfig != null) {
      m_queryExecutor.update(getSQL("q_insertSiteDiscCfgs"),
        params()
          .set("siteID", siteID)
          .set("cfgID", siteConfig.getDiscoveryConfig().getConfigID())
      );
    }

    // Create scan configuration
    ScanConfig scanConfig = siteConfig.getScanConfig();

    ScanConfigID scanConfigID = m_scanConfigRepository.createScanConfig(scanConfig);

    m_queryExecutor.update(getSQL("q_createSiteScanCfg"),
      params()
        .set("siteID", siteID)
        .set("cfgID", scanConfigID.getConfigID())
    );

    // Create the site scan schedules and blackouts
    try {
      // Scheduler failures are rethrown as SiteRepositoryException.
      m_schedulerService.createSiteScanSchedules(siteConfig);
      m_schedulerService.createSiteBlackouts(siteConfig);
    } catch (SchedulerException ex) {
      throw new SiteRepositoryException(ex);
    }

    // With no old config, every listed user is granted access to the new site.
    updateSiteUsers(siteConfig, null);

    try {
      synchronizeCredentials(siteID, null, siteConfig);
      synchronizeWebConfigs(siteID, null, siteConfig);
      synchronizeTags(siteID, null, siteConfig, tagIDs);
    } catch (Exception e) {
      // Any failure during synchronization, including runtime exceptions, is rethrown as
      // SiteRepositoryException.
      throw new SiteRepositoryException(e);
    }

    indexTerms(siteID);

    return siteID;
  }

  public SiteConfig getSiteConfigWithoutCredentialDecryption(SiteID siteID) throws SiteRepositoryException {
    return getSiteConfig(siteID, DecryptionMode.DECRYPTION_DISABLED);
  }

  /**
   * Get the complete configuration for a site -- site, search criteria, scan, etc..
   *
   * @param siteID the site to get.
   * @return a site config.
   * @throws SiteRepositoryException exception happens at query.
   */
  public SiteConfig getSiteConfig(SiteID siteID) throws SiteRepositoryException {
    return getSiteConfig(siteID, DecryptionMode.DECRYPTION_ENABLED);
  }

  /**
   * For a found site, this loads its scan configs, targets, exclusions, organization, alerts,
   * discovery config, users, web configs, credentials, tags and asset group targets. The
   * decryption mode controls only how credentials are read.
   */
  public SiteConfig getSiteConfig(SiteID siteID, DecryptionMode decryptionMode) throws SiteRepositoryException {

    Objects.requireNonNull(siteID, "The siteID parameter cannot be null");

    // If no site row is found, the config is null and none of the follow-up queries run.
    SiteConfig resultConfig = m_queryExecutor.query(
      getSQL("q_siteDetails"),
      params().set("siteID", siteID
      ), new SiteConfigRowMapper(m_siloIDProvider.getID()).nullableObject());

    // We only try to continue getting data if we found something.
    if (resultConfig != null) {

      // search criteria, if it exists.
      if (resultConfig.isDynamic()) {
        resultConfig.setSearchCriteria(m_searchCriteriaRepository.getSearchCriteria(resultConfig.getSiteID()));
      }

      // scning configurations.
      List<Integer> ids = m_queryExecutor.queryForList(
        getSQL("q_scanConfigsForSiteID"),
        params().set("siteID", siteID),
        Integer.class
      );
      for (Integer id : ids) {
        ScanConfig config = m_scanConfigRepository.getScanConfig(id.intValue());
        resultConfig.addScanConfig(config);
      }

      // retrieves all the site-based target IP addresses.
      Pair<ScanTargets, ScanTargets> scanTargets = getSiteIPs(siteID);

      for (AddressRange newRange : scanTargets.getA().addressRanges()) {
        resultConfig.includeAddressRange(newRange);
      }

      for (AddressRange newRange : scanTargets.getB().addressRanges()) {
        resultConfig.excludeAddressRange(newRange);
      }

      // Retrieve all the site-based target domain name.
      Pair<ScanTargets, ScanTargets> hostTargets = getSiteHosts(siteID);

      for (DNSName hostname : hostTargets.getA().namedHosts()) {
        resultConfig.includeNamedHost(hostname);
      }

      for (DNSName hostname : hostTargets.getB().namedHosts()) {
        resultConfig.excludeNamedHost(hostname);
      }

      SiteOrganization orgInfo = getSiteOrganization(siteID);
      resultConfig.setSiteOrganization(orgInfo);

      Pair<List<IAlertSettings>, List<IAlertSettings>> alertSettings = getSiteAlertSettings(siteID);

      for (IAlertSettings alertSetting : alertSettings.getA()) {
        resultConfig.addAlertSettings(alertSetting);
      }

      for (IAlertSettings alertSetting : alertSettings.getB()) {
        resultConfig.addDisabledAlertSettings(alertSetting);
      }

      resultConfig.setDiscoveryConfig(m_discoveryConfigRepository.getDiscoveryConfig(siteID));

      List<Integer> userList = new ArrayList<>();
      for (User user : getSiteUsersWithOutAllSites(siteID)) {
        userList.add(user.getID().getID());
      }
      resultConfig.setUsers(userList);

      try {
        for (WebAppAuthInfo webAppInfo : m_webAppAuthInfoRepository.getWebAppConfigs(siteID)) {
          resultConfig.addWebConfig(webAppInfo);
        }

        for (Credential scanCrednetial : decryptionMode.getAllCredentialsForSite(m_scanCredentialRepository, siteID)) {
          resultConfig.addAdminCreds(scanCrednetial);
        }

        // A single page of Integer.MAX_VALUE rows loads every accessible tag in one call.
        List<Tag> tags = (List<Tag>) (List) m_tagRepository.getTagsByAccessibleSiteAndTypes(m_userIDProvider.getID(), siteID, new ArrayList<>(), new PageCriteria(Integer.MAX_VALUE, 0L).toPageable()).getContent();
        for (Tag tag : tags) {
          resultConfig.addTag(tag);
        }
      } catch (WebAppAuthInfoRepositoryException | ScanCredentialRepositoryException e) {
        throw new SiteRepositoryException(e);
      }

      Pair<List<IdentifiableAssetGroup>, List<IdentifiableAssetGroup>> assetGroups = m_assetGroupRepository.getSiteAssetGroupTargets(resultConfig.getSiteID());
      // The asset group lookup may return null, or a pair with null lists. Each is skipped.
      if (assetGroups != null) {
        if (assetGroups.getA() != null) {
          for (IdentifiableAssetGroup assetGroup : assetGroups.getA()) {
            resultConfig.getIncludedScanTargets().addAssetGroupID(assetGroup.getID());
          }
        }
        if (assetGroups.getB() != null) {
          for (IdentifiableAssetGroup assetGroup : assetGroups.getB()) {
            resultConfig.getExcludedScanTargets().addAssetGroupID(assetGroup.getID());
          }
        }
      }
    }

    return resultConfig;
  }

  /**
   * It will retrieve the site config from repository with its included and excluded asset groups, loading the scan
   * configs with the provided scan template id.
   *
   * @param siteID site id for the site config to retrieve
   * @param scanTemplateID scan template id that is used during the scan
   * @return site config information
   * @throws SiteRepositoryException a problem occurs while loading the site config
   */
  public SiteConfig getSiteConfigWithTemplate(SiteID siteID, ScanTemplateID scanTemplateID) throws SiteRepositoryException {
    Objects.requireNonNull(siteID, "The siteID parameter cannot be null");

    SiteConfig resultConfig = m_queryExecutor.query(
      getSQL("q_siteDetails"),
      params().set("siteID", siteID),
      new SiteConfigRowMapper(m_siloIDProvider.getID()).nullableObject()
    );

    // We only try to continue getting data if we found something.
    if (resultConfig != null) {
      // Scan configs are loaded with the given template, and the rest is filled as in
      // getSiteConfig. Credentials here are always read through getAllCredentialsForSite.
      populateSiteConfig(
        resultConfig,
        m_queryExecutor.queryForList(getSQL("q_scanConfigsForSiteID"), params().set("siteID", siteID), Integer.class).stream()
          .map(scanConfigID -> m_scanConfigRepository.getScanConfigWithTemplate(scanConfigID, scanTemplateID)).collect(Collectors.toList()),
        getSiteAssetGroupIDs(siteID, true),
        getSiteAssetGroupIDs(siteID, false)
      );
    }

    return resultConfig;
  }

  /**
   * Used to fill the user list of a site config. Rows are mapped within the current silo.
   */
  public List<User> getSiteUsersWithOutAllSites(SiteID siteID) throws SiteRepositoryException {
    return m_queryExecutor.query(getSQL("q_getSiteUsersWithoutAllScopeAndSiteID"),
      params().set("siteID", nonNullValue(siteID, "site ID")),
      new UserRowMapper(m_siloIDProvider.getID())
    );
  }

  /**
   * @param id the siteid to retrieve.
   * @return a single site row from the db, with no site summary information.
   */
  public Site getSite(SiteID id) {

    Site resultSite = m_queryExecutor.query(
      getSQL("q_siteDetails"),
      params().set("siteID", nonNullValue(id, "site ID")),
      new SiteRowMapper().nullableObject()
    );

    // We only try to continue getting data if we found something.
    if (resultSite != null) {

      // search criteria, if it exists.
      if (resultSite.isDynamic()) {
        // Search criteria and discovery config are loaded only for dynamic sites.
        resultSite.setSearchCriteria(m_searchCriteriaRepository.getSearchCriteria(resultSite.getID()));
      }

      // scning configurations.
      List<Integer> ids = m_queryExecutor.queryForList(
        getSQL("q_scanConfigsForSiteID"),
        params().set("siteID", id),
        Integer.class
      );
      for (Integer scanConfigID : ids) {
        ScanConfig config = m_scanConfigRepository.getScanConfig(scanConfigID.intValue());
        resultSite.addScanConfig(config);
      }

      if (resultSite.isDynamic()) {
        resultSite.setDiscoveryConfig(m_discoveryConfigRepository.getDiscoveryConfig(id));
      }

      // retrieves all the site-based target IP addresses.
      Pair<ScanTargets, ScanTargets> scanTargets = m_queryExecutor.query(
        getSQL("q_siteIPs"),
        params().set("siteID", id),
        new SiteIPRangeResultSetExtractor()
      );
      resultSite.setScanTarget(scanTargets.getA());
      resultSite.setExcludeScanTargets(scanTargets.getB());

      // Retrieve all the site-based target domain name.
      Pair<ScanTargets, ScanTargets> hostTargets = m_queryExecutor.query(
        getSQL("q_siteHosts"),
        params().set("siteID", id),
        new SiteHostResultSetExtractor()
      );

      for (DNSName hostname : hostTargets.getA().namedHosts()) {
        resultSite.addScanTarget(hostname);
      }

      for (DNSName hostname : hostTargets.getB().namedHosts()) {
        resultSite.addExcludeScanTarget(hostname);
      }
    }

    return resultSite;
  }

  /**
   * Checks to see if a site exists in the database.
   *
   * @param id The site identifier.
   * @return true if the site exists.
   */
  public boolean siteExists(SiteID id) {
    // The query must return a row, since get(0) throws IndexOutOfBoundsException on an empty
    // result.
    return m_queryExecutor.query(
      getSQL("q_siteExists", vars()),
      params().set("siteID", nonNullValue(id.getID(), "site id")),
      new RowMapper<Boolean>() {
        @Override
        public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
          return rs.getBoolean("exists");
        }
      }).get(0);
  }

  /**
   * Checks to see if a site exists in the database
   *
   * @param name the site name
   * @return true if the site exists.
   */
  public boolean siteExists(String name) {
    return m_queryExecutor.query(getSQL("q_siteNameExists", vars()), params().set("siteName", nonNullValue(name, "siteName")), (rs, rowNum) -> rs.getBoolean("exists")).get(0);
  }

  /**
   * Checks to see if a site exists in the database with specific id and name.
   *
   * @param name the site name
   * @param id   site id
   * @return true if the site exists.
   */
  public boolean siteExists(SiteID id, String name) {
    return m_queryExecutor.query(getSQL("q_siteNameExistsWithID", vars()),
      params().set("siteName", nonNullValue(name, "siteName"))
        .set("siteID", nonNullValue(id, "siteID")),
      (rs, rowNum) -> rs.getBoolean("exists")).get(0);
  }

  /**
   * Returns the set of site IDs for sites marked for deletion
   *
   * @return the set set of site IDs marked for deletion.
   */
  public Set<SiteID> getSitesMarkedForDeletion() {
    return m_queryExecutor.query(getSQL("q_getSitesMarkedForDeletion"), noParams(), new SiteIDRowMapper().extractSet());
  }

  /**
   * Finds all sites matching the query criteria
   *
   * @param criterias the criteria of the query
   * @return the list of sites matching the search criteria.
   */
  public Collection<Site> getSites(FTSearchCriteria criterias) {
    // A null or wordless search returns an empty list without querying. Otherwise every match is
    // returned in one unpaged result.
    if ((criterias == null) || (criterias.wordCount() == 0)) {
      return Collections.emptyList();
    }

    Parameters params = params()
      .set("userID", m_userIDProvider)
      .set("limit", Integer.MAX_VALUE)
      .set("offset", 0);

    String sql = getSQL("q_synopsisSitesFTSearch", criterias, params);

    return m_queryExecutor.query(sql, params, new SiteRowMapper());
  }

  /**
   * Returns the site that the scan belongs to.
   *
   * @param id The scan id
   * @return the site association ro the scan.
   */
  public SiteID getSiteID(ScanID id) {
    Objects.requireNonNull(id, "The scan identifier must be specified.");
    // Unlike getSiteIDForScan, this lookup is not restricted by user. The first site wins, and
    // none gives null.
    List<SiteID> siteIDs = m_queryExecutor.query(getSQL("q_siteIDForScanID"), params().set("scanID", id), new SiteIDRowMapper());

    return siteIDs.isEmpty() ? null : siteIDs.get(0);
  }

  /**
   * Returns the set of sites that are affected by scan data
   *
   * @param scanID the scan id
   * @return the set of affected sites.
   */
  public Set<SiteID> getSiteIDsAffectedByScan(ScanID scanID) {
    return m_queryExecutor.query(getSQL("q_siteIDsAffectedByScanID"),
      params().set("scanID", nonNullValue(scanID, "scan ID")),
      new SiteIDRowMapper().extractSet());
  }

  /**
   * Return a site by the ID of a scan that is associated with it
   *
   * @param scanID The id of the scan
   * @return The identifier of the site that is associated with the specified scan
   */
  public SiteID getSiteIDForScan(ScanID scanID) {
    // Restricted to sites the current user can access. None gives null.
    return m_queryExecutor.query(
      getSQL("q_siteIDForScanIDByUser"),
      params()
        .set("userID", m_userIDProvider.getID().getID())
        .set("scanID", nonNullValue(scanID, "scan ID")),
      new SiteIDRowMapper().nullableObject()
    );
  }

  /**
   * Retrieves a top summary data for a specified site.
   *
   * @param id the site id to retrieve summary information for.
   * @return summary information about a site.
   */
  public SiteSummary getSiteSummary(SiteID id) {
    List<SiteSummary> results = m_queryExecutor.query(
      getSQL("q_siteSummary"),
      params().set("siteID", nonNullValue(id, "site ID")),
      new SiteSummaryRowMapper()
    );

    return results.isEmpty() ? null : results.get(0);
  }

  /**
   * @return a list of Site ID's in the database.
   */
  public List<SiteID> getSiteIDs() {
    return m_queryExecutor.query(getSQL("q_siteIds"), noParams(), new SiteIDRowMapper());
  }

  /**
   * Marks a site for deletion and removes its device group, scan config, tag and scheduled scan associations.
   *
   * @param siteID the site identifier to delete.
   * @throws SiteRepositoryException there is a problem deleting the site.
   */
  public void removeSite(SiteID siteID) throws SiteRepositoryException {
    Objects.requireNonNull(siteID, "The siteID cannot be null");

    // The site is renamed to site_<id>_deleted, so its former name no longer matches. For example,
    // site 42 becomes site_42_deleted.
    Parameters params = params()
      .set("siteID", siteID.getID())
      .set("siteName", "site_" + siteID.getID() + "_deleted")
      .set("statusType", Site.StatusType.MARKED_FOR_DELETE.getStatus());

    // Taken before the updates, so the log records when marking began.
    long now = System.currentTimeMillis();

    // The status update doubles as the existence check. Zero rows means there is no such site, and
    // nothing else is changed.
    if (0 == m_queryExecutor.update(getSQL("q_updateSiteStatus"), params)) {
      throw new SiteRepositoryException("The site id " + siteID + " does not exist.");
    }

    m_queryExecutor.update(getSQL("q_updateSiteName"), params);
    // Delete all device group association.
    m_queryExecutor.update(getSQL("q_delDeviceGroups"), params);

    // Delete all scanConfigs associated to the site.
    m_queryExecutor.update(getSQL("q_delScanConfigs"), params);

    // Delete all site-related tags.
    m_queryExecutor.update(getSQL("q_delTags"), params);

    m_queryExecutor.update(getSQL("q_removeScheduledScanTemplates"), params);

    LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Marked for deletion.", LogUtils.forSite(siteID), LogUtils.withTime(now)));
  }

  /**
   * Hard delete for a site. Runs the site delete task for a site that has been marked for deletion.
   *
   * @param siteID the site identifier.
   * @throws SiteRepositoryException the site related entities was not marked for deletion.
   */
  public void removeSiteMarkedForDeletion(SiteID siteID) throws SiteRepositoryException {
    Objects.requireNonNull(siteID, "The siteID cannot be null");

    String status = m_queryExecutor.getString(
      getSQL("q_statusForSiteID"),
      params().set("siteID", siteID)
    );
    // The hard delete runs only after removeSite has set this status.
    if (!Site.StatusType.MARKED_FOR_DELETE.getStatus().equals(status)) {
      throw new SiteRepositoryException("The site has not been marked for deletion, invoke removeSite first");
    }

    // The delete runs on the executor, and this method returns before it finishes. The silo and
    // user IDs are read now, on the caller's thread, and passed to the task.
    m_taskExecutor.execute(new SiloTask(
      m_siteDeleteTask.getClass().getName(),
      this.m_siloIDProvider.getID(),
      this.m_userIDProvider.getID(),
      () -> {
        m_siteDeleteTask.removeSite(siteID);
        return null;
      }
    ));
  }

  /**
   * Retrieves a map of scan template identifiers, and how many sites are using each scan template,
   * as identified by the map's key.
   *
   * @return map of scan template identifiers, and how many sites are using each scan template.
   */
  public Map<String, Integer> getSiteCountPerScanTemplate() {
    StatisticRowMapper rowMapper = new StatisticRowMapper("stmpl_id", "count");
    // The mapper collects counts into its own map while the query runs, so the query's return
    // value is not needed.
    m_queryExecutor.query(getSQL("q_getSiteCountPerScanTemplate"), noParams(), rowMapper);
    return rowMapper.getMap();
  }

  /**
   * Updates the name of a site.
   *
   * @param siteID the site id.
   * @param name   the new site name.
   */
  public void updateSiteName(SiteID siteID, String name) {
    m_queryExecutor.update(getSQL("q_updateSiteName"),
      params()
        .set("siteID", nonNullValue(siteID, "site ID"))
        .set("siteName", nonNullValue(name, "site name"))
    );
  }

  /**
   * returns the site identifier
   *
   * @param name the name of the site.
   * @return null if the site does not exist
   */
  public SiteID getSiteID(String name) {
    List<SiteID> siteIDs = m_queryExecutor.query(
      getSQL("q_siteID"),
      params().set("siteName", nonNullValue(name, "site name")),
      new SiteIDRowMapper()
    );

    return siteIDs.isEmpty() ? null : siteIDs.get(0);
  }

  /**
   * Updates the information of a site.
   *
   * @param site an object describing the site and configuration
   */
  public void updateSite(Site site) {

    Site resultSite = getSite(site.getID());
    SiteID siteID = site.getID();

    // Update the site tag.
    m_queryExecutor.update(
      getSQL("q_siteTag"),
      params().set("siteID", siteID).set("tag", site.getTag())
    );

    // update the site search criteria, if it has changed
    updateSiteSearchCriteria(site, site.getSearchCriteria());

    site.getSearchCriteria();

    // Update Discovery Configuration
    if (resultSite.getDiscoveryConfig() != null && site.getDiscoveryConfig() != null
      && !resultSite.getDiscoveryConfig().getConfigID().equals(site.getDiscoveryConfig().getConfigID())) {
      m_queryExecutor.update(getSQL("q_updateSiteDiscCfgs"),
        params()
          .set("siteID", siteID)
          .set("cfgID", site.getDiscoveryConfig().getConfigID())
      );
    }

    // Only targets are purged and re-added. The site's exclusions are left untouched.
    this.removeAllHostTargetsFromSite(siteID);
    this.removeAllIPRangeTargetsFromSite(siteID);

    // re-add sites targets
    ScanTargets scanTargets = site.getScanTargets();
    this.addAddressRangeTargetsToSite(siteID, scanTargets.addressRanges());
    this.addHostTargetsToSite(siteID, scanTargets.namedHosts());

    indexTerms(siteID);
  }

  /**
   * Creates a site based on the information provided in the site.
   *
   * @param site The site object to construct the site with
   * @return The identifier for the newly created site
   */
  public SiteID createSite(Site site) {
    nonNullValue(site, "site");

    // create the search criteria, if any
    SearchCriteria siteCriteria = site.getSearchCriteria();
    SearchCriteriaID searchCriteriaID = null;
    if (siteCriteria != null && !siteCriteria.getCriteria().isEmpty()) {
      searchCriteriaID = m_searchCriteriaRepository.createSearchCriteria(siteCriteria);
    }

    // A null site type is stored as static.
    Parameters params = params()
      .set("siteName", site.getName())
      .set("siteTag", site.getTag())
      .set("autoEngineSelectionEnabled", site.isAutoEngineSelectionEnabled())
      .set("riskFactor", site.getRiskFactor())
      .set("searchCriteriaID", searchCriteriaID)
      .set("type", site.getSiteType() == null ? Site.SiteType.STATIC.name().toLowerCase() : site.getSiteType().name().toLowerCase());

    SiteID siteID = m_queryExecutor.insert(getSQL("q_createSite"), params, new SiteIDRowMapper());

    insertSynopsis(siteID);

    // Insert all the site info into the correct tables.
    List<Parameters> paramList = new ArrayList<>();
    for (DNSName targetName : site.getScanTargets().namedHosts()) {
      // Hosts are stored by their canonical name.
      params = params().set("hostName", targetName.getCanonicalName()).set("siteID", siteID);
      paramList.add(params);
    }

    Parameters[] paramArray = new Parameters[paramList.size()];
    // Hosts and ranges are each written in one batch. Empty lists give empty batches.
    m_queryExecutor.batchUpdate(getSQL("q_insertSiteHost"), paramList.toArray(paramArray));

    paramList = new ArrayList<>();
    for (AddressRange targetRange : site.getScanTargets().addressRanges()) {
      params = params()
        .set("ipStart", targetRange.from().toString())
        .set("ipEnd", targetRange.to().toString())
        .set("siteID", siteID);
      paramList.add(params);
    }

    paramArray = new Parameters[paramList.size()];
    m_queryExecutor.batchUpdate(getSQL("q_insertSiteIP"), paramList.toArray(paramArray));

    DiscoveryConfig discCfg = site.getDiscoveryConfig();
    if (discCfg != null) {
      m_queryExecutor.update(getSQL("q_insertSiteDiscCfgs"),
        params()
          .set("siteID", siteID)
          .set("cfgID", site.getDiscoveryConfig().getConfigID())
      );
    }

    // Now that the site is built, create the scan configurations.
    for (ScanConfig config : site.getScanConfigs()) {
      // Each scan config is created first and then linked to the new site.
      ScanConfigID scanConfigID = m_scanConfigRepository.createScanConfig(config);

      // Now create an association to the site.
      m_queryExecutor.update(getSQL("q_createSiteScanCfg"),
        params()
          .set("siteID", siteID)
          .set("cfgID", scanConfigID.getConfigID())
      );
    }

    indexTerms(siteID);

    return siteID;
  }

  /**
   * Gets the site associated with the specified scan configuration.
   *
   * @param id the config identifier.
   * @return the site associated with the scan config.
   */
  public Site getSite(ScanConfigID id) {
    List<Integer> ids = m_queryExecutor.queryForList(
      getSQL("q_siteIDForScanConfig"),
      params().set("cfgID", id.getConfigID()),
      Integer.class
    );
    if (!ids.isEmpty()) {
      return getSite(new SiteID(ids.get(0)));
    }
    return null;
  }

  /**
   * Gets all the targets and exclusions for a site. Returns a Pair of targets and exclusions
   *
   * @param siteID the site identifier
   * @return a site's targets and exclusions.
   */
  public Pair<ScanTargets, ScanTargets> getScanTargets(SiteID siteID) {
    ScanTargets targets = new ScanTargets();
    ScanTargets exclusions = new ScanTargets();
    m_queryExecutor.query(getSQL("q_scanTargets"),
      params().set("siteID", siteID),
      new RowMapper<Void>() {
        @Override
        public Void mapRow(ResultSet rs, int rowNum) throws SQLException {
          try {
            // incl_target 1 marks a target, and anything else an exclusion. "ip" rows carry a
            // start and end address, and all others carry a host name.
            boolean isTarget = (1 == rs.getShort("incl_target"));
            String type = rs.getString("type");
            ScanTargets assetList = isTarget ? targets : exclusions;

            if ("ip".equals(type)) {
              assetList.add(new IPAddress(rs.getString("host")), new IPAddress(rs.getString("end_host")));
            } else {
              assetList.add(new DNSName(rs.getString("host")));
            }
            return null;
          } catch (InvalidAddressException | IllegalArgumentException e) {
            // Parse failures are rethrown as SQLException, so the whole query fails rather than
            // returning partial targets.
            throw new SQLException(e);
          }
        }
      });

    return new Pair<>(targets, exclusions);
  }

  /**
   * Gets the alert settings for the site
   *
   * @param siteID the site identifier
   * @return a pair of lists of alerts where the first element of the pair is the enabled alerts and
   * the second element is the disabled alerts.
   * @throws SiteRepositoryException error while compiling the list of alert settings
   */
  public Pair<List<IAlertSettings>, List<IAlertSettings>> getSiteAlertSettings(SiteID siteID) throws SiteRepositoryException {

    final Map<Integer, Map<String, Integer>> alertFilterData = new HashMap<>();
    final Map<Integer, Map<String, List<String>>> alertPropertyData = new HashMap<>();
    final Map<Integer, Map<String, String>> alertSettingData = new HashMap<>();

    m_queryExecutor.query(getSQL("q_siteAlertSettings"),
      params().set("siteID", siteID).set("userID", m_userIDProvider.getID()),
      new ResultSetExtractor<Void>() {
        @Override
        public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
          while (rs.next()) {
            int alertID = rs.getInt("alert_id");
            String type = rs.getString("type");

            // Each alert has one row per condition or property, and every row repeats the alert's
            // columns. Its own settings are therefore taken only from its first row.
            if (!alertSettingData.containsKey(alertID)) {
              int maxAlerts = rs.getInt("alert_max");

              Map<String, String> data = new HashMap<>();
              data.put("name", rs.getString("alert_name"));
              data.put("alertType", rs.getString("alert_type"));
              data.put("enabled", rs.getString("alert_disabled"));
              data.put("maxAlerts", Integer.toString(maxAlerts));
              alertSettingData.put(alertID, data);
            }

            // Rows whose type is not "condition" are key-value properties. A key may repeat, as
            // recipients do, so values are collected into a list.
            if ("condition".equals(type)) {
              createAlertFilters(rs, alertID);
            } else {
              createProperties(rs, alertID);
            }
          }

          return null;
        }

        private void createProperties(ResultSet rs, int alertID) throws SQLException {
          if (!alertPropertyData.containsKey(alertID)) {
            alertPropertyData.put(alertID, new HashMap<>());
          }

          Map<String, List<String>> properties = alertPropertyData.get(alertID);
          String propKey = rs.getString("key");
          String propValue = rs.getString("value");

          if (!properties.containsKey(propKey)) {
            properties.put(propKey, new ArrayList<>());
          }

          properties.get(propKey).add(propValue);
        }

        private void createAlertFilters(ResultSet rs, int alertID) throws SQLException {

          String condOp = rs.getString("alert_op");
          String condType = rs.getString("key");

          if (!alertFilterData.containsKey(alertID)) {
            alertFilterData.put(alertID, new HashMap<>());
          }

          Map<String, Integer> filters = alertFilterData.get(alertID);

          // The type mask builds up across all condition rows of one alert, and each IN row ORs in
          // one bit. The value-to-bit pairs here must stay the mirror of those written in
          // createAlertConditions, or an alert read back will not match what was saved.
          int badFilters = (filters.containsKey("typeMask") ? filters
            .get("typeMask") : 0);

          if ("IN".equals(condOp)) {
            if ("vuln-status".equals(condType)) {
              int vulnStatus = rs.getInt("value");
              if (vulnStatus == 2) {
                badFilters |= 0x1000000;
              } else if (vulnStatus == 3) {
                badFilters |= 0x2000000;
              } else if (vulnStatus == 9) {
                badFilters |= 0x4000000;
              } else {
                // Any other stored value fails the whole load, because the SQLException aborts
                // extraction for every alert of the site.
                throw new SQLException("Unsupported vuln-status: " + vulnStatus);
              }
              filters.put("typeMask", badFilters);
            } else if ("scan-status".equals(condType)) {
              String scanStatus = rs.getString("value");
              if ("I".equals(scanStatus)) {
                badFilters |= 0x10000;
              } else if ("S".equals(scanStatus)) {
                badFilters |= 0x20000;
              } else if ("E".equals(scanStatus)) {
                badFilters |= 0x40000;
              } else if ("P".equals(scanStatus)) {
                badFilters |= 0x100000;
              } else if ("R".equals(scanStatus)) {
                badFilters |= 0x200000;
              } else {
                throw new SQLException("Unsupported scan-status: " + scanStatus);
              }

              filters.put("typeMask", badFilters);
            } else {
              throw new SQLException("Unsupported condition: " + condType);
            }
          } else if ("=".equals(condOp)) {
            // The "=" row holds the severity threshold, which createAlertConditions writes for
            // every vulnerability filter.
            filters.put("severity", rs.getInt("value"));
          } else if (":".equals(condOp)) {
            // ignored
          } else {
            throw new SQLException("Unsupported operator: " + condOp);
          }
        }
      }
    );

    return createAlertSettings(alertFilterData, alertPropertyData, alertSettingData);
  }

  /**
   * Returns the oragnizational information about the site.
   *
   * @param siteID the site id information
   * @return the site info
   */
  public SiteOrganization getSiteOrganization(SiteID siteID) {
    return m_queryExecutor.query(
      getSQL("q_siteOrganizationDetails"),
      params().set("siteID", siteID),
      new ResultSetExtractor<SiteOrganization>() {
        @Override
        public SiteOrganization extractData(ResultSet rs) throws SQLException, DataAccessException {
          SiteOrganization org = new SiteOrganization();
          // No row yields an empty SiteOrganization, never null.
          if (rs.next()) {
            org.setAddress(rs.getString("address"));
            org.setCity(rs.getString("city"));
            org.setContact(rs.getString("contact"));
            org.setCountry(rs.getString("country"));
            org.setEmail(rs.getString("email"));
            org.setJobTitle(rs.getString("job_title"));
            org.setName(rs.getString("name"));
            org.setPhone(rs.getString("phone"));
            org.setState(rs.getString("state"));
            org.setURL(rs.getString("url"));
            org.setZipCode(rs.getString("zip_code"));
          }
          return org;
        }
      }
    );
  }

  /**
   * Removes all the IP address ranges targeted in the site.
   *
   * @param id the site to remove the IP address ranges from.
   * @return the number of IP ranges removed.
   */
  public int removeAllIPRangeTargetsFromSite(SiteID id) {
    return m_queryExecutor.update(getSQL("q_purgeSiteIPs"),
      params().set("siteID", nonNullValue(id, "site ID")));
  }

  /**
   * Removes all the IP address ranges exclusions targeted in the site.
   *
   * @param id the site to remove the IP address ranges exclusions from.
   * @return the number of IP ranges exclusions removed.
   */
  public int removeAllIPRangeExclusionsFromSite(SiteID id) {
    return m_queryExecutor.update(getSQL("q_purgeSiteIPExclusions"),
      params().set("siteID", nonNullValue(id, "site ID")));
  }

  /**
   * Removes all the host targets from a site.
   *
   * @param id the site to remove the hosts from.
   * @return the number of hosts removed.
   */
  public int removeAllHostTargetsFromSite(SiteID id) {
    return m_queryExecutor.update(getSQL("q_purgeSiteHosts"),
      params().set("siteID", nonNullValue(id, "site ID")));
  }

  /**
   * Removes all the host targets exclusionsfrom a site.
   *
   * @param id the site to remove the hosts exclusions from.
   * @return the number of hosts removed.
   */
  public int removeAllHostExclusionsFromSite(SiteID id) {
    return m_queryExecutor.update(getSQL("q_purseSiteHostExclusions"),
      params().set("siteID", nonNullValue(id, "site ID")));
  }

  /**
   * Adds a collection of ranges to the specified site.
   *
   * @param id     the site to add the ranges to.
   * @param ranges the ranges to add.
   */
  public void addAddressRangeTargetsToSite(SiteID id, List<AddressRange<IPAddress>> ranges) {
    nonNullValue(id, "site ID parameter");
    nonNullValue(ranges, "ranges parameter");

    List<Parameters> paramList = new ArrayList<>();
    for (AddressRange range : ranges) {
      Parameters params = params()
        .set("siteID", id)
        .set("ipStart", range.from().toString())
        .set("ipEnd", range.to().toString());
      paramList.add(params);
    }

    m_queryExecutor.batchUpdate(getSQL("q_insertSiteIP"), paramList.toArray(new Parameters[paramList.size()]));
  }

  /**
   * Adds a collection of exclusions to the specified site.
   *
   * @param id     the site to add the range exclusions to.
   * @param ranges the ranges to exclude form the site.
   */
  public void addIPRangeExclusionToSite(SiteID id, List<AddressRange<IPAddress>> ranges) {
    nonNullValue(id, "site ID parameter");
    nonNullValue(ranges, "ranges parameter");

    List<Parameters> paramList = new ArrayList<>();
    for (AddressRange range : ranges) {
      Parameters params = params()
        .set("siteID", id)
        .set("ipStart", range.from().toString())
        .set("ipEnd", range.to().toString());
      paramList.add(params);
    }

    m_queryExecutor.batchUpdate(getSQL("q_insertSiteIPRangeExclusions"), paramList.toArray(new Parameters[paramList.size()]));
  }

  /**
   * Adds a collection of hosts to the specified site.
   *
   * @param id    the site to add the hosts to.
   * @param hosts the hosts to add.
   */
  public void addHostTargetsToSite(SiteID id, List<DNSName> hosts) {
    nonNullValue(id, "site ID parameter");
    nonNullValue(hosts, "hosts parameter");

    List<Parameters> paramList = new ArrayList<>();
    for (DNSName host : hosts) {
      Parameters params = params().set("siteID", id).set("hostName", host.toString());
      paramList.add(params);
    }

    m_queryExecutor.batchUpdate(getSQL("q_insertSiteHost"), paramList.toArray(new Parameters[paramList.size()]));
  }

  /**
   * Adds a collection of host names to exclude from the site.
   *
   * @param id    the site to add the exclusions to.
   * @param hosts the hosts to exclude from the site.
   */
  public void addHostExclusionToSite(SiteID id, List<DNSName> hosts) {
    nonNullValue(id, "site ID parameter");
    nonNullValue(hosts, "hosts parameter");

    List<Parameters> paramList = new ArrayList<>();
    for (DNSName host : hosts) {
      Parameters params = params().set("siteID", id).set("hostName", host.toString());
      paramList.add(params);
    }

    m_queryExecutor.batchUpdate(getSQL("q_insertSiteHostExclusions"), paramList.toArray(new Parameters[paramList.size()]));
  }

  /**
   * Getting earliest collection date for site histories.
   *
   * @return the earliest date in site_history, or null if there is none
   */
  public Date getEarliestCollectionDate() {
    List<Date> result = m_queryExecutor.queryForList(getSQL("q_getOldestSiteDate"), noParams(), Date.class);
    // No history rows gives null.
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * Insert a site history item for the site.
   *
   * @param siteID   the site to insert history for.
   * @param riskScore the risk score.
   * @param date     the given date.
   * @param count the total number of valid assets in this site.
   */
  @Override
  public void createHistoricalEntry(SiteID siteID, double riskScore, Date date, int count) {
    m_queryExecutor.update(getSQL("q_insertSiteHistory"),
      params()
        .set("siteID", nonNullValue(siteID, "site ID"))
        .set("riskscore", riskScore)
        .set("date", nonNullValue(date, "date"))
        .set("assetCount", count)
    );
  }

  /**
   * Gets the site membership list for the specified date.
   *
   * @param siteID the site identifier
   * @param date   the date in UTC time
   * @return a list of asset identifiers that comprise the membership for the given date.
   */
  @Override
  public Collection<AssetID> getMembership(SiteID siteID, Date date) {
    return m_queryExecutor.query(
      getSQL("q_getMembershipForDate"),
      params()
        .set("siteID", nonNullValue(siteID, "site ID"))
        .set("date", nonNullValue(date, "date")),
      new AssetIDRowMapper()
    );
  }

  /**
   * Returns a list of sites for the specified date with missing site history
   *
   * @param date the date in UTC time
   * @return a list of sites.
   */
  @Override
  public List<SiteID> getUnfilledHistory(Date date) {
    return m_queryExecutor.query(
      getSQL("q_getUnfilledHistory"),
      params().set("date", nonNullValue(date, "date")),
      new SiteIDRowMapper()
    );
  }

  /**
   * Getting given collection for dates with no site histories.
   *
   * @param fromDate the start date in UTC Time.
   * @param toDate   the end date in UTC Time.
   * @return a list of date objects that are missing site histories in the given date range. A list of dates for
   * which there is no site history.
   */
  public List<Date> getUnfilledHistoryDates(Date fromDate, Date toDate) {
    return m_queryExecutor.queryForList(
      getSQL("q_getUnfilledHistoryDates"),
      params()
        .set("fromDate", nonNullValue(fromDate, "from date"))
        .set("toDate", nonNullValue(toDate, "to date")),
      Date.class
    );
  }

  /**
   * Update an existing site hostiry entry.
   *
   * @param siteID    the site identifier to update.
   * @param riskScore the risk score to use.
   * @param date      the date in UTC time
   */
  @Override
  public void updateHistoricalRiskScore(SiteID siteID, double riskScore, Date date) {
    m_queryExecutor.update(getSQL("q_updateSiteHistory"),
      params()
        .set("siteID", nonNullValue(siteID, "site ID"))
        .set("riskscore", riskScore)
        .set("date", nonNullValue(date, "date"))
    );
  }

  /**
   * Gets the list of site IDs with site history for the given day
   *
   * @param date the date in UTC time
   * @return a list of sites
   */
  @Override
  public List<SiteID> getAssetCollectionHistoryForDay(Date date) {
    return m_queryExecutor.query(getSQL("q_getSitesHistoryForDay"),
      params().set("date", nonNullValue(date, "date")),
      new SiteIDRowMapper()
    );
  }

  /**
   * Retrieves the collection of sites for a specified tag
   *
   * @param tagID    the tag ID
   * @param criteria the criteria
   * @return the collection of associated sites
   */
  public Page<Site> getSitesByTagID(TagID tagID, PageCriteria criteria) {
    Objects.requireNonNull(criteria, "The criteria parameter cannot be null");
    Objects.requireNonNull(tagID, "The tagID parameter cannot be null");

    Parameters params = params()
      .set("limit", criteria.getRowsPerPage())
      .set("offset", criteria.getStartIndex())
      .set("userID", m_userIDProvider)
      .set("tagID", tagID);

    SiteRowMapper mapper = new SiteRowMapper();
    List<Site> sites = m_queryExecutor.query(getSQL("q_getSitesByTagID", criteria, mapper), params, mapper);
    return Page.buildPage(mapper.getTotalPaginationCount(), sites, criteria);
  }

  /**
   * Returns the asset identifiers of the given sites.
   *
   * @param siteIDs The site Identifiers to explode.
   * @return All Asset identifiers for a set of site identifiers
   */
  public Set<AssetID> getAssetIDs(Collection<SiteID> siteIDs) {
    if (siteIDs != null && !siteIDs.isEmpty()) {
      String sql = getSQL("q_getAssetIDs", vars().set("siteIDs", siteIDs));
      return new HashSet<>(m_queryExecutor.query(sql, noParams(), new AssetIDRowMapper()));
    }
    return Collections.emptySet();
  }

  public String getDiscoveryStatus(SiteID siteID) {
    List<String> statuses = m_queryExecutor.queryForList(
      getSQL("q_retrieveDynamicSiteStatus"),
      params().set("siteID", nonNullValue(siteID, "site ID")),
      String.class
    );
    // The first status wins, and a site without one gives null.
    return statuses.isEmpty() ? null : statuses.get(0);
  }

  /**
   * Gets a page of the sites that are not tagged by the given tag
   *
   * @param id       the tag identifier
   * @param pageable object containing specification of the page
   * @return paged list of sites
   */
  public Pair<Integer, Collection<Site>> getSitesNotTaggedBy(TagID id, Pageable pageable) {
    SiteRowMapper mapper = new SiteRowMapper();

    Collection<Site> collection = m_queryExecutor.query(getSQL("q_synopsisSitesNotTaggedBy"),
      params()
        .set("userID", m_userIDProvider)
        .set("tagID", nonNullValue(id, "tag ID"))
        .set("limit", nonNullValue(pageable, "pageable").getPageSize())
        .set("offset", pageable.getOffset()),
      mapper);

    return new Pair<>(mapper.getTotalPaginationCount(), collection);
  }

  /**
   * Returns a list of all site assessments
   *
   * @param sortBy the column to sort
   * @param direction the direction to sort
   * @param limit the limit of results to return
   * @param siteIDs the site ID's to include, which if empty returns all
   * @return the list of site assessments
   */
  public List<SiteAssessment> getSiteAssessments(String sortBy, Page.SortDirection direction, Integer limit, SiteID... siteIDs) {
    List<SiteID> ids = Arrays.asList(siteIDs);
    SiteAssessmentRowMapper mapper = new SiteAssessmentRowMapper();
    // The ID list is expanded into the SQL. An empty list is replaced by a single -1 so the
    // expanded list is never empty, and allSites tells the query to ignore it.
    String parameterizedQuery = getSQL("q_getSiteAssessments", vars().set("siteIDs", ids.isEmpty() ? singleton(-1L) : ids));
    // The sort column name comes from the mapper, and the direction's text is appended to the SQL.
    // A null or non-positive limit means Integer.MAX_VALUE.
    return m_queryExecutor.query(parameterizedQuery.replace("$(sort)", mapper.getColumnName(sortBy) + " " + direction.toString()), params()
      .set("userID", m_userIDProvider)
      .set("allSites", siteIDs == null || siteIDs.length == 0)
      .set("limit", limit != null && isPositive(limit) ? limit : Integer.MAX_VALUE), mapper);
  }

  /**
   * Returns a list of site assessment trends
   *
   * @param duration the duration for which to return results
   * @param siteIDs the site ID's to include, which if empty returns all
   * @return the list of site assessment trends
   */
  public Collection<SiteAssessmentTrend> getSiteAssessmentTrends(Duration duration, SiteID... siteIDs) {
    List<SiteID> ids = Arrays.asList(siteIDs);
    // Uses the same empty-list substitution as getSiteAssessments.
    String parameterizedQuery = getSQL("q_getSiteAssessmentTrends", vars().set("siteIDs", ids.isEmpty() ? singleton(-1L) : ids));
    SiteAssessmentTrendRowMapper mapper = new SiteAssessmentTrendRowMapper();
    return m_queryExecutor.query(parameterizedQuery, params()
      .set("userID", m_userIDProvider)
      .set("allSites", siteIDs == null || siteIDs.length == 0)
      .set("startDate", duration.getStartDate())
      .set("endDate", duration.getEndDate())
      .set("assessmentInterval", duration.getInterval().toString()), mapper
    );
  }

  /**
   * Generate the search terms for a site.
   *
   * @param siteID The site identifier to index
   */
  public void indexTerms(SiteID siteID) {
    m_queryExecutor.update(
      getSQL("q_indexSiteTerms"),
      params().set("siteID", nonNullValue(siteID, "site ID"))
    );
  }

  /**
   * @param siteID the site
   * @return the discovery configurtion identifier for a site.
   */
  public ConfigID getDiscoveryConfigID(SiteID siteID) {
    DiscoveryConfig config = m_discoveryConfigRepository.getDiscoveryConfig(siteID);
    // Returns null when the site has no discovery config.
    return config != null ? config.getConfigID() : null;
  }

  /**
   * @param siteID the site
   * @return the site's search criteria, or null if none exist.
   */
  public SearchCriteria getSearchCriteria(SiteID siteID) {
    return m_searchCriteriaRepository.getSearchCriteria(siteID);
  }

  public void removeSiteAlert(SiteID siteID, int alertID) {
    Parameters params = params().set("siteID", siteID)
      .set("alertID", alertID);

    m_queryExecutor.update(getSQL("q_deleteSiteAlert"), params);
  }

  /**
   * Update the organizational information about the site.
   *
   * @param siteID the site id
   * @param org    the site organization info
   * @return the site id
   */
  public SiteID updateSiteOrganization(SiteID siteID, SiteOrganization org) {
    // Only whether a row exists matters here. Its content is not used.
    List orgInfo = m_queryExecutor.queryForList(
      getSQL("q_siteOrganizationDetails"),
      params().set("siteID", siteID)
    );

    Parameters params = params().set("siteID", siteID)
      .set("name", org.getName())
      .set("url", org.getURL())
      .set("contact", org.getContact())
      .set("jobTitle", org.getJobTitle())
      .set("email", org.getEmail())
      .set("phone", org.getPhone())
      .set("address", org.getAddress())
      .set("city", org.getCity())
      .set("state", org.getState())
      .set("country", org.getCountry())
      .set("zipCode", org.getZipCode());
    // An existing organization row is updated, otherwise a new one is inserted.
    if (orgInfo.isEmpty()) {
      m_queryExecutor.update(getSQL("q_newSiteOrganization"), params);
    } else {
      m_queryExecutor.update(getSQL("q_updateSiteOrganization"), params);
    }

    return siteID;
  }

  public void setDiscoveryStatus(SiteID siteID, String status) {
    m_queryExecutor.update(
      getSQL("q_updateDynamicSiteStatus"),
      params()
        .set("siteID", nonNullValue(siteID, "site ID"))
        .set("status", status)
    );
  }

  /**
   * Retrieves the site baseline comparison between a start date and an end date.
   *
   * @param sortColumn The sort column, which may be null or empty.
   * @param direction  The sort direction.
   * @param startDate  the start date
   * @param endDate    the end date
   * @return the baseline comparison.
   */
  public AssessmentSummaryComparison getSiteAssessmentBaselineComparison(String sortColumn, Page.SortDirection direction, Date startDate, Date endDate) {
    SiteAssessmentComparisonRowMapper mapper = new SiteAssessmentComparisonRowMapper();
    return m_queryExecutor.query(
      getSQL("q_getSiteAssessmentBaselineComparison"),
      params()
        .set("userID", m_userIDProvider)
        .set("startDate", startDate)
        .set("endDate", endDate),
      mapper);
  }

  public Pair<Double, List<AssetAssessment>> getAssetsAssessment(SiteID siteID, double startScore, double endScore, int startVuln, int endVuln) {
    return m_queryExecutor.query(
      getSQL("q_getAssetsAssessment"),
      params()
        .set("userID", m_userIDProvider)
        .set("siteID", siteID)
        .set("startRiskScore", startScore)
        .set("endRiskScore", endScore)
        .set("startVulnCount", startVuln)
        .set("endVulnCount", endVuln),
      new ResultSetExtractor<Pair<Double, List<AssetAssessment>>>() {
        @Override
        public Pair<Double, List<AssetAssessment>> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
          List<AssetAssessment> assetsAssessment = new ArrayList<>();
          Double maxRiskScore = null;

          while (resultSet.next()) {
            // The maximum is overwritten on each row, so the last row's value is returned. No rows
            // give a null maximum and an empty list.
            maxRiskScore = resultSet.getDouble("max_risk_score");
            AssetAssessment assetAssessment = new AssetAssessment(
              new AssetID(resultSet.getLong("asset_id")),
              resultSet.getString("asset_name"),
              resultSet.getString("asset_ip"));
            assetAssessment.setVulnerabilities(resultSet.getLong("vulnerabilities"));
            assetAssessment.setRiskScore(resultSet.getDouble("risk_score"));
            assetsAssessment.add(assetAssessment);
          }

          return new Pair<>(maxRiskScore, assetsAssessment);
        }
      }
    );
  }

  /**
   * Groups the assets of a site into buckets by risk score and vulnerability count.
   */
  public Pair<Double, List<AggregateAssessment>> getSiteAggregateAssessment(SiteID siteID, int bucketSize) {
    return m_queryExecutor.query(
      getSQL("q_getSiteAggregateAssessments"),
      params()
        .set("userID", m_userIDProvider)
        .set("siteID", siteID),
      new ResultSetExtractor<Pair<Double, List<AggregateAssessment>>>() {
        @Override
        public Pair<Double, List<AggregateAssessment>> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
          // LinkedHashMap keeps buckets in the order their first row arrives, so the result
          // follows the query's row order.
          Map<Long, AggregateAssessment> bucket = new LinkedHashMap<>();

          Double maxRiskScore = null;
          Long riskScoreBucketRange = null;
          Long vulnBucketRange = null;

          while (resultSet.next()) {
            // The site maximum comes from the first row only. With no rows the result is a null
            // maximum and an empty list.
            if (maxRiskScore == null) {
              maxRiskScore = resultSet.getDouble("max_riskscore");
            }

            double minMaxRiskScore = resultSet.getDouble("riskscore");
            long minMaxVulnerabilities = resultSet.getLong("vulnerabilities");
            // Rows with a risk score of zero or less all fall into the single bucket -1 and never
            // set the ranges.
            long bucketPosition = -1;

            if (minMaxRiskScore > 0) {
              if (riskScoreBucketRange == null) {
                // Bucket ranges are computed once, on the first row with a positive score, from
                // the site maximums. The +1 keeps each range at least 1 and keeps the largest
                // score below bucketSize. For example, a max risk of 950 with bucketSize 10 gives
                // a range of 96, so 950 maps to score 9, not 10.
                riskScoreBucketRange = (long) (maxRiskScore / (double) bucketSize) + 1L;
              }

              if (vulnBucketRange == null) {
                // The same rule applies to vulnerability counts: a max of 40 with bucketSize 10
                // gives a range of 5. A bucketSize of zero makes this long division throw
                // ArithmeticException.
                vulnBucketRange = ((long) resultSet.getInt("max_vulns") / (long) bucketSize) + 1;
              }

              long score = (long) (minMaxRiskScore / (double) riskScoreBucketRange);
              long vulns = minMaxVulnerabilities / vulnBucketRange;
              // Position is the score row times bucketSize plus the vulnerability column. With the
              // ranges above, risk 500 and 12 vulnerabilities give 5 * 10 + 2 = 52.
              bucketPosition = (int) ((score * bucketSize) + vulns);
            }

            if (!bucket.containsKey(bucketPosition)) {
              AggregateAssessment assessment = new AggregateAssessment();
              assessment.setMinMaxRiskScore(minMaxRiskScore);
              assessment.setMinMaxVulnerabilities(minMaxVulnerabilities);
              assessment.setAssets(1L);

              bucket.put(bucketPosition, assessment);
            } else {
              AggregateAssessment assessment = bucket.get(bucketPosition);
              assessment.incrementAssets();
              // Each bucket holds its asset count plus the risk score and vulnerability count of
              // the last row added to it.
              assessment.setMinMaxRiskScore(minMaxRiskScore);
              assessment.setMinMaxVulnerabilities(minMaxVulnerabilities);
            }
          }

          return new Pair<>(maxRiskScore, new ArrayList<>(bucket.values()));
        }
      }
    );
  }

  /**
   * Loads the unique IP addresses and FQDNs of the assets belonging to the indicated asset groups, limited to the
   * allowed discovery types.
   *
   * @param assetGroupIDs         The asset groups.
   * @param discoveryTypesToAllow The discovery types to allow, which must not be empty.
   * @return all the available FQDNs and IP addresses associated with the specified asset groups' assets.
   */
  public ScanTargets getAssetGroupAddressesForScanConfiguration(List<AssetGroupID> assetGroupIDs, Collection<DiscoveryType> discoveryTypesToAllow) {
    // The types are expanded into the SQL text, so an empty collection is refused up front.
    if (CollectionUtils.isEmpty(discoveryTypesToAllow)) {
      throw new IllegalArgumentException("Allowed discovery types can not be empty");
    }

    return m_queryExecutor.query(
      getSQL("q_getIPAndHostByGroupsFromSiteAndInclusion",
        vars().set("groupIDs", assetGroupIDs).set("discoveryTypes", discoveryTypesToAllow.stream().map(DiscoveryType::name).collect(Collectors.toList()))),
      noParams(),
      (ResultSetExtractor<ScanTargets>) resultSet -> {
        ScanTargets scanTargets = new ScanTargets();
        while (resultSet.next()) {
          // Each row contributes its name, or its IP if the name cannot be used. Rows with neither
          // are skipped.
          ScanTargets currentTargets = getScanTargets(resultSet);
          if (!currentTargets.isEmpty()) {
            scanTargets.addAll(currentTargets);
          }
        }
        return scanTargets;
      }
    );
  }

  /**
   * Loads the unique IP addresses and FQDNs of the assets belonging to the indicated asset groups, for every
   * discovery type.
   *
   * @param assetGroupIDs The asset groups.
   * @return all available FQDNs and IP addresses associated with the specified asset groups assets of every kind.
   */
  public ScanTargets getUnfilteredAddressesForScanConfiguration(List<AssetGroupID> assetGroupIDs) {
    List<DiscoveryType> allDiscoveryTypes = new ArrayList<DiscoveryType>() {{}};
    // Passing every DiscoveryType removes the type filter while still meeting the non-empty rule.
    CollectionUtils.addAll(allDiscoveryTypes, DiscoveryType.values());
    return getAssetGroupAddressesForScanConfiguration(assetGroupIDs, allDiscoveryTypes);
  }

  /**
   * Loads the unique IP addresses and FQDNs of the assets belonging to the indicated asset groups, for the
   * discovery types VSPHERE, DHCP_SERVICE and SONAR only.
   *
   * @param assetGroupIDs The asset groups.
   * @return all the available FQDNs and IP addresses associated with the specified asset groups assets from VSPHERE, DHCP_SERVICE or SONAR.
   */
  public ScanTargets getFilteredAddressesForScanConfiguration(List<AssetGroupID> assetGroupIDs) {
    List<DiscoveryType> allowedDiscoveryTypes = new ArrayList<>();
    allowedDiscoveryTypes.add(DiscoveryType.VSPHERE);
    allowedDiscoveryTypes.add(DiscoveryType.DHCP_SERVICE);
    allowedDiscoveryTypes.add(DiscoveryType.SONAR);
    return getAssetGroupAddressesForScanConfiguration(assetGroupIDs, allowedDiscoveryTypes);
  }

  /**
   * Retrieves the targets of the given asset groups grouped by engine id. Where no engine is associated with a
   * target, the given default engine id is used.
   *
   * @param assetGroupIDs the list of asset group IDs for which to get addresses
   * @param engineID      engineID of the site
   */
  public Map<Integer, ScanTargets> getEnginesToAssetGroupAddressesForScanConfiguration(List<AssetGroupID> assetGroupIDs, Integer engineID) {
    nonNullValue(assetGroupIDs, "asset group IDs");
    nonNullValue(engineID, "default engine ID");

    List<DiscoveryType> allowedDiscoveryTypes = new ArrayList<>();
    allowedDiscoveryTypes.add(DiscoveryType.VSPHERE);
    allowedDiscoveryTypes.add(DiscoveryType.DHCP_SERVICE);
    allowedDiscoveryTypes.add(DiscoveryType.SONAR);

    return m_queryExecutor.query(getSQL("q_getIPAndHostAndEngineByGroupForSite",
        vars().set("groupIDs", assetGroupIDs)
          .set("discoveryTypes", allowedDiscoveryTypes.stream().map(DiscoveryType::name).collect(Collectors.toList()))
      ),
      noParams(), // no parameters
      (ResultSetExtractor<Map<Integer, ScanTargets>>) resultSet -> {
        Map<Integer, ScanTargets> engineTargetsMap = new HashMap<>();
        while (resultSet.next()) {
          // default to the engine id of the site
          int resultEngineID = resultSet.getInt("engine_id");
          Integer correctEngineID = engineID;

          // If the specific assets has an engine ID then it will use that as the proper engine ID.
          if (resultEngineID > 0) {
            correctEngineID = resultEngineID;
          }
          ScanTargets currentTargets = getScanTargets(resultSet);
          if (!currentTargets.isEmpty()) {
            // Targets for the same engine are merged into one ScanTargets.
            ScanTargets groupScanTargets = engineTargetsMap.get(correctEngineID);
            if (groupScanTargets == null) {
              groupScanTargets = new ScanTargets();
            }
            groupScanTargets.addAll(currentTargets);
            engineTargetsMap.put(correctEngineID, groupScanTargets);
          }
        }

        return engineTargetsMap;
      }
    );
  }

  /**
   * Retrieves a list of web application authentication configurations associated with a site.
   *
   * @param siteID the site identifier
   * @return the list of WebAppInfo objects associated with the site.
   */
  public List<WebAppAuthInfo> getWebAppConfigs(SiteID siteID) throws SiteRepositoryException {
    try {
      return m_webAppAuthInfoRepository.getWebAppConfigs(nonNullValue(siteID, "site ID"));
    } catch (WebAppAuthInfoRepositoryException e) {
      throw new SiteRepositoryException(e);
    }
  }

  /**
   * Updates an existing site alert.
   *
   * @param siteID      the site identifier associated with the alert.
   * @param alertConfig the altert configuration
   */
  public void updateSiteAlert(SiteID siteID, IAlertSettings alertConfig) {

    // The alert keeps its ID. E and D store the enabled flag.
    Parameters params = params()
      .set("siteID", nonNullValue(siteID, "site ID"))
      .set("alertID", nonNullValue(alertConfig, "alert").getAlertID())
      .set("alertName", alertConfig.getName())
      .set("alertType", getAlertType(alertConfig))
      .set("alertMax", alertConfig.getFilter().getMaxAlerts())
      .set("disabled", alertConfig.isEnabled() ? "E" : "D");

    // Remove all the alert conditions and alert settings.
    m_queryExecutor.update(getSQL("q_removeSiteAlertCondition"), params);
    m_queryExecutor.update(getSQL("q_removeSiteAlertSetting"), params);
    m_queryExecutor.update(getSQL("q_updateSiteAlert"), params);

    // The conditions and settings removed above are recreated in full from alertConfig.
    createAlertConditions(alertConfig);
    createAlertSettings(alertConfig);
  }

  /**
   * Creates a site alert.
   *
   * @param siteID        the site id.
   * @param alertSettings the alert settings.
   * @param isEnabled     the alert is enabled.
   * @return Returns the alert identifier.
   */
  public int newSiteAlerter(int siteID, IAlertSettings alertSettings, boolean isEnabled) {
    nonNullValue(siteID, "site ID");
    nonNullValue(alertSettings, "alert ID");
    // Create the new alert and get the ID
    IAlertFilter filter = alertSettings.getFilter();

    String alertType = getAlertType(alertSettings);
    GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
    m_queryExecutor.update(getSQL("q_newAlert"),
      params()
        .set("alertName", alertSettings.getName())
        .set("alertType", alertType)
        .set("alertMax", filter.getMaxAlerts()),
      keyHolder
    );
    // The generated alert_id is set on the settings before conditions and settings are written,
    // because both read it from there.
    int alertID = (Integer) keyHolder.getKeys().get("alert_id");

    alertSettings.setAlertID(alertID);

    createAlertConditions(alertSettings);
    createAlertSettings(alertSettings);
    // The site link is written last, after the alert's own rows.
    m_queryExecutor.update(getSQL("q_newSiteAlert"),
      params()
        .set("siteID", siteID)
        .set("alertID", alertID)
        .set("alertDisabled", isEnabled ? "E" : "D")
    );

    return alertID;
  }

  /**
   * Searches for a site that matches the search string.
   *
   * @param search The search string
   * @param criteria   The page request
   * @return the collection of sites that match.
   */
  public Page<IdentifiableAssetCollection<SiteID>> searchSites(String search, PageCriteria criteria) {
    SiteNameRowMapper rowMapper = new SiteNameRowMapper();

    // The search string is wrapped in % so it can match anywhere in the site name.
    List<IdentifiableAssetCollection<SiteID>> sites = m_queryExecutor.query(
      getSQL("q_searchSites", criteria, null),
      params()
        .set("searchString", "%" + nonNullValue(search, "search string") + "%")
        .set("userID", m_userIDProvider)
        .set("offset", criteria.getStartIndex())
        .set("limit", criteria.getRowsPerPage()),
      rowMapper
    );
    return new Page<>(rowMapper.getTotalPaginationCount(), sites, criteria);
  }

  /**
   * Removes a site scan schedule
   *
   * @param siteID the site id
   */
  public void removeScheduledScanDetails(SiteID siteID) {
    m_queryExecutor.update(getSQL("q_removeScheduledScanTemplates"), params().set("siteID", siteID));
  }

  /**
   * Update an existing scan configuration
   *
   * @param id a site id
   * @param cfg a scan configuration
   * @return the site id
   */
  public SiteID updateScanConfig(SiteID id, ScanConfig cfg) {
    m_scanConfigRepository.updateScanConfig(cfg);

    return id;
  }

  /**
   * Update an existing set of web app credential objects
   *
   * @param id      a site id
   * @param configs a collection of web application authorization credentials
   * @return the site identifier
   * @throws SiteRepositoryException a database error occurs
   */
  public SiteID updateWebCredentials(SiteID id, List<WebAppAuthInfo> configs) throws SiteRepositoryException, WebAppAuthInfoRepositoryException {
    // Delete all the existing configs and re-create then
    List<WebAppAuthInfo> authConfigs = getWebAppConfigs(id);

    // All existing web configs are deleted before the new list is created.
    for (WebAppAuthInfo authConfig : authConfigs) {
      m_webAppAuthInfoRepository.deleteWebAppConfig(authConfig.getWebConfigID());
    }

    for (WebAppAuthInfo authConfig : configs) {
      m_webAppAuthInfoRepository.createWebAppConfig(authConfig, id);
    }

    return id;
  }

  /**
   * Update an existing set of site credentials
   *
   * @param id          a site id
   * @param credentials a collection of site authorization credentials
   * @return the site identifier
   * @throws ScanCredentialRepositoryException a database error occurs
   */
  public SiteID updateSiteCredentials(SiteID id, List<Credential> credentials)
    throws ScanCredentialRepositoryException, NoSuchCredentialException, CredentialValidationException {
    Collection<Credential> existingCredentials = m_scanCredentialRepository.getCredentials(id);
    Collection<Credential> existingSiteCredentials = new ArrayList<>();
    for (Credential existingCredential : existingCredentials) {
      // Only SITE_SPECIFIC credentials are replaced. Shared credentials linked to the site stay.
      if (existingCredential.getScope().equals(CredentialScope.SITE_SPECIFIC)) {
        existingSiteCredentials.add(existingCredential);
      }
    }

    for (Credential cred : existingSiteCredentials) {
      m_scanCredentialRepository.deleteCredential(cred.getID());
    }

    for (Credential cred : credentials) {
      m_scanCredentialRepository.createSiteCredential(cred, id);
    }

    return id;
  }

  /*------------------------------------------ utility methods -------------------------------------------*/

  private void populateSiteConfig(SiteConfig resultConfig, List<ScanConfig> scanConfigs, List<AssetGroupID> includedAssetGroupIDs, List<AssetGroupID> excludedAssetGroupIDs) throws SiteRepositoryException {
    SiteID siteID = resultConfig.getSiteID();

    // search criteria, if it exists.
    if (resultConfig.isDynamic()) {
      resultConfig.setSearchCriteria(m_searchCriteriaRepository.getSearchCriteria(resultConfig.getSiteID()));
    }

    // scning configurations.
    for (ScanConfig scanConfig : scanConfigs) {
      resultConfig.addScanConfig(scanConfig);
    }

    // retrieves all the site-based target IP addresses.
    Pair<ScanTargets, ScanTargets> scanTargets = getSiteIPs(siteID);

    for (AddressRange newRange : scanTargets.getA().addressRanges()) {
      resultConfig.includeAddressRange(newRange);
    }

    for (AddressRange newRange : scanTargets.getB().addressRanges()) {
      resultConfig.excludeAddressRange(newRange);
    }

    // Retrieve all the site-based target domain name.
    Pair<ScanTargets, ScanTargets> hostTargets = getSiteHosts(siteID);

    for (DNSName hostname : hostTargets.getA().namedHosts()) {
      resultConfig.includeNamedHost(hostname);
    }

    for (DNSName hostname : hostTargets.getB().namedHosts()) {
      resultConfig.excludeNamedHost(hostname);
    }

    for (AssetGroupID assetGroupID : includedAssetGroupIDs) {
      resultConfig.getIncludedScanTargets().addAssetGroupID(assetGroupID);
    }

    for (AssetGroupID assetGroupID : excludedAssetGroupIDs) {
      resultConfig.getExcludedScanTargets().addAssetGroupID(assetGroupID);
    }

    SiteOrganization orgInfo = getSiteOrganization(siteID);
    resultConfig.setSiteOrganization(orgInfo);

    Pair<List<IAlertSettings>, List<IAlertSettings>> alertSettings = getSiteAlertSettings(siteID);

    for (IAlertSettings settings : alertSettings.getA()) {
      resultConfig.addAlertSettings(settings);
    }

    for (IAlertSettings settings : alertSettings.getB()) {
      resultConfig.addDisabledAlertSettings(settings);
    }

    resultConfig.setDiscoveryConfig(m_discoveryConfigRepository.getDiscoveryConfig(siteID));

    List<Integer> userList = new ArrayList<>();
    for (User user : getSiteUsersWithOutAllSites(siteID)) {
      userList.add(user.getID().getID());
    }
    resultConfig.setUsers(userList);

    try {
      for (WebAppAuthInfo webAppInfo : m_webAppAuthInfoRepository.getWebAppConfigs(siteID)) {
        resultConfig.addWebConfig(webAppInfo);
      }

      for (Credential scanCrednetial : m_scanCredentialRepository.getAllCredentialsForSite(siteID)) {
        resultConfig.addAdminCreds(scanCrednetial);
      }

      for (Object tag : m_tagRepository.getTagsByAccessibleSiteAndTypes(m_userIDProvider.getID(), siteID, new ArrayList<>(), new PageRequest(0, Integer.MAX_VALUE))) {
        resultConfig.addTag((IdentifiableTag) tag);
      }
    } catch (WebAppAuthInfoRepositoryException | ScanCredentialRepositoryException e) {
      throw new SiteRepositoryException(e);
    }
  }

  /**
   * Writes the resulting criteria ID to the site row. Empty criteria give a null ID and a null
   * reference on the site.
   */
  private void updateSiteSearchCriteria(Site site, SearchCriteria newSearchCriteria) {
    SearchCriteriaID id = createOrUpdateSiteSearchCriteria(site.getID(), site.getSearchCriteria());
    IdentifiableSearchCriteria searchCriteriaRef = null;
    if (null != id) {
      searchCriteriaRef = new IdentifiableSearchCriteria(id, newSearchCriteria);
    }

    site.setSearchCriteria(searchCriteriaRef);

    m_queryExecutor.update(getSQL("q_updateSiteSearchCriteria"),
      params()
        .set("siteID", site.getID())
        .set("searchCriteria", id)
    );
  }

  /**
   * Same as the Site variant, applied to a SiteConfig.
   */
  private void updateSiteSearchCriteria(SiteConfig config, SearchCriteria newSearchCriteria) {
    SearchCriteriaID id = createOrUpdateSiteSearchCriteria(config.getSiteID(), config.getSearchCriteria());
    IdentifiableSearchCriteria searchCriteriaRef = null;
    if (null != id) {
      searchCriteriaRef = new IdentifiableSearchCriteria(id, newSearchCriteria);
    }

    config.setSearchCriteria(searchCriteriaRef);

    m_queryExecutor.update(getSQL("q_updateSiteSearchCriteria"),
      params()
        .set("siteID", config.getSiteID())
        .set("searchCriteria", id)
    );
  }

  /**
   * Retrieve and possibly create site search criteria
   *
   * @param siteID         the site identifier for which to retrieve or create search criteria
   * @param searchCriteria the proposed new search criteria
   * @return the site search criteria object
   */
  private SearchCriteriaID createOrUpdateSiteSearchCriteria(SiteID siteID, SearchCriteria searchCriteria) {
    // If the criteria is empty no point in creating it, it will be skipped
    SearchCriteriaID id = null;

    if (null != searchCriteria && !searchCriteria.getCriteria().isEmpty()) {
      id = m_searchCriteriaRepository.getSearchCriteriaID(siteID);
      if (null != id) {
        IdentifiableSearchCriteria siteCriteria = m_searchCriteriaRepository.getSearchCriteria(id);
        if (!searchCriteria.equals(siteCriteria)) {
          m_searchCriteriaRepository.updateSearchCriteria(new IdentifiableSearchCriteria(siteCriteria.getID(), searchCriteria));
        } else {
          id = m_searchCriteriaRepository.createSearchCriteria(searchCriteria);
        }
      } else {
        id = m_searchCriteriaRepository.createSearchCriteria(searchCriteria);
      }
    }

    return id;
  }

  /**
   * Builds the enabled and disabled alert settings from the loaded alert data.
   */
  private Pair<List<IAlertSettings>, List<IAlertSettings>> createAlertSettings(Map<Integer, Map<String, Integer>> alertFilterData, Map<Integer, Map<String, List<String>>> alertPropertyData,
                                                                              Map<Integer, Map<String, String>> alertSettingData) throws NumberFormatException, SiteRepositoryException {

    List<IAlertSettings> enabledAlerts = new ArrayList<>();
    List<IAlertSettings> disabledAlerts = new ArrayList<>();

    for (Integer alertID : alertSettingData.keySet()) {
      Map<String, String> settingData = alertSettingData.get(alertID);
      Map<String, Integer> filterData = alertFilterData.get(alertID);
      Map<String, List<String>> propertyData = alertPropertyData.get(alertID);

      String alertType = settingData.get("alertType");
      String alertName = settingData.get("name");
      // Only "E" counts as enabled. Any other value, including null, places the alert in the
      // disabled list.
      boolean isEnabled = "E".equals(settingData.get("enabled"));
      int maxAlerts = Integer.parseInt(settingData.get("maxAlerts"));
      // A missing typeMask means mask 0. The filter map and its severity are unboxed without a
      // null check, so each alert is expected to have condition rows including an "=" severity
      // row. Without them this throws NullPointerException.
      int typeMask = filterData.containsKey("typeMask") ? filterData.get("typeMask") : 0;
      int severity = filterData.get("severity");
      String alertServer = null;

      // Only the first stored server value is used. No server gives an empty string, which
      // getAlertServer turns into a null endpoint.
      if (propertyData.get("server") != null && propertyData.get("server").size() > 0) {
        alertServer = propertyData.get("server").get(0);
      } else {
        alertServer = "";
      }

      ISessionEndpoint server = getAlertServer(alertServer);
      StandardAlertFilter standardFilter = new StandardAlertFilter(severity, typeMask, maxAlerts);
      IAlertSettings alertSettings = null;

      // These one-letter codes are the ones getAlertType produces when saving: S for SMTP, N for
      // SNMP, L for syslog.
      switch (alertType) {
        case "S":
          SMTPAlertSettings smtpSettings = new SMTPAlertSettings(alertName, server, standardFilter);

          String senderName = null;
          List<String> recipientList = propertyData.get("recipient");

          // Alerts stored without a sender get a fixed default sender.
          if (propertyData.get("sender") == null) {
            senderName = "alert@alerts.example"; // Support Old Filters
          } else {
            senderName = propertyData.get("sender").get(0);
          }
          // SMTP alerts must have a stored verbose property. Only the value "1" turns verbosity
          // on.
          String verbose = propertyData.get("verbose").get(0);

          smtpSettings.setSender(senderName);
          smtpSettings.setVerbosity("1".equals(verbose));

          for (String recipient : recipientList) {
            smtpSettings.addRecipient(recipient);
          }
          alertSettings = smtpSettings;
          break;
        case "N":
          String community = "";

          if (propertyData.get("community") != null) {
            community = propertyData.get("community").get(0);
          }

          alertSettings = new SNMPAlertSettings(alertName, server, community, standardFilter);
          break;
        case "L":
          alertSettings = new SyslogAlertSettings(alertName, server, standardFilter);
          break;
        default:
          throw new SiteRepositoryException("Unsupported alerter type: " + alertType);
      }

      alertSettings.setAlertID(alertID);
      alertSettings.setEnabled(isEnabled);
      if (isEnabled) {
        enabledAlerts.add(alertSettings);
      } else {
        disabledAlerts.add(alertSettings);
      }
    }

    return new Pair<>(enabledAlerts, disabledAlerts);
  }

  private ISessionEndpoint getAlertServer(String serverString) throws SiteRepositoryException {
    ISessionEndpoint server = null;

    // A null or empty server string gives a null endpoint. An unparseable one fails the load.
    if (!Strings.isNullOrEmpty(serverString)) {
      try {
        server = NetUtils.parseEndpoint(serverString);
      } catch (InvalidAddressException e) {
        throw new SiteRepositoryException("Failed to parse server: " + e.getMessage());
      }
    }

    return server;
  }

  private Pair<ScanTargets, ScanTargets> getSiteHosts(SiteID siteID) {
    return m_queryExecutor.query(
      getSQL("q_siteHosts"),
      params().set("siteID", siteID),
      new ResultSetExtractor<Pair<ScanTargets, ScanTargets>>() {
        @Override
        public Pair<ScanTargets, ScanTargets> extractData(ResultSet rs) throws SQLException, DataAccessException {
          ScanTargets includes = new ScanTargets();
          ScanTargets excludes = new ScanTargets();
          Pair<ScanTargets, ScanTargets> results = new Pair<>(includes, excludes);

          while (rs.next()) {
            // retrieve all the site-based target host names.
            try {
              DNSName hostname = new DNSName(rs.getString("hostname"));
              // incl_target 1 marks an included host, and any other value an excluded one. Parse
              // failures surface as RuntimeException.
              boolean isInclude = (1 == rs.getShort("incl_target"));

              if (isInclude) {
                includes.add(hostname);
              } else {
                excludes.add(hostname);
              }
            } catch (InvalidAddressException e) {
              throw new RuntimeException(e);
            }
          }

          return results;
        }
      }
    );
  }

  private Pair<ScanTargets, ScanTargets> getSiteIPs(SiteID siteID) {
    return m_queryExecutor.query(getSQL("q_siteIPs"),
      params().set("siteID", siteID),
      new ResultSetExtractor<Pair<ScanTargets, ScanTargets>>() {
        @Override
        public Pair<ScanTargets, ScanTargets> extractData(ResultSet rs) throws SQLException, DataAccessException {
          ScanTargets includes = new ScanTargets();
          ScanTargets excludes = new ScanTargets();
          Pair<ScanTargets, ScanTargets> results = new Pair<>(includes, excludes);

          while (rs.next()) {
            // retrieve all the site-based target IP addresses.
            try {
              // Columns are read by position: 1 is the start address, 2 the end address and 3 the
              // include flag. The select list of q_siteIPs must keep this order.
              String startIPStr = rs.getString(1);
              String endIPStr = rs.getString(2);
              IPAddress startIP = new IPAddress(startIPStr);
              // wasNull reports on the last getter called, which is getString(2) for the end
              // address. Building startIP reads nothing from the set. Keep any other column read
              // from landing between getString(2) and this call, or a null end address will go
              // unnoticed.
              boolean isEndIPNull = rs.wasNull();
              boolean isInclude = (1 == rs.getShort(3));

              AddressRange range = null;

              if (isEndIPNull) {
                range = new AddressRange(startIP, startIP);
              } else {
                IPAddress endIP = new IPAddress(endIPStr);
                range = new AddressRange(startIP, endIP);
              }

              if (isInclude) {
                includes.add(range);
              } else {
                excludes.add(range);
              }
            } catch (InvalidAddressException e) {
              throw new RuntimeException(e);
            }
          }

          return results;
        }
      });
  }

  private void updateSiteUsers(SiteConfig newSiteConfig, SiteConfig oldSiteConfig) {
    // Only re-add the users if the config is now different.
    SortedList<Integer> usersToSkipList = new SortedList<>();

    // Add the new users.
    Iterator<Integer> userList = newSiteConfig.users();
    while (userList.hasNext()) {
      Integer userID = userList.next();

      // The user is only pre-existing if an old config was passed to this
      // method, and the user was in the old config.
      if (oldSiteConfig != null && oldSiteConfig.hasUser(userID)) {
        usersToSkipList.add(userID);
      } else {
        // Grant the user site scope privileges for the site
        m_userPrivilegeRepository.addUserObjectAccess(new UserID(userID), (Integer) newSiteConfig.getSiteID().getID(), PrivilegeScope.SITE.getID());
        // Revoke the ALL scope permission if it exists
        m_userPrivilegeRepository.removeUserObjectAccess(new UserID(userID), -1, PrivilegeScope.SITE.getID());
      }
    }

    // Remove old users that aren't in the new config.
    if (oldSiteConfig != null) {
      userList = oldSiteConfig.users();
      while (userList.hasNext()) {
        Integer userID = userList.next();
        // Users found only in the old config lose site-scope access to this site.
        if (!usersToSkipList.contains(userID)) {
          m_userPrivilegeRepository.removeUserObjectAccess(new UserID(userID), (Integer) newSiteConfig.getSiteID().getID(), PrivilegeScope.SITE.getID());
        }
      }
    }
  }

  private void addSiteIPs(SiteConfig siteConfig) {

    for (AddressRange range : siteConfig.getIncludedScanTargets().addressRanges()) {
      String end = null;

      if (!Objects.equals(siteConfig.getIncludedScanTargets().addressRanges(), range.to())) {
        end = range.to().toString();
      }

      m_queryExecutor.update(getSQL("q_insertSiteIP"),
        params()
          .set("siteID", siteConfig.getSiteID())
          .set("ipStart", range.from().toString())
          .set("ipEnd", end));
    }

    for (AddressRange range : siteConfig.getExcludedScanTargets().addressRanges()) {
      String end = null;

      if (!Objects.equals(siteConfig.getExcludedScanTargets().addressRanges(), range.to())) {
        end = range.to().toString();
      }

      m_queryExecutor.update(getSQL("q_insertSiteExclIP"),
        params()
          .set("siteID", siteConfig.getSiteID())
          .set("ipStart", range.from().toString())
          .set("ipEnd", end));
    }
  }

  private void addSiteHosts(SiteConfig siteConfig) {
    for (DNSName hostName : siteConfig.getIncludedScanTargets().namedHosts()) {
      m_queryExecutor.update(getSQL("q_insertSiteHost"),
        params()
          .set("siteID", siteConfig.getSiteID())
          .set("hostName", hostName.toString()));
    }

    for (DNSName hostName : siteConfig.getExcludedScanTargets().namedHosts()) {
      m_queryExecutor.update(getSQL("q_insertSiteExclHost"),
        params()
          .set("siteID", siteConfig.getSiteID())
          .set("hostName", hostName.toString()));
    }
  }

  private void addAssetGroups(SiteConfig siteConfig, boolean removeExisting) {
    List<AssetGroupID> includedAssetGroups = siteConfig.getIncludedScanTargets().assetGroupIDs();
    List<AssetGroupID> excludedAssetGroups = siteConfig.getExcludedScanTargets().assetGroupIDs();

    SiteID siteID = siteConfig.getSiteID();
    // Remove old
    if (removeExisting) {
      // On update, existing group targets are removed first so groups dropped from the config
      // disappear. Null or empty lists add nothing.
      m_assetGroupRepository.removeAllAssetGroupScanTargets(siteID);
    }

    // Add included
    if (!isNullOrEmpty(includedAssetGroups)) {
      m_assetGroupRepository.createAssetGroupScanTargets(siteID, includedAssetGroups, true);
    }

    // Add excluded
    if (!isNullOrEmpty(excludedAssetGroups)) {
      m_assetGroupRepository.createAssetGroupScanTargets(siteID, excludedAssetGroups, false);
    }
  }

  /**
   * Synchronizes credentials of the new config with the existing service
   * admin credentials. Update any credentials that have been modified, add
   * new credentials and remove credentials that have been deleted.
   *
   * @param siteID the site identifier
   * @param oldConfig the existing site config
   * @param newConfig the requested new state of the site config
   * @throws ScanCredentialRepositoryException a database error was encountered
   * @throws NoSuchCredentialException a credential does not exist
   * @throws CredentialValidationException a credential is not valid
   */
  private void synchronizeCredentials(SiteID siteID, SiteConfig oldConfig, SiteConfig newConfig)
    throws ScanCredentialRepositoryException, NoSuchCredentialException, CredentialValidationException {
    Collection<Credential> existingCredentials = null;

    // On creation there is no old config, so the current credentials are read from the repository.
    if (oldConfig == null) {
      existingCredentials = m_scanCredentialRepository.getAllCredentialsForSite(siteID);
    } else {
      existingCredentials = oldConfig.getAdminCredsCollection();
    }

    // Credentials with an existing ID keep the scope of the existing credential
    // unless that one is site-specific.
    Collection<Credential> crCredentials = new ArrayList<>();

    for (Credential newCredential : newConfig.getAdminCredsCollection()) {
      Credential credToSave = newCredential;
      // A credential with an existing ID keeps the scope of the stored credential, unless that
      // scope is SITE_SPECIFIC. The rebuilt Credential copies every other field from the request.
      if (CredentialID.NEW_ID != newCredential.getID()) {
        for (Credential oldCredential : existingCredentials) {
          if (oldCredential.getID().equals(newCredential.getID())) {
            if (CredentialScope.SITE_SPECIFIC != oldCredential.getScope()) {
              credToSave = new Credential(newCredential.getID(),
                newCredential.getRestriction(),
                newCredential.getServices(),
                oldCredential.getScope(),
                newCredential.getName(),
                newCredential.getDescription(),
                newCredential.getAccountType(),
                newCredential.getAccount(),
                newCredential.getSites());
            }

            break;
          }
        }
      }

      crCredentials.add(credToSave);
    }

    Collection<Credential> crTouchedCredentials = new ArrayList<>();

    // Remove deleted credentials
    for (Credential existingCredential : existingCredentials) {
      // contains relies on Credential equality. An existing credential equal to a requested one is
      // unchanged and needs no write.
      if (crCredentials.contains(existingCredential)) {
        crTouchedCredentials.add(existingCredential);
        continue;
      }

      // Only SITE_SPECIFIC credentials are deleted from the site. Shared credentials dropped from
      // the request are left in place.
      if (existingCredential.getScope() == CredentialScope.SITE_SPECIFIC
        && !hasAdminCredsWithID(existingCredential.getID(), crCredentials)) {

        m_scanCredentialRepository.deleteSiteCredential(existingCredential.getID(), siteID);
      }
    }

    // Update existing credentials, create site-specific credentials
    for (Credential newCredential : crCredentials) {
      if (crTouchedCredentials.contains(newCredential)) {
        continue;
      }

      // A requested credential whose ID already exists is updated for this site. Any other,
      // including NEW_ID, is created as a site credential.
      if (hasAdminCredsWithID(newCredential.getID(), existingCredentials)) {
        m_scanCredentialRepository.updateCredentialForSite(newCredential, siteID);
      } else {
        m_scanCredentialRepository.createSiteCredential(newCredential, siteID);
      }
    }
  }

  /**
   * Matches by ID equality only, so differing credential fields do not matter here.
   */
  private boolean hasAdminCredsWithID(CredentialID id, Collection<Credential> credentials) {
    for (ScanCredential existingCredential : credentials) {
      if (existingCredential.getID().equals(id)) {
        return true;
      }
    }

    return false;
  }

  private void synchronizeWebConfigs(SiteID siteID, SiteConfig oldConfig, SiteConfig newConfig)
    throws WebAppAuthInfoRepositoryException {
    List<WebAppAuthInfo> crConfigs = new ArrayList<>();
    if (oldConfig != null) {
      for (WebAppAuthInfo newConfigInfo : oldConfig.getWebConfigs()) {
        // Old web configs still present in the new config are kept as they are. All others are
        // deleted before the new ones are created.
        if (newConfig.hasWebConfig(newConfigInfo)) {
          crConfigs.add(newConfigInfo);
          continue;
        }

        m_webAppAuthInfoRepository.deleteWebAppConfig(newConfigInfo.getWebConfigID());
      }
    }

    for (WebAppAuthInfo newConfigInfo : newConfig.getWebConfigs()) {
      // Kept configs are skipped here so they are not created a second time.
      if (!crConfigs.contains(newConfigInfo)) {
        m_webAppAuthInfoRepository.createWebAppConfig(newConfigInfo, siteID);
      }
    }
  }

  private void synchronizeTags(SiteID siteID,
                               SiteConfig oldConfig,
                               SiteConfig newConfig,
                               Set<TagID> touchedTags)
    throws SiteRepositoryException, TagException {
    Set<Tag> existingTags = new HashSet<>();
    Set<Tag> newTags = newConfig.getTags();
    // This check runs before any tag is detached or attached, so an invalid request leaves the
    // site's tags as they were.
    if (newConfig.getTags("CRITICALITY").size() > 1) {
      throw new SiteRepositoryException("Site can't have more than one Criticality tag");
    }

    if (oldConfig != null) {
      existingTags = oldConfig.getTags();
    }

    List<SiteID> siteIDs = Arrays.asList(new SiteID((Integer) siteID.getID()));

    if (oldConfig != null) {
      // Skip tags which are both old and new
      Collection<Tag> exsitingOwnTags = CollectionUtils.intersection(existingTags, newTags);
      existingTags.removeAll(exsitingOwnTags);
      newTags.removeAll(exsitingOwnTags);

      // Detach the old tags that are no longer on the site.
      for (Tag tag : existingTags) {
        // Tags without an identifier have no stored row to detach, so they are skipped.
        if (!(tag instanceof IdentifiableTag)) {
          continue;
        }

        IdentifiableTag tagRef = (IdentifiableTag) tag;
        m_tagRepository.removeTagFromSites(tagRef.getID(), siteIDs);
        // touchedTags belongs to the caller. Every detached, reused or created tag ID is added, so
        // the caller learns which tags changed.
        touchedTags.add(tagRef.getID());
      }
    }

    List<IdentifiableTag> updatedTags = new ArrayList<>();
    for (Tag newTag : newTags) {
      TagID tagID = null;
      // An ID of zero or less counts as no ID, which sends the tag down the create path.
      if (newTag instanceof IdentifiableTag && ((Integer) ((IdentifiableTag) newTag).getID().getID()) > 0) {
        tagID = ((IdentifiableTag) newTag).getID();
      }
      IdentifiableTag existingTag = tagID == null || ((Integer) tagID.getID()) <= 0 ? null : m_tagRepository.getTag(tagID);
      // A stored tag is reused when both name (ignoring case) and type match, or when it is built
      // in, whatever its name and type.
      if (existingTag != null &&
        (newTag.getName().equalsIgnoreCase(existingTag.getName()) && newTag.getType().equals(existingTag.getType()) ||
          existingTag.isBuiltInTag())) {
        // A creator ID of Integer.MAX_VALUE or below 1 counts as unset. In that case the reused
        // tag takes the source, creator and creation date of the stored tag.
        if (((Integer) newTag.getCreatorUserID().getID()) == Integer.MAX_VALUE || ((Integer) newTag.getCreatorUserID().getID()) < 1) {
          newTag.setSource(existingTag.getSource());
          newTag.setCreatorUserID(existingTag.getCreatorUserID());
          newTag.setCreationDate(existingTag.getCreationDate());
        }

        // Attaching a CRITICALITY tag first detaches every criticality tag the user can see on the
        // site, so the site ends up with at most one.
        if (existingTag.getType().equals("CRITICALITY")) {
          List<IdentifiableTag> tags = (List<IdentifiableTag>) (List) m_tagRepository.getTagsByAccessibleSiteAndTypes(m_userIDProvider.getID(), new SiteID((Integer) siteID.getID()), Arrays.asList("CRITICALITY"), new PageRequest(0, Integer.MAX_VALUE)).getContent();
          for (IdentifiableTag tag : tags) {
            m_tagRepository.removeTagFromSites(tag.getID(), siteIDs);
            touchedTags.add(tag.getID());
          }
        }
        m_tagRepository.addTagToSites(tagID, siteIDs);
        updatedTags.add(existingTag);
        touchedTags.add(existingTag.getID());
        continue;
      }

      // A CRITICALITY tag that matches no stored tag is rejected. Such tags can only be reused
      // here, never created.
      if (newTag.getType().equals("CRITICALITY")) {
        throw new SiteRepositoryException("Tag id and name does not match with existing tag and can not create new Criticality tag");
      }

      if (null == newTag.getSites()) {
        newTag.loadSites(new HashSet<>());
      }

      newTag.addSite(new SiteID((Integer) siteID.getID()));
      // A new tag takes the product name as source, the current user as creator and the current
      // time as creation date. It must pass validate() before the repository creates it.
      newTag.setSource(m_oemConfigProvider.getOEMConfig().getProductName());
      newTag.setCreatorUserID(m_userIDProvider.getID());
      newTag.setCreationDate(new Date());
      newTag.validate();
      TagID createdTagID = m_tagRepository.createTag(newTag);
      m_tagRepository.addTagToSites(createdTagID, siteIDs);
      updatedTags.add(new IdentifiableTag(createdTagID, newTag));
      touchedTags.add(createdTagID);
    }
    // newTags ends up holding only the tags attached or created in this call, each with its
    // identifier.
    newTags.clear();
    updatedTags.forEach(newTags::add);
  }

  /**
   * Creates the given alert settings for a site.
   *
   * @param alertSettings the alert settings.
   */
  private void createAlertSettings(IAlertSettings alertSettings) {
    int alertID = alertSettings.getAlertID();
    String alerterType = alertSettings.getAlerterType().toLowerCase();
    String query = getSQL("q_newAlertSettings");

    // Each setting becomes one key-value row, and recipients get one row each. These keys are the
    // ones read back when alert settings are loaded.
    if ("smtp".equals(alerterType)) {
      SMTPAlertSettings stmpSettings = (SMTPAlertSettings) alertSettings;

      Iterator<String> recipients = stmpSettings.getRecipients();

      while (recipients.hasNext()) {
        String recipient = recipients.next();
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertKey", "recipient")
            .set("alertSetting", recipient));
      }

      String sender = stmpSettings.getSender();
      if (sender != null) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertKey", "sender")
            .set("alertSetting", sender));
      }

      // verbose is always written, as "1" or "0", because loading an SMTP alert requires it.
      m_queryExecutor.update(query,
        params()
          .set("alertID", alertID)
          .set("alertKey", "verbose")
          .set("alertSetting", stmpSettings.getVerbosity() ? "1" : "0"));

      ISessionEndpoint endpoint = stmpSettings.getServer();
      if (endpoint != null) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertKey", "server")
            .set("alertSetting", endpoint.toString()));
      }
    } else if ("snmp".equals(alerterType)) {
      SNMPAlertSettings snmpSettings = (SNMPAlertSettings) alertSettings;
      m_queryExecutor.update(query,
        params()
          .set("alertID", alertID)
          .set("alertKey", "community")
          .set("alertSetting", snmpSettings.getCommunity()));

      m_queryExecutor.update(query,
        params()
          .set("alertID", alertID)
          .set("alertKey", "server")
          .set("alertSetting", snmpSettings.getServer().toString()));
    } else if ("syslog".equals(alerterType)) {
      SyslogAlertSettings syslogSettings = (SyslogAlertSettings) alertSettings;
      m_queryExecutor.update(query,
        params()
          .set("alertID", alertID)
          .set("alertKey", "server")
          .set("alertSetting", syslogSettings.getServer().toString()));
    }
  }

  /**
   * Creates the alert conditions of the given alert settings.
   */
  private void createAlertConditions(IAlertSettings alertSettings) {
    IAlertFilter filter = alertSettings.getFilter();
    int alertID = alertSettings.getAlertID();
    String query = getSQL("q_newAlertCondition");
    // Each set bit becomes one IN row. The bit-to-value pairs must stay the mirror of those
    // decoded in getSiteAlertSettings.
    int typeMask = filter.getTypeMask();

    if (filter instanceof IVulnerabilityAlertFilter) {
      if ((typeMask & 0x1000000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "vuln-status")
            .set("alertOp", "IN")
            .set("alertValue", Byte.toString((byte) 2)));
      }

      if ((typeMask & 0x2000000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "vuln-status")
            .set("alertOp", "IN")
            .set("alertValue", Byte.toString((byte) 3)));
      }

      if ((typeMask & 0x4000000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "vuln-status")
            .set("alertOp", "IN")
            .set("alertValue", Byte.toString((byte) 9)));
      }

      // The severity row is written for every vulnerability filter. Loading reads it back through
      // the "=" operator.
      m_queryExecutor.update(query,
        params()
          .set("alertID", alertID)
          .set("alertCond", "vuln-severity")
          .set("alertOp", "=")
          .set("alertValue", Integer.toString(((IVulnerabilityAlertFilter) filter).getSeverityThreshold())));
    }

    if (filter instanceof IScanAlertFilter) {
      if ((typeMask & 0x10000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "scan-status")
            .set("alertOp", "IN")
            .set("alertValue", "I"));
      }

      if ((typeMask & 0x20000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "scan-status")
            .set("alertOp", "IN")
            .set("alertValue", "S"));
      }

      if ((typeMask & 0x40000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "scan-status")
            .set("alertOp", "IN")
            .set("alertValue", "E"));
      }

      if ((typeMask & 0x100000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "scan-status")
            .set("alertOp", "IN")
            .set("alertValue", "P"));
      }

      if ((typeMask & 0x200000) != 0) {
        m_queryExecutor.update(query,
          params()
            .set("alertID", alertID)
            .set("alertCond", "scan-status")
            .set("alertOp", "IN")
            .set("alertValue", "R"));
      }
    }
  }

  /**
   * @param alertSettings the alert settings.
   * @return the alery type.
   */
  private String getAlertType(IAlertSettings alertSettings) {
    String alerterType = alertSettings.getAlerterType().toLowerCase();
    String alertType = null;
    if ("smtp".equals(alerterType)) {
      alertType = "S";
    } else if ("snmp".equals(alerterType)) {
      alertType = "N";
    } else if ("syslog".equals(alerterType)) {
      alertType = "L";
    } else {
      // Only SMTP, SNMP and syslog are supported. Any other type fails before callers write any
      // row.
      throw new RuntimeException("Unsupported alert type: " + alerterType);
    }
    return alertType;
  }

  /**
   * Updates a site's alert information.
   *
   * @param newSiteConfig the new site config.
   * @param oldSiteConfig the old site config.
   * @param onlyEnabled   create alerter for only enabled alerts.
   */
  private void updateSiteAlert(SiteConfig newSiteConfig, SiteConfig oldSiteConfig, boolean onlyEnabled) {
    int siteID = (Integer) newSiteConfig.getSiteID().getID();

    // old alerts
    ArrayList<IAlertSettings> oldAlerts = new ArrayList<>();

    // Create the list of previous alerter information.
    if (oldSiteConfig != null) {
      Iterator<IAlertSettings> tmpIterator = null;
      if (onlyEnabled) {
        tmpIterator = oldSiteConfig.getAlertSettings();
      } else {
        tmpIterator = oldSiteConfig.getDisabledAlertSettings();
      }

      while (tmpIterator.hasNext()) {
        oldAlerts.add(tmpIterator.next());
      }
    }

    ArrayList<IAlertSettings> newAlerts = new ArrayList<>();

    // Create the list of new alert information.
    Iterator<IAlertSettings> currentAlerts = null;
    if (onlyEnabled) {
      currentAlerts = newSiteConfig.getAlertSettings();
    } else {
      currentAlerts = newSiteConfig.getDisabledAlertSettings();
    }

    while (currentAlerts.hasNext()) {
      IAlertSettings setting = currentAlerts.next();
      // remove relies on IAlertSettings equality. An unchanged alert is taken off the old list and
      // left alone, while an edited alert counts as one deletion plus one new alert.
      if (!oldAlerts.remove(setting)) {
        newAlerts.add(setting);
      }
    }

    // remove any deleted alerts.
    for (IAlertSettings alertSetting : oldAlerts) {
      // Deleted alerts are found by site, name and enabled flag. Only the first matching ID is
      // removed.
      List<Integer> alertIDs = m_queryExecutor.queryForList(
        getSQL("q_alertIDForSiteID"),
        params()
          .set("siteID", siteID)
          .set("alertName", alertSetting.getName())
          .set("enabled", onlyEnabled ? "E" : "D"),
        Integer.class
      );

      if (!alertIDs.isEmpty()) {
        int alertID = alertIDs.get(0);

        Parameters params = params()
          .set("siteID", siteID)
          .set("alertID", alertID);

        // now delete all the rows from the alert_site_join, conditions, settings, and finally the alert.
        m_queryExecutor.update(getSQL("q_removeSiteAlert"), params);
        m_queryExecutor.update(getSQL("q_removeSiteAlertCondition"), params);
        m_queryExecutor.update(getSQL("q_removeSiteAlertSetting"), params);
        m_queryExecutor.update(getSQL("q_removeAlert"), params);
      }
    }

    // add the new alerts,
    for (IAlertSettings alertSetting : newAlerts) {
      // The enabled flag follows the list being processed: alerts are enabled when onlyEnabled is
      // true.
      newSiteAlerter(siteID, alertSetting, onlyEnabled);
    }
  }

  /**
   * Parse the data retrieved from the database into a Domain name or IP address. The
   * list of scan target objects are mutated using this method, so there is no return type.
   */
  private void addNetAddresses(ScanTargets targets, String data, boolean isIPAddress) {
    if (data != null) {
      try {
        if (isIPAddress) {
          targets.add(new IPAddress(data));
        } else {
          targets.add(new DNSName(data));
        }
      } catch (IllegalArgumentException | InvalidAddressException e) {
        // Parse failures are logged and skipped, so one bad address does not fail the load. The
        // stack trace is logged only at debug level.
        if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
          LoggerConstants.DEFAULT_LOGGER.error("Unable to parse net address for scan target: " + data, e);
        } else {
          LoggerConstants.DEFAULT_LOGGER.error("Unable to parse net address for scan target: {}", data);
        }
      }
    }
  }

  /**
   * Returns a ScanTargets object for the current asset, using its IP address when its name can't be used.
   *
   * @param resultSet Current result set
   */
  private final ScanTargets getScanTargets(final ResultSet resultSet) throws SQLException {
    ScanTargets scanTargets = new ScanTargets();
    addNetAddresses(scanTargets, resultSet.getString("asset_name"), false);
    // The IP is used only when the name is missing or fails to parse.
    if (scanTargets.isEmpty()) {
      String assetIPStr = resultSet.getString("asset_ip");
      addNetAddresses(scanTargets, assetIPStr, true);
    }

    return scanTargets;
  }
}
